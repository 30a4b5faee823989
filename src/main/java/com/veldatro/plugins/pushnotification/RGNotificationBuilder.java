/*
 * Builds Android notifications from a JSON payload carried in a Bundle's "message" extra, for both
 * locally scheduled and remotely pushed messages. Both entry points parse the payload.
 * prepareNotification then checks the message, icons and category, saves the payload's pushData to
 * a file and configures a NotificationCompat builder. The entry points then attach broadcast
 * PendingIntents for opening and dismissing, and build the result. Static fields hold the message,
 * icons, downloaded image and notificationId between steps, so builds share state, and a remote
 * image is fetched on a background thread while the calling thread polls a volatile flag.
 */
package com.veldatro.plugins.pushnotification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.veldatro.plugins.pushnotification.utils.DeviceUtility;
import com.veldatro.plugins.pushnotification.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * This class contains all code relates to Builder a Notification object for different type of Payload Types.
 */
class RGNotificationBuilder implements KeyConstants {

	/**
	 * largeImage is written by the download thread and read by the builder once isImageDownloaded
	 * turns true.
	 */
	private static Bitmap largeIcon, largeImage;
	private static int smallIconId;
	private static String pushMessage;
	private static int notificationPriority;
	/**
	 * Volatile so the polling loop in getLargeImage sees the write made in the download thread's
	 * finally block.
	 */
	private static volatile boolean isImageDownloaded;
	/**
	 * Set during a build: 3 when the payload has isLocalNotification, 1 for a high-priority remote
	 * build, 2 for other remote builds, and otherwise left as it was.
	 */
	protected static int notificationId;

	static {
		// Passed to setPriority and compared in getRemoteNotification to choose between action
		// buttons and tap/swipe intents.
		notificationPriority = Notification.PRIORITY_DEFAULT;
	}

	/**
	 * Get Local Notification to send to OS
	 * @param context Application Context
	 * @param bundle Extras holding the payload
	 * @return Notification to add in Notification Drawer, or null
	 */
	protected static Notification getLocalNotification(Context context,
			Bundle bundle) {
		Notification notification = null;
		// A missing or unparseable extra gives a null jsonObject, so the method returns null
		// without building.
		String jsonString = bundle.getString("message");
		JSONObject jsonObject = Util.getJsonObject(jsonString);
		if (jsonObject != null) {
			NotificationCompat.Builder builder = prepareNotification(context,
					jsonObject);
			if (builder != null) {
				// Create a PendingIntent Based on Notification Category
				builder.setContentIntent(getPendingIntent(context, jsonObject,
						LocalNotificationOpenedReceiver.class));
				builder.setDeleteIntent(getDeleteIntent(context, jsonObject,
						LocalNotificationCancelReceiver.class));
				// For Device Lock Screen
				builder.setPublicVersion(builder.build());

				// Built twice: the first build is embedded as the lock-screen public version of
				// the second.
				notification = builder.build();
			}
		}
		return notification;
	}

	/**
	 * Get Notification to send to OS
	 * @param context Application Context
	 * @param bundle Extras holding the payload
	 * @return Notification to add in Notification Drawer
	 */
	protected static Notification getRemoteNotification(Context context,
			Bundle bundle) {

		Notification notification = null;

		Util.showLog("Wait for 2 Sec to Prepare Example GCM service");
		// Blocks the calling thread for about two seconds in one-second steps; an interrupt is
		// only logged and the loop goes on.
		for (int i = 0; i < 2; i++) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Util.showLog("GCM service prepared");

		// Json String
		String jsonString = bundle.getString("message");
		Util.showLog("Message From Server: " + jsonString);

		JSONObject jsonObject = Util.getJsonObject(jsonString);

		if (jsonObject == null) {
			Util.showErrorLog("Payload Data is null, No Notification in Drawer will be shown");
		} else {
			NotificationCompat.Builder builder = prepareNotification(context,
					jsonObject);
			if (builder == null) {
				Util.showErrorLog("Builder is null, No Notification");
			} else {
				
				// High priority gets Cancel and Open Game action buttons on an ongoing
				// notification under id 1. Otherwise tapping and swiping go to the open and cancel
				// receivers under id 2.
				if (notificationPriority == NotificationCompat.PRIORITY_HIGH) {
					
					builder.addAction(android.R.drawable.ic_delete,
							"Cancel",
							getDeleteIntent(context, jsonObject,
									RemoteNotificationCancelReceiver.class));
					
					// Create an Open Game Action
					builder.addAction(android.R.drawable.ic_media_play,
							"Open Game",
							getPendingIntent(context, jsonObject,
									RemoteNotificationOpenedReceiver.class));
					
					// Ongoing notifications cannot be swiped away, so dismissal goes through the
					// Cancel action.
					builder.setOngoing(true);
					notificationId = 1;

				} else {
					notificationId = 2;
					// Create a PendingIntent Based on Notification Category
					builder.setContentIntent(getPendingIntent(context, jsonObject,
							RemoteNotificationOpenedReceiver.class));
					
					builder.setDeleteIntent(getDeleteIntent(context, jsonObject,
							RemoteNotificationCancelReceiver.class));
				}
				
				// For Device Lock Screen
				builder.setPublicVersion(builder.build());

				notification = builder.build();
			}
		}
		return notification;
	}
	
