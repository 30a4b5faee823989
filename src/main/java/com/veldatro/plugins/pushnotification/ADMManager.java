package com.veldatro.plugins.pushnotification;

import android.content.Context;

/**
 * Amazon Device Messaging side of the plug-in: the registration id goes to the push server as the
 * GCM path sends its id.
 */
public class ADMManager {

	/**
	 * The game id and push URL are looked up from the context on every call.
	 */
	public static void sendRegIdToRelianceServer(Context context, String regId) {
		RGPushNotification.sendRegIdToRelianceServer(context, regId,
				RGPushNotification.getGameId(context),
				RGPushNotification.getPushNotificationURL(context));
	}
}
