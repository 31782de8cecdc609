/*
 * Keeps the contacts, dialogs and notes in three in-memory lists whose text fields are stored as
 * Crypto field ciphertext, and saves them to one file made of MAGIC followed by Crypto.encrypt of
 * a plain serialization. open decrypts the file with a key from the password and a salt, makes a
 * fresh field key, and parses each plain field back into the lists re-encrypted. close serializes
 * by decrypting each field and writes the file under the device key, which also drops the import
 * mark. Export writes a password-only copy; import copies a file in and sets the mark, and
 * updateImportedState must run before open so fileKey picks the empty salt. Outgoing SMS bodies
 * carry a clear "#:type:count:payIndex:" header before the encrypted text, and files in the
 * incoming folder are decrypted into dialogs as unread, which showUnread turns into a tab state
 * and a notification.
 */
package com.melratia.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sellanex.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The contacts, dialogs and notes, kept in one file encrypted under the master password and this
 * device's id. While open, every text field is held encrypted with Crypto's field key.
 */
public class Database {
	/**
	 * Written unencrypted at the start of every file; isOurs checks it before any decryption is
	 * tried.
	 */
	static final byte[] MAGIC = { 'S', 'M', 'D', 'B' };
	/**
	 * One fixed id, so each notify replaces the previous unread notification and cancel removes
	 * it.
	 */
	static final int NOTIFICATION_UNREAD = 1;

	Context mContext;
	public String mDeviceID;
	File mFile;
	/** Present while the file is an import, keyed by the password alone. */
	File mImportedMark;
	/**
	 * Chooses the salt in fileKey; set from the mark file by updateImportedState and cleared by
	 * writeOwn or delete.
	 */
	boolean imported = false;
	/**
	 * Set only by a successful open; close, changePassword, exportToFile and decryptIncoming do
	 * nothing while it is false.
	 */
	boolean opened = false;
	ImageView tab_dialogs;
	/**
	 * Every string in these lists is field ciphertext: read it through dec or decrypted and store
	 * it through enc.
	 */
	List<ContactData> contacts = new ArrayList<ContactData>();
	public List<DialogData> dialogs = new ArrayList<DialogData>();
	List<NoteData> notes = new ArrayList<NoteData>();

	public static class DateTimeClass {
		String text;
		/**
		 * Only millis is persisted; text is rebuilt from it by the constructor each time a date is
		 * read.
		 */
		long millis;

		public DateTimeClass(Calendar calendar) {
			millis = calendar.getTimeInMillis();
			text = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(calendar.getTime());
		}

		public void write(OutputStream os) throws IOException {
			// DataOutputStream holds no buffer of its own, so the eight bytes reach os even though
			// the wrapper is dropped.
			new DataOutputStream(os).writeLong(millis);
		}

		static DateTimeClass read(InputStream is) throws IOException {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(new DataInputStream(is).readLong());
			return new DateTimeClass(calendar);
		}
	}

	public static class ContactData {
		public String name;
		public String phone;
		public String password;
		/**
		 * Counts down by one per message sent to this contact and is reset to 255 whenever the
		 * contact's password changes.
		 */
		public int password_count = 255;
		public int payIndex = 0;

		/**
		 * A plain copy for reading; the stored contact keeps its encrypted fields.
		 */
		public ContactData decrypted() {
			ContactData c = new ContactData();
			c.name = Crypto.decryptField(name);
			c.phone = Crypto.decryptField(phone);
			c.password = Crypto.decryptField(password);
			c.password_count = password_count;
			c.payIndex = payIndex;
			return c;
		}
	}

	public static class MessageData {
		String text;
		boolean mine;
		/**
		 * Set on received messages by addMessage, cleared by loadDialog and counted by showUnread.
		 */
		boolean unread;
		DateTimeClass date;
	}

	public static class DialogData {
		public String phone;
		public String draft;
		public List<MessageData> messages = new ArrayList<MessageData>();
	}

	static class NoteData {
		String name;
		String text;
	}

	public Database(Context context) {
		mContext = context;
		mFile = new File(context.getFilesDir(), "database");
		mImportedMark = new File(context.getFilesDir(), "database_imported");
		mDeviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (mDeviceID == null) mDeviceID = "";
	}

	static String enc(String s) {
		return Crypto.encryptField(s);
	}

