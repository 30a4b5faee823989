/*
 * Picks the saved-payload file by kind (local when the payload says isLocalNotification, reward
 * when the category is "reward", otherwise remote) and marks it clicked. It then starts either a
 * view of the payload's "url" or the app's launch activity, and last tells Unity through the
 * matching RGUnityController call.
 */
package com.veldatro.plugins.pushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.veldatro.plugins.pushnotification.utils.Util;

import org.json.JSONObject;

/**
 * The player opened a notification: its saved payload is marked clicked for the game to read, the
 * game (or the page of a "url" notification) opens, and Unity is told.
 */
public class RemoteNotificationOpenedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String payload = intent.getStringExtra("message");
		String category = intent.getStringExtra("category");
		JSONObject jsonObject = Util.getJsonObject(payload);
		boolean isLocal = Util.getBooleanFromJson(jsonObject, "isLocalNotification");
		boolean isReward = "reward".equalsIgnoreCase(category);

		// Local wins over reward: a local payload with category "reward" uses the local file and
		// onLocalNotificationOpened.
		String fileName = isLocal ? "local_notification_file.bin"
				: isReward ? "file_.bin" : "remote_notification_file.bin";
		PushNotificationData data = (PushNotificationData) Util.deserializeObject(context, fileName);
		// With no saved file there is nothing to mark, but the app still opens and Unity is still
		// told.
		if (data != null) {
			data.isPushMsgClicked = true;
			Util.serializeObject(context, data, fileName);
		}

		Intent open;
		if ("url".equalsIgnoreCase(category)) {
			open = new Intent(Intent.ACTION_VIEW, Uri.parse(Util.getStringFromJson(jsonObject, "url")));
		} else {
			open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		}
		// A receiver's context is not an activity, so the activity must start in a new task.
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(open);

		if (isLocal) {
			RGUnityController.onLocalNotificationOpened(payload);
		} else if (isReward) {
			RGUnityController.sendRewardDataToUnity(context);
		} else {
			RGUnityController.onRemoteNotificationOpened(payload);
		}
	}
}
