/*
 * Starts MsgPushService on each broadcast it receives unless the "autopost" flag in the "config"
 * preferences is false; a missing flag counts as true.
 */
package com.calbedor.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class BootCompletedReceiver extends BroadcastReceiver {
	Intent pushIntent;

	public ArrayList<BaseActivity> activities = new ArrayList<BaseActivity>();
	private SharedPreferences set_prefs;

	@Override
	public void onReceive(Context context, Intent intent) {
		set_prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		boolean autopost = set_prefs.getBoolean("autopost", true);
		if (autopost) {
			pushIntent = new Intent(context, MsgPushService.class);
			pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startService(pushIntent);
		}

	}
}