	static String dec(String s) {
		return Crypto.decryptField(s);
	}

	//=== The file ==========================
	public boolean exists() {
		return mFile.exists();
	}

	/**
	 * With the mark present the salt is "", so an imported file opens with the same key that
	 * exportToFile used.
	 */
	byte[] fileKey(String password) {
		return Crypto.key(password, imported ? "" : mDeviceID);
	}

	/** The file's plain content, or null on a wrong password or no database. */
	byte[] read(String password) {
		try {
			byte[] data = readAll(mFile);
			if (!isOurs(data)) return null;
			// Strips the four MAGIC bytes first; Crypto.decrypt gives null on a wrong password,
			// and a missing file throws an IOException that becomes null.
			return Crypto.decrypt(Arrays.copyOfRange(data, MAGIC.length, data.length), fileKey(password));
		} catch (IOException e) {
			return null;
		}
	}

	static byte[] readAll(File f) throws IOException {
		// Sized from the file length; readFully throws EOFException if fewer bytes can be read.
		byte[] data = new byte[(int) f.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(f));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		return data;
	}

	static boolean isOurs(byte[] data) {
		// Requires at least one byte after the magic, so a file holding only MAGIC is not
		// accepted.
		return data.length > MAGIC.length
				&& Arrays.equals(Arrays.copyOf(data, MAGIC.length), MAGIC);
	}

