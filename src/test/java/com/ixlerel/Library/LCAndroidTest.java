/*
 * Tests LCAndroid against a running MainActivity, covering network grading, local notification
 * alarms, dialogs, toasts, clipboard and device details. setUp launches the activity before it
 * constructs and initialises LCAndroid. The helper methods fake connectivity and show, press or
 * dismiss dialogs, and they idle the main looper after each action so posted work runs. Dialogs,
 * toasts, the clipboard and preference changes are waited for with Host.until rather than checked
 * at once.
 */
package com.ixlerel.Library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import com.ixlerel.DiscoPanda.MainActivity;
import com.ixlerel.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LCAndroidTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity activity;
	private LCAndroid lc;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Built after the launch; the Korea test relaunches and calls init again, so init reads
		// state from what is running when it is called.
		lc = new LCAndroid();
		lc.init();
	}

	private void network(boolean wifi, boolean mobile, float signal) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both network types are replaced on every call, so no state from an earlier call leaks
		// into the next grade.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_MOBILE, 0, true, mobile ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// The connection's BSSID is what picks the joined access point out of the scan results
		// below.
		shadowOf(wm.getConnectionInfo()).setBSSID("00:11:22:33:44:55");
		ShadowWifiManager.setSignalLevelInPercent(signal);
		// Both results have the same level; listing the joined one second means it must be found
		// by BSSID and not taken as the first entry.
		ScanResult joined = new ScanResult();
		joined.BSSID = "00:11:22:33:44:55";
		joined.level = -50; // dBm
		ScanResult other = new ScanResult();
		other.BSSID = "66:77:88:99:aa:bb";
		other.level = -50;
		shadowOf(wm).setScanResults(Arrays.asList(other, joined));
	}

	@Test
	public void checkNetworkGradesTheConnection() {
		network(false, false, 1f);
		// Grades traced below: 0 with no connection, 1 whenever Wi-Fi is connected (mobile or
		// not), 2 with mobile alone.
		assertEquals(0, lc.checkNetwork());
		network(true, false, 1f);
		assertEquals(1, lc.checkNetwork());
		network(true, true, 1f);
		assertEquals(1, lc.checkNetwork());
		network(false, true, 1f);
		assertEquals(2, lc.checkNetwork());
		// joined access point at the weakest signal, then a level above it
		network(true, true, 0f);
		// Connected Wi-Fi at the weakest signal grades 0 even with mobile connected.
		assertEquals(0, lc.checkNetwork());
		network(true, true, 0.25f);
		assertEquals(1, lc.checkNetwork());
		// a device without Wi-Fi: no Wi-Fi network info and no WifiManager
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(activity).removeSystemService(Context.WIFI_SERVICE);
		// Mobile is still connected from the last call, so the grade is 2 even though Wi-Fi cannot
		// be queried at all.
		assertEquals(2, lc.checkNetwork());
	}

	@Test
	public void localNotificationAlarmPostsItsBodyWithTheSoundAndCanBeCancelled() {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		long before = System.currentTimeMillis();
		// Arguments: notification id 2, body text, 60 seconds ahead, and 7.
		lc.LocalNotificationSetup(2, "Your bear is hungry", 60, 7);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The trigger time must fall within 5 s of 60 s after the call, allowing for time spent in
		// the call.
		assertTrue(Math.abs(alarm.getTriggerAtMs() - before - 60000) < 5000);
		// The pending intent's request code, 7002, is derived from the arguments 7 and 2, and the
		// cancel call below takes the same pair.
		assertEquals(7002, shadowOf(alarm.operation).getRequestCode());

		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(LocalNotiService.class.getName(), fired.getComponent().getClassName());
		// Starts the service with the alarm's saved intent, as the alarm would when it fires.
		LocalNotiService service = Robolectric.buildService(LocalNotiService.class, fired).create().startCommand(0, 1).get();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posted with tag DiscoPanda and the id from the setup call.
		Host.until(() -> shadowOf(nm).getNotification("DiscoPanda", 2) != null);
		Notification posted = shadowOf(nm).getNotification("DiscoPanda", 2);
		assertEquals("Your bear is hungry", shadowOf(posted).getContentText());
		// The sound is a raw resource addressed through the app's package.
		assertEquals(Uri.parse("android.resource://com.veldatro.discopanda/" + com.ixlerel.bumpingbear.R.raw.pushsound104),
				posted.sound);
		assertEquals(com.facebook.android.R.drawable.notification_icon, posted.icon);

		// Cancelling with the same pair removes the scheduled alarm.
		lc.LocalNotificationCancel(2, 7);
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());

		// the restart alarm's receiver starts the service again
		service.registerRestartAlarm();
		Intent restart = shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent();
		// Cleared so the next started service can only be the one the restart receiver starts.
		shadowOf(app).clearStartedServices();
		new RestartService().onReceive(app, restart);
		assertEquals(LocalNotiService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Unregistering removes the restart alarm, leaving none scheduled.
		service.unregisterRestartAlarm();
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
	}

	@Test
	public void deleteNotificationAndPushSwitch() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(4, new Notification());
		lc.DeleteNotification(4);
		assertEquals(0, shadowOf(nm).size());

		// The switch lands in the pref preferences under isReceivePush; each wait uses the
		// opposite default, so a missing key cannot pass.
		lc.SetGCMNotification(false);
		Host.until(() -> !app.getSharedPreferences("pref", 0).getBoolean("isReceivePush", true));
		lc.SetGCMNotification(true);
		Host.until(() -> app.getSharedPreferences("pref", 0).getBoolean("isReceivePush", false));
	}

	private AlertDialog shown() {
		// Waits for the latest dialog to show, then resets the record so the next call cannot
		// return this dialog again.
		Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog.reset();
		return dialog;
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void back(AlertDialog dialog) {
		// Only a key down is sent; the back handling reacts to it.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void quitDialogsCancelOnCancelOrSpacedBackAndOkFinishes() {
		// Cleared first, because isAlert is static and may still be set from another test.
		lc.cancelAlertQuit();
		lc.alertQuit();
		AlertDialog dialog = shown();
		assertEquals("CLOSE GAME ?", shadowOf(dialog).getMessage().toString());
		// isAlert stays true while the dialog is up and is cleared when it is cancelled.
		assertTrue(LCAndroid.isAlert);
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertFalse(LCAndroid.isAlert);

		lc.alertQuit();
		dialog = shown();
		// Advancing 2 s puts the next back press more than 1.5 s after any earlier one, so it
		// closes the dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		back(dialog);
		assertFalse(dialog.isShowing());
		lc.alertQuit();
		dialog = shown();
		back(dialog); // within 1.5 s of the last back press
		assertTrue(dialog.isShowing());

		lc.alertQuitWhenAssetDownloading();
		dialog = shown();
		// The asset-download variant has its own title, and its positive button finishes the
		// activity.
		assertEquals("Exit the game?", shadowOf(dialog).getTitle().toString());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void alertToastClipboardAndDeviceCalls() {
		LCAndroid.alert("Saved!");
		AlertDialog dialog = shown();
		assertEquals("Saved!", shadowOf(dialog).getMessage().toString());
		// The single OK button only dismisses the alert.
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());

		lc.ToastLog("hello");
		// The toast and the clipboard copy are done asynchronously, hence the waits.
		Host.until(() -> "hello".equals(ShadowToast.getTextOfLatestToast()));
		lc.CopyToClipBoard("invite code");
		ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		Host.until(() -> cb.getPrimaryClip() != null && "invite code".equals(cb.getPrimaryClip().getItemAt(0).getText().toString()));

		assertEquals(Build.MODEL, lc.GetDeviceInfo());
		assertNull(lc.GetOSVersionInfo()); // SDK 35 is not among the listed levels
		assertFalse(lc.IsKorea());
		// IsKorea follows the locale only after a relaunch and a new init, so both follow the
		// qualifier change.
		RuntimeEnvironment.setQualifiers("ko-rKR");
		Robolectric.buildActivity(MainActivity.class).setup();
		lc.init();
		assertTrue(lc.IsKorea());

		// Called without an assertion; it must only run without throwing.
		LCAndroid.lockScreen();
		lc.RefreshSDCard();
		// The last broadcast sent by the application is expected to be the media scan request for
		// the external storage root.
		Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.parse("file://" + Environment.getExternalStorageDirectory()), scan.getData());
	}
}
