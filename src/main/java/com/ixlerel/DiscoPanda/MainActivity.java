/*
 * Hosts the Unity player and adds Android-side services around it. onCreate, and every later
 * onResume, runs checkFreedom, which looks up one package and, if one of its processes is running,
 * shows a dialog whose OK button ends the activity. onCreate also sets the static
 * NotificationManager that DeleteNotification relies on, sends a push registration intent, marks
 * the first run in shared preferences, maps the S-pen side button to menu key events and starts
 * install tracking. onActivityResult routes results by request code to the billing helper, the
 * static WebViewPlugin or the superclass.
 */
package com.ixlerel.DiscoPanda;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gcm.GCMRegistrar;
import com.ixlerel.Library.InAppBillingManager;
import com.ixlerel.Library.WebViewPlugin;
import com.samsung.spen.lib.input.SPenEventLibrary;
import com.samsung.spensdk.applistener.SPenDetachmentListener;
import com.samsung.spensdk.applistener.SPenTouchListener;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.CommandCapture;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class MainActivity extends UnityPlayerActivity {
	
	public void ConnectResult(boolean success, String message, int price) {
	
	}
	
	/**
	 * Static so the static DeleteNotification can reach it; it is assigned again each time an
	 * instance runs onCreate.
	 */
	public static NotificationManager notiManager;
	
	public static PackageManager packageManager;
	
	public static Notification msgNotification;
	public static Notification bearNotification;
	
	/**
	 * Never assigned in this class, yet onActivityResult forwards request code 1 to it, so it has
	 * to be set before such a result arrives.
	 */
	public static WebViewPlugin webViewPlugin;
	
	static final String TAG = "Developer";
	
	public enum PlatformType 		 
	{ 
		  NONE, FACEBOOK
	}
	
	public static PlatformType Platform = PlatformType.FACEBOOK;

	@Override
    protected void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	
	      // The dialog built here does not stop onCreate, so the rest of the setup below still
	      // runs while it is showing.
	      checkFreedom();
	      notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	      
	      // Turns on StrictMode's default thread and VM checks for the whole process, which log
	      // violations such as disk or network work on the main thread.
	      StrictMode.enableDefaults();
        Log.d(TAG,"OverrideActivity                      =     "+getAdpopcornDeviceId(this));
		
		/* GCM registration */
        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        registrationIntent.setPackage("com.google.android.gsf");
        // The empty broadcast PendingIntent is passed as the app extra so the registration service
        // can tell which package is registering.
        registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
        registrationIntent.putExtra("sender", "YOUR_GCM_SENDER_ID");
        startService(registrationIntent);

		// The flag is written only on the first launch and never reset here.
		SharedPreferences pref = getApplicationContext().getSharedPreferences("adPopcorn", Context.MODE_PRIVATE);
		// getInt returns the default 0 when the key is absent, so this branch runs only when the
		// key has never been written, such as on a first launch or after app data is cleared.
		if (pref.getInt("FirstRun",0) == 0)
		{
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("FirstRun",1);		// Storing Integer
			editor.commit();
		}

		
		// S-pen button setting
		mSpenEventLibrary = new SPenEventLibrary();
		
		mSpenEventLibrary.registerSPenDetachmentListener(this, new SPenDetachmentListener() {
		
			@Override
			public void onSPenDetached(boolean detached) {
			}
		});
		
		// The S-pen side button acts as the menu key
		mSpenEventLibrary.setSPenTouchListener (getWindow().getDecorView().getRootView(), new SPenTouchListener() {

			@Override
			public boolean onTouchFinger(View view, MotionEvent motionevent) {
				// Each touch callback returns false, so none of them claims the event.
				return false;
			}
	
			@Override
			public boolean onTouchPen(View view, MotionEvent motionevent) {
				return false;
			}
			
			@Override
			public boolean onTouchPenEraser(View view, MotionEvent motionevent) {
				return false;
			}

			@Override
			public void onTouchButtonDown(View view, MotionEvent motionevent) {
				// Down and up go out as a pair through sendKeyDownEvent and sendKeyUpEvent, so one
				// press and release of the pen button reaches the activity as one menu key press.
				sendKeyDownEvent(KeyEvent.KEYCODE_MENU);
			}

			@Override
			public void onTouchButtonUp(View view, MotionEvent motionevent) {
				sendKeyUpEvent(KeyEvent.KEYCODE_MENU);
			}
			
		});
		// The key has to be set before sendTracking, which reports the launch under that key.
		AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
		AppsFlyerLib.sendTracking(getApplicationContext());
		
	}
	
	@Override
    public void startActivity(Intent intent) {
       super.startActivity(intent);
    }
	

	/**
	 * Unregisters first when already registered, then registers again with the sender ID, so every
	 * call starts a fresh registration.
	 */
	public void SetGCM(){
		if(GCMRegistrar.isRegistered(MainActivity.this)){
			GCMRegistrar.unregister(MainActivity.this);
		}
		final String SENDER_ID ="YOUR_GCM_SENDER_ID";
		GCMRegistrar.register(MainActivity.this, SENDER_ID);
		Log.d("Developer","SetGCM SetGCM SetGCM");
	}
	
	/**
	 * getPackageInfo serves as the install test: a missing package throws NameNotFoundException,
	 * which ends the check silently. If the package is installed, the running processes are
	 * scanned for a name starting with the package name, which also matches its "name:suffix"
	 * sub-processes.
	 */
	public void checkFreedom()
    {
		/* Checks whether Freedom is installed and running */
    	 final PackageManager pm = getPackageManager();
         try {
       	  
       	  PackageInfo freedomInfo = pm.getPackageInfo("cc.cz.madkite.freedom",0);
       	  if(freedomInfo!=null)
       	  {
      	     ActivityManager actMng = (ActivityManager)getApplicationContext().getSystemService(ACTIVITY_SERVICE);
      	     List<ActivityManager.RunningAppProcessInfo> list = actMng.getRunningAppProcesses();
      	    for(int i=0;i<list.size();i++)
      	    {
      	     Log.d(TAG,list.get(i).processName);
  	    	if(list.get(i).processName.startsWith("cc.cz.madkite.freedom"))
  	    	{
  	    		{
      	      // Freedom is running: show a blocking dialog and quit
      	    	
      	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
      	    	
      	    	// Back presses and outside touches cannot close the dialog, so OK, which calls
      	    	// finish, is the only way to dismiss it.
      	    	builder.setCancelable(false);
    			builder.setTitle("FREEDOM \u00ce\u00c7\u00f2\u00ce\u03c0\u2020\u00cf\u00f6\u00ee!");
    			builder.setMessage("\u00cf\u00f9\u00a5 \u00cd\u2264\u00e5\u00cf\u00fb\u00d1\u00cf\u00f9\u00d1 \u00ce\u2202\u00e0\u00ce\u2264\u00ef\u00cf\u2020\u00c5\u00cf\u00f9\u220f \u00ce\u221e\u00a9\u00ce\u2264\u00ef\u00cf\u00fa\u00ba\u00ce\u00b0\u00fa \u00cf\u00ef\u00d6\u00cf\u00f6\u00a9\u00cc\u00ef\u00f2\u00ce\u00e4\u00ee \u00cf\u00ef\u00b1\u00cf\u00f9\u220f FREEDOM\u00cf\u00f9\u00d1 \u00cf\u00c7\u00a8\u00cf\u00f6\u00a9\u00cc\u00ef\u00f2\u00cd\u2265\u2020 \u00cd\u2265\u00d1\u00cf\u00e3\u00fa\u00ce\u00d1\u00a7\u00cf\u00f6\u00ee. FREEDOM\u00cf\u00ef\u00b1\u00cf\u00f9\u00d1 \u00cf\u00c7\u2260\u00cf\u2020\u00fa\u00cc\u00ef\u00f2\u00cd\u00b1\u221e\u00ce\u00c7\u00f2 \u00cf\u00a2\u00d6\u00ce\u00a3\u00e5\u00cc\u00ef\u00f2\u00ce\u00a9\u00a5 \u00cd\u2264\u00e5\u00cf\u00fb\u00d1\u00cf\u00fa\u00ba\u00ce\u00b0\u00fa \u00cf\u00df\u00d1\u00cf\u00fb\u00d6 \u00cd\u221e\u00c4\u00ce\u00e4\u2022\u00cc\u00ef\u00a9\u00ce\u00e3\u00e0\u00ce\u00e3\u00a7. \u00cc\u00f4\u00ef\u00cf\u00f9\u220f \u00ce\u00e0\u00d1\u00ce\u2022\u00a5\u00cf\u00e3\u00fa\u00ce\u00a9\u00a5 \u00ce\u00ee\u00ee\u00cf\u00e4\u00a7\u00cf\u03a9\u00ee\u00cc\u00e5\u00ea\u00ce\u00e3\u00a7\u00cd\u221e\u00c4 \u00cf\u00a2\u00d6\u00ce\u00a3\u00e5\u00ce\u00ea\u00a9\u00ce\u00e3\u00e0\u00ce\u00e3\u00a7.");
    			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

    				@Override
    				public void onClick(DialogInterface dialog,int which) {
      	    	    	Log.d(TAG, "Call FREEDOMUnInstaller");
      	    	    	finish();
      	    	    }
    			});
    			AlertDialog alertDialog = builder.create();
    			alertDialog.show();
    			// Stops the scan at the first matching process, so one call shows at most one
    			// dialog.
    			break;
  	    	}
  	    	
  	    	}
      	    }
       	  }
         }
         catch (PackageManager.NameNotFoundException e) {
       	  // Freedom is not installed
         }
    	
    	
    }
    
	public void DeleteFreedom()
    {
    	ProgressDialog progDialog = ProgressDialog.show(MainActivity.this, "","Uninstalling Freedom...", true);
    	progDialog.setCancelable(false);
    	progDialog.show();
    	progDialog.setMessage("Uninstalling Freedom...");


    	// Runs pm uninstall in a root shell; waitForFinish blocks the calling thread until the
    	// shell reports the command done.
    	CommandCapture command = new CommandCapture(0,"pm uninstall cc.cz.madkite.freedom");


    	try {
    		RootTools.getShell(true).add(command).waitForFinish();
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	} catch (TimeoutException e) {
    		e.printStackTrace();
    	} catch (RootDeniedException e) {
    		e.printStackTrace();
    	}
    	// Reached whether the uninstall worked or one of the exceptions above was only logged.
    	finish();
    }
   
	@Override
    protected void onResume() {
		super.onResume();
		// Repeats the check on every return to the foreground, so a matching process started while
		// the app was in the background is still caught.
		checkFreedom();
    }
	@Override
    protected void onPause() {
		super.onPause();
    }
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	
	
	public void setWakeLock(boolean on)
	    throws NoSuchMethodException, IllegalAccessException,
	    IllegalArgumentException, InvocationTargetException {
	 
	  // getDeclaredMethod searches only the concrete class of mUnityPlayer, not its superclasses,
	  // and setAccessible lifts the access check so a private method can be invoked; any lookup or
	  // invoke failure propagates to the caller.
	  Method method = mUnityPlayer.getClass().getDeclaredMethod("setWakeLock", boolean.class);
	  method.setAccessible(true); 
	  method.invoke(mUnityPlayer, on);
	 }
	
	/**
	 * notiManager is set in onCreate.
	 */
	public static void DeleteNotification(int id){
		Log.i("Developer","DeleteNotification-MainActivity");
		// Removes this app's notification with that id; an id with nothing posted is simply
		// ignored.
		notiManager.cancel(id);
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("Developer","onActivityResult");
		// Request code 10001 goes to the billing helper first, and only a result it reports as not
		// its own is passed on to the superclass.
		if (requestCode == 10001) {
			Log.i("Developer","onActivityResult InAppBillingManager");
			if (!InAppBillingManager.sInstance.mHelper.handleActivityResult(requestCode, resultCode, data)) {
				Log.i("Developer","can't onActivityResult handled by IABUtil.");
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.i("Developer","onActivityResult handled by IABUtil.");
			}
			Log.i("Developer", "onActivityResult InAppBillingManager end");
		}
		else if (requestCode == 1) {
			// Code 1 goes only to webViewPlugin, never to the superclass.
			webViewPlugin.onActivityResult(requestCode, resultCode, data);
		}
		else {
			Log.i("Developer", "onActivityResult InAppBillingManager");			
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	SPenEventLibrary mSpenEventLibrary;
	
	private void sendKeyDownEvent(int keyType){
		 // dispatchKeyEvent delivers the synthetic event through this activity's normal key
		 // handling, as if the hardware key had been pressed.
		 final KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyType);
		 MainActivity.this.dispatchKeyEvent(keyEvent);
	}
	private void sendKeyUpEvent(int keyType) {
	final KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_UP, keyType);
	MainActivity.this.dispatchKeyEvent(keyEvent);
	 
	}
	
	 @Override
	 public boolean dispatchTouchEvent(MotionEvent event) {
	 // The event is changed in place before dispatch, so every later handler, including the Unity
	 // player, sees pen input with the same source as a finger.
	 event.setSource(InputDevice.SOURCE_TOUCHSCREEN); // report every touch as touchscreen input
	 return super.dispatchTouchEvent(event);
	 }
	 
	 /*AdPOPCORN Start*/
	 public Context getActivityContext()
	 {
	 	// Returns the activity itself, usable wherever a Context is needed.
	 	return MainActivity.this;
	 }
	 public String getAdpopcornDeviceId(Context context)
	 {
		// Stays empty when neither system service is available.
		String DeviceId = "";
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		// The Wi-Fi MAC address is used only when the telephony service itself is missing; when a
		// TelephonyManager exists, whatever getDeviceId returns is what the method returns.
		if(tm!=null)
		{
			DeviceId = tm.getDeviceId();
		}
		else
		{
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			
			if(wm!=null)
			{
				WifiInfo wi = wm.getConnectionInfo();
				DeviceId = wi.getMacAddress();
			}
		}
		
		return DeviceId;
	}
	 /*AdPOPCORN End*/
}
