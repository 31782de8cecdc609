/*
 * Validates the path typed into the import layout before passing it on. An empty, relative,
 * directory or missing path each gets its own error toast and stops there. Only an absolute path
 * to an existing non-directory reaches importAttempt, together with the import dialog.
 */
package com.melratia.android;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;

class ImportOkClickListener implements OnClickListener {
	final MainActivity.ImportClass importClass;
	private final RelativeLayout rel;
	private final MainActivity.MyDialog d;

	ImportOkClickListener(MainActivity.ImportClass ic, RelativeLayout layout, MainActivity.MyDialog dialog) {
		importClass = ic;
		rel = layout;		
		d = dialog;
	}

	@Override
	public void onClick(View v) {
		String path = ((EditText) rel
				.findViewById(R.id.lie_path)).getText().toString();
		if (path.length() < 1)
			Toast.makeText(importClass.mContext, importClass.mContext.getString(R.string.error_path_empty),
					Toast.LENGTH_SHORT).show();
		else {
			File f = new File(path);
			// The checks run in this order, so a relative path is reported as not absolute even if
			// it names a directory. A missing path is not a directory, so it falls through to the
			// exists check.
			if (!f.isAbsolute())
				Toast.makeText(importClass.mContext, importClass.mContext.getString(R.string.error_path_not_absolute),
						Toast.LENGTH_SHORT).show();
			else if (f.isDirectory())
				Toast
						.makeText(importClass.mContext, importClass.mContext.getString(R.string.error_path_is_directory),
								Toast.LENGTH_SHORT).show();
			else if (!f.exists())
				Toast.makeText(importClass.mContext, importClass.mContext.getString(R.string.error_file_not_exists),
						Toast.LENGTH_SHORT).show();
			else {
				importClass.importAttempt(d, f);
			}

		}
	}

}
