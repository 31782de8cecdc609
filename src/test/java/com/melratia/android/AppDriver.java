package com.melratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Drives the app through its views as a user does; the device's part only where a test needs it. */
final class AppDriver {
	private AppDriver() {}

	static LoginActivity login() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** Types the password on the login screen, taps enter and starts the MainActivity it asks for. */
	static MainActivity enter(LoginActivity login, String password) {
		type(login, R.id.al_password_1, password);
		if (login.findViewById(R.id.al_password_2).getVisibility() == View.VISIBLE)
			type(login, R.id.al_password_2, password);
		click(login, R.id.al_enter);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		idle();
		return main;
	}

	/** Runs the main looper past the layout animations. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		click(a.findViewById(id));
	}

	static void click(View v) {
		v.performClick();
		idle();
	}

	static void clickRow(ListView list, int position) {
		shadowOf(list).performItemClick(position);
		idle();
	}

	static void longClickRow(ListView list, int position) {
		// true: the long press is consumed, so no item click follows it
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position));
		idle();
	}

	static void back(Activity a) {
		a.onBackPressed();
		idle();
	}

	/** The system pauses the screen (MainActivity closes the database and finishes). */
	static void pause(Activity a) {
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(a);
		idle();
	}

	/** From the contacts list: a new contact, saved. */
	static void addContact(MainActivity main, String name, String phone, String password) {
		click(main, R.id.lc_add_contact);
		type(main, R.id.lcd_name, name);
		type(main, R.id.lcd_phone, phone);
		type(main, R.id.lcd_password, password);
		click(main, R.id.lcd_save);
	}

	/** From the notes list: a new note, saved. */
	static void addNote(MainActivity main, String title, String text) {
		click(main, R.id.ln_add_note);
		type(main, R.id.lnd_name, title);
		type(main, R.id.lnd_text, text);
		click(main, R.id.lnd_save);
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Taps the OK button of the latest MyDialog. */
	static void ok() {
		click(dialog().findViewById(R.id.lsd_ok));
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
