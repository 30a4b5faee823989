/*
 * Gathers device and app identifiers for a Unity player and returns them as strings, each through
 * a static getter that reads the value once and caches it in a static field. The getters reach the
 * platform through UnityPlayer.currentActivity, so that activity must exist before any call. The
 * MD5 and ODIN-1 values are hashes of the Android ID, and the MAC hash is built on the MAC
 * address, so those getters call their source getter first. The advertising ID is fetched on a
 * background task and written into a volatile field that its getter reads later.
 */
package com.nornelor.androiddeviceutility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;

public class DeviceUtility {
	/**
	 * The text "null" marks a value not yet fetched; each getter retries while its field holds
	 * that text or a real null, so a failed fetch is tried again on the next call.
	 */
	private static String sAndroidId = "null";				// cached value for Android Id
	private static String sAndroidIdMD5 = "null";			// cached value for Android Id hash
	private static String sOdin1 = "null";					// cached value for ODIN-1
	private static String sMacId = "null";					// cached value for MAC Address
	private static String sMacIdSha1 = "null"; 				// cached value for MAC Address hash
	private static String sDeviceManufacturer ="null"; 		// cached value for device manufacturer
	private static String sDeviceModel = "null"; 			// cached value for device model
	private static String sBuildVersion = "null";			// cached value for Build Version
	public static Context currentActivity;


	/**
	 * Volatile so a value written by the background task is seen by callers on other threads; it
	 * stays null until that task succeeds.
	 */
	private static volatile String advertiserId;



    // fetch android id using Settings.Secure.ANDROID_ID , fetch and cache if value is null
	public static String getAndroidId(){
		if (sAndroidId  == null || sAndroidId.equals("null")) {
			Context l_stContext = UnityPlayer.currentActivity;
			try {
				sAndroidId = Settings.Secure.getString(l_stContext.getContentResolver(), Settings.Secure.ANDROID_ID);
				if (sAndroidId == null) {
					// Only when the secure setting yields null is the same key read from the
					// system settings table.
					sAndroidId = Settings.System.getString(l_stContext.getContentResolver(), Settings.Secure.ANDROID_ID);
				}
			} catch(Exception e) {
				Log.e("Mac Address", String.valueOf(e.getMessage()));
				Log.w("DeviceUtility", "Could not fetch android id");
			}
		}
		return sAndroidId;
    }

	public static String getAdvertiserId() {
		if(advertiserId == null)
		{
			// The lookup runs asynchronously, so this call returns the field as it stands, null on
			// first use, and a later call returns the ID once the task has stored it.
			initilizeAdvertiserId();
		}
		return advertiserId;
	}

    public static String getAndroidIdMD5() {
		if (sAndroidIdMD5 == null || sAndroidIdMD5.equals("null")) {
			try{
				String l_stAndroidId = getAndroidId();
				MessageDigest l_stMessageDigest = MessageDigest.getInstance("MD5");
				l_stMessageDigest.update(l_stAndroidId.getBytes());
				byte byteData[] = l_stMessageDigest.digest();
				StringBuffer l_stBuffer = new StringBuffer();
				for (int i = 0; i < byteData.length; i++) {
					// Adding 0x100 forces three hex digits and substring(1) drops the leading one,
					// giving exactly two lowercase digits per byte; e.g. byte 0x0A becomes 266,
					// "10a", then "0a", so the 16-byte MD5 digest yields 32 characters.
					l_stBuffer.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
				}
				sAndroidIdMD5 = l_stBuffer.toString();
			}catch(Exception e) {
				Log.w("DeviceUtility", "Error while creating MD5 hash of android id");
			}
		}
		return sAndroidIdMD5;
	}

	public static String getODIN1() {
		if (sOdin1 == null || sOdin1.equals("null")) {
			try{
				String l_stAndroidId = getAndroidId();
				// Same hex encoding as the MD5 getter, but over a 20-byte SHA-1 digest, giving 40
				// characters.
				MessageDigest l_stMessageDigest = MessageDigest.getInstance("SHA-1");
				l_stMessageDigest.update(l_stAndroidId.getBytes());
				byte byteData[] = l_stMessageDigest.digest();
				StringBuffer l_stBuffer = new StringBuffer();
				for (int i = 0; i < byteData.length; i++) {
					l_stBuffer.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
				}
				sOdin1 = l_stBuffer.toString();
			}catch(Exception e) {
				Log.w("DeviceUtility", "Error while retrieving ODIN1");
			}
		}
		return sOdin1;
	}


