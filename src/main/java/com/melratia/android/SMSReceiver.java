/*
 * Intercepts incoming SMS whose joined body starts with "#:", keeps them from lower-priority
 * receivers, and stores each one as a file in the app's private "incoming" folder. onReceive joins
 * all PDU parts, calls Database.notifyIncoming, saves the message, and posts a notification whose
 * count comes from incoming_count. It then broadcasts MainActivity.INTENT_ACTION_RECEIVE_MESSAGE.
 * Each saved file holds the sender, a Database.DateTimeClass timestamp and the text, in that
 * order.
 */
package com.melratia.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsMessage;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Random;

public class SMSReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Raw PDUs of the received SMS
		Object[] pdus = (Object[]) intent.getExtras().get("pdus");
		SmsMessage[] messages = new SmsMessage[pdus.length];
		String text = "";
		// Build text from all sms parts
		for (int i = 0; i < pdus.length; i++) {
			messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
			text += messages[i].getMessageBody();
		}
		// The sender is read from the first part only.
		String sender = messages[0].getOriginatingAddress();
	    String new_message_header = "[" + context.getString(R.string.app_name) + "]: " ;
		if (goodMessage(text)) {
			// For an ordered SMS broadcast, this keeps lower-priority receivers from seeing the
			// message.
			abortBroadcast();
			Database.notifyIncoming(context);
			try {
				saveIncomingMessage(context, sender, text);
				addNotification(context);
			} catch(Exception e) {
				// A failure while saving or notifying is shown as a toast prefixed with the app
				// name, and the broadcast below still runs.
				Toast.makeText(context, new_message_header + e.toString(), Toast.LENGTH_LONG).show();
			}
			Intent iMsgs = new Intent(MainActivity.INTENT_ACTION_RECEIVE_MESSAGE);
			context.sendBroadcast(iMsgs);
		}

	}
	
	static public int incoming_count(Context context) {
		String incoming_folder = context.getFilesDir().getPath() + "/" + "incoming/";
		File dir = new File(incoming_folder);
		dir.mkdirs();
		File[] files = dir.listFiles();
		// listFiles gives null when the folder can't be listed, which counts as zero; otherwise
		// every file in the folder counts as one stored message.
		return files == null ? 0 : files.length;
	}

	void addNotification(Context context) {
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setSmallIcon(R.drawable.icon_notification_attention)
		        .setContentTitle(context.getString(R.string.new_incoming_messages))
		        .setContentText(context.getString(R.string.you_have) + " " + incoming_count(context) + " " + context.getString(R.string.unprocessed_messages));
		// Creates an explicit intent for the login screen
		Intent resultIntent = new Intent(context, LoginActivity.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent resultPendingIntent =
		    PendingIntent.getActivity(
		    context,
		    0,
		    resultIntent,
		    0
		);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager =
		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each new notification replace the previous one, with its updated
		// count.
		mNotificationManager.notify(0, mBuilder.getNotification());
	}
	
	private boolean goodMessage(String text) {
		return text.startsWith("#:");
	}

	public static void saveIncomingMessage(Context context, String sender,
			String text) throws Exception {
		saveIncomingMessageDate(context, sender, text, 0);
	}
	
	public static void saveIncomingMessageDate(Context context, String sender,
			String text, long date) throws Exception {
		Database.DateTimeClass date_time;
		// A date of 0 means the current time; any other value is taken as epoch milliseconds.
		if (date == 0) { 
			date_time = new Database.DateTimeClass(Calendar.getInstance());
		} else {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(date);
			date_time = new Database.DateTimeClass(calendar);
		}
		String incoming_folder = context.getFilesDir().getPath() + "/" + "incoming/";
		File dir = new File(incoming_folder);
		dir.mkdirs();
		Random rand = new Random();
		rand.setSeed(Calendar.getInstance().getTimeInMillis());
		// Pick a random file name not yet used in the folder
		File file = new File (dir, Integer.toString(rand.nextInt(10000)));
		while (file.exists()) {
			file = new File (dir, Integer.toString(rand.nextInt(10000)));
		}
		FileOutputStream fs = new FileOutputStream(file);
		DataOutputStream writer = new DataOutputStream(fs);
		writer.writeUTF(sender);
		// The timestamp is written straight to the file stream between the two writeUTF calls. A
		// reader must take sender, date and text in this same order.
		date_time.write(fs);
		writer.writeUTF(text);
		writer.close();
	}

}
