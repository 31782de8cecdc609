package com.melratia.android;

import static com.melratia.android.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Issue 3: the login screen's jobs (create, enter, about, delete, import, exit) and the notification tap. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void createAsksTwiceAndOpensMainOnHelp() {
		LoginActivity login = login();
		EditText second = login.findViewById(R.id.al_password_2);
		assertEquals(View.VISIBLE, second.getVisibility());
		type(login, R.id.al_password_1, "secret");
		type(login, R.id.al_password_2, "secreT");
		click(login, R.id.al_enter);
		assertEquals(login.getString(R.string.error_3), toast());
		assertEquals("", second.getText().toString());
		type(login, R.id.al_password_1, "");
		click(login, R.id.al_enter);
		assertEquals(login.getString(R.string.error_2), toast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(stored().isEmpty());

		type(login, R.id.al_password_1, "secret");
		type(login, R.id.al_password_2, "secret");
		click(login, R.id.al_enter);
		assertEquals(1, stored().size());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("secret", next.getStringExtra("extra_password"));
		assertEquals(R.id.help, next.getIntExtra("extra_layout", 0));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		idle();
		assertFalse(main.isFinishing());
		assertEquals(View.VISIBLE, main.findViewById(R.id.help).getVisibility());
	}

	@Test
	public void enterChecksPasswordAndListsWhatMainSaved() throws Exception {
		MainActivity main = enter(login(), "secret");
		back(main);
		click(main, R.id.am_tab_button_notes);
		addNote(main, "plaintitle", "plaintext");
		pause(main);
		String bytes = new String(Files.readAllBytes(stored().get(0).toPath()), StandardCharsets.ISO_8859_1);
		for (String plain : new String[] { "secret", "plaintitle", "plaintext" })
			assertFalse(plain, bytes.contains(plain));

		LoginActivity login = login();
		assertEquals(View.GONE, login.findViewById(R.id.al_password_2).getVisibility());
		type(login, R.id.al_password_1, "secreT");
		click(login, R.id.al_enter);
		assertEquals(login.getString(R.string.error_1), toast());
		assertEquals("", ((EditText) login.findViewById(R.id.al_password_1)).getText().toString());
		assertNull(shadowOf(login).getNextStartedActivity());

		main = enter(login, "secret");
		assertEquals(View.VISIBLE, main.findViewById(R.id.am_tabs).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.help).getVisibility());
		assertEquals("plaintitle", firstNote(main));
	}

	@Test
	public void aboutShowsHelpUntilBackThenBackLeaves() throws Exception {
		LoginActivity login = login();
		View help = login.findViewById(R.id.help);
		assertEquals(View.GONE, help.getVisibility());
		shadowOf(login).clickMenuItem(R.id.menu_about);
		assertEquals(View.VISIBLE, help.getVisibility());
		String url = shadowOf((WebView) login.findViewById(R.id.am_help)).getLastLoadedUrl();
		assertEquals("file:///android_asset/www/help.html", url);
		login.getAssets().open("www/help.html").close();
		login.onBackPressed();
		assertEquals(View.GONE, help.getVisibility());
		assertFalse(login.isFinishing());
		login.onBackPressed();
		assertTrue(login.isFinishing());
	}

	@Test
	public void deleteNeedsConfirmAndMasterPassword() {
		LoginActivity login = login();
		shadowOf(login).clickMenuItem(R.id.menu_delete);
		assertEquals(login.getString(R.string.database_not_found), toast());
		assertNull(dialog());
		enter(login, "secret");

		login = login();
		shadowOf(login).clickMenuItem(R.id.menu_delete);
		Dialog confirm = dialog();
		ok();
		Dialog master = dialog();
		assertNotSame(confirm, master);
		ok();
		assertEquals(login.getString(R.string.error_2), toast());
		EditText password = master.findViewById(R.id.lpc_password1);
		password.setText("secreT");
		ok();
		assertEquals(login.getString(R.string.error_1), toast());
		assertEquals("", password.getText().toString());
		assertTrue(confirm.isShowing() && master.isShowing());
		assertEquals(1, stored().size());

		password.setText("secret");
		ok();
		assertEquals(login.getString(R.string.deleted), toast());
		assertFalse(confirm.isShowing() || master.isShowing());
		assertTrue(stored().isEmpty());
		assertEquals(View.VISIBLE, login.findViewById(R.id.al_password_2).getVisibility());
	}

	@Test
	public void importChecksPathBrowsesAndImportsAnotherDevicesExport() throws Exception {
		File dir = tmp.newFolder("exports");
		File sub = new File(dir, "sub");
		assertTrue(sub.mkdir());
		File export = new File(sub, "db.export");
		File junk = new File(dir, "junk");
		Files.write(junk.toPath(), "not an export".getBytes(StandardCharsets.UTF_8));

		// Another device: a note, exported from its settings, then its database deleted.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "other-device");
		MainActivity other = enter(login(), "secret");
		back(other);
		click(other, R.id.am_tab_button_notes);
		addNote(other, "moved", "along");
		shadowOf(other).clickMenuItem(R.id.menu_settings);
		idle();
		clickRow((ListView) other.findViewById(R.id.ls_list), 2);
		((EditText) dialog().findViewById(R.id.lie_path)).setText(export.getPath());
		ok();
		assertEquals(other.getString(R.string.database_exported), toast());
		clickRow((ListView) other.findViewById(R.id.ls_list), 3);
		ok();
		assertTrue(stored().isEmpty());

		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "this-device");
		LoginActivity login = login();
		shadowOf(login).clickMenuItem(R.id.menu_import);
		Dialog importing = dialog();
		EditText path = importing.findViewById(R.id.lie_path);
		String[] paths = { "", "exports/junk", dir.getPath(), dir + "/none" };
		int[] errors = { R.string.error_path_empty, R.string.error_path_not_absolute,
				R.string.error_path_is_directory, R.string.error_file_not_exists };
		for (int i = 0; i < paths.length; i++) {
			path.setText(paths[i]);
			ok();
			assertEquals(paths[i], login.getString(errors[i]), toast());
		}

		ListView folders = browse(importing, dir);
		assertEquals(dir + "/", path.getText().toString());
		assertEquals("[..]", title(folders, 0));
		clickRow(folders, 1);
		assertEquals(sub + "/", path.getText().toString());
		clickRow(folders, 0);
		assertEquals(dir + "/", path.getText().toString());
		Dialog list = dialog();
		clickRow(folders, 2);
		assertEquals(junk.getPath(), path.getText().toString());
		assertFalse(list.isShowing());
		click(importing.findViewById(R.id.lsd_ok));
		ok();
		assertEquals(login.getString(R.string.general_error), toast());
		assertTrue(importing.isShowing());
		click(dialog().findViewById(R.id.lsd_cancel));

		folders = browse(importing, dir);
		clickRow(folders, 1);
		clickRow(folders, 1);
		assertEquals(export.getPath(), path.getText().toString());
		click(importing.findViewById(R.id.lsd_ok));
		ok();
		assertEquals(login.getString(R.string.database_imported), toast());
		assertFalse(importing.isShowing());
		assertEquals(View.GONE, login.findViewById(R.id.al_password_2).getVisibility());

		MainActivity main = enter(login, "secret");
		assertEquals("moved", firstNote(main));
		pause(main);
		assertEquals("moved", firstNote(enter(login(), "secret")));
	}

	@Test
	public void exitRemovesNotificationsAndFinishes() {
		LoginActivity login = login();
		NotificationManager nm = (NotificationManager) login.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		nm.notify(1, new NotificationCompat.Builder(login).setSmallIcon(R.drawable.icon_notification_attention)
				.setContentTitle("unread").getNotification());
		assertEquals(1, shadowOf(nm).size());
		shadowOf(login).clickMenuItem(R.id.menu_exit);
		assertEquals(0, shadowOf(nm).size());
		assertTrue(login.isFinishing());
	}

	@Test
	public void notificationTapOpensLoginOnlyWhileMainIsOffScreen() {
		MainActivity main = enter(login(), "secret");
		Intent tap = new Intent(app, NotificationReceiver.class).putExtra("pid", Integer.MAX_VALUE);
		app.sendBroadcast(tap);
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(ShadowProcess.wasKilled(Integer.MAX_VALUE));

		pause(main);
		app.sendBroadcast(tap);
		idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		assertEquals(flags, started.getFlags() & flags);
		assertTrue(ShadowProcess.wasKilled(Integer.MAX_VALUE));
	}

	/** The files the app keeps directly in its files folder. */
	List<File> stored() {
		List<File> files = new ArrayList<File>();
		for (File f : app.getFilesDir().listFiles())
			if (f.isFile()) files.add(f);
		return files;
	}

	/** Taps the import dialog's folder button and moves the folder list to dir. */
	static ListView browse(Dialog importing, File dir) {
		click(importing.findViewById(R.id.lie_folders));
		MainActivity.updateFolders(dir + "/", dialog().getContext());
		return MainActivity.lf_list;
	}

	static String title(ListView list, int row) {
		return (String) ((Map<?, ?>) list.getItemAtPosition(row)).get(MainActivity.KEY_TITLE);
	}

	/** Opens the notes tab and gives the first note's title. */
	static String firstNote(MainActivity main) {
		click(main, R.id.am_tab_button_notes);
		ListView list = main.findViewById(R.id.ln_list);
		return list.getCount() == 0 ? null : (String) ((Map<?, ?>) list.getItemAtPosition(0)).get("key_name");
	}
}
