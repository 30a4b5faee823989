/*
 * Bridges a Unity game to Android services through methods called on an instance. init must run
 * first, because it fills the static activity, context and quit-dialog builder that the other
 * methods read. Most UI methods start a short background thread that only posts a Runnable to the
 * UI thread, where dialogs, toasts and clipboard writes happen. Local notifications are alarms
 * keyed by a request code built from bearId and type, so setup and cancel must pass the same pair.
 * Both quit dialogs share one builder and the isAlert flag, which the back-key handler reads to
 * cancel an open dialog.
 */
package com.ixlerel.Library;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.facebook.android.R;
import com.ixlerel.DiscoPanda.MainActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.List;

public class LCAndroid
{
	private final static String TAG = "LCAndroid";
	/**
	 * Application context captured by init; it is null until init runs, so methods that use it
	 * throw before then.
	 */
	private static Context context = null;
	/**
	 * True from when a quit dialog is shown until its Ok, Cancel or back-key handler clears it;
	 * the back-key handler cancels only while it is true.
	 */
	public static boolean isAlert = false;
	/**
	 * Time of the last handled back press, in SystemClock.elapsedRealtime milliseconds; it is an
	 * instance field, so the 1500 ms debounce is kept per LCAndroid object.
	 */
	private long lastClickTime = 0;
	public static String handlerName = null;
	/**
	 * Unity's current activity captured by init; it supplies system services and is the owner and
	 * UI thread of every dialog here.
	 */
	static Activity activity = null;
	/**
	 * Holds the dialog whose Ok or Cancel button was last pressed.
	 */
	private static DialogInterface tempDialog = null;
	/**
	 * One builder shared by alertQuit and alertQuitWhenAssetDownloading; each call overwrites its
	 * icon, texts and listeners, and a cancel listener set by cancelAlertQuit stays on it for
	 * later dialogs.
	 */
	private static AlertDialog.Builder quitDialogBuilder = null;

