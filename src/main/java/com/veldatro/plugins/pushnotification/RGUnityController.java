package com.veldatro.plugins.pushnotification;

import android.content.Context;

import com.veldatro.plugins.pushnotification.utils.Util;
import com.unity3d.player.UnityPlayer;

public class RGUnityController implements KeyConstants {

	/** Object names corresponding to functions on the front end side */
	private static final String GAME_OBJECT = "RGPluginManager";
	private static final String METHOD_REMOTE_REGISTRATION = "OnPushNotificationRegistration";
	private static final String METHOD_REMOTE_NOTI_OPENED = "OnRemoteNotificationOpened";
	private static final String METHOD_LOCAL_NOTI_OPENED = "OnLocalNotificationOpened";
	private static final String METHOD_REWARD_NOTI_OPENED = "OnRewardNotificationOpened";

	

	/**
	 * The context is not used; the reward event carries no payload.
	 */
	public static void sendRewardDataToUnity(Context ctx) {
		tryToSendMessageToUnity(METHOD_REWARD_NOTI_OPENED, "");
	}

	
	/**
	 * Send Registration Data to Unity
	 */
	public static void onRemoteRegistration(String message) {
		tryToSendMessageToUnity(METHOD_REMOTE_REGISTRATION, message);
	}
	
	/**
	 * Send pushNotification Data to Unity on notification open
	 */
	public static void onRemoteNotificationOpened(String message) {
		tryToSendMessageToUnity(METHOD_REMOTE_NOTI_OPENED, message);
	}
	
	/**
	 * Send loacl Notification Data to Unity on notification open
	 */
	public static void onLocalNotificationOpened(String message) {
		tryToSendMessageToUnity(METHOD_LOCAL_NOTI_OPENED, message);
	}
	
	
	/**
	 * Send data to unity/application/game on a background thread.
	 * 
	 * 
	 * NOTE: This function retries the data transfer 5 times with an increasing delay of 5^n (n = trial number).
	 */
	public static void tryToSendMessageToUnity(final String functionName, final String data) {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				int count = 0;
				int max = 5;
				long delay = 1000;
				// Loops until a send succeeds; sendMessageToUnity returns true both on delivery
				// and when Unity is absent, so only a not-yet-ready Unity causes a retry.
				while(!sendMessageToUnity(functionName, data))
				{
					Util.showLog("Retrying To Send Reward data To Application/Game");
					
					// Allows five sleeps: 5, 25, 125, 625 and 3125 seconds after the initial 1000
					// ms base, then one final attempt before giving up.
					if(count++ < max)
					{
						delay = delay * 5;
						try {
							// An interrupt is only logged, so the loop goes on to the next attempt
							// rather than stopping.
							Thread.sleep(delay);
						} catch (InterruptedException e) {
							Util.showErrorLog(e.getMessage());
						}
					}
					else
					{
						Util.showLog("Retry " + max + " time, Stoping thread");
						return;
					}
				}
				
			}
		}).start();
		
	}
	
	/**
	 * send data to unity. Unity must be initialized and running
	 */
	public static boolean sendMessageToUnity(String functionName, String data)
	{
		boolean response = true;
		
		try {
			// Without the Unity player class there is nobody to deliver to; returning true stops
			// the retry loop.
			Class.forName("com.unity3d.player.UnityPlayer");
		} catch (Exception e) {
			return true;
		}
		
		try {
			UnityPlayer.UnitySendMessage(GAME_OBJECT, functionName, data);
			Util.showLog("Message Sent To Unity");
		} catch (NoClassDefFoundError e) {
			/*
			 * This exception happens if Application doesn't have Unity app initialized within it.
			 */
			return true;
		} catch (UnsatisfiedLinkError e) {
			/*
			 * This exception happens if Unity app is still loading or not initialized
			 */
			response = false;
		} catch (Exception e) {
			/*
			 * This exception happens if unity isn't fully initialized yet.
			 */
			response = false;
		} catch (Error e) {
			// Any other Error is treated as permanent and returns true, so no retries follow.
			return true;
		}
		
		return response;
	}

}
