/*
 * Runs the single screen of an SMS messenger whose messages go out through
 * Database.sendEncryptedSMS. A tab bar leads to contact, dialog and note lists, each with a
 * details form, and there are also help and settings layouts; swapLayout slides all of these in
 * and out in place. onCreate opens Database with the password passed in EXTRA_PASSWORD. The inner
 * ContactClass, DialogClass and NoteClass move data between that database and the edit fields of
 * their forms. The state_showing_* and tab_*_active flags record which layout is up, and
 * forceClose reads them to step back one level. Long presses open small menu dialogs whose row
 * positions context_menu_click maps to actions, and onPause closes the database and finishes the
 * activity unless a contact pick is in progress.
 */
package com.melratia.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own listener for clicks, long clicks, list item clicks and animations, so each
 * callback works out what fired it from the view id or by comparing the list.
 */
public class MainActivity extends Activity 
	implements
		OnClickListener,
		AnimationListener,
		OnItemClickListener,
		OnItemLongClickListener,
		OnLongClickListener {
	
	//==============================
	//=== CONSTANTS ================
	final public static String INTENT_ACTION_RECEIVE_MESSAGE = "com.melratia.android.action_receive_message";
	final public static String INTENT_ACTION_NOTIFY_CLICK = "com.melratia.android.action_notify_click";
	final public static String INTENT_ACTION_FROM_NOTIFY_UNREAD = "com.melratia.android.action_from_notify_unread";
	final public static String INTENT_ACTION_FROM_NOTIFY_UNPROCESSED = "com.melratia.android.action_from_notify_unprocessed";
	/**
	 * EXTRA_LAYOUT may name a layout to open at start; onCreate acts on it only for R.id.help.
	 */
	final public static String EXTRA_LAYOUT = "extra_layout";
	final public static String EXTRA_PASSWORD = "extra_password";
	
	/**
	 * Marker passed to dialogDetailsShow when a message is started from a contact's menu; it makes
	 * the dialog read its row from lc_list instead of ld_list.
	 */
	final private static String FROM_CONTACTS = "from_contacts"; 
	/**
	 * Map keys for the title and icon columns of the settings rows, the folder rows and the pop-up
	 * menu rows; KEY_ICON holds a drawable or colour resource id.
	 */
	final static String KEY_ICON = "key_icon";
	final static String KEY_TITLE = "key_title";

	//==============================
	//=== VIEWS ====================
    Animation anim_layout_hide;
	/**
	 * Loaded in setupAnimation, each with this activity as its listener; swapLayout picks the
	 * layout pair or its _back pair, and onAnimationEnd tells them apart by identity.
	 */
	Animation anim_layout_show;
	Animation anim_layout_hide_back;
	Animation anim_layout_show_back;
	Animation anim_tab_dialogs_hide;
	Animation anim_tab_contacts_hide;
	Animation anim_tab_notes_hide;
	Animation anim_tab_dialogs_show;
	Animation anim_tab_contacts_show;
	Animation anim_tab_notes_show;
    /**
     * Stays null when onCreate returns early for a missing password, which is why
     * newIncomingMessage and onPause check it before use.
     */
    Database database;
    
    LinearLayout am_tabs;
    ImageView am_tab_button_contacts;
    ImageView am_tab_button_dialogs;
    ImageView am_tab_button_notes;
    /**
     * The *_list_adapter fields hold the full, unfiltered lists from the database; the update*List
     * methods filter them into new adapters set on the ListViews, leaving these fields untouched.
     */
    ListView ln_list;
    ListAdapter ln_list_adapter;
    ListView lc_list;
    ListAdapter lc_list_adapter;
    ListView ld_list;
    ListAdapter ld_list_adapter;
    /**
     * The list inside whichever pop-up menu dialog was opened last; onItemClick compares the
     * clicked parent with it to route the click to context_menu_click.
     */
    ListView lcm_list;
    ListView ls_list;
	/**
	 * Static so the static folder-browser methods can use it; it is a single slot shared by every
	 * pop-up menu and the folder dialog, so opening one replaces the reference to the previous
	 * one.
	 */
	static Dialog context_dialog;
	/**
	 * The list or message view a pop-up menu was opened for; context_menu_click switches on its
	 * id.
	 */
	View context_view;
      
	//==============================
	//=== FOLDERS ==================
	static String current_folders_path;
	static EditText current_folders_edit;
    static TextView current_folders_header; 
    static ListView lf_list;
    
    //==============================
	//=== HELP =====================
    TextView am_help_header1;
    TextView am_help_text1;
    
	//==============================
	//=== ACTIVITY =================
    BroadcastReceiver receiver_sms;
    /**
     * Remaining-message count shown on the dialog form, kept as text; it starts as
     * R.string.zero_count and keeps its previous value when updatePasswordCount finds no contact.
     */
    String count;
	/**
	 * Database password from the launching intent; also passed to close, open, export and
	 * changePassword, and replaced when the password is changed.
	 */
	String mDatabasePassword;
	String selected_contact_from_book;
	/**
	 * Saved by onItemLongClick for context_menu_click, because the menu row clicked later carries
	 * only its own position.
	 */
	int selected_list_position;
	int selected_list_id;
	/**
	 * Item ids used only by onCreateContextMenu.
	 */
	final int IDM_SHOW = 0;
	final int IDM_DELETE = 1;
	final int IDM_CREATE_MESSAGE = 2;
	final int IDM_INVITE = 3;
	/**
	 * Request code for the system contact picker; onActivityResult matches it.
	 */
	final int IDR_PICK_CONTACT = 0;
	
	boolean back_locked = false;	// when animation executed, we need to block back
	boolean allowed_finish_on_pause = true;	// after startActivityForResult, we are on pause, but we cannot stop
	/**
	 * Index in database.dialogs of a draft being edited, or -1 for none. setDataFromDialogs sets
	 * it, and forceClose reads it to drop the draft once a real number and text were entered.
	 */
	int editing_draft_position = -1;
	/**
	 * These start as true only so the deactivateTab calls in setupTabs turn them false;
	 * activateTab acts only on an inactive tab.
	 */
	boolean tab_dialogs_active = true;
	boolean tab_contacts_active = true;
	boolean tab_notes_active = true;
	boolean block_database_write = false;	// when deleting/importing database, no modifying allowed
	
	/**
	 * show_layout_id is the layout now on screen: 0 before the first swap, then a layout id or the
	 * tab bar id. hide_layout_id is the one swapLayout last hid, and forceClose returns to it from
	 * a details form.
	 */
	int show_layout_id = 0;
	int hide_layout_id = 0;
	View show_layout;
	View hide_layout;
	/**
	 * Which overlay is open; forceClose checks help and settings first, then the three details
	 * flags, then the tabs.
	 */
	boolean state_showing_help = false;
	boolean state_showing_dialog_details = false; 
	boolean state_showing_contact_details = false; 
	boolean state_showing_note_details = false; 
	boolean state_showing_settings = false; 

	//==============================
	//=== HELPERS ==================
	Typeface tf = Farsi.GetFarsiFont(this);
    /**
     * Single reusable helpers bound to the details forms; each reads and writes its widgets
     * through findViewById, so they work only after setContentView in onCreate.
     */
    ContactClass contact = new ContactClass();
    DialogClass dialog = new DialogClass();
    NoteClass note = new NoteClass();
    
	/**
	 * Maps a signed byte to a character of map. Adding 128 moves the range -128..127 to 0..255,
	 * and the modulo by the 72-character length picks the index: -128 gives 0, 'a'; 0 gives 128 %
	 * 72 = 56, '4'; 127 gives 255 % 72 = 39, 'N'.
	 */
	private char password_map (int i) {
		String map = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ01234567890123456789";
		return map.charAt((128 + i) % map.length());
	}
	
	/**
	 * Builds an eight-character password, one password_map character per random byte. If the
	 * SHA1PRNG algorithm is not available, the fixed default string is returned instead.
	 */
	String generateSecureRandomPassword() {
		String default_password = "123debug";
		SecureRandom sr;
		String data = "";
		try {
			sr = SecureRandom.getInstance("SHA1PRNG");
			byte[] bytes = new byte[8];
			sr.nextBytes(bytes);
			for (int i = 0; i < 8; i++) {
				data += password_map(bytes[i]);
			}
		} catch (NoSuchAlgorithmException e) {
			data = default_password;
		}
		return data;
	}

	//========================================
	//=== CONTACTS ===========================
	private class ContactClass {
		String name = "";
		String phone = "";
		String password = "";
		/**
		 * Remaining secure messages for this password, shown by setData; contactDetailsShow sets
		 * it to 255 for a new contact.
		 */
		int password_count = 0;
		
		/**
		 * Reads the form first, so it saves what is on screen and not what was loaded; returns
		 * false after a toast when the phone or password is rejected.
		 */
		public boolean save() {
			getData();
			if (!correctData()) return false;
			database.addContact(name, phone, password);
			return true;
		}

		/**
		 * Checks the phone first, then the password, and reports only the first rule that fails.
		 * The phone must pass createNumber: '8 900 1234567' passes, while any text with letters
		 * fails.
		 */
		boolean correctData() {
			if (notGoodNumber(phone)) {
				Toast.makeText(MainActivity.this, getString(R.string.error_wrong_number_format), Toast.LENGTH_SHORT).show();
			} else if (password.length() < 1) {
				Toast.makeText(MainActivity.this, getString(R.string.error_2), Toast.LENGTH_SHORT).show();
			} else return true;
			return false;
		}
		
		private void getData() {
			name = ((EditText)findViewById(R.id.lcd_name)).getText().toString();
			phone = ((EditText)findViewById(R.id.lcd_phone)).getText().toString();
			password = ((EditText)findViewById(R.id.lcd_password)).getText().toString();
		}
		
		private void setData() {
			((EditText)findViewById(R.id.lcd_name)).setText(name);
			((EditText)findViewById(R.id.lcd_phone)).setText(phone);
			((EditText)findViewById(R.id.lcd_password)).setText(password);
            String remains = getString(R.string.secure_messages_left) + " " + Integer.toString(password_count); 
            ((TextView)findViewById(R.id.lcd_count_remains)).setText(remains);
		}
		
		/**
		 * Takes name, phone and password from the list row's map, but the remaining count from the
		 * stored contact; the count stays 0 when findContact finds nothing.
		 */
		public void load(int list_position) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> hm = (HashMap<String, String>) lc_list.getItemAtPosition(list_position);
			this.name = hm.get("key_name");
			this.phone = hm.get("key_phone");
			this.password = hm.get("key_password");
			this.password_count = 0;
			Database.ContactData c = database.findContact(phone);
			if (c != null) this.password_count = c.password_count; 
	        setData();
		}

		/**
		 * Re-reads the contact by the current phone after the database changed, for example on an
		 * incoming message, decrypting the record first; nothing changes when the phone is no
		 * longer found.
		 */
		public void load_refresh() {
			Database.ContactData c = database.findContact(phone);
			if (c != null) {
				c = c.decrypted();
				this.name = c.name;
				this.phone = c.phone;
				this.password = c.password;
				this.password_count = c.password_count; 
		        setData();
			}
		}
		
		/**
		 * Asks for confirmation first; the row is deleted only from the OK button, which also
		 * closes the dialog, while Cancel keeps MyDialog's default listener.
		 */
		public void deleteAttempt(final int list_position) {
			final MyDialog d = new MyDialog(MainActivity.this, getString(R.string.delete_contact), getLayoutInflater());
			d.setMessage(getString(R.string.are_you_sure));
			d.setIcon(getResources().getDrawable(R.drawable.cancel));
			d.setOnOkClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					delete(list_position);
					d.dismiss();
				}
			});
			d.show();
		}
		
		/**
		 * Deletes by the row's name and phone, and reloads the contacts list only on success.
		 */
		@SuppressWarnings("unchecked")
		private void delete(int list_position) {
			HashMap<String, String> hm = (HashMap<String, String>) lc_list.getItemAtPosition(list_position);
			if (database.deleteContact(hm.get("key_name"), hm.get("key_phone"))) {
				Toast.makeText(MainActivity.this, getString(R.string.deleted), Toast.LENGTH_SHORT).show();
				databaseLoadContacts();
			} else {
				Toast.makeText(MainActivity.this, getString(R.string.general_error), Toast.LENGTH_SHORT).show();
			}
		}
		
		/**
		 * Called from onActivityResult with the picked name and number; setData also rewrites the
		 * password and count views from the fields as they stand.
		 */
		public void importComplete(String new_name, String new_phone) {
			this.name = new_name;
			this.phone = new_phone;
			setData();
		}
		
		/**
		 * Sends a type 'P' message carrying a fresh random password, passing the current password
		 * to sendEncryptedSMS, and shows the new password in the toast; the stored contact is not
		 * changed here.
		 */
		public void confirm() {
			String new_password = generateSecureRandomPassword();
			database.sendEncryptedSMS(phone, new_password, password, "P", 0, 0, false);
			
			Toast.makeText(
					MainActivity.this,
					getString(R.string.request_sent) + " " + new_password + " " + getString(R.string.confirmation_waiting),
					Toast.LENGTH_LONG
				).show();
		}

		/**
		 * Puts a new random password into both the field and the member; it is stored only when
		 * the form is saved.
		 */
		public void generate() {
			password = generateSecureRandomPassword();
			EditText e = (EditText)findViewById(R.id.lcd_password);
			e.setText(password);
		}

		/**
		 * Sends an invitation SMS to the row's phone and names the row in the toast.
		 */
		public void invite(int list_position) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> hm = (HashMap<String, String>) lc_list.getItemAtPosition(list_position);
			database.sendInviteSMS(hm.get("key_phone"));
			Toast.makeText(MainActivity.this, getString(R.string.invite_sent) + " " + hm.get("key_name"), Toast.LENGTH_SHORT).show();
		}
		
		public void import_message(int list_position) {
			
		}

		/**
		 * Moves matching messages out of the system SMS store. A message is handed to
		 * SMSReceiver.saveIncomingMessageDate and then deleted from the store only if equalPhones
		 * matches its address to number and its body starts with '#:'. The final toast reports how
		 * many were handled, or that none matched.
		 */
		public void import_message(String number) {
			// This local count shadows the activity's count field.
			int count = 0;
			List<String> delete_id = new ArrayList<String>();
			Cursor cur = null;
		    try {
		        Uri uri = Uri.parse("content://sms/");
		        String[] projection = new String[] { "_id", "address", "body", "date" };
		        cur = getContentResolver().query(uri, projection, null, null, null);
		        if (cur.moveToFirst()) {
		            int index_id = cur.getColumnIndex("_id");
		            int index_Address = cur.getColumnIndex("address");
		            int index_Body = cur.getColumnIndex("body");
		            int index_Date = cur.getColumnIndex("date");
		            do {
		                String strAddress = cur.getString(index_Address);
		                String strbody = cur.getString(index_Body);
		                long longDate = cur.getLong(index_Date);
		                if (database.equalPhones(strAddress, number)) {
		                	if (strbody.startsWith("#:")) {
		                		// Do not import incoming messages from other contacts 
			                	SMSReceiver.saveIncomingMessageDate(MainActivity.this, number, strbody, longDate);
			                	delete_id.add(Integer.valueOf(cur.getInt(index_id)).toString());
			                	count++;
		                	}
		                }
		            } while (cur.moveToNext());
		            // Ids are collected during the scan and deleted only after the cursor is
		            // closed, so no rows are removed while the cursor still walks them.
		            if (!cur.isClosed()) {
		                cur.close();
		            }
		            for (int i = 0; i < delete_id.size(); ++i) {
		                getContentResolver().delete(uri, "_id=" + delete_id.get(i), null);
		            }
		        }
		    } catch(Exception e) {
		        Toast.makeText(MainActivity.this, getString(R.string.error_prefix) + " " + e.getMessage(), Toast.LENGTH_LONG).show();
		    } finally {
		        if (cur != null && !cur.isClosed()) cur.close();
		    }
		    // Finish
		    if (count > 0) {
		        Toast.makeText(MainActivity.this, getString(R.string.messages_imported) + " " + count, Toast.LENGTH_SHORT).show();
		        // Refreshes the unread state after new messages were stored.
		        database.checkUnreadMessages();
		    } else {
		        Toast.makeText(MainActivity.this, getString(R.string.no_correct_messages), Toast.LENGTH_SHORT).show();
		    }
		}
	}
	
	//========================================
	//=== DIALOGS ============================
	private class DialogClass {
		/**
		 * State of the dialog form: recipient number, typed text, the password to send with, its
		 * remaining count and the contact's pay index. loadData and the setDataFrom* methods fill
		 * it, send consumes it, and sendNewMessage may set mPassword and mPasswordCount directly
		 * for a one-time password.
		 */
		String mNumber = "";
		String mText = "";
		String mPassword = "";
		int mPasswordCount = 0;
		int mPayIndex = 0;
		
		/**
		 * Checks number, then text, then password. A null pass skips the password check, which
		 * lets the Send button validate before the password is looked up by number.
		 */
		boolean correctData(String pass) {
			if (notGoodNumber(mNumber)) {
				Toast.makeText(MainActivity.this, getString(R.string.error_wrong_number_format), Toast.LENGTH_SHORT).show();
			} else if (mText.length() < 1) {
				Toast.makeText(MainActivity.this, getString(R.string.error_text_empty), Toast.LENGTH_SHORT).show();
			} else if (pass != null && pass.length() < 1) {
				Toast.makeText(MainActivity.this, getString(R.string.error_2), Toast.LENGTH_SHORT).show();
			} else return true;
			return false;
		}

		/**
		 * Same confirm-then-delete flow as for contacts; here the whole dialog is removed by its
		 * phone.
		 */
		public void deleteAttempt(final int list_position) {
			final MyDialog d = new MyDialog(MainActivity.this, getString(R.string.delete_dialog), getLayoutInflater());
			d.setMessage(getString(R.string.are_you_sure));
			d.setIcon(getResources().getDrawable(R.drawable.cancel));
			d.setOnOkClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					delete(list_position);
					d.dismiss();
				}
			});
			d.show();
		}
		
		@SuppressWarnings("unchecked")
		private void delete(int list_position) {
			HashMap<String, String> hm = (HashMap<String, String>) ld_list.getItemAtPosition(list_position);
			if (database.deleteDialog(hm.get("key_phone"))) {
				Toast.makeText(MainActivity.this, getString(R.string.deleted), Toast.LENGTH_SHORT).show();
				databaseLoadDialogs();
			} else {
				Toast.makeText(MainActivity.this, getString(R.string.general_error), Toast.LENGTH_SHORT).show();
			}
		}
		
		/**
		 * Sends only while the password has messages left; with no count left, a password-change
		 * dialog is shown instead. After a send, the input is cleared and both the conversation
		 * and the dialog list reload.
		 */
		void send(final boolean one_time) {
			if (!correctData(mPassword)) return;
			if (mPasswordCount > 0) {
				String data = database.encryptMessage(mText, mPassword, "U", mPasswordCount, mPayIndex);
				// The text is encrypted with the same arguments just to measure it; the first
				// element of calculateLength is the number of SMS parts, so a text needing 5 parts
				// is refused before anything is sent.
				int count = SmsMessage.calculateLength(data, false)[0];
				if (count > 4) {
					Toast.makeText(MainActivity.this, getString(R.string.error_too_long_message), Toast.LENGTH_SHORT).show();
					return;
				}
				database.sendEncryptedSMS(mNumber, mText, mPassword, "U", mPasswordCount, mPayIndex, one_time);
				EditText e = (EditText)findViewById(R.id.ldd_input);
				e.setText("");
				load(true);
				databaseLoadDialogs();
			} else {
		        Toast.makeText(MainActivity.this, getString(R.string.error_password_expired), Toast.LENGTH_LONG).show();
		        // The password field is disabled and is filled only when OK is pressed, so no
		        // replacement can be typed; the old mPassword is passed with the 'P' message and
		        // one_time is passed through.
		        final MyDialog md = new MyDialog(MainActivity.this, getString(R.string.enter_new_password), getLayoutInflater());
		        final RelativeLayout rel = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_password_change, null);
				EditText p = ((EditText)rel.findViewById(R.id.lpc_password1));
				p.setText("");
				p.setInputType(InputType.TYPE_CLASS_TEXT);
				rel.findViewById(R.id.lpc_password1).setEnabled(false);
				rel.findViewById(R.id.lpc_password2).setVisibility(View.GONE);
				md.setContentView(rel);
				md.hideCancel();
				md.setOkText(getString(R.string.generate_and_share));
				
				md.setOnOkClickListener(new OnClickListener() {
					@Override public void onClick(View v) {
						((EditText)rel.findViewById(R.id.lpc_password1)).setText(generateSecureRandomPassword());
						String p = ((EditText)rel.findViewById(R.id.lpc_password1)).getText().toString();
						if (p.length() < 1)
							Toast.makeText(MainActivity.this, getString(R.string.error_2), Toast.LENGTH_SHORT).show();
						else {
							database.sendEncryptedSMS(mNumber, p, mPassword, "P", 0, 0, one_time);
							Toast.makeText(
									MainActivity.this,
									getString(R.string.request_sent) + " " + p + " " + getString(R.string.confirmation_waiting),
									Toast.LENGTH_LONG
								).show();
							md.dismiss();
						}
					}
				});

				md.show();
			}
		}
		
		/**
		 * Resolves the typed number through getPhoneName, using the quick field or the dialog
		 * field as chosen by quick, and writes the result back. A null result leaves mNumber
		 * empty, which correctData rejects. pwd replaces mPassword only when given, and the quick
		 * path assumes 255 remaining messages.
		 */
		boolean loadData(String pwd, boolean quick) {
			mNumber = database.getPhoneName(((AutoCompleteTextView)findViewById(quick ? R.id.am_quick_phone : R.id.ldd_edit_number)).getText().toString(), -1);
			if (mNumber == null) mNumber = ""; 
			else ((AutoCompleteTextView)findViewById(quick ? R.id.am_quick_phone : R.id.ldd_edit_number)).setText(mNumber);
			mText = ((EditText)findViewById(quick ? R.id.am_quick_text : R.id.ldd_input)).getText().toString(); 
			if (pwd != null) mPassword = pwd; 
			if (quick) mPasswordCount = 255; 
			return correctData(pwd);
		}

		public void setPhone(String phone) {
			mNumber = phone;
			EditText e = (EditText)findViewById(R.id.ldd_edit_number);
			e.setText(phone);
		}

		/**
		 * Rebuilds the message views from the database for mNumber, then refreshes count and pay
		 * index for the same number. A 'DRAFT#' key is used only for loading; afterwards mNumber
		 * is blank, so the count lookup and a later send need a real number.
		 */
		public void load(boolean scroll_down) {
			((LinearLayout)findViewById(R.id.ldd_messages)).removeAllViewsInLayout();
			database.loadDialog(
				mNumber,
				(LinearLayout)findViewById(R.id.ldd_messages), 
				(EditText)findViewById(R.id.ldd_input),
				getLayoutInflater(),
				MainActivity.this
			);
			if (mNumber.startsWith("DRAFT#")) mNumber = "";
			// scroll waits 100 ms before jumping to the bottom.
			if (scroll_down) scroll((ScrollView)findViewById(R.id.ldd_scroll), View.FOCUS_DOWN);
			updatePasswordCount();
			updatePayIndex();
			findViewById(R.id.ldd_messages).invalidate();
			database.checkUnreadMessages();
		}
		
		/**
		 * Called first by dialogDetailsShow, so no text, number or password carries over from the
		 * previous dialog.
		 */
		public void clear() {
			mPassword = "";
			mNumber = "";
			mText = "";
			mPasswordCount = 0;
			((LinearLayout)findViewById(R.id.ldd_messages)).removeAllViewsInLayout();
			((AutoCompleteTextView)findViewById(R.id.ldd_edit_number)).setText("");
			((EditText)findViewById(R.id.ldd_input)).setText("");
			findViewById(R.id.ldd_messages).invalidate();
		}

		/**
		 * From a contact row: shows the name, or the phone when the name is empty, and takes the
		 * contact's password.
		 */
		public void setDataFromContacts(HashMap<String, String> hm) {
			String name_phone = hm.get("key_name");
			if (name_phone.length() < 1) name_phone = hm.get("key_phone");
			mNumber = hm.get("key_phone");
			mPassword = hm.get("key_password");
	        ((TextView)findViewById(R.id.ldd_name)).setText(name_phone);
	        ((AutoCompleteTextView)findViewById(R.id.ldd_edit_number)).setText(mNumber);
		}

		/**
		 * From a dialog row. For a 'DRAFT#' key, database.dialogs is scanned with each phone
		 * decrypted, and editing_draft_position ends at the last matching index, which forceClose
		 * may later remove. A missing password becomes empty.
		 */
		public void setDataFromDialogs(HashMap<String, String> hm) {
			String name_phone = hm.get("key_name");
			mNumber = hm.get("key_phone");
			if (mNumber.startsWith("DRAFT#")) {
				for (int i = 0; i < database.dialogs.size(); i++)
					if (Crypto.decryptField(database.dialogs.get(i).phone).equalsIgnoreCase(mNumber))
						editing_draft_position = i;
			}
			mPassword = hm.get("key_password");
			if (mPassword == null) mPassword = "";
	        ((TextView)findViewById(R.id.ldd_name)).setText(name_phone);
	        ((AutoCompleteTextView)findViewById(R.id.ldd_edit_number)).setText(mNumber);
		}

		/**
		 * Used when a number is picked from a list: sets the field, moves the cursor to its end,
		 * and reloads that number's messages scrolled to the bottom.
		 */
		public void setEditNumberChosen(CharSequence s) {
			mNumber = s.toString();
	        ((AutoCompleteTextView)findViewById(R.id.ldd_edit_number)).setText(mNumber);
	        ((AutoCompleteTextView)findViewById(R.id.ldd_edit_number)).setSelection(mNumber.length());
	        this.load(true);
		}

		/**
		 * Only the dialog form looks the password up, by the number normalized through
		 * createNumber; an unknown number gives an empty password, so sendNewMessage asks for a
		 * one-time one. The quick path keeps the password typed on the quick screen.
		 */
		public void loadPasswordAttempt(boolean quick) {
			if (!quick) {
				String num = createNumber(mNumber);
				mPassword = database.getPassword(num);
				if (mPassword == null) mPassword = "";
				updatePasswordCount();
			}
		}

		@SuppressWarnings("static-access")
		void updatePasswordCount() {
			Database.ContactData c = database.findContact(mNumber);
			if (c != null) {
				mPasswordCount = c.password_count;
				count = Integer.toString(mPasswordCount);
			}
			((TextView)findViewById(R.id.ldd_count_remains)).setText(getString(R.string.secure_messages_left) + " " + count); 
		}

		/**
		 * Keeps the previous pay index when the number has no stored contact.
		 */
		void updatePayIndex() {
			Database.ContactData c = database.findContact(mNumber);
			if (c != null) {
				mPayIndex = c.payIndex;
			}
		}

		/**
		 * Stores the typed text as the draft of this number's dialog. With no number chosen, the
		 * edit field is normalized through createNumber. An existing dialog gets the encrypted
		 * draft, even an empty one, but a new dialog is created only for non-empty text.
		 */
		public void setDraft() {
			String draft = ((EditText)findViewById(R.id.ldd_input)).getText().toString();
			if (mNumber.length() < 1) {
				mNumber = MainActivity.createNumber(((AutoCompleteTextView)findViewById(R.id.ldd_edit_number)).getText().toString());
			}
			Database.DialogData d = database.findDialog(mNumber);
			if (d != null) d.draft = Crypto.encryptField(draft);
			else if (draft.length() > 0) database.addDialog(mNumber, draft);
		}

		/**
		 * message_idx is the index into the dialog's message list taken from the long-pressed
		 * view; the list then reloads without scrolling.
		 */
		public void deleteMessage(final int message_idx) {
			Database.DialogData d = database.findDialog(mNumber);
			d.messages.remove(message_idx);
			Toast.makeText(MainActivity.this, getString(R.string.deleted), Toast.LENGTH_SHORT).show();
			load(false);
		}
}
	
	//========================================
	//=== NOTES===============================
    private class NoteClass {
		/**
		 * Title and text of the note form; the title is also the key used to delete a note.
		 */
		String name = "";
		String text = "";
		
		
		/**
		 * Loads title and text from the note list row and shows them in both the constant header
		 * and the edit fields.
		 */
		public void load(int list_position) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> hm = (HashMap<String, String>) ln_list.getItemAtPosition(list_position);
			this.name = hm.get("key_name");
			this.text = hm.get("key_text");
	        setData();
		}

		private void getData() {
			name = ((EditText)findViewById(R.id.lnd_name)).getText().toString();
			text = ((EditText)findViewById(R.id.lnd_text)).getText().toString();
		}
		
		private void setData() {
            ((TextView)findViewById(R.id.lnd_const_name)).setText(name);
			((EditText)findViewById(R.id.lnd_name)).setText(name);
			((EditText)findViewById(R.id.lnd_text)).setText(text);
		}
		
		/**
		 * Null fields fail without a toast; otherwise an empty title is reported first, then an
		 * empty text.
		 */
		boolean correctData() {
			if (name == null || text == null) return false;
			if (name.length() < 1) {
				Toast.makeText(MainActivity.this, getString(R.string.error_title_empty), Toast.LENGTH_SHORT).show();
			} else if (text.length() < 1) {
				Toast.makeText(MainActivity.this, getString(R.string.error_text_empty), Toast.LENGTH_SHORT).show();
			} else return true;
			return false;
		}

		/**
		 * Saves what is on screen through addNote; the caller reloads the list.
		 */
		public boolean save() {
			getData();
			if (!correctData()) return false;
			database.addNote(name, text);
			return true;
		}

		/**
		 * Same confirm-then-delete flow as for contacts, for the note at this row.
		 */
		public void deleteAttempt(final int list_position) {
			final MyDialog d = new MyDialog(MainActivity.this, getString(R.string.delete_note), getLayoutInflater());
			d.setMessage(getString(R.string.are_you_sure));
			d.setIcon(getResources().getDrawable(R.drawable.cancel));
			d.setOnOkClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					delete(list_position);
					d.dismiss();
				}
			});
			d.show();
		}
		
		/**
		 * Deletes by title and reloads the notes list only on success.
		 */
		@SuppressWarnings("unchecked")
		private void delete(int list_position) {
			HashMap<String, String> hm = (HashMap<String, String>) ln_list.getItemAtPosition(list_position);
			if (database.deleteNote(hm.get("key_name"))) {
				Toast.makeText(MainActivity.this, getString(R.string.deleted), Toast.LENGTH_SHORT).show();
				databaseLoadNotes();
			} else {
				Toast.makeText(MainActivity.this, getString(R.string.general_error), Toast.LENGTH_SHORT).show();
			}
		}
    }

    //========================================
    //=== EVENTS =============================
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
		// Keeps the soft keyboard hidden when the activity opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Load password and check error
        mDatabasePassword = getIntent().getStringExtra(EXTRA_PASSWORD);
		// Without a password the database cannot be opened, so the activity finishes and sets
		// up nothing.
		if (mDatabasePassword == null) {
			Log.d("debug: ","mDatabasePassword == null");
			finish();
			return;
		}
		
		// Initial text for the remaining-count label before any contact is loaded.
		count = getString(R.string.zero_count);

		// Create and open the database
		database = new Database(this);
		database.updateImportedState();
        // When open returns false, the activity ends here, before any view is wired.
        if (!database.open(mDatabasePassword)) {
			Log.d("debug: ", "cannot open database");
			finish();
			return;
        }
        
        // Order matters: swapLayout needs the animations, setupViews needs the open database for
        // autocomplete and the dialogs tab icon, and setupTabs then resets all three tab flags.
        setupAnimation();
        setupViews();
        setupTabs();

        // Do the up actions, if outside request
        database.checkUnreadMessages();
        // 0 means no start layout; only R.id.help is handled.
        int layout_id = getIntent().getIntExtra(EXTRA_LAYOUT, 0);
        switch (layout_id) {
        case 0: break;
        case R.id.help: showHelp(); break;
        }
        
        // Create message receiver
		receiver_sms = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	MainActivity.this.newIncomingMessage();
		    }
		};
	    registerReceiver(receiver_sms, new IntentFilter(INTENT_ACTION_RECEIVE_MESSAGE));
	    
    }
    
    /**
     * Refreshes every visible piece after a new SMS: the unread state, the dialog and contact
     * lists, and whichever details form is open. Then the database is closed and reopened with the
     * same password.
     */
    public void newIncomingMessage() {
        database.checkUnreadMessages();
    	databaseLoadDialogs();
    	databaseLoadContacts();
    	if (state_showing_dialog_details) { 
            dialog.load(true);
    	}
    	if (state_showing_contact_details) { 
            contact.load_refresh();
    	}
    	if (database != null) {
    		database.close(mDatabasePassword);
    		database.open(mDatabasePassword);
    	}
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }
    
    //=================================
    @SuppressWarnings("static-access")
	void updateContactsList() {
    	// Filters the full list in lc_list_adapter, not the adapter now on lc_list, so clearing or
    	// widening the filter brings rows back. The typed text is wrapped in '*' on both sides,
    	// for example 'an' becomes '*an*', and a row stays when its name or phone matches,
    	// ignoring case.
    	String filter = ((EditText)findViewById(R.id.lc_filter)).getText().toString();
    	filter = "*" + filter + "*";
    	
    	List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
    	for (int i = 0; i < lc_list_adapter.getCount(); i++) {
            // Take element from the list and divide into name and number
            @SuppressWarnings("unchecked")
			HashMap<String, String> hm = (HashMap<String, String>)lc_list_adapter.getItem(i);
            String name = hm.get("key_name");
            String number = hm.get("key_phone");
            
            if (database.patternMatchesIgnoreCase(name, filter) || database.patternMatchesIgnoreCase(number, filter)) {
            	data.add(hm);
            }
    	}
    	
    	// The filtered view shows only the name column, in the item's lci_namephone view.
    	SimpleAdapter res = new SimpleAdapter(this, data, R.layout.layout_contact_item, new String[] { "key_name" }, new int[] {R.id.lci_namephone});
        lc_list.setAdapter(res);
        
    }

    
    //=================================
    @SuppressWarnings("static-access")
	void updateNotesList() {
    	// Same filtering as for contacts, but on note titles only and from ln_list_adapter.
    	String filter = ((EditText)findViewById(R.id.ln_filter)).getText().toString();
    	filter = "*" + filter + "*";
    	
    	List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
    	for (int i = 0; i < ln_list_adapter.getCount(); i++) {
            @SuppressWarnings("unchecked")
			HashMap<String, String> hm = (HashMap<String, String>)ln_list_adapter.getItem(i);
            String name = hm.get("key_name");
            
            if (database.patternMatchesIgnoreCase(name, filter)) {
            	data.add(hm);
            }
    	}
    	
    	SimpleAdapter res = new SimpleAdapter(this, data, R.layout.layout_note_item, new String[] { "key_name" }, new int[] {R.id.lni_title});
        ln_list.setAdapter(res);
        
    }

 
    //=================================
    @SuppressWarnings({ "static-access", "unchecked" })
	void updateDialogsList() {
    	// Filters by phone or name, a missing name counting as empty, and then sorts.
    	String fil = ((EditText)findViewById(R.id.ld_filter)).getText().toString();
    	fil = "*" + fil + "*";
    	
    	List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
    	for (int i = 0; i < ld_list_adapter.getCount(); i++) {
			HashMap<String, Object> hm = (HashMap<String, Object>)ld_list_adapter.getItem(i);
            String name = (String) hm.get("key_name");
            if (name == null) name = "";
            String phone = (String) hm.get("key_phone");
            if (database.patternMatchesIgnoreCase(phone, fil) || database.patternMatchesIgnoreCase(name, fil)) {
            	data.add(hm);
            }
    	}
    	
        // Sort, newest first
        Object[] sorted_data = data.toArray();
		// Compares right to left, so the larger key_millisec comes first: rows at 1000 and 2000
		// end up in the order 2000, 1000. Each row must carry a Long under key_millisec.
		Arrays.sort(sorted_data, new Comparator<Object>() {
			@Override public int compare(Object lhs, Object rhs) {
				HashMap<String, Object> l = (HashMap<String, Object>)lhs;
				HashMap<String, Object> r = (HashMap<String, Object>)rhs;
				return ((Long) r.get("key_millisec")).compareTo((Long) l.get("key_millisec"));
			}
		});
        data.clear();
        for (int i = 0; i < sorted_data.length; i++) {
        	data.add((HashMap<String, Object>)sorted_data[i]);
        }
	    
    	// The four columns fill the name or phone, date, last text and details image views of
    	// layout_dialog_item.
    	SimpleAdapter res = new SimpleAdapter(this, data, R.layout.layout_dialog_item, new String[] { "key_name", "key_datetime", "key_text", "key_details_img" }, new int[] {R.id.ldi_name_phone, R.id.ldi_lastdate, R.id.ldi_message, R.id.ldi_details});
        ld_list.setAdapter(res);
        
    }

    //==================================
    void setupViews() {
    	lc_list = (ListView)findViewById(R.id.lc_list);
    	ld_list = (ListView)findViewById(R.id.ld_list);
    	ln_list = (ListView)findViewById(R.id.ln_list);
 
    	// This activity handles item clicks and long clicks of all three lists; onItemClick and
    	// onItemLongClick tell them apart by comparing the parent.
    	lc_list.setOnItemClickListener(this);
    	ld_list.setOnItemClickListener(this);
    	ln_list.setOnItemClickListener(this);
    	
    	lc_list.setOnItemLongClickListener(this);
    	ld_list.setOnItemLongClickListener(this);
    	ln_list.setOnItemLongClickListener(this);
    	
    	// All these buttons route to onClick, which switches on the view id.
    	findViewById(R.id.lc_add_contact).setOnClickListener(this);
    	findViewById(R.id.lcd_conform).setOnClickListener(this);
    	findViewById(R.id.lcd_generate).setOnClickListener(this);
    	findViewById(R.id.lcd_import).setOnClickListener(this);
    	findViewById(R.id.lcd_save).setOnClickListener(this);
    	
    	findViewById(R.id.ld_new_message).setOnClickListener(this);
    	findViewById(R.id.ldd_choose).setOnClickListener(this);
    	findViewById(R.id.ldd_send).setOnClickListener(this);
    	
    	findViewById(R.id.ln_add_note).setOnClickListener(this);
    	findViewById(R.id.lnd_save).setOnClickListener(this);
    	
    	findViewById(R.id.am_quick_from_book).setOnClickListener(this);
    	findViewById(R.id.am_quick_send).setOnClickListener(this);
    	
		// After each edit, shows the length Database.getEncryptedMessageLength reports for the
		// typed text under the dialog's current password.
		TextWatcher input_watcher = new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@SuppressWarnings("static-access")
			@Override public void afterTextChanged(Editable s) {
				((TextView)findViewById(R.id.ldd_symbols)).setText(
						database.getEncryptedMessageLength(s.toString(), dialog.mPassword)
				);
			}
		};
		
 	 	// One watcher serves all three filter fields; whichever field changed, it refilters the
 	 	// list that show_layout_id says is on screen.
 	 	TextWatcher filter_watcher = new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void afterTextChanged(Editable s) {
		    	switch (show_layout_id) {
				case R.id.contacts: updateContactsList(); break;
				case R.id.dialogs: updateDialogsList(); break;
				case R.id.notes: updateNotesList(); break;
				}
			}
		};
	    ((EditText)findViewById(R.id.lc_filter)).addTextChangedListener(filter_watcher);
	    ((EditText)findViewById(R.id.ld_filter)).addTextChangedListener(filter_watcher);
	    ((EditText)findViewById(R.id.ln_filter)).addTextChangedListener(filter_watcher);
		((EditText)findViewById(R.id.ldd_input)).addTextChangedListener(input_watcher);
		
		// setupAutoComplete wires the item listeners and a first adapter; updateAutoComplete then
		// sets a fresh one, as databaseLoadContacts also does after each contact change.
		setupSettings();
	    setupAutoComplete();
        updateAutoComplete();
		database.setTabDialogs((ImageView)findViewById(R.id.am_tab_button_dialogs));
		
		// Identity transformation that returns the text unchanged; setting it replaces any
		// transformation the layout gave these fields, such as password masking, so the text shows
		// as typed.
		TransformationMethod transformation_method = new TransformationMethod() {
			@Override public CharSequence getTransformation(CharSequence source, View view) { return source; }
			@Override public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) { }
		};

		((AutoCompleteTextView)findViewById(R.id.am_quick_phone)).setTransformationMethod(transformation_method);
		((EditText)findViewById(R.id.am_quick_text)).setTransformationMethod(transformation_method);
		((EditText)findViewById(R.id.am_quick_password)).setTransformationMethod(transformation_method);
		((TextView)findViewById(R.id.am_quick_password)).setTypeface(Typeface.DEFAULT);

		((EditText)findViewById(R.id.lc_filter)).setTransformationMethod(transformation_method);
		((EditText)findViewById(R.id.lcd_name)).setTransformationMethod(transformation_method);
		((EditText)findViewById(R.id.lcd_password)).setTransformationMethod(transformation_method);
		
		((EditText)findViewById(R.id.ld_filter)).setTransformationMethod(transformation_method);
		((AutoCompleteTextView)findViewById(R.id.ldd_edit_number)).setTransformationMethod(transformation_method);
		((EditText)findViewById(R.id.ldd_input)).setTransformationMethod(transformation_method);

		((EditText)findViewById(R.id.ln_filter)).setTransformationMethod(transformation_method);
		((EditText)findViewById(R.id.lnd_name)).setTransformationMethod(transformation_method);
		((EditText)findViewById(R.id.lnd_text)).setTransformationMethod(transformation_method);
	}

    //==============================================
	void setupAutoComplete() {
		// AutoComplete in 'Quick Messages'
        final AutoCompleteTextView am_quick_phone = (AutoCompleteTextView)findViewById(R.id.am_quick_phone);
        // One adapter from getContactsAdapter serves both the quick-message field and the dialog
        // number field.
        am_quick_phone.setThreshold(0);
        final SimpleAdapter sa = getContactsAdapter(this, database.getContacts(), R.layout.layout_contact_item_auto, database);
        am_quick_phone.setAdapter(sa);
        am_quick_phone.setOnItemClickListener(new OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			// key_phone holds the whole 'Name [phone]' row text, which goes into the field;
    			// createNumber later extracts the part in brackets. key_password is empty unless
    			// the contact has messages left.
    			HashMap<String, String> hm = (HashMap<String, String>)am_quick_phone.getAdapter().getItem(position);
    			String s = hm.get("key_phone");
    			String pass = hm.get("key_password");
        		am_quick_phone.setText(s);
        		am_quick_phone.setSelection(s.length());
        		am_quick_phone.dismissDropDown();
        		EditText p = (EditText)findViewById(R.id.am_quick_password);
        		p.setText(pass);
        		EditText t = (EditText)findViewById(R.id.am_quick_text);
        		t.requestFocus();
			}
        });

        // AutoComplete in 'Input edit text'
        final AutoCompleteTextView ldd_edit_number = (AutoCompleteTextView)findViewById(R.id.ldd_edit_number);
        ldd_edit_number.setThreshold(0);
        ldd_edit_number.setAdapter(sa);
        // Unlike the quick field, the dialog field also reloads the conversation through
        // setEditNumberChosen.
        ldd_edit_number.setOnItemClickListener(new OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			@SuppressWarnings("unchecked")
				String s = ((HashMap<String, String>)ldd_edit_number.getAdapter().getItem(position)).get("key_phone");
        		ldd_edit_number.setText(s);
        		ldd_edit_number.setSelection(s.length());
        		ldd_edit_number.dismissDropDown();
    			dialog.setEditNumberChosen(s);
        		EditText t = (EditText)findViewById(R.id.ldd_input);
        		t.requestFocus();
			}
        });
	}

	//==============================================
	void updateAutoComplete() {
		// Rebuilds the shared adapter from the current contacts, so new or deleted contacts show
		// up in both fields.
		final SimpleAdapter sa = getContactsAdapter(this, database.getContacts(), R.layout.layout_contact_item_auto, database);
   		final AutoCompleteTextView am_quick_phone = (AutoCompleteTextView)findViewById(R.id.am_quick_phone);
   		final AutoCompleteTextView ldd_edit_number = (AutoCompleteTextView)findViewById(R.id.ldd_edit_number);
 		am_quick_phone.setAdapter(sa);
 		ldd_edit_number.setAdapter(sa);
	}

	//==============================================
    void setupSettings() {
        // Row order is fixed: context_menu_click maps ls_list positions 0 to 3 to change password,
        // import, export and delete, so rows and cases must change together.
        ls_list = (ListView)findViewById(R.id.ls_list);
        List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> hm;

        hm = new HashMap<String, Object>(); hm.put(KEY_TITLE, getString(R.string.password_changing)); hm.put(KEY_ICON, R.drawable.lock); data.add(hm);
        hm = new HashMap<String, Object>(); hm.put(KEY_TITLE, getString(R.string.import_database)); hm.put(KEY_ICON, R.drawable.import_database); data.add(hm);
        hm = new HashMap<String, Object>(); hm.put(KEY_TITLE, getString(R.string.export_database)); hm.put(KEY_ICON, R.drawable.export_database); data.add(hm);
        hm = new HashMap<String, Object>(); hm.put(KEY_TITLE, getString(R.string.delete_database)); hm.put(KEY_ICON, R.drawable.cancel); data.add(hm);

        String[] from = new String[] { KEY_TITLE, KEY_ICON };
        int[] to = new int[] { R.id.ls_text, R.id.ls_icon };
        SimpleAdapter res = new SimpleAdapter(this, data, R.layout.layout_settings_item, from, to);
        ls_list.setAdapter(res);
        // Settings clicks arrive in onItemClick, which points context_view at ls_list before
        // calling context_menu_click.
        ls_list.setOnItemClickListener(this);
    }
    
    //=================================
    void databaseLoadContacts() {
    	updateAutoComplete();
    	// Autocomplete is refreshed first; lc_list_adapter then holds the full list that
    	// updateContactsList filters.
    	lc_list_adapter = database.getContactsListAdapter(); 
        lc_list.setAdapter(lc_list_adapter);
    }

    //=================================
	void setupAnimation() {
		// Each tab animation is loaded as its own object, even where several share a resource, so
		// onAnimationEnd can tell them apart by identity.
		anim_layout_hide = AnimationUtils.loadAnimation(this, R.anim.layout_hide);
		anim_layout_show = AnimationUtils.loadAnimation(this, R.anim.layout_show);
		anim_layout_hide_back = AnimationUtils.loadAnimation(this, R.anim.layout_hide_back);
		anim_layout_show_back = AnimationUtils.loadAnimation(this, R.anim.layout_show_back);
		anim_tab_dialogs_hide = AnimationUtils.loadAnimation(this, R.anim.tab_hide);
		anim_tab_contacts_hide = AnimationUtils.loadAnimation(this, R.anim.tab_hide);
		anim_tab_notes_hide = AnimationUtils.loadAnimation(this, R.anim.tab_hide);
		anim_tab_dialogs_show = AnimationUtils.loadAnimation(this, R.anim.tab_show);
		anim_tab_contacts_show = AnimationUtils.loadAnimation(this, R.anim.tab_show);
		anim_tab_notes_show = AnimationUtils.loadAnimation(this, R.anim.tab_show);
		// Every animation reports to this activity, whose onAnimationStart sets back_locked.
		anim_layout_hide.setAnimationListener(this);
		anim_layout_show.setAnimationListener(this);
		anim_layout_hide_back.setAnimationListener(this);
		anim_layout_show_back.setAnimationListener(this);
		anim_tab_dialogs_hide.setAnimationListener(this);
		anim_tab_contacts_hide.setAnimationListener(this);
		anim_tab_notes_hide.setAnimationListener(this);
		anim_tab_dialogs_show.setAnimationListener(this);
		anim_tab_contacts_show.setAnimationListener(this);
		anim_tab_notes_show.setAnimationListener(this);
	}

    //=================================
    void setupTabs() {
        am_tabs = (LinearLayout)findViewById(R.id.am_tabs);
    	am_tab_button_contacts = (ImageView)findViewById(R.id.am_tab_button_contacts);
    	am_tab_button_dialogs = (ImageView)findViewById(R.id.am_tab_button_dialogs);
    	am_tab_button_notes = (ImageView)findViewById(R.id.am_tab_button_notes);
    	
    	am_tab_button_contacts.setOnClickListener(this);
    	am_tab_button_dialogs.setOnClickListener(this);
    	am_tab_button_notes.setOnClickListener(this);
    	
    	// The tab flags start as true, so these calls turn all three off; the first click on a tab
    	// then passes the inactive check in activateTab.
    	deactivateTab(R.id.am_tab_button_contacts);
    	deactivateTab(R.id.am_tab_button_dialogs);
    	deactivateTab(R.id.am_tab_button_notes);
        
    }
    
    //=================================
    void deactivateTab(int id) {
        // Only clears the flag; swapLayout hides the layout.
        switch (id) {
        case R.id.am_tab_button_dialogs: if (tab_dialogs_active) {
    		tab_dialogs_active = false;
    	} break;
        case R.id.am_tab_button_contacts: if (tab_contacts_active) {
    		tab_contacts_active = false;
    	} break;
        case R.id.am_tab_button_notes: if (tab_notes_active) {
    		tab_notes_active = false;
    	} break;
        }
    }
    
    
    //=================================
    void swapLayout(int to_id, boolean back) {
    	// Hides the layout now shown and shows to_id, using the back pair when returning. With
    	// nothing shown yet (show_layout_id 0), the tab bar is hidden; with to_id 0, the tab bar
    	// is shown and its id becomes show_layout_id. For example, going from the tabs to
    	// R.id.contacts makes hide_layout_id the tab bar id while contacts starts its show
    	// animation.
    	Animation hide = anim_layout_hide;
    	Animation show = anim_layout_show;
    	if (back) { hide = anim_layout_hide_back; show = anim_layout_show_back; }
    	// The assignment copies the old shown id into hide_layout_id before testing it; forceClose
    	// later uses that id to return from a details form.
    	if ((hide_layout_id = show_layout_id) > 0) {
    	    hide_layout = findViewById(hide_layout_id);
        	hide_layout.startAnimation(hide);
    	} else { hide_layout_id = am_tabs.getId(); am_tabs.startAnimation(hide); }
    	if (to_id != 0) {
    		show_layout_id = to_id;
    		show_layout = findViewById(show_layout_id);
    		// Made visible before its animation starts; the hidden layout is set GONE only in
    		// onAnimationEnd, once its own animation finishes.
    		show_layout.setVisibility(View.VISIBLE);
        	show_layout.startAnimation(show);
    	} else { show_layout_id = am_tabs.getId(); am_tabs.setVisibility(View.VISIBLE); am_tabs.startAnimation(show); }
    }
    
    
    //=================================
    void activateTab(int id) {
        // Shows the tab's list and loads its data only when the tab is not yet active, so a second
        // click on the same tab does nothing.
        switch (id) {
        case R.id.am_tab_button_dialogs: if (!tab_dialogs_active) {
    		swapLayout(R.id.dialogs, false);
    	    databaseLoadDialogs();
        	tab_dialogs_active = true;
    	} break;
        case R.id.am_tab_button_contacts: if (!tab_contacts_active) {
    		swapLayout(R.id.contacts, false);
    	    databaseLoadContacts();
    		tab_contacts_active = true;
    	} break;
        case R.id.am_tab_button_notes: if (!tab_notes_active) {
    		swapLayout(R.id.notes, false);
    	    databaseLoadNotes();
    		tab_notes_active = true;
    	} break;
        }
    }

    //=================================
    void selectTab(int id) {
		// Filters are cleared first, and each clear fires the filter watcher against the layout
		// still on screen.
		cleanEdit(R.id.lc_filter);
		cleanEdit(R.id.ld_filter);
		cleanEdit(R.id.ln_filter);
		((EditText)findViewById(R.id.lc_filter)).setText("");

    	// Deactivates the other tabs so a later click on any of them passes the check in
    	// activateTab.
    	if (id != R.id.am_tab_button_contacts) deactivateTab(R.id.am_tab_button_contacts);
    	if (id != R.id.am_tab_button_dialogs) deactivateTab(R.id.am_tab_button_dialogs);
    	if (id != R.id.am_tab_button_notes) deactivateTab(R.id.am_tab_button_notes);
    	activateTab(id);
    }
    
    
    //=================================
	public void onClick(View v) {
		switch(v.getId()) {
		// Marker 'set' opens an empty form; 'get' would load a list row.
		case R.id.lc_add_contact: contactDetailsShow(0, "set"); break;
		
		case R.id.lcd_conform: contact.confirm(); break;
		
		case R.id.lcd_import:
			Intent iPick = new Intent();
	        iPick.setAction(Intent.ACTION_PICK);
	        iPick.setType("vnd.android.cursor.dir/phone_v2");
			// Stops onPause from finishing the activity while the contact picker is in front;
			// onActivityResult restores the flag.
			allowed_finish_on_pause = false;
	        startActivityForResult(iPick, IDR_PICK_CONTACT);
			break;
			
		case R.id.lcd_generate: contact.generate(); break;
		
		case R.id.lcd_save:
			// Only a valid save closes the form, clears the filter and reloads; decryptRelated
			// gets the saved phone and password after the contact is stored.
			if (contact.save()) {
				forceClose();
				cleanEdit(R.id.lc_filter);
				database.decryptRelated(contact.phone, contact.password);
				databaseLoadContacts();
			}
			break;
		
		case R.id.ldd_choose: chooseFromBook(); break;
		
		case R.id.ldd_send:
			// A null password makes correctData skip the password check; sendNewMessage then looks
			// the password up by number.
			if (dialog.loadData(null, false)) sendNewMessage(false);
			break;
		
		case R.id.ld_new_message:
			// Clears the input before dialogDetailsShow; the null marker opens an editable number
			// header.
			cleanEdit(R.id.ldd_input);
			dialogDetailsShow(0, null);
			break;
		
		case R.id.lnd_save:
			if (note.save()) {
				forceClose();
				cleanEdit(R.id.ln_filter);
				databaseLoadNotes();
			}
			break;
		
		case R.id.ln_add_note: noteDetailsShow(0, "set"); break;
		
		case R.id.am_quick_from_book: selectContact(R.id.am_quick_phone); break;
		case R.id.am_quick_send:
			// The quick screen passes its own password field, and loadData sets the count to 255
			// for it.
			if (dialog.loadData(((EditText)findViewById(R.id.am_quick_password)).getText().toString(), true)) sendNewMessage(true);
			break;
			
		case R.id.am_tab_button_dialogs:
		case R.id.am_tab_button_contacts:
		case R.id.am_tab_button_notes: selectTab(v.getId()); break;
		}
		
	}
	

	//=================================
	void cleanEdit(int filter_id) {
		EditText e = ((EditText)findViewById(filter_id));
		e.setText("");
	}
	
	//=================================
	@SuppressWarnings("static-access")
	static SimpleAdapter getContactsAdapter(Context context, CharSequence[] book_contacts, int id, Database db) {
		// Turns the database's 'Name [phone]' strings into rows. key_name is the text before ' [',
		// key_phone is the whole string, and key_password is the decrypted stored password, set
		// only while its count is above zero. For example, 'Name [+79001234567]' gives key_name
		// 'Name' and looks up '+79001234567'. The code expects every entry to contain ' ['.
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> hm;
		for (int i = 0; i < book_contacts.length; i++) {
			hm = new HashMap<String, String>();
			String name;
			String name_phone = book_contacts[i].toString();
			int p = name_phone.indexOf(" [");
			name = name_phone.substring(0, p);
			String phone = null;
			if (name_phone.contains("[") && name_phone.contains("]")) {
				int open = name_phone.indexOf("[");
				int close = name_phone.indexOf("]");
				phone = name_phone.substring(open + 1, close);
			}
			String pass = "";
			if (phone != null) {
				Database.ContactData c = db.findContact(phone);
				if (c != null) {
					c = c.decrypted();
					// A password with no messages left is left empty, so the quick screen then
					// asks for a one-time password when sending to that contact.
					if (c.password_count > 0) {
						pass = c.password;
					}
				}

			}
			hm.put("key_name", name);
			hm.put("key_phone", name_phone);
			hm.put("key_password",pass);
			data.add(hm);
		}
        String[] from = new String[] { "key_name" };
        int[] to = new int[] { R.id.lcis_namephone };
		return new SimpleAdapter(context, data, id, from, to);
	}
	
	//=================================
	void selectContact(final int edit_text_id) {
		// Shows the contacts in a dialog without buttons. A positive edit_text_id fills that field
		// and the quick screen's password and focuses its text; 0 hands the choice to the dialog
		// form through setEditNumberChosen.
		selected_contact_from_book = "null";
		final MyDialog d = new MyDialog(this, getString(R.string.select_contact), getLayoutInflater());
		final ListView lv = new ListView(this);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setSelector(R.drawable.selector_custom_list);
		lv.setAdapter(getContactsAdapter(this, database.getContacts(), R.layout.layout_contact_item_small, database));
		lv.setOnItemClickListener(new OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, String> hm = (HashMap<String, String>)lv.getAdapter().getItem(position);
				selected_contact_from_book = hm.get("key_phone");
				String pass = hm.get("key_password");
				String name = hm.get("key_name");
				// When the name part itself matches the phone, the bare name is used instead of
				// the 'Name [phone]' text.
				if (database.equalPhones(name, selected_contact_from_book)) selected_contact_from_book = name; 
				if (edit_text_id > 0) {
					EditText e = (EditText)findViewById(edit_text_id);
					e.setText(selected_contact_from_book);
					EditText p = (EditText)findViewById(R.id.am_quick_password);
					p.setText(pass);
					EditText t = (EditText)findViewById(R.id.am_quick_text);
					t.requestFocus();
				} else {
					dialog.setEditNumberChosen(selected_contact_from_book);
				}
				d.dismiss();
			}
		});
		d.setContentView(lv);
		d.setPadding(0, 0, 0, 0);
		d.hideButtons();
		d.show();
	}
	
	//=================================
	void chooseFromBook() {
		selectContact(0);
	}

	//=================================
	void sendNewMessage(final boolean quick) {
		// For the dialog form, the password is looked up by number first. The quick fields are
		// cleared before sending, since their values are already held in dialog.
		dialog.loadPasswordAttempt(quick);
		
		if (quick) {
			((AutoCompleteTextView)findViewById(R.id.am_quick_phone)).setText("");
			((EditText)findViewById(R.id.am_quick_text)).setText("");
			((EditText)findViewById(R.id.am_quick_password)).setText("");
		}
		
		// With no password, a one-time one is asked for. It is sent with the count set to 255,
		// then mPassword is set to null so it does not carry over to the next send.
		if (dialog.mPassword == null || dialog.mPassword.length() < 1) {
			// Ask for a one-time password
	        final MyDialog d = new MyDialog(this, getString(R.string.enter_one_time_password), getLayoutInflater());
	        final RelativeLayout rel = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_password_change, null);
			rel.findViewById(R.id.lpc_password2).setVisibility(View.GONE);
			d.setContentView(rel);
			d.setOnOkClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					String p = ((EditText)rel.findViewById(R.id.lpc_password1)).getText().toString();
					if (p.length() < 1)
						Toast.makeText(MainActivity.this, getString(R.string.error_2), Toast.LENGTH_SHORT).show();
					else {
						
				        dialog.mPassword = p;
				        dialog.mPasswordCount = 255;
				        dialog.send(true);
				        dialog.mPassword = null;

						hideKeyboard(R.id.ldd_input);
						d.dismiss();
				}
				}
			});
			d.show();
		} else {
			// one_time stays true unless the number has a stored contact whose decrypted password
			// equals the one used; a password typed on the quick screen that differs from the
			// stored one is sent as one-time.
			Database.ContactData c = database.findContact(dialog.mNumber);
			boolean one_time = true;
			if (c != null) {
				if (c.decrypted().password.equals(dialog.mPassword)) one_time = false;
			}
			dialog.send(one_time);
			if (quick) Toast.makeText(this, getString(R.string.quick_message_sent), Toast.LENGTH_SHORT).show();
			hideKeyboard(R.id.ldd_input);
		}
	}
	
	//=================================
	void scroll(final ScrollView view, int focus) {
	    // Waits 100 ms on a worker thread, then posts the scroll to the bottom through the Handler
	    // created here; callers run on the UI thread, so the scroll runs there too.
	    final Handler handler = new Handler();
	    new Thread(new Runnable() {
	        public void run() {
	            try {
	                Thread.sleep(100);
	            } catch (InterruptedException e) {
	            	
	            }
	            handler.post(new Runnable() {
	                public void run() {
	                    view.fullScroll(View.FOCUS_DOWN);
	                }
	            });
	        }
	    }).start();
	}
	
	//=================================
	void hideKeyboard(int id) {
        // Uses the window token of the given view, so that view must belong to this window.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(id).getWindowToken(), 0);
     }
	
	//=================================
	void noteDetailsShow(int list_position, String marker) {
		// A second open while the form is up is ignored. 'set' opens an empty form with only the
		// editable header, 'get' loads the row with only the constant header, and any other marker
		// returns before the swap.
		if (state_showing_note_details) return;
		findViewById(R.id.lnd_header_const).setVisibility(View.VISIBLE);
		findViewById(R.id.lnd_header_edit).setVisibility(View.VISIBLE);
		if (marker.equalsIgnoreCase("set")) { 
			note.name = ""; note.text = ""; 
			cleanEdit(R.id.lnd_name);
			cleanEdit(R.id.lnd_text);
			findViewById(R.id.lnd_header_const).setVisibility(View.GONE);
		} else if (marker.equalsIgnoreCase("get")) {
			note.load(list_position);
			findViewById(R.id.lnd_header_edit).setVisibility(View.GONE);
		}
		else return;
		
		swapLayout(R.id.note_details, false);
		state_showing_note_details = true;
	}
    
	//=================================
	void contactDetailsShow(int list_position, String marker) {
		// Every view is first reset to the 'get' look. 'set' then switches to an empty form with
		// the Add label and the import button, and hides the count and confirm button. Unknown
		// markers return before swapping.
		if (state_showing_contact_details) return;
		findViewById(R.id.lcd_import).setVisibility(View.GONE);
		findViewById(R.id.lcd_count_remains).setVisibility(View.VISIBLE);
		findViewById(R.id.lcd_conform).setVisibility(View.VISIBLE);
		((Button)findViewById(R.id.lcd_save)).setText(getString(R.string.save));
		
		
		if (marker.equalsIgnoreCase("set")) { 
			// 255 is the full count for a new contact; it is not shown, because the count view is
			// hidden.
			contact.name = ""; contact.phone = ""; contact.password = ""; contact.password_count = 255; 
			cleanEdit(R.id.lcd_name); cleanEdit(R.id.lcd_phone); cleanEdit(R.id.lcd_password);
			((Button)findViewById(R.id.lcd_save)).setText(getString(R.string.add));
			findViewById(R.id.lcd_import).setVisibility(View.VISIBLE);
			findViewById(R.id.lcd_count_remains).setVisibility(View.GONE);
			findViewById(R.id.lcd_conform).setVisibility(View.GONE);
		} else if (marker.equalsIgnoreCase("get")) contact.load(list_position);
		else return;
		
		swapLayout(R.id.contact_details, false);
		state_showing_contact_details = true;
	}


	/**
	 * Normalizes a typed number or returns null. Null comes back for empty or multi-line text, for
	 * any character other than digits, brackets, '+', '-' and space, and on any exception. Text
	 * after '[' is kept and ']' removed, then brackets, spaces and dashes are dropped and a
	 * leading 8 becomes +7. For example, 'Name [8 (900) 123-45-67]' gives '8 (900) 123-45-67',
	 * then '89001234567', then '+79001234567'.
	 */
	static public String createNumber(String number) {
		if (number.length() < 1) number = null;
		
		else if (number.contains("\n")) number = null;
		
		else {
			try {
				// If has brackets [], parse it as Name[Phone] form
				if (number.contains("[")) {
					number = number.substring(number.indexOf("[")+1);
					if (number.contains("]")) number = number.replace("]", "");
				}
				
				// Any character other than digits, brackets, '+', '-' and space makes it no number.
				if (number.matches(".*[^1234567890()+\\- ].*")) {
					number = null;
				} else {
					number = number.replace("(", "");
					number = number.replace(")", "");
					number = number.replace(" ", "");
					number = number.replace("-", "");
					if (number.startsWith("8")) number = "+7" + number.substring(1);
				} 
			} catch (Exception e) {
				number = null;
			}
		} 
		return number;
	} 
	
	
	/**
	 * Used by the contact and dialog validators.
	 */
	boolean notGoodNumber(String number) {
		return createNumber(number) == null;
	}

	
	/**
	 * Any animation start, tab or layout, locks Back until a layout hide animation ends.
	 */
	@Override public void onAnimationStart(Animation animation) {
		back_locked = true;
	}

	/**
	 * Tab animations do nothing here. When a layout hide animation ends, the hidden layout is set
	 * GONE and Back is unlocked; swapLayout starts hide and show together, so this end marks the
	 * swap as done.
	 */
	@Override public void onAnimationEnd(Animation animation) {
		if (animation.equals(anim_tab_contacts_hide)) {
			
		} else 
		if (animation.equals(anim_tab_dialogs_hide)) {
			
		} else 
		if (animation.equals(anim_tab_notes_hide)) {
			
		} else 
		if (animation.equals(anim_tab_contacts_show)) {
			
		} else 
		if (animation.equals(anim_tab_dialogs_show)) {
			
		} else 
		if (animation.equals(anim_tab_notes_show)) {
			
		} else
        if (animation.equals(anim_layout_hide) || animation.equals(anim_layout_hide_back)) {
        	if (hide_layout_id != 0) findViewById(hide_layout_id).setVisibility(View.GONE);
    		
    		back_locked = false;
		}
	}
	
	@Override public void onAnimationRepeat(Animation animation) {
	}
	
	
	//=================================
	void showHelp() {
		// Help and settings are shown over whatever layout was up; forceClose leaves them straight
		// for the tab bar.
		swapLayout(R.id.help, false);
		state_showing_help = true;
	}

	
	//=================================
	void showSettings() {
		swapLayout(R.id.settings, false);
		state_showing_settings = true;
	}
	
	
	//=================================
	@Override public void onBackPressed() {
		// Back is ignored while an animation runs.
		if (!back_locked) forceClose();
	}
	
	
	//=================================
	void forceClose() {
		// Steps back one level. Help or settings go straight to the tab bar with every flag
		// cleared; a details form returns to the list it came from; a list returns to the tab bar;
		// and the tab bar opens the exit dialog.
		if (state_showing_help || state_showing_settings) {
			// Close popups
			state_showing_help = false;
			state_showing_settings = false;
			state_showing_dialog_details = false; 
			state_showing_contact_details = false; 
			state_showing_note_details = false; 
			tab_contacts_active = false;
			tab_dialogs_active = false;
			tab_notes_active = false;
			swapLayout(0, true);

		} else if (state_showing_dialog_details || state_showing_contact_details || state_showing_note_details) {
			
			if (state_showing_dialog_details) {
				String mNumber = ((EditText)findViewById(R.id.ldd_edit_number)).getText().toString();
				String mText = ((EditText)findViewById(R.id.ldd_input)).getText().toString();
				// When a draft was opened and a real number and text were entered, the old draft
				// entry is removed before setDraft stores the text under the number.
				if (editing_draft_position >= 0 && mNumber.length() > 0 && mText.length() > 0 && !mNumber.startsWith("DRAFT#")) {
					database.dialogs.remove(editing_draft_position);
				}
				dialog.setDraft();
				databaseLoadDialogs();
			}
			
			// Hide details popups
			state_showing_dialog_details = false; 
			state_showing_contact_details = false; 
			state_showing_note_details = false; 
			
			// hide_layout_id is the list that was hidden when the details form opened, so this
			// returns to it.
			swapLayout(hide_layout_id, true);
			
		} else if (tab_contacts_active || tab_dialogs_active || tab_notes_active) {
			// Hide tabs
			tab_contacts_active = false;
			tab_dialogs_active = false;
			tab_notes_active = false;
			swapLayout(0, true);
			
		} else {
			databaseExit();
		}
	}
	
	
	//=================================
	//=== Menu options ================
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Help and settings open only if they are not already shown; other items go to the
	    // superclass.
	    boolean handled = true;
	    switch ( item.getItemId() ) {
	    case R.id.menu_about: if (!state_showing_help) showHelp(); break;
	    case R.id.menu_settings: if (!state_showing_settings) showSettings(); break;
	    case R.id.menu_exit: databaseExit(); break;
	    default: handled = super.onOptionsItemSelected(item);
	    }
	    return handled;
    }

    /**
     * Both fields must be filled and equal, and a mismatch clears the second. On success,
     * database.changePassword gets the old and new passwords with mDeviceID as both device ids,
     * and mDatabasePassword is updated so later close, open and export use the new one.
     */
    void changePassword() {
        final MyDialog d = new MyDialog(this, getString(R.string.password_changing), getLayoutInflater());
        final RelativeLayout rel = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_password_change, null);
		d.setContentView(rel);
		d.setOnOkClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				String p1 = ((EditText)rel.findViewById(R.id.lpc_password1)).getText().toString();
				String p2 = ((EditText)rel.findViewById(R.id.lpc_password2)).getText().toString();
				if (p1.length() < 1)
					Toast.makeText(MainActivity.this, getString(R.string.error_2), Toast.LENGTH_SHORT).show();
				else if (p2.length() < 1)
					Toast.makeText(MainActivity.this, getString(R.string.error_password_confirm_empty), Toast.LENGTH_SHORT).show();
				else if (!p1.equals(p2))  {
					Toast.makeText(MainActivity.this, getString(R.string.error_3), Toast.LENGTH_SHORT).show();
					((EditText)rel.findViewById(R.id.lpc_password2)).setText("");
				} else {
					database.changePassword(mDatabasePassword, p1, database.mDeviceID, database.mDeviceID);
					mDatabasePassword = p1;
					Toast.makeText(MainActivity.this, getString(R.string.password_changed), Toast.LENGTH_LONG).show();
					d.dismiss();
				}
			}
		});

		d.show();
	}

	//=================================
	void databaseExit() {
        // Finishes with RESULT_OK only after confirmation, removing the notification first.
        MyDialog d = new MyDialog(this, getString(R.string.menu_exit), getLayoutInflater());
        d.setMessage(getString(R.string.exit_confirm));
        d.setOnOkClickListener(new OnClickListener() {
        	@Override public void onClick(View v) {
        	    database.removeNotification();
        		setResult(RESULT_OK);
    			finish();
        	}
        });
        d.show();
	}

	//=================================
	static void foldersClick(final int position, final Context context) {
		// Handles a click in the folder list: '[..]' climbs one level, a bracketed name enters
		// that folder, and a file fills current_folders_edit and closes the dialog. From
		// '/sdcard/Download/', '[..]' trims the trailing '/', cuts at the last '/' to '/sdcard'
		// and reloads '/sdcard/'; '[Music]' becomes 'Music' and opens '/sdcard/Download/Music/'.
		@SuppressWarnings("unchecked")
		String s = ((HashMap<String, String>)lf_list.getAdapter().getItem(position)).get(KEY_TITLE);
		if (s.equals("[..]")) {
			// to parent
			if (current_folders_path.endsWith("/")) {
				current_folders_path = current_folders_path.substring(0, current_folders_path.lastIndexOf("/"));
			}
			current_folders_path = current_folders_path.substring(0, current_folders_path.lastIndexOf("/"));
			updateFolders(current_folders_path + "/", context);
		} else {
			// to child
			if (s.startsWith("[")) s = s.substring(1);
			if (s.endsWith("]")) s = s.substring(0, s.length() - 1);
			File f = new File(current_folders_path + s);
			if (f.isDirectory()) {
				updateFolders(current_folders_path + s + "/", context);
			} else {
				String fs = current_folders_path + s;
				current_folders_edit.setText(fs);
				current_folders_edit.setSelection(fs.length());
				context_dialog.dismiss();
			}
		}
	}

	//=================================
	static void updateFolders(String path, final Context context) {
		// Setup listview and data
		List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		// Shows the entries of path; a path that is not a folder leaves the view unchanged.
		// Folders come before files, each group sorted by name ignoring case, and folder names are
		// wrapped in brackets, which foldersClick strips again.
		HashMap<String, Object> hm;
		
		// Check directory
		File f = new File(path);
		if (!f.isDirectory()) return; 

		// Configure list
		lf_list.removeAllViewsInLayout();

		// Output on screen
		current_folders_path = path;
		current_folders_edit.setText(path);
		current_folders_edit.setSelection(path.length());
		current_folders_header.setText(path);


		// Sort
		File[] files = f.listFiles();
		// listFiles returns null when the folder cannot be read, so an empty array is used then.
		if (files == null) files = new File[0];
		Arrays.sort(files, new Comparator<File>() {
			@Override public int compare(File lhs, File rhs) {
				if (lhs.isDirectory() && !rhs.isDirectory()) return -1;
				if (!lhs.isDirectory() && rhs.isDirectory()) return 1;
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			  }
			});

		// '/' has its only slash at index 0, so it gets no '[..]' row; '/sdcard/' has its last
		// slash at 7 and gets one.
		if (path.lastIndexOf("/") != 0) {
			// There is no parent to rootless ("/") folder 
			hm = new HashMap<String, Object>();
			hm.put(KEY_TITLE, "[..]");
			hm.put(KEY_ICON, android.R.color.transparent);
			data.add(hm);
		}
		
		// Scan folder
		for (int i = 0; i < files.length; i++) {
			File fi = files[i];
			hm = new HashMap<String, Object>();
			String name = files[i].getName();
			if (fi.isDirectory()) name = "[" + name + "]";
			hm.put(KEY_TITLE, name);
			hm.put(KEY_ICON, android.R.color.transparent);
			data.add(hm);
		}
	
		// Prepare and set list adapter
		String[] from = new String[] { KEY_TITLE, KEY_ICON };
		SimpleAdapter res = new SimpleAdapter(context, data, R.layout.layout_context_menu_item, from, new int[] { R.id.lcmi_text, R.id.lcmi_icon });
		lf_list.setAdapter(res);
		
		// Prepare on CLick events
		lf_list.setOnItemClickListener(new OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				foldersClick(position, context);
			}
		});
		        
	}
	
	//=================================
	static void showFoldersDialog(final Context context, LayoutInflater inflater) {
		// Opens the browser at /sdcard/, or at '/' when that is not a folder. It overwrites the
		// static context_dialog and lf_list, and current_folders_edit must already point at the
		// target field.
		String root = "/sdcard/";
		File f = new File(root);
		if (!f.isDirectory()) root = "/";

		// Setup dialog
        context_dialog = new Dialog(context, R.style.ThemeDialogCustom);
        View v = inflater.inflate(R.layout.layout_context_menu, null);
        lf_list = (ListView) v.findViewById(R.id.lcm_list);
        ((TextView)v.findViewById(R.id.lcm_header)).setText(root);
 		current_folders_header = (TextView) v.findViewById(R.id.lcm_header);
       
 		// Fill folders list
 		updateFolders(root, context);

        context_dialog.setContentView(v);
        context_dialog.show();
        
    }
	
	//=================================
	void databaseExport() {
		// The folder button points the static current_folders_edit at this dialog's path field
		// before opening the browser, so a picked file lands there.
		final MyDialog d = new MyDialog(this, getString(R.string.export_database), getLayoutInflater());
        final RelativeLayout rel = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_import_export, null);
		d.setContentView(rel);
		
		((ImageButton)rel.findViewById(R.id.lie_folders)).setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				current_folders_edit = (EditText) rel.findViewById(R.id.lie_path);
				MainActivity.showFoldersDialog(MainActivity.this, getLayoutInflater());
			}
		});
		
		d.setOnOkClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				String path = ((EditText)rel.findViewById(R.id.lie_path)).getText().toString();
				// Rejects empty, relative and folder paths before exportToFile, which gets the
				// current database password; the dialog stays open on any error.
				if (path.length() < 1) {
					Toast.makeText(MainActivity.this, getString(R.string.error_path_empty), Toast.LENGTH_SHORT).show();
				} else {
					File f = new File(path);
					if (!f.isAbsolute()) {
						Toast.makeText(MainActivity.this, getString(R.string.error_path_not_absolute), Toast.LENGTH_SHORT).show();
					} else if (f.isDirectory()) {
						Toast.makeText(MainActivity.this, getString(R.string.error_path_is_directory), Toast.LENGTH_SHORT).show();
					} else if (!database.exportToFile(mDatabasePassword, f)) {
						Toast.makeText(MainActivity.this, getString(R.string.general_error), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(MainActivity.this, getString(R.string.database_exported), Toast.LENGTH_SHORT).show();
						d.dismiss();
					}
				}
			}
		});
		d.show();
	}

	//=================================
	void databaseImport() {
		// Overrides the success hook: block_database_write makes onPause skip closing the
		// database, and the activity finishes with RESULT_CANCELED.
		ImportClass c_import = new ImportClass(this, database, getLayoutInflater()) {
			@Override void onImportOk() {
				block_database_write = true;
				setResult(RESULT_CANCELED);
				finish();
			}
		};
		c_import.start();
	}
	
	//=================================
    public static class ImportClass {
		/**
		 * Context, database and inflater used to build the import dialogs and passed to their
		 * click listeners.
		 */
		Context mContext;
		Database mDatabase;
		LayoutInflater inflater;
		
		/**
		 * Empty by default; databaseImport overrides it.
		 */
		void onImportOk() { }
		
		public ImportClass(Context context, Database db, LayoutInflater li) {
			mContext = context;
			mDatabase = db;
			inflater = li;
		}

		/**
		 * Builds the path dialog; the browse and OK buttons get listener objects that receive this
		 * instance and the layout.
		 */
		public void start() {
			MyDialog d = new MyDialog(mContext, mContext.getString(R.string.import_database), inflater);
			RelativeLayout rel = (RelativeLayout) inflater.inflate(R.layout.layout_import_export, null);
			d.setContentView(rel);
			
			((ImageButton)rel.findViewById(R.id.lie_folders)).setOnClickListener(new ImportBrowseClickListener(this, rel));
			
			d.setOnOkClickListener(new ImportOkClickListener(this, rel, d));
			d.show();
		}
		
		/**
		 * Shows a second, confirming dialog; its OK listener gets the file, this dialog and the
		 * path dialog passed as parent.
		 */
		void importAttempt(MyDialog parent, File f) {
			MyDialog d = new MyDialog(mContext, mContext.getString(R.string.import_database), inflater);
			d.setMessage(mContext.getString(R.string.are_you_sure) + " " + mContext.getString(R.string.this_will_erase));
			d.setIcon(mContext.getResources().getDrawable(android.R.color.transparent));
			d.setOnOkClickListener(new ImportConfirmClickListener(this, f, d, parent));
			d.show();
		}
		
	}
	
	//=================================
	public static class MyDialog {
		/**
		 * Wraps a themed Dialog in the layout_simple_dialog frame, with a title, icon, message,
		 * content area and OK and Cancel buttons.
		 */
		Dialog dialog;
		View content;
		RelativeLayout inner;
		ImageView icon;
		TextView message;
		TextView title;
		Button ok;
		Button cancel;
		
		/**
		 * The icon starts empty and Cancel gets a default listener; callers then set the message,
		 * icon, content and OK listener before show().
		 */
		public MyDialog(Context context, String t, LayoutInflater inflater) {
			dialog = new Dialog(context, R.style.ThemeDialogCustom);
			content = inflater.inflate(R.layout.layout_simple_dialog, null);
			inner = (RelativeLayout) content.findViewById(R.id.lsd_content);
			dialog.setContentView(content);
			icon = (ImageView) content.findViewById(R.id.lsd_icon);
			icon.setImageDrawable(null);
			message = (TextView) content.findViewById(R.id.lsd_text);
			title = (TextView) content.findViewById(R.id.lsd_header);
			title.setText(t);
			ok = (Button) content.findViewById(R.id.lsd_ok);
			cancel = (Button) content.findViewById(R.id.lsd_cancel);
			setOnCancelClickListener(new DialogCancelClickListener(this));
		}
		
		public TextView getTitle() {
			return (TextView) content.findViewById(R.id.lsd_header);
		}
		
		public void dismiss() {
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
		
		/**
		 * Hides the whole button row, as selectContact does for its list dialog.
		 */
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
		 * A null drawable keeps the current icon.
		 */
		public void setIcon(Drawable d) {
			if (d != null) icon.setImageDrawable(d);
		}
		
		/**
		 * Replaces the content area with v, such as a ListView or a password form.
		 */
		public void setContentView(View v) {
			inner.removeAllViewsInLayout();
			inner.addView(v);
		}
		
		public void setOkText(String s) {
			ok.setText(s);
		}
		
		public void setCancelText(String s) {
			cancel.setText(s);
		}
	}
	
	//=================================
	void databaseDelete() {
        // On success the activity finishes with RESULT_CANCELED; the dialog is dismissed either
        // way.
        final MyDialog d = new MyDialog(this, getString(R.string.delete_database), getLayoutInflater());
        d.setMessage(getString(R.string.are_you_sure));
        d.setIcon(getResources().getDrawable(R.drawable.cancel));
        d.setOnOkClickListener(new OnClickListener() {
        	@Override public void onClick(View v) {
        		if (database.delete()) {
        			Toast.makeText(MainActivity.this, getString(R.string.deleted), Toast.LENGTH_SHORT).show();
        			setResult(RESULT_CANCELED);
        			finish();
        			d.dismiss();
        		} else {
        			Toast.makeText(MainActivity.this, getString(R.string.general_error), Toast.LENGTH_SHORT).show();
        			d.dismiss();
    			}
        	}
        });
        d.show();
	}
	
	//=================================
	@SuppressWarnings("unchecked")
	@Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Saves the row position and which list fired, then opens a pop-up menu titled with the
		// row's text. context_menu_click reads the menu rows back by position, so the order here
		// must match its cases.
		selected_list_position = position;
		selected_list_id = 0;
		if (parent.equals(lc_list)) {
			selected_list_id = R.id.lc_list; 
		} else if (parent.equals(ld_list)) {
			selected_list_id = R.id.ld_list;
		} else if (parent.equals(ln_list)) {
			selected_list_id = R.id.ln_list;
		}
		
		String header = "";
		switch (selected_list_id) {
		case R.id.lc_list:
			header = ((TextView) view.findViewById(R.id.lci_namephone)).getText().toString();
			context_view = parent;
	        context_dialog = new Dialog(this, R.style.ThemeDialogCustom);
	        View v = getLayoutInflater().inflate(R.layout.layout_context_menu, null);
	        lcm_list = (ListView) v.findViewById(R.id.lcm_list);
	        ((TextView)v.findViewById(R.id.lcm_header)).setText(header);
	        List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	        HashMap<String, Object> hm;

	        // Contact menu positions: 0 delete, 1 view, 2 message, 3 invite, 4 import messages.
	        hm = new HashMap<String, Object>(); hm.put(KEY_TITLE, getString(R.string.delete_contact)); hm.put(KEY_ICON, R.drawable.cancel); data.add(hm);
	        hm = new HashMap<String, Object>(); hm.put(KEY_TITLE, getString(R.string.view_contact)); hm.put(KEY_ICON, R.drawable.view_contact); data.add(hm);
	        hm = new HashMap<String, Object>(); hm.put(KEY_TITLE, getString(R.string.send_message)); hm.put(KEY_ICON, R.drawable.open_dialog); data.add(hm);
	        hm = new HashMap<String, Object>(); hm.put(KEY_TITLE, getString(R.string.invite)); hm.put(KEY_ICON, R.drawable.invite); data.add(hm);
	        hm = new HashMap<String, Object>(); hm.put(KEY_TITLE, getString(R.string.import_messages)); hm.put(KEY_ICON, R.drawable.import_message); data.add(hm);

	        String[] from = new String[] { KEY_TITLE, KEY_ICON };
	        int[] to = new int[] { R.id.lcmi_text, R.id.lcmi_icon };
	        SimpleAdapter res = new SimpleAdapter(this, data, R.layout.layout_context_menu_item, from, to);
	        lcm_list.setAdapter(res);
	        lcm_list.setOnItemClickListener(this);

	        context_dialog.setContentView(v);
	        context_dialog.show();
			break;
		case R.id.ld_list:
			header = ((TextView) view.findViewById(R.id.ldi_name_phone)).getText().toString();
			context_view = parent;
	        context_dialog = new Dialog(this, R.style.ThemeDialogCustom);
	        View v1 = getLayoutInflater().inflate(R.layout.layout_context_menu, null);
	        lcm_list = (ListView) v1.findViewById(R.id.lcm_list);
	        ((TextView)v1.findViewById(R.id.lcm_header)).setText(header);
	        List<HashMap<String, Object>> data1 = new ArrayList<HashMap<String, Object>>();
	        HashMap<String, Object> hm1;

	        // Dialog menu positions: 0 delete, 1 show.
	        hm1 = new HashMap<String, Object>(); hm1.put(KEY_TITLE, getString(R.string.delete_dialog)); hm1.put(KEY_ICON, R.drawable.cancel); data1.add(hm1);
	        hm1 = new HashMap<String, Object>(); hm1.put(KEY_TITLE, getString(R.string.show_dialog)); hm1.put(KEY_ICON, R.drawable.open_dialog); data1.add(hm1);

	        String[] from1 = new String[] { KEY_TITLE, KEY_ICON };
	        int[] to1 = new int[] { R.id.lcmi_text, R.id.lcmi_icon };
	        SimpleAdapter res1 = new SimpleAdapter(this, data1, R.layout.layout_context_menu_item, from1, to1);
	        lcm_list.setAdapter(res1);
	        lcm_list.setOnItemClickListener(this);

	        context_dialog.setContentView(v1);
	        context_dialog.show();
			break;
		case R.id.ln_list:
			header = ((TextView) view.findViewById(R.id.lni_title)).getText().toString();
			context_view = parent;
	        context_dialog = new Dialog(this, R.style.ThemeDialogCustom);
	        View v2 = getLayoutInflater().inflate(R.layout.layout_context_menu, null);
	        lcm_list = (ListView) v2.findViewById(R.id.lcm_list);
	        ((TextView)v2.findViewById(R.id.lcm_header)).setText(header);
	        List<HashMap<String, Object>> data2 = new ArrayList<HashMap<String, Object>>();
	        HashMap<String, Object> hm2;

	        // Note menu positions: 0 delete, 1 view, 2 send as message text.
	        hm2 = new HashMap<String, Object>(); hm2.put(KEY_TITLE, getString(R.string.delete_note)); hm2.put(KEY_ICON, R.drawable.cancel); data2.add(hm2);
	        hm2 = new HashMap<String, Object>(); hm2.put(KEY_TITLE, getString(R.string.view_note)); hm2.put(KEY_ICON, R.drawable.view_note); data2.add(hm2);
	        hm2 = new HashMap<String, Object>(); hm2.put(KEY_TITLE, getString(R.string.send_note)); hm2.put(KEY_ICON, R.drawable.open_dialog); data2.add(hm2);

	        String[] from2 = new String[] { KEY_TITLE, KEY_ICON };
	        int[] to2 = new int[] { R.id.lcmi_text, R.id.lcmi_icon };
	        SimpleAdapter res2 = new SimpleAdapter(this, data2, R.layout.layout_context_menu_item, from2, to2);
	        lcm_list.setAdapter(res2);
	        lcm_list.setOnItemClickListener(this);

	        context_dialog.setContentView(v2);
	        context_dialog.show();
			break;
		}
		// The long press is consumed, so it is not also handled as a normal click.
		return true;
	}
	

    //=================================
	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Plain clicks open details with marker 'get'; clicks in a pop-up menu or the settings
		// list go to context_menu_click.
		if (parent.equals(lc_list)) {
			contactDetailsShow(position, "get");
		} else if (parent.equals(ld_list)) {
			dialogDetailsShow(position, "get");
		} else if (parent.equals(ln_list)) {
			noteDetailsShow(position, "get");
		} else if (parent.equals(lcm_list) || parent.equals(ls_list)) {
			// context menu click
			if (parent.equals(ls_list)) context_view = ls_list;
			// Settings rows have no pop-up, so context_view was pointed at ls_list just above to
			// select the settings case.
			context_menu_click(position);
		}
	}
	
	//=================================
	@SuppressWarnings("unchecked")
	void context_menu_click(int position) {
        HashMap<String, String> hm;
	    // Dispatches on the list the menu was opened for. The contact, dialog and note cases close
	    // their pop-up afterwards, while the settings case leaves context_dialog alone.
	    switch (context_view.getId()) {
	    case R.id.lc_list:
	    	if (position == 0) contact.deleteAttempt(selected_list_position);
	    	else if (position == 1) contactDetailsShow(selected_list_position, "get");
	    	else if (position == 2) dialogDetailsShow(selected_list_position, FROM_CONTACTS);
	    	else if (position == 3) contact.invite(selected_list_position);
	    	else if (position == 4) {
				// Uses the phone of the long-pressed row, not of the menu row.
				hm = (HashMap<String, String>) lc_list.getItemAtPosition(selected_list_position);
	    		contact.import_message(hm.get("key_phone"));
	    	}
	        if (context_dialog != null) { context_dialog.dismiss(); context_dialog = null; }
			break;
	    case R.id.ld_list:
	    	if (position == 0) dialog.deleteAttempt(selected_list_position);
	    	else if (position == 1) dialogDetailsShow(selected_list_position, "get");
	        if (context_dialog != null) { context_dialog.dismiss(); context_dialog = null; }
	    	break;
	    case R.id.ln_list:
	    	if (position == 0) note.deleteAttempt(selected_list_position);
	    	else if (position == 1) noteDetailsShow(selected_list_position, "get");
	    	else if (position == 2) {
	    		// Opens an empty message form first, which clears the input, then puts the note
	    		// text in it.
	    		dialogDetailsShow(0, null);
	    		hm = (HashMap<String, String>) ln_list.getItemAtPosition(selected_list_position);
	        	((EditText)findViewById(R.id.ldd_input)).setText(hm.get("key_text"));
	    	}
	        if (context_dialog != null) { context_dialog.dismiss(); context_dialog = null; }
	    	break;
	    case R.id.ls_list:
	    	if (position == 0) changePassword();
	    	else if (position == 1) databaseImport();
	    	else if (position == 2) databaseExport();
	    	else if (position == 3) databaseDelete();
			break;
	    }
	}

	
	//=================================
	@Override public boolean onContextItemSelected(final MenuItem item) {
		return true;
	}

	void dialogDetailsShow(final int list_position, String marker) {
		// A second open while the form is up is ignored. editing_draft_position and the dialog
		// state are reset. A null marker opens a new message with an editable number,
		// FROM_CONTACTS takes the row from lc_list, and 'get' takes it from ld_list; an empty or
		// 'DRAFT#' number then switches back to the editable header.
		if (state_showing_dialog_details) return;
		editing_draft_position = -1;
		dialog.clear();
		if (marker == null) {
			findViewById(R.id.ldd_header_const).setVisibility(View.GONE);
			findViewById(R.id.ldd_header_edit).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.ldd_header_const).setVisibility(View.VISIBLE);
			findViewById(R.id.ldd_header_edit).setVisibility(View.GONE);
			
			if (marker.equalsIgnoreCase(FROM_CONTACTS)) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> hm = (HashMap<String, String>) lc_list.getItemAtPosition(list_position);
				dialog.setDataFromContacts(hm);
			}
			if (marker.equalsIgnoreCase("get")) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> hm = (HashMap<String, String>) ld_list.getItemAtPosition(list_position);
				dialog.setDataFromDialogs(hm);
				if (dialog.mNumber.equals("") || dialog.mNumber.startsWith("DRAFT#")) {
					findViewById(R.id.ldd_header_const).setVisibility(View.GONE);
					findViewById(R.id.ldd_header_edit).setVisibility(View.VISIBLE);
				}
			} 
		}
		swapLayout(R.id.dialog_details, false);
		// Messages load after the swap has started, scrolled to the bottom.
		dialog.load(true);
		state_showing_dialog_details = true;
	}


	/**
	 * Adds items with the IDM_ ids and fixed string titles for each list id; other views get only
	 * what the superclass adds.
	 */
	@Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		switch(v.getId()) {
		case R.id.lc_list:
		  menu.add(0, IDM_SHOW, 0, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		  menu.add(0, IDM_INVITE, 0, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		  menu.add(0, IDM_CREATE_MESSAGE, 0, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		  menu.add(0, IDM_DELETE, 0, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
	  	  return;
		case R.id.ld_list:
		  menu.add(0, IDM_SHOW, 0, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		  menu.add(0, IDM_DELETE, 0, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
	  	  return;
		case R.id.ln_list:
		  menu.add(0, IDM_SHOW, 0, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		  menu.add(0, IDM_CREATE_MESSAGE, 0, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		  menu.add(0, IDM_DELETE, 0, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
	  	  return;
		}
	}
	
	
	//=================================
	void databaseLoadDialogs() {
		// Refreshes the unread state before the dialog list is rebuilt.
		database.checkUnreadMessages();
    	// ld_list_adapter and ln_list_adapter hold the unfiltered sources that updateDialogsList
    	// and updateNotesList filter.
    	ld_list_adapter = database.getDialogsListAdapter(); 
        ld_list.setAdapter(ld_list_adapter);
	}

	//=================================
	void databaseLoadNotes() {
    	ln_list_adapter = database.getNotesListAdapter(); 
        ln_list.setAdapter(ln_list_adapter);
	}
	
	//=================================
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker is back, chosen or not: pausing finishes the screen again.
		if (requestCode == IDR_PICK_CONTACT) allowed_finish_on_pause = true;
		// Reads the phone number and display name of the picked row and fills the contact form; a
		// cancelled pick changes nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case IDR_PICK_CONTACT:
				Uri contactUri = data.getData();
				String[] proj = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME};
				ContentResolver cr = getContentResolver();
				Cursor cursor = cr.query(contactUri, proj, null, null, null);
				cursor.moveToFirst();
				String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				cursor.close();
				contact.importComplete(name, number);
				break;
				
			default:
			}
		}
	}
	
	//=================================
	@Override protected void onPause() {
        // The database is closed on every pause unless an import set block_database_write, and the
        // on-screen flag is cleared. The activity then finishes unless the contact picker is open,
        // so coming back needs a new launch that passes the password.
        if (database != null && !block_database_write) database.close(mDatabasePassword);
		setOnScreen(this, false);
    	super.onPause();
		if (allowed_finish_on_pause)
			this.finish();
    }
	
	//=================================
	@Override protected void onDestroy() {
		// Unregisters the receiver from onCreate; it is null when onCreate returned early.
		if (receiver_sms != null) unregisterReceiver(receiver_sms);
		// The static dialog and folder views would keep this activity alive.
		context_dialog = null;
		lf_list = null;
		current_folders_edit = null;
		current_folders_header = null;
		super.onDestroy();
	}

	//=================================
	@Override protected void onResume() {
		// Sets the shared on-screen flag that isOnScreen reads.
		setOnScreen(this, true);
    	super.onResume();
    }
	
	//=================================
	String shortenString(String s, int len) {
		// Cuts to len characters including a '...' tail, so a 40-character header with len 30
		// keeps 27 characters plus '...'. Strings no longer than len are returned as they are.
		if (s.length() > len && s.length() >= 3) {
			return s.substring(0, len - 3) + "...";
		}
		return s;
	}

	//=================================

	@Override public boolean onLongClick(final View v) {
		// Long press on a message view. v must be a RelativeLayout with lm_text and lm_message_idx
		// children, the latter holding the message index as a decimal string. It opens a one-row
		// pop-up whose delete row removes that message through dialog.deleteMessage.
		final RelativeLayout rel = (RelativeLayout) v; 
		String header = ((TextView)rel.findViewById(R.id.lm_text)).getText().toString();
		header = shortenString(header, 30);
		final int selected_message_idx = Integer.parseInt(((TextView)rel.findViewById(R.id.lm_message_idx)).getText().toString());
		context_view = rel;
        context_dialog = new Dialog(this, R.style.ThemeDialogCustom);
        View cm = getLayoutInflater().inflate(R.layout.layout_context_menu, null);
        lcm_list = (ListView) cm.findViewById(R.id.lcm_list);
        ((TextView)cm.findViewById(R.id.lcm_header)).setText(header);
        List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> hm;

        hm = new HashMap<String, Object>(); hm.put(KEY_TITLE, getString(R.string.delete_message)); hm.put(KEY_ICON, R.drawable.cancel); data.add(hm);

        String[] from = new String[] { KEY_TITLE, KEY_ICON };
        int[] to = new int[] { R.id.lcmi_text, R.id.lcmi_icon };
        SimpleAdapter res = new SimpleAdapter(this, data, R.layout.layout_context_menu_item, from, to);
        lcm_list.setAdapter(res);
        // This menu uses its own item listener rather than context_menu_click.
        lcm_list.setOnItemClickListener(new OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch(position) {
				case 0:
					dialog.deleteMessage(selected_message_idx);
					context_dialog.dismiss();
					break;
				}
			}
        });

        context_dialog.setContentView(cm);
        context_dialog.show();

		return true;
	}
	
	//=================================
	public static void updateTabDialogsSelector(Context context, ImageView tab, boolean attention) {
		// Switches the dialogs tab image to the highlighted selector when attention is true.
		int id = R.drawable.selector_tab_dialogs;
		if (attention) id = R.drawable.selector_tab_dialogs_new;
		tab.setImageDrawable(context.getResources().getDrawable(id));
	}
	
	//=================================
	public static boolean isOnScreen(Context context) {
		// Reads the 'onScreen' flag from the private 'shared_main' preferences, which is false if
		// never written; setOnScreen writes it on resume and on pause.
		SharedPreferences sp = context.getSharedPreferences("shared_main", Context.MODE_PRIVATE);
		return sp.getBoolean("onScreen", false);
	}
	
	//=================================
	public static void setOnScreen(Context context, boolean value) {
		SharedPreferences sp = context.getSharedPreferences("shared_main", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean("onScreen", value);
		// commit writes synchronously, so a read right after this sees the new value.
		edit.commit();
	}
	
	
	//=================================
	@SuppressWarnings("deprecation")
	public static boolean isRTL() {
	    // True for Hebrew (old code 'iw'), Arabic, Persian and Urdu, judged by the default
	    // locale's language code.
	    final String lang = Locale.getDefault().getLanguage();
	
	    return "iw".equals(lang) || "ar".equals(lang)
	            || "fa".equals(lang) || "ur".equals(lang);
	}

}