	/**
	 * Must run before any other method here: it captures the activity, the application context and
	 * a dialog builder bound to that activity.
	 */
	public void init()
	{
		activity = UnityPlayer.currentActivity;
		context = UnityPlayer.currentActivity.getApplicationContext();
		quitDialogBuilder = new AlertDialog.Builder(activity);

	}
	public void SetCallbackHandler(String _handlerName)
	{
		Log.d("Developer","SetCallbackHandler");
		handlerName = _handlerName;
	}
	/**
	 * Static, but it reads the activity set by init; it creates a new keyguard lock and re-enables
	 * the keyguard through it.
	 */
	public static void lockScreen() 
	{
		KeyguardManager keyguardManager = (KeyguardManager)activity.getSystemService(Context.KEYGUARD_SERVICE);
		KeyguardManager.KeyguardLock keyLock = keyguardManager.newKeyguardLock("keyguard");
		keyLock.reenableKeyguard();
	}
	/**
	 * Returns 0 for no connection, 2 for mobile data only, and 1 whenever Wi-Fi is connected, with
	 * or without mobile; e.g. Wi-Fi down and mobile up gives 2. When the Wi-Fi radio is on, a
	 * connected Wi-Fi link whose signal grades to 0 overrides the result with 0, even if mobile
	 * data is up.
	 */
	public int checkNetwork()
	{
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A device without Wi-Fi has no Wi-Fi network info and no WifiManager.
		boolean isWifiConn = false;
		if(info!=null)
			isWifiConn = info.isConnected();
		info = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isMobileConn = false;
		if(info!=null)
			isMobileConn = info.isConnected();
		
		int result = 0;
		
		if(isWifiConn == false && isMobileConn == false)
		{
			result = 0;
		}
		else if(isWifiConn == false && isMobileConn == true)
		{
			result = 2;
		}
		else
		{			
			// Covers both Wi-Fi alone and Wi-Fi together with mobile data.
			result = 1;
		}
		WifiManager wm = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		// Scan results are checked only while the Wi-Fi radio is enabled; otherwise the
		// connection-based result is returned unchanged.
		if(wm != null && wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
		{
			final List<ScanResult> results = wm.getScanResults();
			
			for (final ScanResult r : results)
			{
				// Picks the scan entry of the access point currently joined by matching BSSIDs;
				// all other entries are skipped.
				if(r.BSSID.equals(wm.getConnectionInfo().getBSSID()))
				{
					// r.level is the access point's signal in dBm, not a level count, so the joined
					// link's signal is graded on five levels, 0 to 4.
					int level = wm.calculateSignalLevel(wm.getConnectionInfo().getRssi(), 5);
					// Scales the computed level into a percentage of the top level 4, e.g. level 3
					// gives 75, which lands in bucket 3.
					int difference = level*100/4;
					// Here difference can only be 0, 25, 50, 75 or 100, so each bucket maps
					// straight back to the level; e.g. level 1 gives 25 and strength 1.
					int signalStrength = 0; 
					
					if(difference >= 100)
						signalStrength = 4;
					
					else if(difference >= 75)
						signalStrength = 3;
						
					else if(difference >= 50)
						signalStrength = 2;
					
					else if(difference >= 25)
						signalStrength = 1;
					
					else
						signalStrength = 0;
					
					// connected to wifi but the signal of the current access point is too weak
					if(isWifiConn && signalStrength == 0)
					{
						// Returning here skips the remaining scan entries and the mobile result: a
						// weak joined Wi-Fi link reports no network.
						return 0;
					}
				}
			}
			// Reached when no matching entry forced 0, for example when the joined link grades
			// above level 0.
			return result;
		}
		return result;
		
		
		
	}
	//#########################################
	// Local Notification
	//#########################################
	
	public String GetRegistrationId()
	{
		// Returns the static registration ID held by C2DMReceiver as it stands at call time.
		return C2DMReceiver.registrationId;
	}

	/**
	 * Schedules a one-shot wake-up alarm, time seconds from now, that starts LocalNotiService with
	 * the type and body extras. The request code bearId * 1000 + type (e.g. bearId 3 and type 2
	 * give 3002) keeps pairs apart for type values 0 to 999. FLAG_UPDATE_CURRENT makes a second
	 * call with the same pair replace the earlier extras, and setting the same PendingIntent
	 * replaces the earlier alarm.
	 */
	public void LocalNotificationSetup(int type, String name, long time, int bearId)
	{
		AlarmManager manager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		Intent intent = null;	
		String temp= null; 
		Log.d("type", String.valueOf(type));
		
		// Re-decodes the name's default-charset bytes as UTF-8; if that throws, temp stays null
		// and so does the body extra.
		try {
			byte[] b = name.getBytes();
			temp = new String(b,"utf-8");
		} catch (Exception e) {
		}
		Log.i("Developer", temp);
		intent = new Intent(context, LocalNotiService.class);
		intent.putExtra("type", type); 
		intent.putExtra("body", temp);
		int requestCode = bearId * 1000 + type;  
		String str = intent.getStringExtra("body");
		Log.i("Developer", str);
		Log.i("Developer", String.valueOf(requestCode));
		PendingIntent sender = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Log.d("Developer", "currentTime : " + System.currentTimeMillis());

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// time is cast to int seconds and added to the current wall-clock time; RTC_WAKEUP wakes
		// the device at that moment.
		calendar.add(Calendar.SECOND, (int) time);
		manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
		Log.d("Developer", "StartAlarm : " + calendar.getTimeInMillis());
	}

	/**
	 * Rebuilds the PendingIntent with the same component and request code as
	 * LocalNotificationSetup. Extras play no part in PendingIntent matching, so this matches that
	 * alarm and cancels it.
	 */
	public void LocalNotificationCancel(int type, int bearId)
	{
		AlarmManager manager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, LocalNotiService.class);
		int requestCode = bearId * 1000 + type;
		PendingIntent sender = PendingIntent.getService(context, requestCode, intent, 0);
		manager.cancel(sender);
		Log.d("Developer", "CancelAlarm");
	}
	public void DeleteNotification(int id)
	{
		// Delegates to MainActivity's static DeleteNotification with the same id.
		MainActivity.DeleteNotification(id);
	}
	
