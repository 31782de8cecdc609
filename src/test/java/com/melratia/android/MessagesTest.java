/*
 * Robolectric tests that drive MainActivity through AppDriver's clicks and typing; start() gets
 * the activity from enter(login(), "master") before every test. Outgoing SMS are read back from
 * the shadow SmsManager by sent(), which clears what it read so each check sees only the sends
 * since the last one. Incoming SMS are built as raw PDUs and sent as the platform's ordered
 * SMS_RECEIVED broadcast. Results are checked through the views, main.database, the notification
 * and vibrator shadows, and the files under the app's incoming directory.
 */
package com.melratia.android;

import static com.melratia.android.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

/** Issue 5: the message jobs, driven through MainActivity's views; SMS in and out are the device's part. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	/**
	 * Numbers in international form. Tests compare them with the destination of sent SMS and pass
	 * them to pdu(), which drops the first character and so needs the leading plus sign.
	 */
	static final String ANN = "+79123456789";
	static final String BOB = "+79876543210";
	/**
	 * receive() broadcasts through this application, and the checks read its files directory,
	 * notification manager and vibrator.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set anew by start() before every test.
	 */
	MainActivity main;

	@Before
	public void start() {
		main = enter(login(), "master");
	}

	//=== The device's part and the screen's steps ===
	/** Adds a contact through the contacts screen and goes back to the tab bar. */
	void contact(String name, String phone, String password) {
		click(main, R.id.am_tab_button_contacts);
		addContact(main, name, phone, password);
		back(main);
	}

	/** From the tab bar: a new message with this number and text, sent. */
	void newMessage(String number, String text) {
		// Runs the steps in screen order: dialogs tab, new-message button, number, text, send.
		// Tests that want the dialogs list afterwards call back() first.
		click(main, R.id.am_tab_button_dialogs);
		click(main, R.id.ld_new_message);
		type(main, R.id.ldd_edit_number, number);
		type(main, R.id.ldd_input, text);
		click(main, R.id.ldd_send);
	}

	/**
	 * Looks up the manager for the default subscription on every call rather than keeping it, and
	 * returns its shadow, which records the last single-part and multipart sends.
	 */
	static ShadowSmsManager sms() {
		return shadowOf(SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId()));
	}

	/** The body of the one SMS sent since the last call, checked to go to the number. */
	static String sent(String to) {
		ShadowSmsManager s = sms();
		String body;
		// A body that needs more than one part shows up as a multipart send. The single-part slot
		// must then be empty, so one call accounts for exactly one send.
		if (s.getLastSentMultipartTextMessageParams() != null) {
			assertNull(s.getLastSentTextMessageParams());
			assertEquals(to, s.getLastSentMultipartTextMessageParams().getDestinationAddress());
			// Joins the parts with no separator, so a body split across parts comes back whole for
			// Database.decryptMessage.
			body = String.join("", s.getLastSentMultipartTextMessageParams().getParts());
		} else {
			// With no multipart send recorded, a single-part one must exist; if there is none, the
			// getter returns null and the call on it fails the test with a NullPointerException.
			assertEquals(to, s.getLastSentTextMessageParams().getDestinationAddress());
			body = s.getLastSentTextMessageParams().getText();
		}
		// Clearing both slots makes the next sent() or assertNothingSent() see only sends made
		// after this call.
		s.clearLastSentTextMessageParams();
		s.clearLastSentMultipartTextMessageParams();
		return body;
	}

	/**
	 * Fails if either slot holds a send that no sent() has consumed yet.
	 */
	static void assertNothingSent() {
		assertNull(sms().getLastSentTextMessageParams());
		assertNull(sms().getLastSentMultipartTextMessageParams());
	}

	/** A GSM SMS-DELIVER PDU in UCS-2 from an international number. */
	static byte[] pdu(String from, String text) {
		// Writes the fields in SMS-DELIVER order: service-centre length zero, first octet, sender
		// address, protocol identifier, coding scheme, seven-byte timestamp, then user-data length
		// and data.
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// Drops the plus sign; the 0x91 type byte below marks the number as international instead.
		String digits = from.substring(1);
		o.write(0);
		o.write(0x04);
		// The address length counts digits before any padding, not bytes: eleven digits write 11
		// although six bytes follow.
		o.write(digits.length());
		o.write(0x91);
		// An odd digit count gets the filler nibble F, so the digits fill whole bytes.
		if (digits.length() % 2 == 1) digits += "F";
		// Each pair is written low digit first: the digits 7 then 9 become the byte 0x97, and a
		// final 9 padded with F becomes 0xF9.
		for (int i = 0; i < digits.length(); i += 2)
			o.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		// Protocol identifier zero, then coding scheme 0x08 for UCS-2, matching the UTF-16BE bytes
		// written below.
		o.write(0);
		o.write(0x08);
		// Fills the seven-byte timestamp field with fixed bytes.
		o.write(new byte[] { 0x52, 0x10, 0x20, 0x30, 0x40, 0x50, 0 }, 0, 7);
		byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
		// In UCS-2 the length counts bytes, two per character. The 70 characters that receive()
		// allows give 140, which fits the single length byte.
		o.write(ud.length);
		o.write(ud, 0, ud.length);
		return o.toByteArray();
	}

	/** The phone's SMS_RECEIVED broadcast, the body cut into PDUs of 70 characters. */
	void receive(String from, String body) {
		List<Object> pdus = new ArrayList<Object>();
		// Cuts the body every 70 characters, so a 150-character body becomes PDUs of 70, 70 and 10
		// characters. All of them share the sender and go out in one broadcast under the "pdus"
		// extra.
		for (int i = 0; i < body.length(); i += 70)
			pdus.add(pdu(from, body.substring(i, Math.min(body.length(), i + 70))));
		// The broadcast is ordered, so receivers run by priority and an earlier one can abort it
		// before laterReceiver() sees it.
		app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus.toArray()), null);
		idle();
	}

	/** An SMS the other phone sends under that password. */
	String from(String text, String password, String type) {
		// Encrypts with the app's own database as the other phone would, using the fixed arguments
		// 255 and 0. Tests pass "U" for a text and "P" for a new password, and that type comes
		// back first from Database.decryptMessage.
		return main.database.encryptMessage(text, password, type, 255, 0);
	}

	/** Receives SMS_RECEIVED after the app's receiver, so it sees only what the app leaves alone. */
	List<Intent> laterReceiver() {
		final List<Intent> got = new ArrayList<Intent>();
		IntentFilter f = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// Priority -1 is below the default of 0, so this receiver runs after receivers of higher
		// priority. An empty list therefore means the broadcast was aborted before it got here.
		f.setPriority(-1);
		app.registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent i) { got.add(i); }
		}, f);
		return got;
	}

	String[] incoming() {
		// File.list() returns null when the directory does not exist, so a missing incoming
		// directory counts as no waiting files.
		String[] files = new File(app.getFilesDir(), "incoming").list();
		return files == null ? new String[0] : files;
	}

	Notification notification(int id) {
		// Gives null when no notification with that id is posted, which the tests use to check
		// that one was cancelled or never shown.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	long vibrated() {
		// Reads the duration the shadow recorded for the vibrator; the plain-SMS test expects 0
		// when nothing made it vibrate.
		return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	int tabDrawable() {
		// The resource id the dialogs tab's current drawable was made from, which tells the
		// new-message image from the ordinary one.
		return shadowOf(((ImageView) main.findViewById(R.id.am_tab_button_dialogs)).getDrawable()).getCreatedFromResId();
	}

	Database.ContactData stored(String phone) {
		// Reads the stored contact decrypted, so tests can compare its plain password and count.
		return main.database.findContact(phone).decrypted();
	}

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	String row(ListView list, int position, int id) {
		// getChildAt indexes the views laid out on screen, not adapter positions, so this reads
		// only rows that are already visible, as they are in these short lists.
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	/** The texts of the open conversation, in order. */
	List<String> conversation(int id) {
		// Reads the TextView with the given id from each child of the messages layout, in view
		// order. The same call therefore lists texts with lm_text or times with lm_datetime.
		LinearLayout messages = (LinearLayout) main.findViewById(R.id.ldd_messages);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < messages.getChildCount(); i++)
			texts.add(((TextView) messages.getChildAt(i).findViewById(id)).getText().toString());
		return texts;
	}

	/** The list of a MyDialog that shows one (the contact picker). */
	static ListView dialogList() {
		// The cast fails unless the first child of lsd_content is a ListView.
		return (ListView) ((ViewGroup) dialog().findViewById(R.id.lsd_content)).getChildAt(0);
	}

	//=== 1. New message ===
	@Test
	public void newMessageGoesToTypedNumberUnderContactPassword() {
		contact("Ann", ANN, "secret");
		// The number is typed in local form with spaces, brackets and dashes, yet the SMS must go
		// to the contact's stored international number.
		newMessage("8 (912) 345-67-89", "hello Ann");
		String body = sent(ANN);
		// Encrypted bodies start with "#:". Decrypting with the contact's password gives the type
		// "U" and the text.
		assertTrue(body.startsWith("#:"));
		assertArrayEquals(new String[] { "U", "hello Ann" }, Database.decryptMessage(body, "secret"));
		assertEquals(Arrays.asList("hello Ann"), conversation(R.id.lm_text));
		// One send uses up one of the contact's messages: the count drops from 255 to 254, and the
		// screen shows the same figure.
		assertEquals(254, main.database.findContact(ANN).password_count);
		assertEquals(main.getString(R.string.secure_messages_left) + " 254", text(R.id.ldd_count_remains));
		// Typing the same text again makes the symbol counter show the length of the encrypted
		// body, not the nine typed characters.
		type(main, R.id.ldd_input, "hello Ann");
		assertEquals(Integer.toString(body.length()), text(R.id.ldd_symbols));

		// The input is cleared first; the draft test shows that text left in it would turn into a
		// draft shown in the list row.
		type(main, R.id.ldd_input, "");
		back(main);
		ListView list = main.ld_list;
		assertEquals(1, list.getCount());
		assertEquals("Ann", row(list, 0, R.id.ldi_name_phone));
		assertEquals("hello Ann", row(list, 0, R.id.ldi_message));
	}

	@Test
	public void newMessageNumberFromAutocompleteOrBook() {
		contact("Ann", ANN, "secret");
		click(main, R.id.am_tab_button_dialogs);
		click(main, R.id.ld_new_message);
		AutoCompleteTextView number = (AutoCompleteTextView) main.findViewById(R.id.ldd_edit_number);
		// Calls the autocomplete's listener directly for position 0, the only contact, without
		// opening the dropdown.
		number.getOnItemClickListener().onItemClick(null, null, 0, 0);
		assertEquals("Ann [" + ANN + "]", number.getText().toString());
		type(main, R.id.ldd_input, "first");
		click(main, R.id.ldd_send);
		assertEquals("first", Database.decryptMessage(sent(ANN), "secret")[1]);
		back(main);

		// The second path picks the contact from the book dialog. It lands in the conversation
		// that already holds "first", so the existing dialog is reused.
		click(main, R.id.ld_new_message);
		click(main, R.id.ldd_choose);
		clickRow(dialogList(), 0);
		assertFalse(dialog().isShowing());
		assertEquals(Arrays.asList("first"), conversation(R.id.lm_text));
		type(main, R.id.ldd_input, "second");
		click(main, R.id.ldd_send);
		assertEquals("second", Database.decryptMessage(sent(ANN), "secret")[1]);
		// Two sends leave 253.
		assertEquals(253, main.database.findContact(ANN).password_count);
	}

	@Test
	public void newMessageRefusesBadNumberEmptyTextAndTooLongBody() {
		contact("Ann", ANN, "secret");
		// Letters make the number invalid while the text is not empty, so only the number-format
		// error can apply.
		newMessage("12ab", "hi");
		assertEquals(main.getString(R.string.error_wrong_number_format), toast());
		type(main, R.id.ldd_edit_number, ANN);
		type(main, R.id.ldd_input, "");
		click(main, R.id.ldd_send);
		assertEquals(main.getString(R.string.error_text_empty), toast());
		// 480 plain characters already make a body that the app refuses as too long.
		char[] text = new char[480];
		Arrays.fill(text, 'a');
		type(main, R.id.ldd_input, new String(text));
		click(main, R.id.ldd_send);
		assertEquals(main.getString(R.string.error_too_long_message), toast());
		// None of the three refused attempts sends anything or uses up a message, so the count
		// stays at 255.
		assertNothingSent();
		assertEquals(255, main.database.findContact(ANN).password_count);
	}

	//=== 2. One-time password ===
	@Test
	public void numberWithoutPasswordAsksOneTimePasswordAndKeepsNone() {
		// BOB is no contact, so there is no password, and sending opens the one-time-password
		// dialog instead of sending.
		newMessage(BOB, "psst");
		assertNothingSent();
		assertEquals(main.getString(R.string.enter_one_time_password),
				((TextView) dialog().findViewById(R.id.lsd_header)).getText().toString());
		ok();
		assertEquals(main.getString(R.string.error_2), toast());
		((TextView) dialog().findViewById(R.id.lpc_password1)).setText("once");
		ok();
		assertFalse(dialog().isShowing());
		assertArrayEquals(new String[] { "U", "psst" }, Database.decryptMessage(sent(BOB), "once"));
		assertEquals(Arrays.asList("psst"), conversation(R.id.lm_text));
		// The one-time password is not stored, so the next send asks again and keeps the typed
		// text in the input.
		assertNull(main.database.getPassword(BOB));

		type(main, R.id.ldd_input, "again");
		click(main, R.id.ldd_send);
		assertNothingSent();
		assertTrue(dialog().isShowing());
		assertEquals("again", text(R.id.ldd_input));
	}

	//=== 3. Used-up password ===
	@Test
	public void usedUpPasswordSendsNewPasswordUnderOldOne() {
		contact("Ann", ANN, "secret");
		// Sets the count to zero in the stored contact to reach the used-up state without 255
		// sends.
		main.database.findContact(ANN).password_count = 0;
		newMessage(ANN, "hi");
		assertEquals(main.getString(R.string.error_password_expired), toast());
		assertNothingSent();
		ok();
		// The new password goes out encrypted under the old one with type "P". It is 8 characters
		// long and becomes the stored password with a full count of 255.
		String[] m = Database.decryptMessage(sent(ANN), "secret");
		assertEquals("P", m[0]);
		assertEquals(8, m[1].length());
		assertEquals(m[1], stored(ANN).password);
		assertEquals(255, stored(ANN).password_count);
		assertEquals(main.getString(R.string.request_sent) + " " + m[1] + " " + main.getString(R.string.confirmation_waiting), toast());
		assertFalse(dialog().isShowing());
	}

	//=== 4. Confirm ===
	@Test
	public void contactConfirmSendsNewPassword() {
		contact("Ann", ANN, "secret");
		click(main, R.id.am_tab_button_contacts);
		clickRow(main.lc_list, 0);
		// Pressing lcd_conform starts the same password exchange as a used-up password does,
		// without any count reaching zero.
		click(main, R.id.lcd_conform);
		String[] m = Database.decryptMessage(sent(ANN), "secret");
		assertEquals("P", m[0]);
		assertEquals(main.getString(R.string.request_sent) + " " + m[1] + " " + main.getString(R.string.confirmation_waiting), toast());
		assertEquals(m[1], stored(ANN).password);
		assertEquals(255, stored(ANN).password_count);
	}

	//=== 5. Receive ===
	@Test
	public void receivedAppSmsIsKeptAndShownUnreadUntilOpened() {
		contact("Ann", ANN, "secret");
		// Registered before the SMS arrives, so it would catch the broadcast if the app passed it
		// on; the empty list shows the app kept it.
		List<Intent> later = laterReceiver();
		// Long enough to be cut into two PDUs, which checks that the parts are joined back.
		String text = "good morning, this text is long enough to need two PDUs";
		receive(ANN, from(text, "secret", "U"));
		assertTrue(later.isEmpty());
		// Notification 0 carries the count of unprocessed messages. NOTIFICATION_UNREAD is a
		// separate one whose tap broadcasts to NotificationReceiver with this process id.
		assertEquals(main.getString(R.string.you_have) + " 1 " + main.getString(R.string.unprocessed_messages),
				notification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(300, vibrated());
		// No file is left in incoming, because a message from a known contact goes straight into
		// its dialog.
		assertEquals(0, incoming().length);
		assertEquals(R.drawable.selector_tab_dialogs_new, tabDrawable());
		Notification unread = notification(Database.NOTIFICATION_UNREAD);
		assertTrue(shadowOf(unread.contentIntent).isBroadcast());
		Intent tap = shadowOf(unread.contentIntent).getSavedIntent();
		assertEquals(NotificationReceiver.class.getName(), tap.getComponent().getClassName());
		assertEquals(android.os.Process.myPid(), tap.getIntExtra("pid", 0));

		// Opening the dialog marks it read: the tab gets its ordinary image back and the unread
		// notification is cancelled.
		click(main, R.id.am_tab_button_dialogs);
		assertEquals(text, row(main.ld_list, 0, R.id.ldi_message));
		clickRow(main.ld_list, 0);
		assertEquals(Arrays.asList(text), conversation(R.id.lm_text));
		assertEquals(R.drawable.selector_tab_dialogs, tabDrawable());
		assertNull(notification(Database.NOTIFICATION_UNREAD));
	}

	@Test
	public void receivedPasswordMessageChangesContactPassword() {
		contact("Ann", ANN, "secret");
		// A "P" message under the current password replaces that password and resets the count to
		// 255. The conversation shows a fixed notice, not the new password.
		receive(ANN, from("fresh123", "secret", "P"));
		assertEquals("fresh123", stored(ANN).password);
		assertEquals(255, stored(ANN).password_count);
		click(main, R.id.am_tab_button_dialogs);
		clickRow(main.ld_list, 0);
		assertEquals(Arrays.asList(main.getString(R.string.sent_you_new_password)), conversation(R.id.lm_text));
	}

	@Test
	public void plainSmsIsLeftAloneAndForeignOneWaitsForItsContact() {
		List<Intent> later = laterReceiver();
		// Text not in the app's format passes on to the later receiver and leaves no file,
		// notification or vibration.
		receive(ANN, "just a plain SMS");
		assertEquals(1, later.size());
		assertEquals(0, incoming().length);
		assertNull(notification(0));
		assertEquals(0, vibrated());

		// Encrypted for a number that is not yet a contact, the SMS is not passed on and is kept
		// as one file in incoming.
		receive(BOB, from("who am I", "other", "U"));
		assertEquals(1, later.size());
		assertEquals(1, incoming().length);
		// A contact with the wrong password cannot decrypt the file, so it stays and no dialog is
		// made. With the right password the file is consumed and the message shows in the dialogs
		// list.
		contact("Bob", BOB, "wrong");
		assertEquals(1, incoming().length);
		assertNull(main.database.findDialog(BOB));
		contact("Bob", BOB, "other");
		assertEquals(0, incoming().length);
		click(main, R.id.am_tab_button_dialogs);
		assertEquals("who am I", row(main.ld_list, 0, R.id.ldi_message));
	}

	//=== 6. Conversation and drafts ===
	@Test
	public void conversationShowsMessagesInOrderAndDeletesOne() {
		contact("Ann", ANN, "secret");
		// 150 characters make the encrypted body too long for one part, so the manager gets a
		// multipart send, which sent() joins back.
		char[] longText = new char[150];
		Arrays.fill(longText, 'x');
		newMessage(ANN, new String(longText));
		assertTrue(sms().getLastSentMultipartTextMessageParams().getParts().size() > 1);
		assertEquals(new String(longText), Database.decryptMessage(sent(ANN), "secret")[1]);
		receive(ANN, from("reply", "secret", "U"));
		assertEquals(Arrays.asList(new String(longText), "reply"), conversation(R.id.lm_text));
		// Every time must show two-digit day, month, hour and minute and a four-digit year.
		for (String date : conversation(R.id.lm_datetime))
			assertTrue(date, date.matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));

		LinearLayout messages = (LinearLayout) main.findViewById(R.id.ldd_messages);
		// A long click on the first message opens the menu; its first item deletes that message
		// from the view and the database.
		assertTrue(messages.getChildAt(0).performLongClick());
		idle();
		clickRow(main.lcm_list, 0);
		assertEquals(main.getString(R.string.deleted), toast());
		assertEquals(Arrays.asList("reply"), conversation(R.id.lm_text));
		assertEquals(1, main.database.findDialog(ANN).messages.size());
	}

	@Test
	public void backKeepsDraftAndNumberlessDraftTakesTypedNumber() {
		contact("Ann", ANN, "secret");
		newMessage(ANN, "hi");
		type(main, R.id.ldd_input, "unsent");
		// Text left in the input on back() becomes the dialog's draft, shown with the draft prefix
		// and put back in the input on reopening.
		back(main);
		String draft = main.getString(R.string.draft) + ": ";
		assertEquals(draft + "unsent", row(main.ld_list, 0, R.id.ldi_message));
		clickRow(main.ld_list, 0);
		assertEquals("unsent", text(R.id.ldd_input));
		back(main);

		// A draft with no number is listed as DRAFT#1. Once a number is typed and back() is
		// pressed, the draft moves to that number's dialog, so the count stays 2 and DRAFT#1 is
		// gone.
		click(main, R.id.ld_new_message);
		type(main, R.id.ldd_input, "orphan");
		back(main);
		assertEquals(2, main.ld_list.getCount());
		assertEquals("DRAFT#1", row(main.ld_list, 1, R.id.ldi_name_phone));
		assertEquals(draft + "orphan", row(main.ld_list, 1, R.id.ldi_message));
		clickRow(main.ld_list, 1);
		assertEquals("orphan", text(R.id.ldd_input));
		type(main, R.id.ldd_edit_number, BOB);
		back(main);
		assertEquals(2, main.ld_list.getCount());
		assertNull(main.database.findDialog("DRAFT#1"));
		// The draft is stored encrypted, and Crypto.decryptField gives its plain text.
		assertEquals("orphan", Crypto.decryptField(main.database.findDialog(BOB).draft));
	}

	//=== 7. Dialogs list ===
	@Test
	public void dialogsListNewestFirstShowsAndDeletes() {
		contact("Ann", ANN, "secret");
		contact("Bob", BOB, "other");
		newMessage(ANN, "to Ann");
		back(main);
		back(main);
		newMessage(BOB, "to Bob");
		back(main);
		ListView list = main.ld_list;
		// The dialog with the latest message, BOB's, comes first.
		assertEquals("Bob", row(list, 0, R.id.ldi_name_phone));
		assertEquals("to Bob", row(list, 0, R.id.ldi_message));
		assertEquals("to Ann", row(list, 1, R.id.ldi_message));

		// The context menu's second item opens the conversation, and its first item followed by
		// ok() deletes the whole dialog.
		longClickRow(list, 1);
		clickRow(main.lcm_list, 1);
		assertEquals(Arrays.asList("to Ann"), conversation(R.id.lm_text));
		back(main);
		longClickRow(list, 0);
		clickRow(main.lcm_list, 0);
		ok();
		assertEquals(main.getString(R.string.deleted), toast());
		assertEquals(1, list.getCount());
		assertEquals("Ann", row(list, 0, R.id.ldi_name_phone));
		assertNull(main.database.findDialog(BOB));
	}

	//=== 8. Invite ===
	@Test
	public void contactInviteSendsPlainInvitation() {
		contact("Ann", ANN, "secret");
		click(main, R.id.am_tab_button_contacts);
		longClickRow(main.lc_list, 0);
		// Item 3 of the contact's menu sends the invite_message text unencrypted and names the
		// contact in the toast.
		clickRow(main.lcm_list, 3);
		assertEquals(main.getString(R.string.invite_message), sent(ANN));
		assertEquals(main.getString(R.string.invite_sent) + " Ann", toast());
	}

	//=== 9. Import from the phone's SMS store ===
	public static class SmsStore extends ContentProvider {
		/**
		 * Each row is id, address, body and date in the cursor's column order. The lists outlive a
		 * test, so tests must clear them before use.
		 */
		static final List<Object[]> rows = new ArrayList<Object[]>();
		static final List<String> deleted = new ArrayList<String>();

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "address", "body", "date" });
			// Ignores projection, selection and order and returns every row.
			for (Object[] r : rows) c.addRow(r);
			return c;
		}
		@Override public int delete(Uri uri, String selection, String[] args) {
			// Records the selection, drops the rows whose "_id=" text matches it and always
			// reports one row deleted.
			deleted.add(selection);
			rows.removeIf(r -> selection.equals("_id=" + r[0]));
			return 1;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void importMovesAppSmsOfThatNumberFromStore() {
		contact("Ann", ANN, "secret");
		// GregorianCalendar months start at 0, so month argument 0 shows as 01 in the list.
		long date = new GregorianCalendar(2020, 0, 2, 3, 4).getTimeInMillis();
		SmsStore.rows.clear();
		SmsStore.deleted.clear();
		// Row 1 carries ANN's number in local form, row 2 is plain text, and row 3 is in the app's
		// format but from BOB. Only row 1 qualifies for import and deletion.
		SmsStore.rows.add(new Object[] { 1, "8 912 345-67-89", from("from the store", "secret", "U"), date });
		SmsStore.rows.add(new Object[] { 2, ANN, "plain", date });
		SmsStore.rows.add(new Object[] { 3, BOB, from("not Ann's", "secret", "U"), date });
		// Registers SmsStore under the "sms" authority so the app's queries reach it.
		Robolectric.setupContentProvider(SmsStore.class, "sms");

		click(main, R.id.am_tab_button_contacts);
		longClickRow(main.lc_list, 0);
		// Item 4 of the contact menu imports. A second import finds nothing because row 1 was
		// deleted from the store.
		clickRow(main.lcm_list, 4);
		assertEquals(main.getString(R.string.messages_imported) + " 1", toast());
		assertEquals(Arrays.asList("_id=1"), SmsStore.deleted);
		assertEquals(0, incoming().length);
		longClickRow(main.lc_list, 0);
		clickRow(main.lcm_list, 4);
		assertEquals(main.getString(R.string.no_correct_messages), toast());

		back(main);
		click(main, R.id.am_tab_button_dialogs);
		// The imported message keeps the store's date rather than the time of import.
		assertEquals("02.01.2020 03:04", row(main.ld_list, 0, R.id.ldi_lastdate));
		clickRow(main.ld_list, 0);
		assertEquals(Arrays.asList("from the store"), conversation(R.id.lm_text));
		assertEquals(Arrays.asList("02.01.2020 03:04"), conversation(R.id.lm_datetime));
	}

	//=== 10. Quick message ===
	@Test
	public void quickMessageSendsAndClearsFields() {
		contact("Ann", ANN, "secret");
		type(main, R.id.am_quick_phone, ANN);
		type(main, R.id.am_quick_text, "quick hi");
		type(main, R.id.am_quick_password, "secret");
		// Quick send uses the typed phone, text and password, sends under that password and clears
		// all three fields.
		click(main, R.id.am_quick_send);
		assertArrayEquals(new String[] { "U", "quick hi" }, Database.decryptMessage(sent(ANN), "secret"));
		assertEquals(main.getString(R.string.quick_message_sent), toast());
		assertEquals("", text(R.id.am_quick_phone) + text(R.id.am_quick_text) + text(R.id.am_quick_password));
		assertEquals(254, main.database.findContact(ANN).password_count);
	}

	@Test
	public void quickMessageContactFromAutocompleteOrBookFillsPassword() {
		contact("Ann", ANN, "secret");
		AutoCompleteTextView phone = (AutoCompleteTextView) main.findViewById(R.id.am_quick_phone);
		// Picking from the autocomplete fills both the phone field and the contact's stored
		// password.
		phone.getOnItemClickListener().onItemClick(null, null, 0, 0);
		assertEquals("Ann [" + ANN + "]", text(R.id.am_quick_phone));
		assertEquals("secret", text(R.id.am_quick_password));
		type(main, R.id.am_quick_phone, "");
		type(main, R.id.am_quick_password, "");

		// The book button does the same through the contact picker dialog.
		click(main, R.id.am_quick_from_book);
		clickRow(dialogList(), 0);
		assertEquals("Ann [" + ANN + "]", text(R.id.am_quick_phone));
		assertEquals("secret", text(R.id.am_quick_password));
		type(main, R.id.am_quick_text, "from book");
		click(main, R.id.am_quick_send);
		assertEquals("from book", Database.decryptMessage(sent(ANN), "secret")[1]);
	}
}
