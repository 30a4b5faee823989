package com.veldatro.plugins.pushnotification;

/**
 * The player opened a local notification; its payload says isLocalNotification, which
 * RemoteNotificationOpenedReceiver follows.
 */
public class LocalNotificationOpenedReceiver extends RemoteNotificationOpenedReceiver {
}
