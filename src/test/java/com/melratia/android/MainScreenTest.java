package com.melratia.android;

import static com.melratia.android.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.Map;

/** Issue 4: the main screen's jobs (tabs, contacts, notes, settings, help, exit) through its views. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	static final String PW = "master";

	/** Creates the database, enters (a new database opens on help) and goes back to the tab bar. */
	static MainActivity start() {
		MainActivity main = enter(login(), PW);
		back(main);
		return main;
	}

	/** The app closes; a fresh login screen enters again. */
	static MainActivity reopen(MainActivity main, String password) {
		pause(main);
		MainActivity next = enter(login(), password);
		assertFalse(next.isFinishing());
		return next;
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	static int rows(Activity a, int id) {
		return list(a, id).getCount();
	}

	static Object row(Activity a, int id, int position, String key) {
		return ((Map<?, ?>) list(a, id).getItemAtPosition(position)).get(key);
	}

	static void assertToast(Activity a, int string) {
		assertEquals(a.getString(string), toast());
	}

	static void typeInDialog(int id, String text) {
		((EditText) dialog().findViewById(id)).setText(text);
	}

	static String dialogMessage() {
		return ((TextView) dialog().findViewById(R.id.lsd_text)).getText().toString();
	}

	/** Long-presses a list row and taps the context menu's row that shows the given title. */
	static void longMenu(MainActivity main, int listId, int row, int position, int title) {
		longClickRow(list(main, listId), row);
		ListView menu = (ListView) MainActivity.context_dialog.findViewById(R.id.lcm_list);
		assertEquals(main.getString(title), ((Map<?, ?>) menu.getItemAtPosition(position)).get(MainActivity.KEY_TITLE));
		clickRow(menu, position);
	}

	static void settings(MainActivity main, int row) {
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		idle();
		assertTrue(shown(main, R.id.settings));
		clickRow(list(main, R.id.ls_list), row);
	}

	static void changePassword(MainActivity main, String password) {
		settings(main, 0);
		typeInDialog(R.id.lpc_password1, password);
		typeInDialog(R.id.lpc_password2, password);
		ok();
		assertToast(main, R.string.password_changed);
	}

	@Test
	public void tabsOpenListsFiltersMatchIgnoringCaseAndBackLeadsToExitQuestion() {
		MainActivity main = start();
		assertTrue(shown(main, R.id.am_tabs));
		assertEquals(main.getString(R.string.contacts), text(main, R.id.am_tv_contacts));
		assertEquals(main.getString(R.string.dialogs), text(main, R.id.am_tv_dialogs));
		assertEquals(main.getString(R.string.notes), text(main, R.id.am_tv_notes));

		click(main, R.id.am_tab_button_contacts);
		assertTrue(shown(main, R.id.contacts));
		assertFalse(shown(main, R.id.am_tabs));
		addContact(main, "Alice", "+79110000001", "a");
		addContact(main, "Bob", "+79110000002", "b");
		type(main, R.id.lc_filter, "LIC");
		assertEquals(1, rows(main, R.id.lc_list));
		assertEquals("Alice", row(main, R.id.lc_list, 0, "key_name"));
		clickRow(list(main, R.id.lc_list), 0);
		assertTrue(shown(main, R.id.contact_details));
		back(main);
		assertTrue(shown(main, R.id.contacts));
		assertFalse(shown(main, R.id.contact_details));
		back(main);
		assertTrue(shown(main, R.id.am_tabs));
		assertFalse(shown(main, R.id.contacts));

		click(main, R.id.am_tab_button_notes);
		assertTrue(shown(main, R.id.notes));
		addNote(main, "Shopping", "milk");
		addNote(main, "Work", "report");
		type(main, R.id.ln_filter, "sHoP");
		assertEquals(1, rows(main, R.id.ln_list));
		assertEquals("Shopping", row(main, R.id.ln_list, 0, "key_name"));
		back(main);

		click(main, R.id.am_tab_button_dialogs);
		assertTrue(shown(main, R.id.dialogs));
		for (String number : new String[] { "+79110000001", "+79110000003" }) {
			click(main, R.id.ld_new_message);
			type(main, R.id.ldd_edit_number, number);
			type(main, R.id.ldd_input, "hello");
			back(main);
		}
		assertEquals(2, rows(main, R.id.ld_list));
		type(main, R.id.ld_filter, "aLI");
		assertEquals(1, rows(main, R.id.ld_list));
		assertEquals("Alice", row(main, R.id.ld_list, 0, "key_name"));
		back(main);
		assertTrue(shown(main, R.id.am_tabs));

		back(main);
		assertEquals(main.getString(R.string.exit_confirm), dialogMessage());
		assertTrue(dialog().isShowing());
	}

	@Test
	public void contactAddChecksNumberAndPasswordThenShowsOpensChangesAndIsKept() {
		MainActivity main = start();
		click(main, R.id.am_tab_button_contacts);
		click(main, R.id.lc_add_contact);
		assertTrue(shown(main, R.id.contact_details));
		type(main, R.id.lcd_name, "Ann");
		type(main, R.id.lcd_phone, "12ab");
		click(main, R.id.lcd_save);
		assertToast(main, R.string.error_wrong_number_format);
		type(main, R.id.lcd_phone, "8 (912) 345-67-89");
		click(main, R.id.lcd_save);
		assertToast(main, R.string.error_2);
		click(main, R.id.lcd_generate);
		String password = text(main, R.id.lcd_password);
		assertTrue(password, password.matches("[a-zA-Z0-9]{8}"));
		click(main, R.id.lcd_save);

		assertTrue(shown(main, R.id.contacts));
		assertEquals(1, rows(main, R.id.lc_list));
		assertEquals("Ann", row(main, R.id.lc_list, 0, "key_name"));
		assertEquals("+79123456789", row(main, R.id.lc_list, 0, "key_phone"));
		for (int id : new int[] { R.id.am_quick_phone, R.id.ldd_edit_number }) {
			Map<?, ?> auto = (Map<?, ?>) ((AutoCompleteTextView) main.findViewById(id)).getAdapter().getItem(0);
			assertEquals("Ann [+79123456789]", auto.get("key_phone"));
		}

		clickRow(list(main, R.id.lc_list), 0);
		assertEquals("Ann", text(main, R.id.lcd_name));
		assertEquals("+79123456789", text(main, R.id.lcd_phone));
		assertEquals(password, text(main, R.id.lcd_password));
		assertEquals(main.getString(R.string.secure_messages_left) + " 255", text(main, R.id.lcd_count_remains));
		type(main, R.id.lcd_name, "Anna");
		click(main, R.id.lcd_save);
		assertEquals(1, rows(main, R.id.lc_list));
		assertEquals("Anna", row(main, R.id.lc_list, 0, "key_name"));

		main = reopen(main, PW);
		click(main, R.id.am_tab_button_contacts);
		assertEquals(1, rows(main, R.id.lc_list));
		assertEquals("Anna", row(main, R.id.lc_list, 0, "key_name"));
		assertEquals(password, row(main, R.id.lc_list, 0, "key_password"));
	}

	/** The phone book's part: the row the picker's uri names. */
	public static class PhoneBook extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME });
			cursor.addRow(new Object[] { "+7 912 000-11-22", "Boris" });
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void contactImportFillsNameAndNumberFromPhoneBookPick() {
		MainActivity main = start();
		click(main, R.id.am_tab_button_contacts);
		click(main, R.id.lc_add_contact);
		assertTrue(shown(main, R.id.lcd_import));
		click(main, R.id.lcd_import);
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("vnd.android.cursor.dir/phone_v2", pick.intent.getType());
		pause(main);
		assertFalse(main.isFinishing());

		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		Uri picked = Uri.withAppendedPath(Phone.CONTENT_URI, "7");
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals("Boris", text(main, R.id.lcd_name));
		assertEquals("+7 912 000-11-22", text(main, R.id.lcd_phone));
		pause(main);
		assertTrue(main.isFinishing());

		// Backing out of the picker: the screen finishes on pause again.
		main = start();
		click(main, R.id.am_tab_button_contacts);
		click(main, R.id.lc_add_contact);
		click(main, R.id.lcd_import);
		pick = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		pause(main);
		assertTrue(main.isFinishing());
	}

	/** Without the password, or with a wrong one, the screen only finishes: no list, no notice cleared. */
	@Test
	public void startThatCannotOpenTheDatabaseOnlyFinishes() {
		pause(start());
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(Database.NOTIFICATION_UNREAD, new Notification());
		for (String password : new String[] {null, "wrong"}) {
			Intent intent = new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_PASSWORD, password);
			MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
			assertTrue(main.isFinishing());
			assertNull(list(main, R.id.ld_list).getAdapter());
			assertEquals(1, shadowOf(nm).size());
		}
	}

	@Test
	public void contactLongPressViewOpensAndDeleteRemovesAfterConfirm() {
		MainActivity main = start();
		click(main, R.id.am_tab_button_contacts);
		addContact(main, "Cleo", "+79110000005", "c");
		longMenu(main, R.id.lc_list, 0, 1, R.string.view_contact);
		assertTrue(shown(main, R.id.contact_details));
		assertEquals("Cleo", text(main, R.id.lcd_name));
		back(main);

		longMenu(main, R.id.lc_list, 0, 0, R.string.delete_contact);
		assertEquals(1, rows(main, R.id.lc_list));
		ok();
		assertToast(main, R.string.deleted);
		assertEquals(0, rows(main, R.id.lc_list));
	}

	@Test
	public void noteAddChecksTitleAndTextChangesIsKeptSendsAsMessageAndDeletes() {
		MainActivity main = start();
		click(main, R.id.am_tab_button_notes);
		click(main, R.id.ln_add_note);
		assertTrue(shown(main, R.id.note_details));
		click(main, R.id.lnd_save);
		assertToast(main, R.string.error_title_empty);
		type(main, R.id.lnd_name, "Shop");
		click(main, R.id.lnd_save);
		assertToast(main, R.string.error_text_empty);
		type(main, R.id.lnd_text, "milk");
		click(main, R.id.lnd_save);
		assertTrue(shown(main, R.id.notes));
		assertEquals(1, rows(main, R.id.ln_list));
		assertEquals("Shop", row(main, R.id.ln_list, 0, "key_name"));

		clickRow(list(main, R.id.ln_list), 0);
		assertEquals("Shop", text(main, R.id.lnd_const_name));
		assertEquals("milk", text(main, R.id.lnd_text));
		type(main, R.id.lnd_text, "milk, bread");
		click(main, R.id.lnd_save);
		assertEquals(1, rows(main, R.id.ln_list));

		main = reopen(main, PW);
		click(main, R.id.am_tab_button_notes);
		assertEquals(1, rows(main, R.id.ln_list));
		assertEquals("milk, bread", row(main, R.id.ln_list, 0, "key_text"));

		longMenu(main, R.id.ln_list, 0, 2, R.string.send_note);
		assertTrue(shown(main, R.id.dialog_details));
		assertEquals("milk, bread", text(main, R.id.ldd_input));
		back(main);

		longMenu(main, R.id.ln_list, 0, 0, R.string.delete_note);
		ok();
		assertEquals(0, rows(main, R.id.ln_list));
	}

	@Test
	public void masterPasswordChangeChecksFieldsAndOnlyNewPasswordEntersNextTime() {
		MainActivity main = start();
		settings(main, 0);
		ok();
		assertToast(main, R.string.error_2);
		typeInDialog(R.id.lpc_password1, "newpass");
		ok();
		assertToast(main, R.string.error_password_confirm_empty);
		typeInDialog(R.id.lpc_password2, "other");
		ok();
		assertToast(main, R.string.error_3);
		typeInDialog(R.id.lpc_password2, "newpass");
		ok();
		assertToast(main, R.string.password_changed);
		pause(main);

		LoginActivity login = login();
		type(login, R.id.al_password_1, PW);
		click(login, R.id.al_enter);
		assertToast(login, R.string.error_1);
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(enter(login, "newpass").isFinishing());
	}

	@Test
	public void exportChecksPathThenImportReplacesDatabaseAndEntersWithExportsPassword() {
		// The device's id, part of the database's key but not of the export's.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		MainActivity main = start();
		click(main, R.id.am_tab_button_notes);
		addNote(main, "Kept", "exported");
		back(main);

		settings(main, 2);
		ok();
		assertToast(main, R.string.error_path_empty);
		typeInDialog(R.id.lie_path, "export.db");
		ok();
		assertToast(main, R.string.error_path_not_absolute);
		typeInDialog(R.id.lie_path, main.getFilesDir().getPath());
		ok();
		assertToast(main, R.string.error_path_is_directory);
		File export = new File(main.getCacheDir(), "export.db");
		typeInDialog(R.id.lie_path, export.getPath());
		ok();
		assertToast(main, R.string.database_exported);
		assertTrue(export.exists());

		// Without the import this password would be the one that opens the database.
		changePassword(main, "other");
		settings(main, 1);
		typeInDialog(R.id.lie_path, export.getPath() + ".none");
		ok();
		assertToast(main, R.string.error_file_not_exists);
		typeInDialog(R.id.lie_path, export.getPath());
		ok();
		ok();
		assertToast(main, R.string.database_imported);
		assertTrue(main.isFinishing());

		main = reopen(main, PW);
		click(main, R.id.am_tab_button_notes);
		assertEquals(1, rows(main, R.id.ln_list));
		assertEquals("Kept", row(main, R.id.ln_list, 0, "key_name"));
	}

	@Test
	public void deleteDatabaseFinishesAndIsNotWrittenBackOnPause() {
		MainActivity main = start();
		settings(main, 3);
		ok();
		assertToast(main, R.string.deleted);
		assertTrue(main.isFinishing());
		pause(main);
		assertTrue(shown(login(), R.id.al_password_2));
	}

	@Test
	public void aboutShowsHelpAndExitRemovesNotificationsAndFinishesLogin() {
		LoginActivity login = login();
		MainActivity main = enter(login, PW);
		assertTrue(shown(main, R.id.help));
		back(main);
		assertTrue(shown(main, R.id.am_tabs));
		assertFalse(shown(main, R.id.help));
		shadowOf(main).clickMenuItem(R.id.menu_about);
		idle();
		assertTrue(shown(main, R.id.help));
		assertFalse(shown(main, R.id.am_tabs));
		back(main);
		assertTrue(shown(main, R.id.am_tabs));
		assertFalse(shown(main, R.id.help));

		NotificationManager notifications = main.getSystemService(NotificationManager.class);
		notifications.notify(0, new Notification());
		shadowOf(main).clickMenuItem(R.id.menu_exit);
		assertEquals(main.getString(R.string.exit_confirm), dialogMessage());
		ok();
		assertEquals(0, shadowOf(notifications).size());
		assertTrue(main.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
		shadowOf(login).receiveResult(main.getIntent(), shadowOf(main).getResultCode(), null);
		assertTrue(login.isFinishing());
	}
}
