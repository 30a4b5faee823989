/*
 * Hosts the Unity player and, on creation, stores the notification service in a static field,
 * turns on strict mode, sends a C2DM registration request and records a first-run flag in
 * preferences. It also makes the S Pen side button act as the MENU key: a button press dispatches
 * a MENU key-down event and a release dispatches a MENU key-up event. Activity results with
 * request code 10001 go to the in-app billing helper, and all other results go to the Unity base
 * class. Every touch event is relabelled as touchscreen input before the normal dispatch runs.
 */
package com.ixlerel.DiscoPanda.dev;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ixlerel.Library.InAppBillingManager;
import com.samsung.spen.lib.input.SPenEventLibrary;
import com.samsung.spensdk.applistener.SPenDetachmentListener;
import com.samsung.spensdk.applistener.SPenTouchListener;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity 
{
    public static Notification msgNotification = null;
    public static Notification bearNotification = null;
    public static PackageManager packageManager;
    static final String TAG = "Developer";
    
    /**
     * Shared with the static DeleteNotification, and null until onCreate has run.
     */
    public static NotificationManager notiManager;
        
    public enum PlatformType
	{
		NONE, FACEBOOK
	};
    public static PlatformType Platform = PlatformType.FACEBOOK;
    
	SPenEventLibrary mSpenEventLibrary;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        // This is assigned straight after the base onCreate so that DeleteNotification can work as
        // early as possible.
        notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    	Log.d(TAG, "OverrideActivity");
    	// Turns on the default strict-mode checks for the whole process, such as disk or network
    	// access on the main thread.
    	StrictMode.enableDefaults();
        // The request is addressed to the Google services framework package. The "app" extra is a
        // broadcast PendingIntent that identifies this app, and the reply carries the REGISTRATION
        // action that C2DMReceiver handles.
        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        registrationIntent.setPackage("com.google.android.gsf");
        registrationIntent.putExtra("app",PendingIntent.getBroadcast(this, 0, new Intent(), 0));
		registrationIntent.putExtra("sender","YOUR_GCM_SENDER_ID");
		startService(registrationIntent);

    	SharedPreferences savedSession = getApplicationContext().getSharedPreferences("adPopcorn", Context.MODE_PRIVATE);
		// A missing key reads as 0, which marks the first launch; commit then writes 1
		// synchronously, so later launches read 1.
		int first_run = savedSession.getInt("FirstRun", 0);
		
		if(first_run == 0)
		{
			SharedPreferences.Editor editor = savedSession.edit();
			
			editor.putInt("FirstRun", 1);
			editor.commit();
		}	
		
		// S 펜 관련
        mSpenEventLibrary = new SPenEventLibrary();
        // This detachment listener does nothing when the pen is attached or detached.
        mSpenEventLibrary.registerSPenDetachmentListener(this, new SPenDetachmentListener() {
            @Override
            public void onSPenDetached(boolean attach) {
            }
            
        });
        
        // The listener is attached to the root decor view. The pen, eraser and finger callbacks
        // return false, so those events are not consumed and normal dispatch still sees them.
        mSpenEventLibrary.setSPenTouchListener(getWindow().getDecorView().getRootView(), new SPenTouchListener() {

			@Override
			public boolean onTouchPenEraser(View v, MotionEvent event) {
				
				return false;
			}

			@Override
			public boolean onTouchPen(View v, MotionEvent event) {
				
				return false;
			}

			@Override
			public boolean onTouchFinger(View v, MotionEvent event) {
				
				return false;
			}

			@Override
			public void onTouchButtonUp(View v, MotionEvent event) {
				// Paired with the key-down event sent on button press, so a press and release make
				// one complete MENU key press.
				sendKeyUpEvent(KeyEvent.KEYCODE_MENU);
			}

			@Override
			public void onTouchButtonDown(View v, MotionEvent event) {
				sendKeyDownEvent(KeyEvent.KEYCODE_MENU);
				
			}
        });
    }

    public void ConnectResult(boolean is_success,  String message, int packet_id)
    {
    	 	
    }
    

    
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
    	
        super.onDestroy();
    }
    
    /**
     * Requires onCreate to have run first, because notiManager is only set there.
     */
    public static void DeleteNotification(int id)
    {
    	Log.i(TAG, "DeleteNotification-MainActivity");
        notiManager.cancel(id);
    }
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	Log.i(TAG, "onActivityResult");

    	// Only request code 10001 goes to the billing helper, and the handler reads
    	// InAppBillingManager.sInstance, which must already exist.
    	if(requestCode == 10001) {
    		Log.i(TAG, "onActivityResult InAppBillingManager");
    		InAppBillingManager.sInstance.mHelper.handleActivityResult(requestCode, resultCode, data);
    		Log.i(TAG, "onActivityResult InAppBillingManager end");
    	} else {
    		Log.i(TAG, "onActivityResult InAppBillingManager");
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    /**
     * The event goes through the activity's own key dispatch, as if a real key had been pressed.
     */
    private void sendKeyDownEvent(int keyCode) {
		KeyEvent keyEvent = 
			new KeyEvent( KeyEvent.ACTION_DOWN, keyCode );
			dispatchKeyEvent( keyEvent );
		
	}
	
    private void sendKeyUpEvent(int keyCode) {
		KeyEvent keyEvent = 
			new KeyEvent( KeyEvent.ACTION_UP, keyCode );
		dispatchKeyEvent( keyEvent );
	}
    
    
    public boolean dispatchTouchEvent(MotionEvent event) {
		// Overwrites the event source so that pen and finger input both reach the base class
		// labelled as touchscreen.
		event.setSource( InputDevice.SOURCE_TOUCHSCREEN );
    	return super.dispatchTouchEvent(event);
	}
    
    public Context getActivityContext() {
    	return this;
    }

    
}
