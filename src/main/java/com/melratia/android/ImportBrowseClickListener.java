/*
 * Click handler for an import layout's browse control: it points the shared static
 * MainActivity.current_folders_edit at this layout's path field, then opens the folders dialog
 * with the import helper's context and inflater.
 */
package com.melratia.android;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.RelativeLayout;

class ImportBrowseClickListener implements OnClickListener {
	final MainActivity.ImportClass importClass;
	private final RelativeLayout rel;
	ImportBrowseClickListener(MainActivity.ImportClass ic, RelativeLayout layout) {
		importClass = ic;
		rel = layout;		
	}

	@Override
	public void onClick(View v) {
		MainActivity.current_folders_edit = (EditText) rel
				.findViewById(R.id.lie_path);
		MainActivity.showFoldersDialog(importClass.mContext, importClass.inflater);
	}

}