	@SuppressLint("DefaultLocale")
	private static NotificationCompat.Builder prepareNotification(Context context,
			JSONObject jsonObject) {
		NotificationCompat.Builder builder = null;
		// Supplies both the body text and the ticker; a null value stops the build below.
		pushMessage = Util.getStringFromJson(jsonObject, "message");
		// Load Large Icon Resource
		largeIcon = getBitmapFromImageName(context, "rg_push_large_icon");

		// Load Small Icon Resource
		smallIconId = context.getResources().getIdentifier("rg_push_small_icon",
				"drawable", context.getPackageName());

		// The priority flag is read but does not change the notification priority
		String priority = Util.getStringFromJson(jsonObject, "highPriority");
		if(priority != null){
			priority.trim().toLowerCase().equals("yes");
		}
		
		// Checks run in order and the first failure logs and returns null: message, large icon,
		// small icon, then category validity.
		if (pushMessage == null) {
			Util.showErrorLog("Push Message is Null, Unable to show notification");
		} else if (largeIcon == null) {
			Util.showErrorLog("Large Icon Bitmap not found");
		} else if (smallIconId <= 0) {
			Util.showErrorLog("Small Icon Bitmap not found");
		} else if (isPushPayloadValid(jsonObject)) {
			
			// Save the Push Payload Data
			savePushDataForDeveloper(jsonObject, context);
			
			// Auto-cancel removes the notification on tap; DEFAULT_ALL turns on the default sound,
			// vibration and lights.
			builder = new NotificationCompat.Builder(context);
			builder.setAutoCancel(true)
					.setContentTitle("1 New Message")
                    .setContentText(pushMessage)
                    .setSubText(DeviceUtility.getApplicationName(context))
                    .setLargeIcon(largeIcon)
                    .setDefaults(Notification.DEFAULT_ALL)
					.setSmallIcon(smallIconId)
                    .setTicker(pushMessage)
                    .setPriority(notificationPriority)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
					.setStyle(getNotificationStyle(context, jsonObject));
			
			// The local flag picks id 3 and the local counter. The number shown is the counter
			// after incrementing, so a stored 4 is shown as 5.
			if (Util.getBooleanFromJson(jsonObject, "isLocalNotification")) {
				notificationId = 3;
				builder.setNumber(getTotalLocalNotiCount(context));
			} else {
				builder.setNumber(getTotalRemoteNotiCount(context));
			}
		}
		return builder;
	}

	/**
	 * A missing or empty category is invalid. "url" needs a non-empty url field and "reward" a
	 * non-empty pushData, while any other category passes through the constant placeholder. For
	 * example, category "reward" with pushData "" is logged and returns false.
	 */
	private static boolean isPushPayloadValid(JSONObject jsonObject) {
		boolean isValid = false;
		String category = Util.getStringFromJson(jsonObject, "category");
		String value;
		if(category != null && !category.isEmpty()) {
			if (category.equalsIgnoreCase("url")) {
				value = Util.getStringFromJson(jsonObject, "url");
			} else if (category.equalsIgnoreCase("reward")) {
				value = Util.getStringFromJson(jsonObject, "pushData");
			} else {
				value = "valid";
			}
			if (value != null && !value.isEmpty()) {
				isValid = true;
			} else {
				Util.showLog("Category: " + category + ", Value: " + value);
			}
		}
		return isValid;
	}

