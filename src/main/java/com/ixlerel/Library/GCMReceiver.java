/*
 * Points the GCM broadcast receiver at com.ixlerel.Library.GCMIntentService by its fully qualified
 * class name, as the service for GCM intents.
 */
package com.ixlerel.Library;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "com.ixlerel.Library.GCMIntentService";
	}
}