	// returns with Mac Address ( if available ), from the WIFI connection info or else from the wlan0 interface
	public static String getMACId() {
		if (sMacId == null  || sMacId.equals("null")) {
			try {
				WifiManager l_stWifiManager = (WifiManager) UnityPlayer.currentActivity.getSystemService(Context.WIFI_SERVICE);
				WifiInfo l_stWInfo = l_stWifiManager.getConnectionInfo();
				// When connection info exists, its MAC is used as is and the interface scan below
				// is skipped.
				if (l_stWInfo != null) {
					sMacId = l_stWInfo.getMacAddress();
				}
				else {
					// Every interface is scanned; one named wlan0 in any letter case that has a
					// hardware address supplies the value.
					List<NetworkInterface> l_astInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
					for (NetworkInterface l_stInterface : l_astInterfaces) {
						if (l_stInterface.getName().equalsIgnoreCase("wlan0")) {
							byte[] l_byActualMac = l_stInterface.getHardwareAddress();
							if (l_byActualMac != null) {
								StringBuilder l_stResMac = new StringBuilder();
								for (int idx = 0; idx < l_byActualMac.length; idx++) {
									// Each byte becomes two uppercase hex digits plus a colon, and
									// the trailing colon is removed afterwards; e.g. bytes 0x0A,
									// 0x1B give "0A:1B:" then "0A:1B".
									l_stResMac.append(String.format("%02X:", l_byActualMac[idx]));
								}

								if (l_stResMac.length() > 0) {
									l_stResMac.deleteCharAt(l_stResMac.length() - 1);
								}
								sMacId = l_stResMac.toString();
							}
						}
					}
				}
			} catch(Exception e) {
				Log.e("Mac Address", String.valueOf(e.getMessage()));
				Log.w("DeviceUtility", "Error while retrieving MAC address");
			}
		}
		return sMacId;
	}

	//
	// returns with Mac Address's SHA-1 hash ( if mac address is available )
	//
	public static String getMACIdSHA1() {
		if (sMacIdSha1 == null || sMacIdSha1.equals("null")) {
			try {
				String l_stMacAddress = getMACId();
				// A MAC still at the "null" marker is not hashed, so this field stays unset and is
				// retried on a later call.
				if (!l_stMacAddress.equals("null")) {
					MessageDigest l_stMessageDigest = MessageDigest.getInstance("SHA-1");
					l_stMessageDigest.update(l_stMacAddress.getBytes());
					byte byteData[] = l_stMessageDigest.digest();
					StringBuffer l_stBuffer = new StringBuffer();
					for (int i = 0; i < byteData.length; i++) {
						l_stBuffer.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
					}
					sMacIdSha1 = l_stBuffer.toString();
				}
			}catch(Exception e) {
				Log.w("DeviceUtility", "Error while retrieving SHA1 hash of MAC address");
			}
		}
		return sMacIdSha1;
	}

	//
	// returns with device manufacturer
	//
	public static String getDeviceManufacturer() {
		if (sDeviceManufacturer== null || sDeviceManufacturer.equals("null")) {
			try {
				sDeviceManufacturer = Build.MANUFACTURER;
			}catch(Exception e) {
				Log.w("DeviceUtility", "Error while retrieving device manufacturer");
			}
		}
		return sDeviceManufacturer;
	}

	//
	// returns with device model
	//
	public static String getDeviceModel() {
		if (sDeviceModel == null || sDeviceModel.equals("null")) {
			try {
				sDeviceModel = Build.MODEL;
			}catch(Exception e) {
				Log.w("DeviceUtility", "Error while retrieving device model");
			}
		}
		return sDeviceModel;
	}

	public static String getBuildVersion() {
		if (sBuildVersion == null || sBuildVersion.equals("null")){
			try{
				// Also stores the Unity activity in the public currentActivity field as a side
				// effect of this call.
				currentActivity = UnityPlayer.currentActivity;
				// Flags 0 requests basic package info; versionName is the app's own version
				// string, not the OS build.
				PackageInfo l_stPackageInfo = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0);
				sBuildVersion = l_stPackageInfo.versionName;
			}catch(Exception e) {
				Log.w("DeviceUtility", "Error while retrieving Build Version");
			}
		}
		return sBuildVersion;
	}

	public static void initilizeAdvertiserId(){
		// Each call starts a new task; the activity passed to execute arrives as params[0] in
		// doInBackground.
		new AsyncTask<Context, Void, Void>(){

			@Override
			protected Void doInBackground(Context... params) {
				AdvertisingIdClient.Info adInfo = null;
				try {
					// The Play services lookup runs off the main thread here; on any exception the
					// stack trace is printed and adInfo stays null, so the field is left
					// untouched.
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(params[0]);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				if(adInfo != null){
					advertiserId = adInfo.getId();
				}
				return null;
			}

		}.execute(UnityPlayer.currentActivity);
	}
}
