/*
 * Confirms the import of a chosen file by asking the database to import it. On failure it only
 * shows an error toast and leaves both dialogs open. On success it shows a long toast, closes this
 * confirm dialog and its parent import dialog, then calls the helper's onImportOk hook.
 */
package com.melratia.android;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import java.io.File;

class ImportConfirmClickListener implements OnClickListener {

	final MainActivity.ImportClass importClass;
	private final File f;
	private final MainActivity.MyDialog d;
	private final MainActivity.MyDialog parent;

	ImportConfirmClickListener(MainActivity.ImportClass ic, File file,
			MainActivity.MyDialog dialog, MainActivity.MyDialog importDialog) {
		importClass = ic;
		f = file;
		d = dialog;
		parent = importDialog;
	}

	@Override
	public void onClick(View v) {
		if (!importClass.mDatabase.importFromFile(f))
			Toast.makeText(importClass.mContext, importClass.mContext.getString(R.string.general_error),
					Toast.LENGTH_SHORT).show();
		else {
			Toast.makeText(importClass.mContext, importClass.mContext.getString(R.string.database_imported),
					Toast.LENGTH_LONG).show();
			d.dismiss();
			parent.dismiss();
			// Runs after both dismissals; LoginActivity's override rebuilds its views and
			// refreshes the imported state.
			importClass.onImportOk();
		}
	}

}
