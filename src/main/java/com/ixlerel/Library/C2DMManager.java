/*
 * Turns a pushed message into a status-bar notification. It sets its window to wake the screen and
 * show over the lock screen, then builds a notification whose text is the "body" extra and whose
 * tap opens the app's launch intent. It posts the notification under id 0 and finishes at once, so
 * each new message replaces the last one.
 */
package com.ixlerel.Library;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.android.R;

public class C2DMManager extends Activity {
	Intent intent;

	public void onCreate(Bundle savedInstanceState) {
		Log.d("Developer", "AlarmAlert");
		super.onCreate(savedInstanceState);
		
		getWindow().setLayout(600, 360);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// requestFeature must come before any content view is set, and none is set here.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		Log.d("Developer", "AlarmAlert");
		
		 intent = getIntent();
		
		NotificationManager notiManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		PackageManager pm = getPackageManager();
		Notification msgNotification = new Notification(R.drawable.action_bar_icon_128, "Disco Panda", System.currentTimeMillis());
		 
        // 실행 인텐트 생성
        Intent i = pm.getLaunchIntentForPackage(getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);
        // 정보 저장
        msgNotification.setLatestEventInfo(this, "Disco Panda", intent.getStringExtra("body"), contentIntent);
        // 노티피케이션 띄우기
        msgNotification.number++;
        notiManager.notify(0, msgNotification);
		// Finishes right after posting, so no activity screen is left open.
		finish();
	}

}
