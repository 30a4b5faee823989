/*
 * Reports engagements to a remote redeem service, and initialize must run before anything else. It
 * keeps the context, takes the telephony device id (or "na" when there is none), and stores an MD5
 * of the package name as APP_ID and a hash of the id plus the secret as HASHED_ID_SECRET, all in
 * static fields. registerEngagement later reads these fields and sends an HTTPS GET on a
 * background thread with the action id and an action hash, logging only on status 200. md5 returns
 * lower-case hex, and the query upper-cases it.
 */
package com.ixlerel.Library;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AppRedeemSDK {
	
	private static Context context = null;
	
	private static String UUID;//device id
	private static String APP_ID;
	private static String SDK_VERSION = "2";
	private static String HASHED_ID_SECRET;
	
	/**
	 * Initialize sdk. Must be called before other functions
	 */
	public static void initialize(Context ctx) {
		Log.i("Developer", "initialize");
		context = ctx;
		// get device UUID
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			UUID = tm.getDeviceId();
		}
		// The fallback makes the query and the hashes carry "na" instead of the text "null" when
		// the id is null or empty.
		if (UUID == null || UUID.isEmpty()) {
			UUID = "na";
		}
		// get app package id
		ApplicationInfo appInfo = null;
		try {
			 appInfo = context.getPackageManager()
				.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		APP_ID = md5(appInfo.packageName);
		// get hashed id + secret
		HASHED_ID_SECRET = hashedUUIDandAppSecret();
		Log.i("Developer", "initialize");
	}
	
	/**
	 * Creates a server request containing engagement data and tries to validate current engagement
	 * with appRedeem
	 */
	public static void registerEngagement(final int actionID) {
		// Each call starts a new thread, so the caller is never blocked by network I/O and gets no
		// result back.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Log.i("Developer", "registerEngagement");
				// Needs initialize to have set HASHED_ID_SECRET, and both hashes are upper-cased
				// before they are sent.
				String request = "https://d1.appredeem.com/redeem_android.php?uuid=" + UUID + "&v="+SDK_VERSION+"&appid=" + APP_ID+"&k="+HASHED_ID_SECRET.toUpperCase() + "&actionid=" + actionID + "&actionidk="+hashedActionIdAndSecret(actionID).toUpperCase();
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse rp = null;
				try {
					// If an exception occurs here, it is printed and rp stays null, so the success
					// message is skipped.
					rp = httpclient.execute(new HttpGet(request));
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (rp != null && rp.getStatusLine().getStatusCode() == 200) {
					Log.i("AppRedeem", "Engagement Registered");
				}
				// Runs whatever the outcome, releasing the client's connections.
				httpclient.getConnectionManager().shutdown();
				Log.i("Developer", "registerEngagement");
			}
		});
		
		thread.start();
	}
	
	private static String hashedUUIDandAppSecret() {
		// AppRedeem app secret
		int appSecret = 0;
		String idAndSecret = UUID + "" + appSecret;
		String hashedIdAndSecret = md5(idAndSecret);
		return hashedIdAndSecret;
	}
	
	private static String hashedActionIdAndSecret(int actionID) {
		// AppRedeem app secret
		int appSecret = 0;
		// The action id sits between the device id and the secret. For example, with UUID "na" and
		// actionID 5, the hashed text starts with "na5".
		String idAndSecret = UUID + "" + actionID + appSecret;
		String hashedIdAndSecret = md5(idAndSecret);
		return hashedIdAndSecret;
	}
	
	/**
	 * Hashes the string's bytes in the platform default charset. BigInteger(1, ...) reads the
	 * digest as a positive number, and toString(16) drops leading zeros, so the loop pads the
	 * result back to 32 characters. For example, a digest starting with byte 0x0a first gives 31
	 * characters, and one "0" is added in front. If MD5 is unavailable, an empty string is
	 * returned.
	 */
	public static String md5(final String s) {
	    final String MD5 = "MD5";
	    try {
	        // generate hash
	        MessageDigest digest = MessageDigest.getInstance(MD5);
	        digest.update(s.getBytes());
	        // create hex string
	        String hash = new BigInteger(1,digest.digest()).toString(16);
	        while (hash.length() < 32) {
	        	hash = "0" + hash;
	        }
	        return hash;
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}

}