	/**
	 * Compared case-insensitively: image_url downloads the image, image_local skips the download,
	 * and anything else shows the message as big text. A failed image load returns null, leaving
	 * no expanded style.
	 */
	private static NotificationCompat.Style getNotificationStyle(Context context,
			JSONObject jsonObject) {
		NotificationCompat.Style style = null;

		String pushMsgcategory = Util.getStringFromJson(jsonObject, "category");

		if (pushMsgcategory.equalsIgnoreCase("image_url")) {
			style = getImageStyle(context, jsonObject, false);
		} else if (pushMsgcategory.equalsIgnoreCase("image_local")) {
			style = getImageStyle(context, jsonObject, true);
		} else {
			style = getBigTextStyle(context, jsonObject);
		}
		
		return style;
	}

	private static PendingIntent getPendingIntent(Context context,
			JSONObject jsonObject, Class<?> receiverClass) {

		Intent pushMessageIntent = new Intent(context.getApplicationContext(),
				receiverClass);
		
		// Getting Category for Pending Intent
		pushMessageIntent.putExtra("category",
				Util.getStringFromJson(jsonObject, "category"));
		
		// Setting Payload data in Pending Intent
		pushMessageIntent.putExtra("message", jsonObject.toString());
		// getPendingIntent and getDeleteIntent both use request code 1001 with
		// FLAG_UPDATE_CURRENT. Intents for the same receiver class therefore share one
		// PendingIntent, and the newest payload replaces its extras.
		int requestCode = 1001;
		
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				context.getApplicationContext(), requestCode, pushMessageIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		return pendingIntent;
	}
	
	private static PendingIntent getDeleteIntent(Context context,
			JSONObject jsonObject, Class<?> receiverClass) {

		Intent pushMessageIntent = new Intent(context.getApplicationContext(),
				receiverClass);
		
		// Setting Payload data in Pending Intent
		pushMessageIntent.putExtra("message", jsonObject.toString());
		// Unlike getPendingIntent, no category extra is added, only the payload.
		int requestCode = 1001;
		
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				context.getApplicationContext(), requestCode, pushMessageIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		return pendingIntent;
	}
	
	private static NotificationCompat.BigTextStyle getBigTextStyle(Context context,
			JSONObject jsonObject) {
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(Util.getStringFromJson(jsonObject, "message"));
		return bigTextStyle;
		
	}
	
	private static NotificationCompat.Style getImageStyle(Context context,
			JSONObject jsonObject, boolean local) {
		
		NotificationCompat.Style imageStyle = null;
		// Cleared first because getLargeImage treats a non-null largeImage after the wait as the
		// downloaded image.
		largeImage = null;
		
		// Load the image, downloading it first when needed
		largeImage = getLargeImage(context, jsonObject, local);

		if (largeImage != null) {
			NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
			pictureStyle.bigPicture(largeImage);
			imageStyle = pictureStyle;
		}
		return imageStyle;
	}
	
