/*
 * Click handler that closes the dialog wrapped by a MainActivity.MyDialog, reaching straight into
 * its inner dialog field.
 */
package com.melratia.android;

import android.view.View;
import android.view.View.OnClickListener;

class DialogCancelClickListener implements OnClickListener {
	final MainActivity.MyDialog dialogOwner;

	DialogCancelClickListener(MainActivity.MyDialog dialog) {
		dialogOwner = dialog;
	}

	@Override
	public void onClick(View v) {
		dialogOwner.dialog.dismiss();
	}

}
