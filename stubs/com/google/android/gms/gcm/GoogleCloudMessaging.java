/*
 * Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms.gcm). The GCM
 * servers are not reachable: register gives the device a new registration id, which it keeps
 * until unregister.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static final String PREFERENCES = "com.google.android.gms.gcm";
	private final SharedPreferences prefs;

	private GoogleCloudMessaging(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
			throw new IOException("INVALID_SENDER");
		}
		// Made locally; the library's call blocks and throws on the main thread.
		String regId = "APA91" + UUID.randomUUID().toString().replace("-", "");
		prefs.edit().putString("regId", regId).commit();
		return regId;
	}

	public void unregister() throws IOException {
		if (!prefs.contains("regId")) {
			throw new IOException("NOT_REGISTERED");
		}
		prefs.edit().remove("regId").commit();
	}
}
