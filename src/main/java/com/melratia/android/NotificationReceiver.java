package com.melratia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * When MainActivity is not on screen, opens the login screen and kills the pid given in the
 * intent.
 */
public class NotificationReceiver  extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(!MainActivity.isOnScreen(context)){
			int pid = intent.getIntExtra("pid", 0);
			Intent i = new Intent(context,LoginActivity.class);
			// The old task is cleared before login opens; FLAG_ACTIVITY_NEW_TASK is required when
			// starting from a receiver context.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
			// A missing extra defaults to 0, which the pid > 0 test skips.
			if(pid > 0)
				android.os.Process.killProcess(pid);
		}
	}
}
