/*
 * Stand-in for Amazon Device Messaging (com.amazon.device.messaging.ADM), which only Amazon
 * devices have. startRegister gives the device a registration id, kept until startUnregister.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {

	private final SharedPreferences prefs;

	public ADM(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
	}

	public String getRegistrationId() {
		return prefs.getString("regId", null);
	}

	/**
	 * Registers at once; Amazon's ADM registers asynchronously and reports through
	 * ADMMessageHandler.onRegistered.
	 */
	public void startRegister() {
		prefs.edit().putString("regId", "amzn1.adm-registration." + UUID.randomUUID()).commit();
	}

	public void startUnregister() {
		prefs.edit().remove("regId").commit();
	}
}
