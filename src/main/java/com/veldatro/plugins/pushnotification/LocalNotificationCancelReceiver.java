package com.veldatro.plugins.pushnotification;

/**
 * The player dismissed a local notification; clearNotifications tells it by its payload.
 */
public class LocalNotificationCancelReceiver extends RemoteNotificationCancelReceiver {
}