	/**
	 * @param context - BroadcastReceiver's Context 
	 * @return Large Image Bitmap to be shown in Notification
	 */
	private static Bitmap getLargeImage(Context context,
			JSONObject jsonObject, boolean local) {
		// Local images mark the download done at once. Remote ones start a thread that sets the
		// flag when it ends, whether or not it succeeded.
		if (local) {
			isImageDownloaded = true;
		} else {
			String imageUrl = Util.getStringFromJson(jsonObject, "imageUrl");
			getImageFromURL(imageUrl);
		}
		
		// Polls in 100 ms steps with no time limit until the flag is set.
		while (!isImageDownloaded) {
			try {
				System.out.println("RG_GCM: Waiting for Download");
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		System.out.println("RG_GCM: Download Finish");

		
		// Fallback order is the downloaded bitmap, then the drawable named by imageNameLocal, then
		// rg_push_notification_image; null if none exists.
		if (largeImage == null) {
			String imageName = Util.getStringFromJson(jsonObject, "imageNameLocal");
			if (imageName != null && !imageName.trim().isEmpty()) {
				// Everything from the first dot on is dropped to form a resource name, e.g.
				// promo.big.png becomes promo.
				if (imageName.contains(".")) {
					imageName = imageName.substring(0, imageName.indexOf('.'));
				}
				largeImage = getBitmapFromImageName(context, imageName);
			}
		}
		if(largeImage == null) {
			largeImage = getBitmapFromImageName(context, "rg_push_notification_image");
		}		
		return largeImage;
	}
	
	private static Bitmap getBitmapFromImageName(Context context, String imageName){
		Bitmap bitmap = null;
		int resId = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
		// A result of 0 means no such drawable, so the method returns null.
		if(resId > 0){
			bitmap = BitmapFactory.decodeResource(context.getApplicationContext().getResources(), resId);
		}		
		return bitmap;
	}
	
	public static void getImageFromURL(final String imageUrl) {

		try {

			// A null or blank URL marks the download finished at once, so the wait loop ends and
			// the drawable fallbacks are tried.
			if (imageUrl == null || imageUrl.trim().isEmpty()) {
				isImageDownloaded = true;
			} else {
				// Reset before the thread starts so the caller waits for this download rather than
				// seeing an earlier completion.
				isImageDownloaded = false;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							InputStream in = new URL(imageUrl)
									.openStream();
							// decodeStream returns null for data it cannot decode, which leaves
							// the fallbacks to supply an image.
							largeImage = BitmapFactory.decodeStream(in);
							in.close();
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// In finally so the waiting thread is released even when opening or
							// decoding throws.
							isImageDownloaded = true;
						}
					}
				}).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Prevent UI from hanging
			isImageDownloaded = true;
		}
	}
	
	private static void savePushDataForDeveloper(JSONObject jsonObject, Context context) {
		String fileName;

		// Reward payloads go to file_.bin and others to the remote file. The local flag checked
		// after this overrides both, so a local reward is saved to the local file.
		if (Util.getStringFromJson(jsonObject, "category").equalsIgnoreCase("reward")) {
			fileName = "file_.bin";
		} else {
			fileName = "remote_notification_file.bin";
		}

		PushNotificationData pushNotificationData = new PushNotificationData();
		pushNotificationData.pushData = Util
				.getStringFromJson(jsonObject, "pushData");
		// Saved as not clicked; the reading side returns stored data only once this flag is true.
		pushNotificationData.isPushMsgClicked = false;
		
		if (Util.getBooleanFromJson(jsonObject, "isLocalNotification")) {
			fileName = "local_notification_file.bin";
		}
		// Serialize the Payload Data
		Util.serializeObject(context, pushNotificationData, fileName);
		Util.showLog("Message Saved For Developer: " + fileName);
	}
	
	/**
	 * Get Notification Count From Shared Preference
	 */
	private static int getNotificationCount(Context context, String key) {
		return Util.getIntFromSharedPref(context, key);
	}
	
	/**
	 * Increase the Count of Displayed Remote Notifications
	 * @return the new count
	 */
	private static int getTotalRemoteNotiCount(Context context) {
		increaseNotificationCount(context, "rg_notification_count_remote");
		return getNotificationCount(context, "rg_notification_count_remote");
	}

	/**
	 * Increase the Count of Displayed Local Notifications
	 * @return the new count
	 */
	private static int getTotalLocalNotiCount(Context context) {
		increaseNotificationCount(context, "rg_notification_count_local");
		return getNotificationCount(context, "rg_notification_count_local");
	}

	/**
	 * This method increase the count of notifications displayed for remote / local notifications
	 * base on any input key.
	 */
	private static void increaseNotificationCount(Context context, String key) {
		// Reads the stored value and writes back one more.
		int count = Util.getIntFromSharedPref(context, key);
		Util.putIntInSharedPref(context, key, (count+1));
	}
	
	/**
	 * Reset Remote Notification Count
	 */
	public static void resetRemoteNotiCount(Context context) {
		Util.putIntInSharedPref(context, "rg_notification_count_remote", 0);
	}
	
	/**
	 * Reset Local Notification Count
	 */
	public static void resetLocalNotiCount(Context context) {
		Util.putIntInSharedPref(context, "rg_notification_count_local", 0);
	}
	
	/**
	 * Remove History form total count of remote notification.
	 */
	public static void clearRemoteNotiHistory(Context context) {
		// Same effect as resetRemoteNotiCount, to which it delegates.
		resetRemoteNotiCount(context);
	}

	/**
	 * Remove History form total count of local notification.
	 */
	public static void clearLocalNotiHistory(Context context) {
		// Same effect as resetLocalNotiCount, to which it delegates.
		resetLocalNotiCount(context);
	}
}
