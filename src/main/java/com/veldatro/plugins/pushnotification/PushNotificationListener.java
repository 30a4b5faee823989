package com.veldatro.plugins.pushnotification;

import android.content.Context;

/**
 * Hears the results of registering with and unregistering from the push service.
 */
public interface PushNotificationListener {

	/**
	 * regId is the id the push service gave this device.
	 */
	void onRegistrationReceived(Context context, String regId);

	/**
	 * No id is passed, since after unregistering there is none.
	 */
	void onUnregistrationReceived(Context context);
}
