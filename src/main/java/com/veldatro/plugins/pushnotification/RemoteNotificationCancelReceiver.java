package com.veldatro.plugins.pushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The player dismissed a notification: it is cleared with its saved payload and its count.
 */
public class RemoteNotificationCancelReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The message extra may be null when the intent carries none.
		RGPushNotification.clearNotifications(context, intent.getStringExtra("message"), true);
	}
}