	boolean write(File f, byte[] key) {
		try {
			// serialize and encrypt run before the file is opened, so an IOException from
			// serialize leaves the old file as it was.
			byte[] data = Crypto.encrypt(serialize(), key);
			FileOutputStream out = new FileOutputStream(f);
			try {
				out.write(MAGIC);
				out.write(data);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** After writing under this device's key the file is no longer an import. */
	void writeOwn(String password) {
		// The mark is removed only when the write succeeded, so a failed write keeps the import
		// salt for the next open.
		if (write(mFile, Crypto.key(password, mDeviceID))) {
			mImportedMark.delete();
			imported = false;
		}
	}

	/**
	 * Layout: count then items for contacts, dialogs and notes, in exactly the order parse reads
	 * them. writeUTF takes at most 65535 encoded bytes a string and throws UTFDataFormatException
	 * beyond that.
	 */
	byte[] serialize() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(contacts.size());
		for (ContactData c : contacts) {
			// Fields are written in plain form; the whole stream is then encrypted once under the
			// file key.
			ContactData p = c.decrypted();
			out.writeUTF(p.name);
			out.writeUTF(p.phone);
			out.writeUTF(p.password);
			out.writeInt(p.password_count);
			out.writeInt(p.payIndex);
		}
		out.writeInt(dialogs.size());
		for (DialogData d : dialogs) {
			out.writeUTF(dec(d.phone));
			out.writeUTF(dec(d.draft));
			out.writeInt(d.messages.size());
			for (MessageData m : d.messages) {
				out.writeBoolean(m.mine);
				out.writeBoolean(m.unread);
				m.date.write(out);
				out.writeUTF(dec(m.text));
			}
		}
		out.writeInt(notes.size());
		for (NoteData n : notes) {
			out.writeUTF(dec(n.name));
			out.writeUTF(dec(n.text));
		}
		return bytes.toByteArray();
	}

	/**
	 * The lists are cleared first; a truncated stream throws EOFException after some items were
	 * already added.
	 */
	void parse(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		contacts.clear();
		dialogs.clear();
		notes.clear();
		// Counts down from the stored count, so a zero or negative count reads no items.
		for (int i = in.readInt(); i > 0; i--) {
			ContactData c = new ContactData();
			c.name = enc(in.readUTF());
			c.phone = enc(in.readUTF());
			c.password = enc(in.readUTF());
			c.password_count = in.readInt();
			c.payIndex = in.readInt();
			contacts.add(c);
		}
		for (int i = in.readInt(); i > 0; i--) {
			DialogData d = new DialogData();
			d.phone = enc(in.readUTF());
			d.draft = enc(in.readUTF());
			for (int j = in.readInt(); j > 0; j--) {
				MessageData m = new MessageData();
				m.mine = in.readBoolean();
				m.unread = in.readBoolean();
				m.date = DateTimeClass.read(in);
				m.text = enc(in.readUTF());
				d.messages.add(m);
			}
			dialogs.add(d);
		}
		for (int i = in.readInt(); i > 0; i--) {
			NoteData n = new NoteData();
			n.name = enc(in.readUTF());
			n.text = enc(in.readUTF());
			notes.add(n);
		}
	}

	/** A new empty database under this password. */
	public void create(String password) {
		contacts.clear();
		dialogs.clear();
		notes.clear();
		writeOwn(password);
	}

	public boolean accept(String password) {
		return read(password) != null;
	}

	public boolean open(String password) {
		byte[] data = read(password);
		if (data == null) return false;
		// Replaced before parse because parse encrypts every field with the current key; strings
		// under the old key become unreadable, which is why parse clears the lists.
		Crypto.field_key = Crypto.newKey();
		try {
			parse(data);
		} catch (IOException e) {
			return false;
		}
		opened = true;
		return true;
	}

	/** Writes what is open under this password; nothing when nothing is open. */
	public void close(String password) {
		if (opened) writeOwn(password);
	}

	public boolean delete() {
		mFile.delete();
		mImportedMark.delete();
		imported = false;
		opened = false;
		contacts.clear();
		dialogs.clear();
		notes.clear();
		return !mFile.exists();
	}

	public void changePassword(String old_password, String new_password, String old_device_id, String new_device_id) {
		// The new id becomes the salt, so the rewritten file is keyed by the new password and the
		// new device id.
		mDeviceID = new_device_id;
		if (opened) writeOwn(new_password);
	}

	/** The open database, keyed by the password alone so that another device can open it. */
	public boolean exportToFile(String password, File f) {
		// Salt "" makes the key depend on the password alone, matching fileKey for an imported
		// file.
		return opened && write(f, Crypto.key(password, ""));
	}

	public boolean importFromFile(File f) {
		try {
			byte[] data = readAll(f);
			if (!isOurs(data)) return false;
			// The bytes are copied as they are, still encrypted under the exporter's password-only
			// key.
			FileOutputStream out = new FileOutputStream(mFile);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			// Success when the mark is newly created or was already there; the imported field
			// changes only through updateImportedState.
			return mImportedMark.createNewFile() || mImportedMark.exists();
		} catch (IOException e) {
			return false;
		}
	}

	public void updateImportedState() {
		imported = mImportedMark.exists();
	}

	//=== Contacts ==========================
	public void addContact(String name, String phone, String password) {
		String number = MainActivity.createNumber(phone);
		// Falls back to the raw text when createNumber cannot normalize it.
		if (number == null) number = phone;
		ContactData c = findContact(number);
		if (c == null) {
			c = new ContactData();
			contacts.add(c);
		} else if (!dec(c.password).equals(password)) {
			c.password_count = 255;
			c.payIndex = 0;
		}
		c.name = enc(name);
		c.phone = enc(number);
		c.password = enc(password);
	}

	public ContactData findContact(String phone) {
		for (ContactData c : contacts)
			if (equalPhones(dec(c.phone), phone)) return c;
		return null;
	}

	public boolean deleteContact(String name, String phone) {
		for (ContactData c : contacts)
			if (dec(c.name).equals(name) && equalPhones(dec(c.phone), phone)) return contacts.remove(c);
		return false;
	}

	public String getPassword(String number) {
		ContactData c = findContact(number);
		return c == null ? null : dec(c.password);
	}

	public CharSequence[] getContacts() {
		CharSequence[] result = new CharSequence[contacts.size()];
		for (int i = 0; i < result.length; i++) {
			ContactData c = contacts.get(i).decrypted();
			// A contact with an empty name and phone "+123" shows as "+123 [+123]".
			result[i] = (c.name.length() > 0 ? c.name : c.phone) + " [" + c.phone + "]";
		}
		return result;
	}

	public SimpleAdapter getContactsListAdapter() {
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		for (ContactData c : contacts) {
			ContactData p = c.decrypted();
			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put("key_name", p.name);
			hm.put("key_phone", p.phone);
			hm.put("key_password", p.password);
			data.add(hm);
		}
		return new SimpleAdapter(mContext, data, R.layout.layout_contact_item,
				new String[] { "key_name" }, new int[] { R.id.lci_namephone });
	}

	//=== Dialogs ===========================
	public DialogData findDialog(String number) {
		if (number == null) return null;
		for (DialogData d : dialogs) {
			String phone = dec(d.phone);
			// The case-insensitive text match finds DRAFT# dialogs, which equalPhones may not
			// match.
			if (phone.equalsIgnoreCase(number) || equalPhones(phone, number)) return d;
		}
		return null;
	}

	/** A null number makes a draft dialog, DRAFT# and the first free number. */
	public DialogData addDialog(String number, String draft) {
		if (number == null) {
			// With DRAFT#1 and DRAFT#2 taken, n stops at 3 and the dialog is DRAFT#3.
			int n = 1;
			while (findDialog("DRAFT#" + n) != null) n++;
			number = "DRAFT#" + n;
		}
		DialogData d = new DialogData();
		d.phone = enc(number);
		d.draft = enc(draft);
		dialogs.add(d);
		return d;
	}

	DialogData dialogOf(String number) {
		DialogData d = findDialog(number);
		return d != null ? d : addDialog(number, "");
	}

	public boolean deleteDialog(String phone) {
		// findDialog gives null when absent, and remove(null) then returns false.
		return dialogs.remove(findDialog(phone));
	}

	/** Keeps the dialog's messages in date order. */
	void addMessage(DialogData d, boolean mine, DateTimeClass date, String text) {
		MessageData m = new MessageData();
		m.mine = mine;
		m.unread = !mine;
		m.date = date;
		m.text = enc(text);
		int i = d.messages.size();
		while (i > 0 && d.messages.get(i - 1).date.millis > date.millis) i--;
		d.messages.add(i, m);
	}

	public SimpleAdapter getDialogsListAdapter() {
		List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (DialogData d : dialogs) {
			String phone = dec(d.phone);
			String name = phone;
			String password = "";
			ContactData c = findContact(phone);
			if (c != null) {
				c = c.decrypted();
				if (c.name.length() > 0) name = c.name;
				password = c.password;
			}
			String text = "";
			String datetime = "";
			long millis = 0;
			boolean unread = false;
			// The last message wins the preview because addMessage keeps the list in date order.
			for (MessageData m : d.messages) {
				text = dec(m.text);
				datetime = m.date.text;
				millis = m.date.millis;
				unread |= m.unread;
			}
			String draft = dec(d.draft);
			// A non-empty draft replaces the last message as the preview text.
			if (draft.length() > 0) text = mContext.getString(R.string.draft) + ": " + draft;
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("key_name", name);
			hm.put("key_phone", phone);
			hm.put("key_password", password);
			hm.put("key_datetime", datetime);
			hm.put("key_text", text);
			hm.put("key_details_img", unread ? R.drawable._list_item_right_new : R.drawable._list_item_right);
			hm.put("key_millisec", Long.valueOf(millis));
			data.add(hm);
		}
		// Newest first; dialogs without messages carry millis 0 and sort last.
		Collections.sort(data, new Comparator<HashMap<String, Object>>() {
			@Override public int compare(HashMap<String, Object> l, HashMap<String, Object> r) {
				return ((Long) r.get("key_millisec")).compareTo((Long) l.get("key_millisec"));
			}
		});
		return new SimpleAdapter(mContext, data, R.layout.layout_dialog_item,
				new String[] { "key_name", "key_datetime", "key_text", "key_details_img" },
				new int[] { R.id.ldi_name_phone, R.id.ldi_lastdate, R.id.ldi_message, R.id.ldi_details });
	}

	/** One view a message, in order; received ones become read, and the draft fills input. */
	public void loadDialog(String number, LinearLayout layout, EditText input, LayoutInflater inflater,
			MainActivity activity) {
		DialogData d = findDialog(number);
		if (d == null) return;
		// The index goes into the hidden lm_message_idx view so the long-click handler can find
		// the message.
		for (int i = 0; i < d.messages.size(); i++) {
			MessageData m = d.messages.get(i);
			View v = inflater.inflate(m.mine ? R.layout.layout_message_mine : R.layout.layout_message_smb, layout, false);
			((TextView) v.findViewById(R.id.lm_text)).setText(dec(m.text));
			((TextView) v.findViewById(R.id.lm_datetime)).setText(m.date.text);
			((TextView) v.findViewById(R.id.lm_message_idx)).setText(Integer.toString(i));
			v.setOnLongClickListener(activity);
			layout.addView(v);
			// Marked read only in memory; the file changes at the next close.
			m.unread = false;
		}
		String draft = dec(d.draft);
		if (draft.length() > 0) input.setText(draft);
	}

	//=== Notes =============================
	NoteData findNote(String name) {
		for (NoteData n : notes)
			if (dec(n.name).equals(name)) return n;
		return null;
	}

	public void addNote(String name, String text) {
		NoteData n = findNote(name);
		if (n == null) {
			n = new NoteData();
			n.name = enc(name);
			notes.add(n);
		}
		n.text = enc(text);
	}

	public boolean deleteNote(String name) {
		return notes.remove(findNote(name));
	}

	public SimpleAdapter getNotesListAdapter() {
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		for (NoteData n : notes) {
			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put("key_name", dec(n.name));
			hm.put("key_text", dec(n.text));
			data.add(hm);
		}
		return new SimpleAdapter(mContext, data, R.layout.layout_note_item,
				new String[] { "key_name" }, new int[] { R.id.lni_title });
	}

	//=== Text rules ========================
	/** '*' in the pattern stands for any run of characters. */
	public static boolean patternMatchesIgnoreCase(String s, String pattern) {
		if (s == null) return false;
		StringBuilder regex = new StringBuilder();
		// The -1 limit keeps empty parts, so "*x" becomes an empty quote, ".*", then the quoted x,
		// and a trailing '*' likewise ends in ".*".
		for (String part : pattern.split("\\*", -1)) {
			if (regex.length() > 0) regex.append(".*");
			regex.append(Pattern.quote(part));
		}
		// matches() requires the whole string to fit the pattern, not just a part of it.
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL)
				.matcher(s).matches();
	}

	public static boolean equalPhones(String a, String b) {
		if (a == null || b == null) return false;
		String number = MainActivity.createNumber(a);
		// Both sides go through createNumber; a first side that does not normalize never matches
		// anything.
		return number != null && number.equals(MainActivity.createNumber(b));
	}

	/** The number that the text names: a contact's name, a number or "name [phone]"; else null. */
	public String getPhoneName(String text, int index) {
		for (ContactData c : contacts) {
			String name = dec(c.name);
			// The first contact whose non-empty name equals the text ignoring case wins before any
			// number parsing.
			if (name.length() > 0 && name.equalsIgnoreCase(text)) return dec(c.phone);
		}
		return MainActivity.createNumber(text);
	}

	//=== Messages ==========================
	/** "#:", the type, count and payIndex in clear, then the text encrypted under the password. */
	public String encryptMessage(String text, String password, String type, int count, int payIndex) {
		// Salt "" so sender and receiver derive the same key from the shared password alone.
		byte[] data = Crypto.encrypt(Utils.StringToBytes_utf(text), Crypto.key(password, ""));
		// NO_WRAP keeps the Base64 on one line, so the body stays a single colon-separated string.
		return "#:" + type + ":" + count + ":" + payIndex + ":" + Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/** The type and the text of a message body, or null when the password does not open it. */
	static String[] decryptMessage(String body, String password) {
		// Limit 5 leaves the Base64 as parts[4]; parts[1] is the type.
		String[] parts = body.split(":", 5);
		if (parts.length < 5) return null;
		byte[] data;
		try {
			data = Crypto.decrypt(Base64.decode(parts[4], Base64.DEFAULT), Crypto.key(password, ""));
		} catch (IllegalArgumentException e) {
			return null;
		}
		return data == null ? null : new String[] { parts[1], new String(data, StandardCharsets.UTF_8) };
	}

	public String getEncryptedMessageLength(String text, String password) {
		// Measures a real encrypted body; the length of the header varies with the digits of count
		// and payIndex.
		return Integer.toString(encryptMessage(text, password, "U", 255, 0).length());
	}

	void sendSMS(String number, String body) {
		SmsManager sms = SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId());
		ArrayList<String> parts = sms.divideMessage(body);
		// divideMessage splits a body longer than one SMS, and only then is the multipart call
		// used.
		if (parts.size() > 1) sms.sendMultipartTextMessage(number, null, parts, null, null);
		else sms.sendTextMessage(number, null, body, null, null);
	}

	static void setPassword(ContactData c, String password) {
		c.password = enc(password);
		c.password_count = 255;
		c.payIndex = 0;
	}

	public void sendEncryptedSMS(String phone, String text, String password, String type, int count,
			int payIndex, boolean one_time) {
		String number = MainActivity.createNumber(phone);
		if (number == null) number = phone;
		sendSMS(number, encryptMessage(text, password, type, count, payIndex));
		// Type "P" carries a new password as its text; the dialog shows a placeholder instead of
		// it.
		boolean new_password = type.equals("P");
		DialogData d = dialogOf(number);
		addMessage(d, true, new DateTimeClass(Calendar.getInstance()),
				new_password ? mContext.getString(R.string.message_password_change) : text);
		// Sending clears the dialog's draft.
		d.draft = enc("");
		ContactData c = findContact(number);
		// A one_time send leaves count, payIndex and password as they were.
		if (c != null && !one_time) {
			c.password_count--;
			c.payIndex++;
			// The new password is stored only after sending, so this message itself went out under
			// the old one.
			if (new_password) setPassword(c, text);
		}
	}

	public void sendInviteSMS(String phone) {
		sendSMS(phone, mContext.getString(R.string.invite_message));
	}

	File incomingFolder() {
		return new File(mContext.getFilesDir().getPath() + "/" + "incoming/");
	}

	/**
	 * Moves each incoming message that decrypts into its sender's dialog as unread: with the given
	 * password for the files from that phone, or with each sender's contact password.
	 */
	void decryptIncoming(String only_phone, String password) {
		// listFiles returns null when the incoming folder does not exist.
		File[] files = incomingFolder().listFiles();
		if (!opened || files == null) return;
		for (File f : files) {
			String sender;
			String body;
			DateTimeClass date;
			try {
				// Each file holds the sender as UTF, eight bytes of millis, then the body as UTF.
				DataInputStream in = new DataInputStream(new FileInputStream(f));
				try {
					sender = in.readUTF();
					date = DateTimeClass.read(in);
					body = in.readUTF();
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// An unreadable file is skipped and stays for a later call.
				continue;
			}
			if (only_phone != null && !equalPhones(sender, only_phone)) continue;
			ContactData c = findContact(sender);
			// An explicit password overrides the contact's; with neither, the file is skipped.
			String key = password != null ? password : c != null ? dec(c.password) : null;
			String[] message = key == null ? null : decryptMessage(body, key);
			if (message == null) continue;
			String number = MainActivity.createNumber(sender);
			DialogData d = dialogOf(number != null ? number : sender);
			if (message[0].equals("P")) {
				// A received new password is stored on the contact, and the dialog shows a
				// placeholder text.
				if (c != null) setPassword(c, message[1]);
				addMessage(d, false, date, mContext.getString(R.string.sent_you_new_password));
			} else {
				addMessage(d, false, date, message[1]);
			}
			// Only messages that were delivered are deleted; the rest are retried on the next
			// call.
			f.delete();
		}
	}

	/** The dialogs tab shows attention while anything is unread, and so does a notification. */
	void showUnread() {
		int unread = 0;
		for (DialogData d : dialogs)
			for (MessageData m : d.messages)
				if (m.unread) unread++;
		if (tab_dialogs != null) MainActivity.updateTabDialogsSelector(mContext, tab_dialogs, unread > 0);
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (unread == 0) {
			nm.cancel(NOTIFICATION_UNREAD);
			return;
		}
		Intent intent = new Intent(mContext, NotificationReceiver.class);
		intent.putExtra("pid", android.os.Process.myPid());
		nm.notify(NOTIFICATION_UNREAD, new NotificationCompat.Builder(mContext)
				.setSmallIcon(R.drawable.icon_notification_attention)
				.setContentTitle(mContext.getString(R.string.new_incoming_messages))
				.setContentText(mContext.getString(R.string.you_have) + " " + unread + " "
						+ mContext.getString(R.string.unread_messages))
				.setContentIntent(PendingIntent.getBroadcast(mContext, 0, intent, 0))
				.getNotification());
	}

	public void checkUnreadMessages() {
		// Incoming messages go in first so the unread count includes them.
		decryptIncoming(null, null);
		showUnread();
	}

	public void decryptRelated(String phone, String password) {
		decryptIncoming(phone, password);
		showUnread();
	}

	public void setTabDialogs(ImageView tab) {
		tab_dialogs = tab;
	}

	/** A short vibration as an app SMS arrives. */
	public static void notifyIncoming(Context context) {
		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
	}

	public void removeNotification() {
		((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}
}
