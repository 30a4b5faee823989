package com.veldatro.plugins.pushnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.veldatro.plugins.pushnotification.utils.Util;

/**
 * Receives push messages, whose "message" extra holds the JSON payload, and shows them in the
 * drawer: as the local notification when the payload says isLocalNotification, else as a remote
 * one. Building waits for images, so it runs off the main thread.
 */
public class PushNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		final Bundle extras = intent.getExtras();
		// No extras means no payload, so nothing is shown.
		if (extras == null) {
			Util.showErrorLog("Push message without payload");
			return;
		}
		// goAsync keeps the broadcast open after onReceive returns, until finish runs. finish sits
		// in finally, so it runs even when building throws.
		final PendingResult pendingResult = goAsync();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A missing or invalid message counts as remote, because getBooleanFromJson
					// then gives false.
					boolean isLocal = Util.getBooleanFromJson(
							Util.getJsonObject(extras.getString("message")), "isLocalNotification");
					Notification notification = isLocal
							? RGNotificationBuilder.getLocalNotification(context, extras)
							: RGNotificationBuilder.getRemoteNotification(context, extras);
					if (notification != null) {
						NotificationManager notificationManager = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						// Posting with an id that is already shown replaces that notification.
						notificationManager.notify(RGNotificationBuilder.notificationId, notification);
					}
				} finally {
					if (pendingResult != null) {
						pendingResult.finish();
					}
				}
			}
		}).start();
	}
}