	//#########################################
	// PUSH Notification
	//#########################################
	public void SetGCMNotification(boolean isOn)
	{
		// Stores the push choice as isReceivePush in the private "pref" file. The write happens
		// later on the UI thread, so this method returns before the value is saved.
		final boolean isReceivePush = isOn;
		Thread thread = new Thread(new Runnable()
				{
					public void run()
					{
						UnityPlayer.currentActivity.runOnUiThread(new Runnable()
											{
												public void run()
												{
													SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
													SharedPreferences.Editor setting = pref.edit();
													setting.putBoolean("isReceivePush", isReceivePush);
													// commit writes synchronously, so the read below
													// sees the new value; its default of true applies
													// only if the key were missing.
													setting.commit();
													boolean isCheck = pref.getBoolean("isReceivePush", true);
													Log.d("Developer","pref.getBoolean(isReceivePush, true);    =     "+isCheck);
												}	
											});//runOnUiThread
					}//public
				});
		thread.start();
	 
	}
	/**
	 * Shows the close-game confirmation. Ok finishes Unity's current activity, Cancel closes the
	 * dialog, and both clear isAlert.
	 */
	public void alertQuit()
	{
		Thread thread = new Thread(new Runnable()
				{
					public void run()
					{
						activity.runOnUiThread(new Runnable(){
							public void run(){
					        
								quitDialogBuilder.setIcon(R.drawable.action_bar_icon_128);
								quitDialogBuilder.setTitle("DISCO PANDA");
						        quitDialogBuilder.setMessage("CLOSE GAME ?");
						        // The dialog is not cancelable, so back does not close it by
						        // default; the key listener below handles back instead.
						        quitDialogBuilder.setCancelable(false);
						        quitDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int id) {  
						                tempDialog = dialog;
										UnityPlayer.currentActivity.finish();
										dialog.dismiss();
										isAlert = false;
						            }
						        });
						        //back button
						        quitDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
									public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
									{
										if(keyCode == KeyEvent.KEYCODE_BACK)
										{
											long currentClickTime = SystemClock.elapsedRealtime();		                    
											long elapsedTime = currentClickTime - lastClickTime;
											// Back presses less than 1500 ms after the last
											// handled one are ignored; e.g. presses at 10000 and
											// 11000 ms handle only the first.
											if(elapsedTime >= 1500)
											{
												lastClickTime = currentClickTime;
												if(isAlert)
												{ 
													dialog.cancel();
													isAlert = false;
													Log.d("LCAndroid", "LCAndroid.cancelAlertQuit - AlertQuit Dismissed");
												}
											}
										}
										// Returning false leaves the key event unconsumed, so the
										// dialog's default key handling still runs.
										return false;
									}
								});
						        quitDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int id) {
						                tempDialog = dialog;
						                dialog.cancel();
						                isAlert = false;
						            }
						        });
					        
						        AlertDialog alert = quitDialogBuilder.create();
						        alert.setOwnerActivity(activity);
						        quitDialogBuilder.show();
						        // Set after show, so the back handler may cancel the dialog now
						        // displayed.
						        isAlert = true;
							
							}	
						});//runOnUiThread
					}//public
						
				});
		thread.start();
	}
	
	/**
	 * Same flow as alertQuit on the same shared builder, with texts asking whether to cancel the
	 * asset download and exit.
	 */
	public void alertQuitWhenAssetDownloading(){
		Thread thread = new Thread(new Runnable()
				{
					public void run()
					{
						activity.runOnUiThread(new Runnable(){
							public void run(){
					        
								quitDialogBuilder.setIcon(R.drawable.action_bar_icon_128);
								quitDialogBuilder.setTitle("Exit the game?");
						        quitDialogBuilder.setMessage("Are you sure that you want to cancel the download and exit the game?");
						        quitDialogBuilder.setCancelable(false);
						        quitDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int id) {  
						                tempDialog = dialog;
										UnityPlayer.currentActivity.finish();
										dialog.dismiss();
										isAlert = false;
						            }
						        });
						        //back button
						        quitDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
									public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
									{
										if(keyCode == KeyEvent.KEYCODE_BACK)
										{
											long currentClickTime = SystemClock.elapsedRealtime();		                    
											long elapsedTime = currentClickTime - lastClickTime;
											if(elapsedTime >= 1500)
											{
												lastClickTime = currentClickTime;
												if(isAlert)
												{ 
													dialog.cancel();
													isAlert = false;
													Log.d("LCAndroid", "LCAndroid.cancelAlertQuit - AlertQuit Dismissed");
												}
											}
										}
										return false;
									}
								});
						        quitDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int id) {
						                tempDialog = dialog;
						                dialog.cancel();
						                isAlert = false;
						            }
						        });
					        
						        AlertDialog alert = quitDialogBuilder.create();
						        alert.setOwnerActivity(activity);
						        quitDialogBuilder.show();
						        isAlert = true;

							}
						});//runOnUiThread
					}//public
						
				});
		thread.start();		
	}

	/**
	 * Only attaches a cancel listener to the shared builder, so it applies to quit dialogs built
	 * afterwards and not to one already showing. That listener dismisses a dialog once Cancel or
	 * the back handler cancels it.
	 */
	public void cancelAlertQuit()
	{	
		Thread thread = new Thread(new Runnable()
				{
					public void run()
					{
						activity.runOnUiThread(new Runnable(){
							public void run(){
							
								quitDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){

									public void onCancel(DialogInterface dialog)
									{
										Log.d("LCAndroid", "LCAndroid.cancelAlertQuit - AlertQuit Dismissed");
										dialog.dismiss();					
									}
									
								});	
							}	
						});//runOnUiThread
					}//public						
				});
		thread.start();	
	}
	public void RefreshSDCard(){
		// From Android 4.4 only the system may send ACTION_MEDIA_MOUNTED; apps ask for a media scan.
		activity.sendBroadcast(new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Intent.ACTION_MEDIA_SCANNER_SCAN_FILE : Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"+  Environment.getExternalStorageDirectory())));
	}
	//#########################################
	// IsKorea
	//#########################################

	public boolean IsKorea()
	{
		Log.i("Developer", activity.getResources().getConfiguration().locale.getCountry());
		// Compares the configuration locale's country code with "KR"; an empty country code gives
		// false.
		return activity.getResources().getConfiguration().locale.getCountry().equals("KR");
	}

	/**
	 * Show Android Toast
	 * @param message
	 */
	//#########################################
	// ToastLog
	//#########################################
	public void ToastLog(final String message)
	{
		// The background thread only hands the toast to the UI thread, where it is built and shown
		// for LENGTH_LONG.
		Thread thread = new Thread(new Runnable(){
			public void run()
			{
				activity.runOnUiThread(new Runnable(){
					public void run()
					{
						Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
						toast.show();
					}
				});
			}
		});
		thread.start();		
	}
	//#########################################
	// ToClipboard
	//#########################################
	public void CopyToClipBoard(final String message)
	{
		// Uses the text-only ClipboardManager on the UI thread; setText replaces the current clip
		// with the message.
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						ClipboardManager cb = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
						cb.setText(message);  
					}
				});
			}
		});
		thread.start();		
	}
	//#########################################
	// GetDeviceInfo
	//#########################################
	public String GetDeviceInfo()
	{
		// Returns the device model name that Build reports.
		return Build.MODEL;
	}
	//#########################################
	// GetOSVersionInfo
	//#########################################
	public String GetOSVersionInfo()
	{
		// Maps the running API level to a fixed label; any level not listed, older or newer,
		// leaves osVersion null. E.g. API 16 (JELLY_BEAN) returns "Android4.1.2".
		String osVersion = null;
		final int sdkVersion = Build.VERSION.SDK_INT;
		switch(sdkVersion){
	    case Build.VERSION_CODES.GINGERBREAD_MR1: osVersion ="Android2.3.3"; 
	        break;
	    case Build.VERSION_CODES.HONEYCOMB: osVersion ="Android3.0";
	        break;
	    case Build.VERSION_CODES.HONEYCOMB_MR1: osVersion ="Android3.1";
	        break;
	    case Build.VERSION_CODES.HONEYCOMB_MR2: osVersion ="Android3.2";
	        break;
	    case Build.VERSION_CODES.ICE_CREAM_SANDWICH: osVersion ="Android4.0";
	        break;
	    case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1: osVersion ="Android4.0.3";
	        break;
	    case Build.VERSION_CODES.JELLY_BEAN: osVersion ="Android4.1.2";
	    	break;
	    case Build.VERSION_CODES.JELLY_BEAN_MR1: osVersion ="Android4.2";
    		break;
		}
		return osVersion;
	}//public String GetOSVersionInfo()
	
	/**
	 * Static, so it can be called without an instance, but it still needs init's activity. It
	 * builds a fresh builder each call, so it touches neither the shared quit builder nor isAlert.
	 */
	public static void alert(final String message)
	{	
		Thread thread = new Thread(new Runnable()
				{
					public void run()
					{
						activity.runOnUiThread(new Runnable(){
							public void run(){
							
								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
								builder.setTitle("Disco Panda");
								builder.setMessage(message);
								builder.setCancelable(false);
								
								builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int id) 
									{
										dialog.cancel();
									}
								});
								
								AlertDialog alert = builder.create();
								alert.setOwnerActivity(activity);
								builder.show();
								
							}
						});//runOnUiThread
					}//public
				});				
		thread.start();	
	}
}
