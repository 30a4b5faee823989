/*
 * Activity that sets up a small window able to show over the lock screen, then posts a status-bar
 * notification whose tap opens this package's launch activity. The notification text comes from
 * the "body" extra of the starting intent, the same key LocalNotificationSetup in LCAndroid
 * writes. onCreate must store the intent before calling alert, because the posted Runnable reads
 * it.
 */
package com.ixlerel.Library;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.android.R;
import com.unity3d.player.UnityPlayer;

public class LocalNotiAlert extends Activity
{
	Intent intent;
	/**
	 * Captured when the activity object is constructed, before onCreate runs.
	 */
	Activity activity = UnityPlayer.currentActivity;
	/**
	 * Set in onCreate, since an alarm may start this activity when no Unity activity is alive.
	 */
	Context context;
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d("Developer","AlarmAlert");
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		// Sizes the window to 600 by 360 pixels; the flags wake the screen, keep it on and show
		// the window past the keyguard.
		getWindow().setLayout(600, 360);            
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
		        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
		        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
		        WindowManager.LayoutParams.FLAG_FULLSCREEN|
		        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
		        WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			
		// requestFeature must come before any content is set, and this activity never sets
		// content.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		Log.d("Developer","AlarmAlert");
		
		intent = getIntent();
		alert();
		
		
	}
	public void alert()
	{
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				LocalNotiAlert.this.runOnUiThread(new Runnable()
				{
					public void run()
					{		
						
						// Shows a toast with a string resource, then builds a notification that
						// opens this package's launch intent.
						Toast.makeText(LocalNotiAlert.this, LocalNotiAlert.this.getResources().getText(R.string.playhaven_public_api_server), Toast.LENGTH_SHORT).show();
						PackageManager pm = getPackageManager();
						Intent launch = pm.getLaunchIntentForPackage(context.getPackageName());
						PendingIntent sender = PendingIntent.getActivity(LocalNotiAlert.this, 0, launch, 0);       
				
						NotificationManager notiManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
						Notification noti = new Notification(R.drawable.action_bar_icon_128, LocalNotiAlert.this.getResources().getText(R.string.playhaven_public_api_server), System.currentTimeMillis());
				
						 noti.setLatestEventInfo(LocalNotiAlert.this, "NOTI", intent.getStringExtra("body"), sender);
						 // Uses the fixed id 1, so each new alert replaces the previous
						 // notification instead of stacking.
						 notiManager.notify(1, noti); 
						 Log.d("body",intent.getStringExtra("body"));
						
					}
				});//runOnUiThread
			}//public
		});
		thread.start();
	}
}
