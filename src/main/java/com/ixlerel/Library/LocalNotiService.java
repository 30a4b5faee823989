/*
 * Shows a local notification for each start command whose intent has extras: onStartCommand stores
 * the intent, a NotificationThread captures it and posts it in a Message to mHandler, and
 * handleMessage shows a toast and a status-bar notification built from the "body" and "type"
 * extras. Tapping the notification brings the app's launch activity forward. The alarm methods add
 * and remove a repeating wake-up broadcast to RestartService.
 */
package com.ixlerel.Library;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.ixlerel.bumpingbear.R;

public class LocalNotiService extends Service {
	
	boolean mQuit;
	/**
	 * A hand-off slot only: the NotificationThread constructor reads it on the calling thread, so
	 * later writes do not affect a thread already built.
	 */
	Intent mParentIntent;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		Log.d("PersistentService", "onCreate");
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		Log.d("PersistentService", "onDestroy");
		super.onDestroy();
		Toast.makeText(this, "Service End", Toast.LENGTH_SHORT).show();
		mQuit = true;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, which the system can pass when it recreates this START_STICKY service, or
		// an intent with no extras starts no thread and posts nothing.
		super.onStartCommand(intent, flags, startId);
		// 일을 할 쓰레드 생성
		if (intent != null && (intent.getExtras() != null) ) {
			Log.d("Developer", String.valueOf(intent.getExtras().size()));
			
			mQuit = false;
			// The thread hands this intent to the handler with its message, so a newer start
			// command does not replace the extras of one not yet handled.
			mParentIntent = intent;
			// Must follow the assignment above, since the constructor reads mParentIntent.
			NotificationThread thread = new NotificationThread(this, mHandler);
			// 쓰레드 시작
			thread.start();
		}
		return Service.START_STICKY;
	}

	// 알림 표시는 Handler를 통해 메인 쓰레드에서 처리한다.
	class NotificationThread extends Thread {
		LocalNotiService mParent;
		Handler mHandler;
		Intent mIntent;
		public NotificationThread(LocalNotiService parent, Handler handler) {
			mParent = parent;
			mHandler = handler;
			mIntent = parent.mParentIntent;
		}

		@Override
		public void run() {
			Log.d("Developer", "Thread run()");
				Message msg = new Message();
				// Only obj is set; what stays 0 and handleMessage never checks it.
				msg.obj = mIntent;
        		mHandler.sendMessage( msg );
		}
	}

	/**
	 * Created on the thread that builds the service, so handleMessage runs there rather than on
	 * NotificationThread.
	 */
	Handler mHandler =  new Handler() {
		public void handleMessage( Message msg ) {
			// Copies the start intent that this message carries.
			Intent i = new Intent((Intent) msg.obj);
			Toast toast = Toast.makeText(LocalNotiService.this, i.getStringExtra("body"), Toast.LENGTH_SHORT);
	        toast.show();

	        //상태바에 알림이 처음 표시될 때 함께 나타나는 문자열 정보
	        CharSequence tickerText = "Disco Panda";
	        
	        Context context = getApplicationContext();
	        
	        PackageManager pm = getPackageManager();
	        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
	        // CLEAR_TOP with SINGLE_TOP reuses a running launch activity instead of stacking a new
	        // one, and REORDER_TO_FRONT moves it to the top of its task.
	        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
	        // Request code 0 and no flags, so every notification gets an equal PendingIntent for
	        // the same launch intent.
	        PendingIntent pi = PendingIntent.getActivity(LocalNotiService.this, 0, launchIntent, 0);
	        
	        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        
	        // The icon is looked up by resource name at runtime; getIdentifier gives 0 when no
	        // drawable has that name.
	        int resID = LocalNotiService.this.getApplicationContext().getResources().getIdentifier("notification_icon", "drawable", getPackageName());
	        
	        Notification notification = new Notification(resID, tickerText, System.currentTimeMillis());
	        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    	notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    	notification.flags |= Notification.FLAG_SHOW_LIGHTS;
	    	
	    	// Notification 객체의 세부 항목을 설정한다.
	        
	    	int type = i.getIntExtra("type", 0);
	    	
	    	// Types 1 to 4 all pick the same raw sound; any other type, including 0 when the extra
	    	// is missing, leaves sound unset, so type 5, for example, shows with lights only.
	    	if( type == 1 )
	    		notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.pushsound104);
	    	else if( type == 2 )
	    		notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.pushsound104);
	    	else if( type == 3 )
	    		notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.pushsound104);
	    	else if( type == 4 )
	    		notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.pushsound104);
	       
	        //최종적으로 Notification 객체를 표시한다.
	        
	        notification.setLatestEventInfo(LocalNotiService.this, "Disco Panda", i.getStringExtra("body"), pi);
	        // The tag "DiscoPanda" plus an id equal to type identify the notification, so a second
	        // type 2 message replaces the shown type 2 one while types 1 and 2 stay side by side.
	        notificationManager.notify( "DiscoPanda" , i.getIntExtra("type", 0) ,notification);
	    }
	};



	/**
	 * Uses the elapsed-realtime clock, which keeps counting during sleep, and wakes the device: if
	 * elapsedRealtime is 50000 ms, broadcasts fire at 60000, 70000 and so on until cancelled.
	 */
	public void registerRestartAlarm() {
		Log.d("PersistentService", "registerRestartAlarm");
		// 일정 시간마다 RestartService가 받을 브로드캐스트 알람을 등록한다.
		Intent intent = new Intent(LocalNotiService.this, RestartService.class);
		intent.setAction("ACTION.RESTART.PersistentService");
		PendingIntent sender = PendingIntent.getBroadcast(LocalNotiService.this, 0, intent, 0);
		long firstTime = SystemClock.elapsedRealtime();
		firstTime += 10 * 1000; // 10초 후에 알람이벤트 발생

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 10 * 1000, sender); // 10초 마다 알람이벤트 발생
	}

	public void unregisterRestartAlarm() {
		Log.d("PersistentService", "unregisterRestartAlarm");

		Intent intent = new Intent(LocalNotiService.this, RestartService.class);
		intent.setAction("ACTION.RESTART.PersistentService");
		PendingIntent sender = PendingIntent.getBroadcast(LocalNotiService.this, 0, intent, 0);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// This cancels the registered alarm because the PendingIntent matches it: same component,
		// action and request code 0.
		am.cancel(sender);
	}
}
