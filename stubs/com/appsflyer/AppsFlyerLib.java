/*
 * Stand-in for the AppsFlyer tracking SDK (com.appsflyer.AppsFlyerLib). The tracking service is
 * not reachable here: the library keeps the developer key and records each launch it is told of.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppsFlyerLib {

	private static String appsFlyerKey;

	/** One entry a tracked launch: the key it was sent with and the app's package. */
	public static final List<String> launches = Collections.synchronizedList(new ArrayList<String>());

	public static void setAppsFlyerKey(String key) {
		appsFlyerKey = key;
	}

	public static void sendTracking(Context context) {
		if (appsFlyerKey == null) {
			Log.e("AppsFlyer", "sendTracking called before setAppsFlyerKey");
			return;
		}
		launches.add(appsFlyerKey + " " + context.getPackageName());
		Log.i("AppsFlyer", "launch tracked for " + context.getPackageName());
	}
}
