/*
 * Drives the DiscoPanda MainActivity through Robolectric launches and checks what it does to the
 * device: the push registration intent, the AppsFlyer launch record, the FirstRun preference,
 * blocking dialogs, notifications, input forwarding and device IDs. launch() starts the activity
 * the way the launcher would and runs it to resumed. player() reaches the UnityPlayer view, which
 * the activity puts first in its content view. installFreedom fakes an installed package and a
 * process list before launch, because the activity checks both while it starts and resumes.
 */
package com.ixlerel.DiscoPanda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.appsflyer.AppsFlyerLib;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// AppsFlyerLib.launches is static and outlives a test, so it is emptied first or the
		// single-entry assert in the launch test would see earlier launches.
		AppsFlyerLib.launches.clear();
	}

	private MainActivity launch() {
		// The launch intent comes from the package manager, as a launcher would build it.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup drives create, start, post-create, resume and visible, so every check below sees a
		// fully started activity.
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	static UnityPlayer player(android.app.Activity activity) {
		// Relies on the UnityPlayer being the first child of the content view; the cast throws if
		// another view is placed there first.
		return (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void launchRegistersForPushTracksAndMarksFirstRun() {
		MainActivity activity = launch();

		// Default 0 means the key was never written; 1 marks that the first launch has run.
		assertEquals(1, app.getSharedPreferences("adPopcorn", 0).getInt("FirstRun", 0));
		// The first started service recorded for the application is expected to be the push
		// registration request.
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertEquals("YOUR_GCM_SENDER_ID", register.getStringExtra("sender"));
		// Exactly one launch record, holding the dev key and the package name joined by a space.
		assertEquals(Arrays.asList("YOUR_APPSFLYER_DEV_KEY com.veldatro.discopanda"), AppsFlyerLib.launches);
		assertTrue(UnityPlayer.currentActivity == activity);
		// With no blocking package installed, the launch shows no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private void installFreedom(String... runningProcesses) {
		PackageInfo freedom = new PackageInfo();
		// The package name is what the activity looks for; installing it alone is not enough to
		// block, as the test with only the phone process shows.
		freedom.packageName = "cc.cz.madkite.freedom";
		freedom.applicationInfo = new ApplicationInfo();
		freedom.applicationInfo.packageName = freedom.packageName;
		shadowOf(app.getPackageManager()).installPackage(freedom);
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		for (String name : runningProcesses) {
			ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
			info.processName = name;
			processes.add(info);
		}
		// A process named after the package with a :remote suffix is enough to trigger the block.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
	}

	@Test
	public void runningFreedomBlocksTheGameUntilOkClosesIt() {
		installFreedom("com.android.phone", "cc.cz.madkite.freedom:remote");
		MainActivity activity = launch();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Not cancelable, so back or an outside touch cannot dismiss it; only the button can.
		assertFalse(shadowOf(dialog).isCancelable());
		// once at launch, once at resume
		assertEquals(2, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the click posted to the main looper before the finishing check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void installedButNotRunningFreedomShowsNothing() {
		installFreedom("com.android.phone");
		assertFalse(launch().isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void deleteFreedomRunsTheRootUninstallAndCloses() {
		MainActivity activity = launch();
		// Called directly with no such package installed, it still ends by finishing the activity.
		activity.DeleteFreedom();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Builds a one-pointer stylus event at (10, 10) whose button state carries the given flags;
	 * metaState, device ID, edge flags and flags are 0 and both precisions are 1.
	 */
	private static MotionEvent stylus(int action, int buttonState) {
		MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
		properties.toolType = MotionEvent.TOOL_TYPE_STYLUS;
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.x = 10;
		coords.y = 10;
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] { properties },
				new MotionEvent.PointerCoords[] { coords }, 0, buttonState, 1, 1, 0, 0, InputDevice.SOURCE_STYLUS, 0);
	}

	@Test
	public void sPenSideButtonIsAMenuKeyAndTouchesAreTouchscreenInput() {
		MainActivity activity = launch();
		List<InputEvent> events = player(activity).events;
		// Cleared so events from the launch itself don't shift the indexes below.
		events.clear();

		// The down with the primary stylus button becomes a menu key down followed by the touch
		// itself, re-sourced as touchscreen; the up with no button becomes a menu key up plus the
		// touch, four events in all.
		activity.dispatchTouchEvent(stylus(MotionEvent.ACTION_DOWN, MotionEvent.BUTTON_STYLUS_PRIMARY));
		activity.dispatchTouchEvent(stylus(MotionEvent.ACTION_UP, 0));

		KeyEvent down = (KeyEvent) events.get(0);
		assertEquals(KeyEvent.ACTION_DOWN, down.getAction());
		assertEquals(KeyEvent.KEYCODE_MENU, down.getKeyCode());
		assertEquals(InputDevice.SOURCE_TOUCHSCREEN, events.get(1).getSource());
		KeyEvent up = (KeyEvent) events.get(2);
		assertEquals(KeyEvent.ACTION_UP, up.getAction());
		assertEquals(KeyEvent.KEYCODE_MENU, up.getKeyCode());
		assertEquals(InputDevice.SOURCE_TOUCHSCREEN, events.get(3).getSource());
		assertEquals(4, events.size());
	}

	@Test
	public void wakeLockDeleteNotificationAndDeviceId() throws Exception {
		MainActivity activity = launch();
		// The wake lock is applied as keep-screen-on on the player view and is turned off the same
		// way.
		activity.setWakeLock(true);
		assertTrue(player(activity).getKeepScreenOn());
		activity.setWakeLock(false);
		assertFalse(player(activity).getKeepScreenOn());

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(5, new Notification());
		nm.notify(6, new Notification());
		// Only id 5 is cancelled; id 6 stays, hence size 1.
		MainActivity.DeleteNotification(5);
		assertNull(shadowOf(nm).getNotification(5));
		assertEquals(1, shadowOf(nm).size());

		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("355000111222333");
		// With telephony present, the device ID reported by the telephony manager is returned.
		assertEquals("355000111222333", activity.getAdpopcornDeviceId(app));
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm.getConnectionInfo()).setMacAddress("02:11:22:33:44:55");
		// Hides only the telephony service and passes every other lookup to the application, so
		// the MAC fallback can be reached.
		Context noTelephony = new ContextWrapper(app) {
			@Override
			public Object getSystemService(String name) {
				return Context.TELEPHONY_SERVICE.equals(name) ? null : super.getSystemService(name);
			}
		};
		// With no telephony service the ID falls back to the Wi-Fi MAC address.
		assertEquals("02:11:22:33:44:55", activity.getAdpopcornDeviceId(noTelephony));
	}
}
