/*
 * Reads app and device facts from an Android Context: the app label, the version code and name
 * from the package manager, the device's Android ID, whether the Amazon ADM messaging class can be
 * loaded, and whether Google Play services is usable. Lookups that fail are logged and answered
 * with fallback values. The Android ID is cached in a static field, so later calls skip the
 * settings lookup.
 */
package com.veldatro.plugins.pushnotification.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class DeviceUtility {
	
	/**
	 * Cached Android ID shared by every caller; it is fetched again while it is null or holds the
	 * text "null".
	 */
	private static String androidId;
	
	/**
	 * Request code handed to the Play services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	public static String getApplicationName(Context context) {
	    // The empty string is returned when the label resource can't be resolved, for example when
	    // labelRes is 0 and getString throws.
	    String appname = "";
	    try
	    {
	    	int stringId = context.getApplicationInfo().labelRes;
	    	appname = context.getString(stringId);
	    }
	    catch (Exception e) {
	    	Log.w("DeviceUtility", "Error while retrieving package Name");
	    }
	    return appname;
	}
	
	public static int getAppVersionCode(Context context) {
	    // Integer.MIN_VALUE is returned when the package lookup fails, so callers can tell it
	    // apart from a real code.
	    int versionCode = Integer.MIN_VALUE;
	    try
	    {
	    	PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	    	versionCode = pInfo.versionCode;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	    	Util.showErrorLog(e.getMessage());
	    }
	    return versionCode;
	}
	
	public static String getAppVersionName(Context context) {
	    // On failure this returns the text "null", not a null reference; versionName itself may
	    // still be null if the package sets none.
	    String versionName = "null";
	    try
	    {
	    	PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	    	versionName = pInfo.versionName;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	    	Util.showErrorLog(e.getMessage());
	    }
	    return versionName;
	}
	
	public static String getAndroidId(Context context)
	{
		if(androidId == null || androidId.equals("null"))
		{
			try
			{
				androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
				if(androidId == null)
				{
					// Second read through Settings.System with the same key, used only when the
					// secure lookup gave null.
					androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				}
			}
			catch (Exception e) 
			{
				Log.e("Mac Address", e.getMessage());
				Log.w("DeviceUtility", "Could not fetch android id");
			}
		}
		
		return androidId;
	}
	
	
	public static boolean isADMAvailable()
	{
		boolean isADMAvailable = true;
		try
		{
		    // Returns true only if this class loads; any exception here means ADM is treated as
		    // absent.
		    Class.forName("com.amazon.device.messaging.ADM");
		}
		catch(Exception e)
		{
			Util.showErrorLog("This is not Amazon Device");
			isADMAvailable = false;
		}
		
		return  isADMAvailable;
	}
	
	public static boolean checkPlayServices(Context context) 
	{
        int resultCode = GooglePlayServicesUtil.
                isGooglePlayServicesAvailable(context);
        // Any non-success code returns false; user-recoverable codes also show the error dialog,
        // with the context cast to Activity.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity)context,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();	
            } else {
            	Util.showErrorLog("Play Services Not Present");
            }
            return false;
        }
        return true;
    }

}
