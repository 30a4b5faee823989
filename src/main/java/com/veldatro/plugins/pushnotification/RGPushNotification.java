package com.veldatro.plugins.pushnotification;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.veldatro.plugins.pushnotification.utils.DeviceUtility;
import com.veldatro.plugins.pushnotification.utils.NetworkUtil;
import com.veldatro.plugins.pushnotification.utils.Util;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

public class RGPushNotification implements PushNotificationListener,
		KeyConstants {

	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String EXTRA_MESSAGE = "message";
	private static GoogleCloudMessaging gcm;
	private static PushNotificationListener listener;
	protected static Context context;
	private static String appId;
	private static String regId;
	private static final String TAG = "RG_GCM: ";

	/**
	 * Register For GCM Notification Service.
	 * It is Asynchronous Call when no saved registration is found. Result will be received in
	 * {@link #onRegistrationReceived} callback method. 
	 * @param context Application's Context
	 * @param gcmProjectId The sender ID you received from the API console.
	 * @param gameId the Game Id.
	 * @param pushServerURL push server url for your specific game.
	 * @return null, in case the result will received in callback method.
	 */
	public static String registerForGCM(Context context, String gcmProjectId, String gameId, String pushServerURL) {
		// Cached the Context
		RGPushNotification.context = context;

		// Init. Listener for callback method
		listener = new RGPushNotification();

		// Save GCM Project ID. This is required on time of Registration.
		appId = gcmProjectId;
		
		// Save Game Id
		saveGameId(context, gameId);

		// Save Push Server URL
		savePushNotificationURL(context, pushServerURL);

		// Check Google Play Service Available in Device or Not.
		if (DeviceUtility.checkPlayServices(context)) {
			// Get Google Cloud Message Instance
			gcm = GoogleCloudMessaging.getInstance(context);
			// Try to Find Registration Id in Preferences
			regId = getRegistrationId(context);

			// The == "" check compares references. It is getRegistrationId returning null for an
			// empty value that makes a stored empty string trigger registration.
			if (regId == null || regId == "") {
				//Start registering with GCM
				registerWithGCM(context, gcmProjectId);
				// Return
				return null;
			}
		} else {
			// Without Play Services, regId keeps whatever value it had before. That may be null,
			// which is then passed to the listener and returned.
			Log.w(TAG, TAG + "No valid Google Play Services Found");
		}
		//Save saved regId to the Advanced Listener
		listener.onRegistrationReceived(context, regId);
		Util.showLog("Saved Registration Id" + regId);
		return regId;
	}

	/**
	 * Register for Amazon Device Messaging.
	 * @param context Application's Context
	 * @param gameId the Game Id
	 * @param pushUrl push server url
	 * @return always null
	 */
	public static String registerForADM(Context context, String gameId, String pushUrl) {
		Util.showLog("Registering for Amazon Push Notification");
		RGPushNotification.context = context;
		// Save Game Id
		saveGameId(context, gameId);
		// Save Push Server URL
		savePushNotificationURL(context, pushUrl);
		if (!DeviceUtility.isADMAvailable()) {
			Util.showErrorLog("ADM is Not Available in This Device");
		} else {
			ADM adm = new ADM(context);
			// startRegister is asynchronous, so on first registration the id read just below may
			// still be null.
			if (adm.getRegistrationId() == null) {
				adm.startRegister();
			}
			String id = adm.getRegistrationId();
			ADMManager.sendRegIdToRelianceServer(context, id);
		}
		return null;
	}
	
	/**
	 * Start Unregistering Request with GCM Server.
	 * After Successful Un-registration will invoke
	 * {@link #onUnregistrationReceived} call back method.
	 * @param context Application's Context.
	 */
	public static void unregisterFromGCM(final Context context) {
		gcm = GoogleCloudMessaging.getInstance(context);
		try {
			// unregister is a blocking network call, so this has to run off the main thread.
			gcm.unregister();
			getSharedPref(context).edit().remove(PROPERTY_REG_ID).commit();
			if (listener != null) {
				listener.onUnregistrationReceived(context);
			}
		} catch (IOException e) {
			Util.showErrorLog(e.getMessage());
		}
	}

	/**
	 * Start Unregistering Request with ADM Server.
	 * @param context Application's Context.
	 */
	public static void unregisterFromADM(final Context context) {
		try {
			ADM adm = new ADM(context);
			adm.startUnregister();
		} catch (Exception e) {
			Util.showErrorLog(e.getMessage());
		}
	}

	@Override
	public void onRegistrationReceived(Context context, String regId) {

		Util.showLog("new Registration Id " + regId);

		// Send the new Registration Id to the push server
		sendRegIdToRelianceServer(context, regId, getGameId(context), getPushNotificationURL(context));
		
		//Send Registration Id to Unity Notification
		sendRegIdToUnity(regId);
	}

	@Override
	public void onUnregistrationReceived(Context context) {
		Util.showLog("Unregistered from GCM Successfully");
	}

	static void sendRegIdToRelianceServer(Context context,
			String regId, String gameId, String pushUrl) {
		// An empty id is not sent to the server, but Unity is still told about it as an empty
		// string.
		if (regId != null && !regId.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			// pushUrl is used as a prefix and must end with a slash. regId and gameId are appended
			// without encoding.
			builder.append(pushUrl).append("enterDetailsAndroid1.0.php")
					.append("?app=")
					.append(DeviceUtility.getAppVersionName(context))
					.append("&dev=")
					.append(Uri.encode(Build.MODEL)).append("&os=")
					.append("Android_v")
					.append(android.os.Build.VERSION.SDK_INT)
					.append("&reg=").append(regId).append("&imi=")
					.append(DeviceUtility.getAndroidId(context))
					.append("&manf=")
					.append(Uri.encode(Build.MANUFACTURER)).append("&sdk=")
					.append(android.os.Build.VERSION.SDK_INT)
					.append("&lan=")
					.append(Uri.encode(Locale.getDefault().getLanguage()))
					.append("&gid=")
					.append(gameId);
			
			NetworkUtil.sendGetRequestToURL(builder.toString());
		} else {
			Util.showErrorLog("Reg Id is null or empty");
		}
	}

	private static void sendRegIdToUnity(String regId) {
		if (regId != null && !regId.isEmpty()) {
			RGUnityController.onRemoteRegistration(regId);
		} else {
			RGUnityController.onRemoteRegistration("");
		}
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private static void registerWithGCM(final Context context,
			final String senderId) {
		// gcm.register blocks, so it runs on its own thread. The result reaches the listener from
		// that thread, not the caller's.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Util.showLog("Start Registration with google Server");
				try {

					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					Util.showLog("GCM Project ID:" + senderId);
					regId = gcm.register(senderId);
					Util.showLog("Device Registered Successfully, \n" + regId);
					// Stored before the listener is notified, so a later launch finds the id even
					// if sending it to the server fails.
					storeRegId(context, regId);

					if (listener != null) {
						listener.onRegistrationReceived(context, regId);
					}
				} catch (Exception e) {
					Util.showLog("Erorr in registration "
							+ (e.getMessage() != null ? e.getMessage() : ""));
					// Unity is told of the failure as an empty id, as when no id is found.
					if (listener != null) {
						listener.onRegistrationReceived(context, null);
					}
				}
			}
		}).start();
	}

	/**
	 * Stores the registration ID and the app versionCode in the shared preferences.
	 * @param context application's context.
	 * @param regId registration ID
	 */
	private static void storeRegId(Context context, String regId) {
		int appVersion = DeviceUtility.getAppVersionCode(context);
		Util.showLog("Saving reg Id on App version: " + appVersion);
		SharedPreferences prefs = getSharedPref(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
		Util.showLog("Saved New Reg Id successfully");

	}

	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * 
	 * @return registration ID, or null for new installations.
	 */
	private static String getRegistrationId(Context context) {
		SharedPreferences prefs = getSharedPref(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");

		if (registrationId == null || registrationId.equals("")) {
			Util.showLog("Registration Not Found");
			registrationId = null;
		} else {
			// Check if app was updated; if so, it must clear the registration
			// ID
			// since the existing regID is not guaranteed to work with the new
			// app version.
			int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
					Integer.MIN_VALUE);
			int currentVersion = DeviceUtility.getAppVersionCode(context);
			if (registeredVersion != currentVersion) {
				Util.showLog("App version Changed, Will register again");
				registrationId = null;
			}
		}

		return registrationId;
	}

	protected static void clearNotifications(Context context,
			String pushPayload, boolean removeHistory) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Util.showLog("pushPayload:" + pushPayload);

		// A null or unparseable payload cancels every notification of the app.
		JSONObject jsonObject = pushPayload == null ? null : Util.getJsonObject(pushPayload);

		if (pushPayload == null || jsonObject == null) {
			notificationManager.cancelAll();
			Util.showLog("Cancelled All Notification");
		} else {

			Util.showLog("isLocal: "
					+ Util.getBooleanFromJson(jsonObject,
							"isLocalNotification"));

			Util.showLog("is Local: " + jsonObject.toString());
			if (Util.getBooleanFromJson(jsonObject, "isLocalNotification")) {
				
				// Remove History of Total Count
				if (removeHistory) {
					RGNotificationBuilder.clearLocalNotiHistory(context);
				}
				
				// Clear Local Notification
				notificationManager.cancel(3);
				// Clear Saved Data
				clearLocalDataForDeveloper(context);
				
				Util.showLog("Cancelled Local Notification");

			} else {
				
				// Remove History of Total Count
				if (removeHistory) {
					RGNotificationBuilder.clearRemoteNotiHistory(context);
				}
				
				// Clear Remote Notification
				notificationManager.cancel(2);
				// Clear Saved Data
				clearRemoteDataForDeveloper(context);
				
				Util.showLog("Cancelled Remote Notification");
			}
		}
	}

	protected static void clearRemoteDataForDeveloper(Context context) {
		Util.deleteSerializedObject(context, "remote_notification_file.bin");
	}

	protected static void clearLocalDataForDeveloper(Context context) {
		Util.deleteSerializedObject(context, "local_notification_file.bin");
	}
	
	protected static void clearRewardDataForDeveloper(Context context) {
		Util.deleteSerializedObject(context, "file_.bin");
	}

	protected static String getSavedPushData(Context context, String fileName) {

		String payloadData = null;

		try {
			PushNotificationData pushNotificationData = (PushNotificationData) Util
					.deserializeObject(context, fileName);

			if (pushNotificationData != null) {
				// An unclicked payload returns null, so the getDataFor* callers leave its file in
				// place.
				if (pushNotificationData.isPushMsgClicked) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("pushClicked",
							pushNotificationData.isPushMsgClicked);
					jsonObject.put("pushData", pushNotificationData.pushData);
					payloadData = jsonObject.toString();
				}
			}
		} catch (Exception e) {
			Util.showErrorLog(e.getMessage());
		}
		return payloadData;
	}
	
	/**
	 * Application's shared preferences
	 */
	private static SharedPreferences getSharedPref(Context context) {
		return context.getSharedPreferences(
				RGPushNotification.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	private static void saveGameId(Context context, String gameId) {
		Util.putStringInSharedPref(context, "rg_game_id", gameId);
	}
	
	private static void savePushNotificationURL(Context context, String pushUrl) {
		Util.putStringInSharedPref(context, "rg_push_url", pushUrl);
	}
	
	protected static String getGameId(Context context) {
		return Util.getStringFromPref(context, "rg_game_id");
	}
	
	protected static String getPushNotificationURL(Context context) {
		return Util.getStringFromPref(context, "rg_push_url");
	}
	
	public static String getDataForReward(Context context) {
		// Read-once: a payload is deleted as soon as it is returned, so a second call gives null.
		String rewardData = getSavedPushData(context, "file_.bin");
		if (rewardData != null) {
			clearRewardDataForDeveloper(context);
		}
		return rewardData;
	}

	public static String getDataForRemoteNotification(Context context) {
		String remoteNotiData = getSavedPushData(context,
				"remote_notification_file.bin");
		if (remoteNotiData != null) {
			clearRemoteDataForDeveloper(context);
		}

		return remoteNotiData;
	}

	public static String getDataForLocalNotification(Context context) {
		String localNotiData = getSavedPushData(context,
				"local_notification_file.bin");
		if (localNotiData != null) {
			clearLocalDataForDeveloper(context);
		}
		return localNotiData;
	}
	
	/**
	 * Get the Application Id 
	 * @return Application Id
	 */
	public static String getApplicationId() {
		return appId;
	}
	
	/**
	 * Get the Registration Id 
	 * @return Registration Id
	 */
	public static String getRegistrationId() {
		return regId;
	}
}
