/*
 * Login screen for a password-protected database: each resume rebuilds the views and, depending on
 * whether the database exists, either checks an entered password or asks for a new one twice and
 * creates the database. Either way the accepted password goes to MainActivity in the intent, with
 * a layout id choosing dialogs or help, and when MainActivity returns RESULT_OK this activity
 * finishes too. The options menu offers import through MainActivity.ImportClass, deletion guarded
 * by a confirm dialog and the master password, a help overlay, and exit.
 */
package com.melratia.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;




public class LoginActivity extends Activity implements OnClickListener {
	EditText al_password_1;
	EditText al_password_2;
	Database database;
	/**
	 * Set in setupViews, which runs on resume, after import and after delete; onClick reads it to
	 * choose between entering and creating.
	 */
	boolean database_exists;
	Typeface tf;
	/**
	 * Request code for the MainActivity launch, matched again in onActivityResult.
	 */
	final int BACK_ANSWER = 0;
	final int DATABASE_DELETED_ANSWER = 0;
	EditText current_folders_edit;
	/**
	 * True while the help view is visible; the about item shows help only when this is false.
	 */
	boolean state_showing_help = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		tf = Farsi.GetFarsiFont(this);
		database = new Database(this);

		killClones();
	}

	// Kills any other running process that has this package's name.
	void killClones() {
		int my_pid = android.os.Process.myPid();
		String my_name = getPackageName();
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager
				.getRunningAppProcesses();
		// Names are compared ignoring case, and the pid test keeps the current process alive.
		for (int i = 0; i < processes.size(); i++)
			if (processes.get(i).processName.equalsIgnoreCase(my_name)
					&& processes.get(i).pid != my_pid)
				android.os.Process.killProcess(processes.get(i).pid);
	}

	/**
	 * Empties the incoming folder under the app's files directory, creating it first so that it is
	 * listed as an existing directory; File.delete leaves any non-empty subfolder in place.
	 */
	void cleanIncoming() {
		String path = getFilesDir().getPath() + "/" + "incoming/";
		File incoming = new File(path);
		incoming.mkdirs();
		File[] files = incoming.listFiles();
		for (int i = 0; i < files.length; i++)
			files[i].delete();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding the views on every resume clears both password fields, so coming back from
		// MainActivity shows no earlier password.
		setupViews();
		database.updateImportedState();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.activity_login, menu);
		return true;
	}

	void setupViews() {

		WebView am_help = (WebView) findViewById(R.id.am_help);
		am_help.loadUrl("file:///android_asset/www/help.html");

		al_password_1 = (EditText) findViewById(R.id.al_password_1);
		al_password_1.setTypeface(tf);
		al_password_1.setText(Farsi.Convert(al_password_1.getText().toString()));
		al_password_2 = (EditText) findViewById(R.id.al_password_2);
		al_password_2.setTypeface(tf);
		al_password_2.setText(Farsi.Convert(al_password_2.getText().toString()));

		findViewById(R.id.al_enter).setOnClickListener(this);

		al_password_1.setText("");
		al_password_2.setText("");

		// Without a database the second field is shown to confirm a new password.
		if (database_exists = database.exists()) {
			// The condition above both tests and stores database.exists(); with a database only
			// one password field is shown and both hint texts are blank.
			al_password_2.setVisibility(View.GONE);
			((TextView) findViewById(R.id.al_tv1)).setText("");
			((TextView) findViewById(R.id.al_tv2)).setText("");

		} else {
			al_password_2.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.al_tv1)).setTypeface(tf);
			((TextView) findViewById(R.id.al_tv1)).setText(Farsi
					.Convert(getString(R.string.database_not_found)));
			((TextView) findViewById(R.id.al_tv2)).setTypeface(tf);
			((TextView) findViewById(R.id.al_tv2)).setText(Farsi
					.Convert(getString(R.string.login_to_create_new)));
		}
		al_password_1.requestFocus();
	}

	/**
	 * The only rule is a non-empty string, so a one-character password passes.
	 */
	boolean passwordOk(String password) {
		return (password.length() > 0);
	}

	/**
	 * Hides the keyboard, then starts MainActivity for a result under BACK_ANSWER; CLEAR_TOP with
	 * SINGLE_TOP reuses a MainActivity already on the stack instead of adding another.
	 */
	void toMainActivity(String password, int layout_id) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(al_password_1.getWindowToken(), 0);
		Intent i = new Intent(this, MainActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra(MainActivity.EXTRA_PASSWORD, password);
		i.putExtra(MainActivity.EXTRA_LAYOUT, layout_id);
		this.startActivityForResult(i, BACK_ANSWER);

	}

	/**
	 * A rejected password clears both fields for the next try; an empty one only raises error_2
	 * and never reaches database.accept.
	 */
	void attemptEnter() {

		String password = al_password_1.getText().toString();
		if (passwordOk(password)) {
			if (database.accept(password))
				toMainActivity(password, R.id.dialogs);
			else {
				Toast.makeText(this, getString(R.string.error_1),
						Toast.LENGTH_SHORT).show();
				al_password_1.setText("");
				al_password_2.setText("");
			}
		} else
			Toast.makeText(this, getString(R.string.error_2),
					Toast.LENGTH_SHORT).show();
	}

	/**
	 * The match test comes before the empty test, so two empty fields pass it and then fail with
	 * error_2; a mismatch clears only the confirmation field.
	 */
	void attemptCreate() {
		String password_1 = ((EditText) findViewById(R.id.al_password_1))
				.getText().toString();
		String password_2 = ((EditText) findViewById(R.id.al_password_2))
				.getText().toString();
		if (!password_1.equals(password_2)) {
			Toast.makeText(this, getString(R.string.error_3),
					Toast.LENGTH_SHORT).show();
			al_password_2.setText("");
		} else if (!passwordOk(password_1))
			Toast.makeText(this, getString(R.string.error_2),
					Toast.LENGTH_SHORT).show();
		else {
			database.create(password_1);
			toMainActivity(password_1, R.id.help);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.al_enter:
			if (database_exists)
				attemptEnter();
			else
				attemptCreate();
			break;

		default:
			break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_import:
			databaseImport();
			break;
		case R.id.menu_delete:
			attemptDelete();
			break;
		case R.id.menu_about:
			if (!this.state_showing_help)
				showHelp();
			break;
		case R.id.menu_exit:
			database.removeNotification();
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	void databaseImport() {
		// The anonymous subclass supplies onImportOk, which runs after a successful import, so the
		// screen switches from create mode to enter mode.
		MainActivity.ImportClass c_import = new MainActivity.ImportClass(this, database, this.getLayoutInflater()) {
			@Override
			void onImportOk() {
				LoginActivity.this.setupViews();
				LoginActivity.this.database.updateImportedState();
			}
		}; 		
		c_import.start();
	}

	void attemptDelete() {
		if (!database.exists())
			Toast.makeText(this, getString(R.string.database_not_found),
					Toast.LENGTH_SHORT).show();
		else {
			MyDialog d = new MyDialog(this, getString(R.string.delete_database));
			d.setMessage(getString(R.string.are_you_sure));
			d.setIcon(getResources().getDrawable(R.drawable.cancel));
			// Deletion takes two dialogs: OK here opens a password dialog built from
			// layout_password_change with its second field hidden, and only a password the
			// database accepts reaches delete.
			d.setOnOkClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final MyDialog pd = new MyDialog(LoginActivity.this,
							getString(R.string.enter_master_password));
					final RelativeLayout rel = (RelativeLayout) getLayoutInflater()
							.inflate(R.layout.layout_password_change, null);
					rel.findViewById(R.id.lpc_password2).setVisibility(
							View.GONE);
					pd.setContentView(rel);
					pd.setOnOkClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							String p = ((EditText) rel
									.findViewById(R.id.lpc_password1)).getText()
									.toString();
							// Empty input and a wrong password both keep the two dialogs open; a
							// wrong password also clears the field.
							if (p.length() < 1)
								Toast.makeText(LoginActivity.this,
										getString(R.string.error_2),
										Toast.LENGTH_SHORT).show();
							else if (!database.accept(p)) {
								Toast.makeText(LoginActivity.this,
										getString(R.string.error_1),
										Toast.LENGTH_SHORT).show();
								((EditText) rel
										.findViewById(R.id.lpc_password1))
										.setText("");
							} else {
								// Both dialogs close whether delete succeeds or fails; on success
								// setupViews switches the screen to create mode.
								if (database.delete()) {
									Toast.makeText(LoginActivity.this,
											getString(R.string.deleted),
											Toast.LENGTH_SHORT).show();
									setupViews();
								} else {
									Toast.makeText(LoginActivity.this,
											getString(R.string.general_error),
											Toast.LENGTH_SHORT).show();
								}
								pd.dismiss();
								d.dismiss();
							}
						}
					});
					pd.show();
				}

			});
			d.show();
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only RESULT_OK for BACK_ANSWER closes login as well; any other result leaves it on
		// screen.
		if (resultCode == MainActivity.RESULT_OK)
			switch (requestCode) {
			case BACK_ANSWER:
				finish();
				break;
			}
	}

	void showHelp() {
		findViewById(R.id.help).setVisibility(View.VISIBLE);
		state_showing_help = true;
	}

	@Override
	public void onBackPressed() {
		// Back hides the help view while it is shown and finishes the activity only when it is
		// hidden.
		if (state_showing_help) {
			findViewById(R.id.help).setVisibility(View.GONE);
			state_showing_help = false;
		} else
			finish();
	}




	/**
	 * Builds a themed Dialog from layout_simple_dialog using the outer activity's inflater; the
	 * constructor clears the icon and makes cancel dismiss the dialog, which
	 * setOnCancelClickListener can replace.
	 */
	public class MyDialog {

		View content;
		Dialog dialog;
		ImageView icon;
		TextView message;
		TextView title;
		Button ok, cancel;
		RelativeLayout inner;

		public MyDialog(Context context, String t) {
			dialog = new Dialog(context, R.style.ThemeDialogCustom);
			content = getLayoutInflater().inflate(R.layout.layout_simple_dialog,
					null);
			inner = (RelativeLayout) content
					.findViewById(R.id.lsd_content);
			dialog.setContentView(content);
			icon = (ImageView) content.findViewById(R.id.lsd_icon);
			icon.setImageDrawable(null);
			message = (TextView) content.findViewById(R.id.lsd_text);
			title = (TextView) content.findViewById(R.id.lsd_header);
			title.setText(t);
			ok = (Button) content.findViewById(R.id.lsd_ok);
			cancel = (Button) content.findViewById(R.id.lsd_cancel);
			setOnCancelClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}

		public void dismiss(){
			dialog.dismiss();
		}
		
		public void setOnOkClickListener(OnClickListener listener) {
			ok.setOnClickListener(listener);
		}

		public void setOnCancelClickListener(OnClickListener listener) {
			cancel.setOnClickListener(listener);
		}

		public void hideCancel() {
			cancel.setVisibility(View.GONE);
		}

		public void hideButtons() {
			content.findViewById(R.id.lsd_lin).setVisibility(View.GONE);
		}

		public void setPadding(int l, int t, int r, int b) {
			inner.setPadding(l, t, r, b);
		}

		public void show() {
			dialog.show();
		}

		public void setMessage(String s) {
			message.setText(s);
		}

		/**
		 * A null drawable leaves the current icon unchanged rather than clearing it.
		 */
		public void setIcon(Drawable d) {
			if (d != null)
				icon.setImageDrawable(d);
		}

		/**
		 * Every child of the inner area is removed before v is added, so repeated calls keep only
		 * the last view.
		 */
		public void setContentView(View v) {
			inner.removeAllViewsInLayout();
			inner.addView(v);
		}
	}

}
