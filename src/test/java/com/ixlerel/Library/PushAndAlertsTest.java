/*
 * Drives push and alert code through Robolectric: C2DM broadcasts sent to the application, GCM
 * broadcasts handed straight to GCMReceiver, a LocalNotiAlert started with no running game, a
 * package-added broadcast, and WebViewPlugin's file chooser. The Toast shadow builds each text
 * toast as a LinearLayout holding a TextView so its text can be read back. postedByC2DMManager
 * turns the activity start the app queued into a created C2DMManager and reads notification 0, and
 * gcm turns the service GCMReceiver started into a running GCMIntentService. setUp empties the
 * started-services queue so each test sees only the services it caused.
 */
package com.ixlerel.Library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlerel.DiscoPanda.MainActivity;
import com.ixlerel.Host;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** C2DM and GCM push, the alarm activity, package broadcasts and the web view's file picker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushAndAlertsTest.TextViewToast.class)
public class PushAndAlertsTest {

	/** A text Toast with the plain text view that Android gives apps targeting below SDK 30. */
	@Implements(Toast.class)
	public static class TextViewToast extends ShadowToast {
		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration) {
			Toast toast = new Toast(context);
			LinearLayout layout = new LinearLayout(context);
			TextView view = new TextView(context);
			view.setText(text);
			layout.addView(view);
			toast.setView(layout);
			toast.setDuration(duration);
			return toast;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Posted notifications are read back by id through this manager's shadow: id 0 from
	 * C2DMManager, id 1 from LocalNotiAlert.
	 */
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private MainActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Services started while MainActivity was set up would otherwise come first from
		// getNextStartedService and break the class-name and UNREGISTER checks.
		shadowOf(app).clearStartedServices();
	}

	/** A C2DM broadcast; Robolectric's manifest receivers match on the action alone, so no category. */
	private static Intent c2dm(String action) {
		// For example c2dm("RECEIVE") gives the action com.google.android.c2dm.intent.RECEIVE.
		return new Intent("com.google.android.c2dm.intent." + action);
	}

	/** Runs C2DMManager as Android starts it, and returns the text of what it posts. */
	private String postedByC2DMManager() {
		Host.until(() -> {
			Intent next = shadowOf(app).peekNextStartedActivity();
			// peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below
			// takes the same C2DMManager start.
			return next != null && C2DMManager.class.getName().equals(next.getComponent().getClassName());
		});
		// Creating the activity from the intent the app queued runs it with the app's extras; the
		// text of notification 0 is then returned.
		Robolectric.buildActivity(C2DMManager.class, shadowOf(app).getNextStartedActivity()).create();
		return shadowOf(shadowOf(nm).getNotification(0)).getContentText().toString();
	}

	@Test
	public void c2dmKeepsTheRegistrationIdAndShowsMessages() {
		app.sendBroadcast(c2dm("REGISTRATION").putExtra("registration_id", "reg-1"));
		// A fresh LCAndroid is used, so the id must come from state kept outside any one instance.
		Host.until(() -> "reg-1".equals(new LCAndroid().GetRegistrationId()));

		app.sendBroadcast(c2dm("RECEIVE").putExtra("msg", "A gift arrived"));
		Host.until(() -> ShadowToast.getLatestToast() != null);
		LinearLayout toast = (LinearLayout) ShadowToast.getLatestToast().getView();
		// The message is read from child 1 of the toast's layout, not from the TextView that
		// makeText placed at child 0.
		assertEquals("A gift arrived", ((TextView) toast.getChildAt(1)).getText().toString());
		assertEquals("A gift arrived", postedByC2DMManager());
	}

	/** Hands a GCM broadcast through GCMReceiver to the intent service it names, as Android does. */
	private void gcm(Intent intent) {
		// onReceive is called directly instead of broadcasting; the receiver must then have
		// started GCMIntentService, which is created and given one start with flags 0 and start id
		// 1.
		new GCMReceiver().onReceive(app, intent);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
	}

	@Test
	public void gcmRegistersShowsMessagesWhilePushIsOnAndSetGCMRegistersAgain() {
		gcm(c2dm("REGISTRATION").putExtra("registration_id", "gcm-1"));
		Host.until(() -> "gcm-1".equals(C2DMReceiver.registrationId));
		gcm(c2dm("RECEIVE").putExtra("msg", "Come back!"));
		assertEquals("Come back!", postedByC2DMManager());

		// With isReceivePush false in the pref preferences, a RECEIVE must queue no activity
		// start, while a REGISTRATION still updates the id; the null check below covers both.
		app.getSharedPreferences("pref", 0).edit().putBoolean("isReceivePush", false).commit();
		gcm(c2dm("RECEIVE").putExtra("msg", "Not shown"));
		gcm(c2dm("REGISTRATION").putExtra("registration_id", "gcm-2"));
		Host.until(() -> "gcm-2".equals(C2DMReceiver.registrationId));
		assertNull(shadowOf(app).getNextStartedActivity());

		activity.SetGCM();
		// SetGCM must start two services in order, an UNREGISTER and then a REGISTER carrying the
		// sender extra.
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("YOUR_GCM_SENDER_ID", register.getStringExtra("sender"));
	}

	@Test
	public void localNotiAlertPackageBroadcastAndWebViewFilePicker() {
		UnityPlayer.currentActivity = null; // the alarm comes after the game's process was killed
		// LocalNotiAlert is expected to post the body extra as notification id 1.
		Robolectric.buildActivity(LocalNotiAlert.class, new Intent(app, LocalNotiAlert.class).putExtra("body", "Bear time")).setup();
		Host.until(() -> shadowOf(nm).getNotification(1) != null);
		assertEquals("Bear time", shadowOf(shadowOf(nm).getNotification(1)).getContentText().toString());
		// Restored so the rest of the test runs with a live activity.
		UnityPlayer.currentActivity = activity;

		new PackageInstallBroadcast().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
		// The receiver logs the action, then the package name from the data URI, so
		// package:com.example.game gives com.example.game.
		assertEquals(Intent.ACTION_PACKAGE_ADDED, ShadowLog.getLogsForTag("PackageInstallBroadcast").get(0).msg);
		assertEquals("com.example.game", ShadowLog.getLogsForTag("PackageInstallBroadcast").get(1).msg);

		// One-element arrays let the anonymous callback write results: picked keeps the last value
		// given, answers counts the calls.
		final Uri[][] picked = new Uri[1][];
		final int[] answers = new int[1];
		WebViewPlugin plugin = new WebViewPlugin();
		// Set as MainActivity's static plugin so the activity's onActivityResult calls below reach
		// this instance.
		MainActivity.webViewPlugin = plugin;
		WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return new String[] { "image/*" }; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
		};
		ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
			public void onReceiveValue(Uri[] value) { picked[0] = value; answers[0]++; }
		};
		plugin.onShowFileChooser(null, callback, params);
		// The chooser must start an activity for result with request code 1, the code used in both
		// onActivityResult calls.
		assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		Uri photo = Uri.parse("content://media/photo/1");
		activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(photo));
		// An OK result with a data URI reaches the callback as a one-element array.
		assertArrayEquals(new Uri[] { photo }, picked[0]);

		plugin.onShowFileChooser(null, callback, params);
		activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
		// A cancelled result with null data gives the callback null, and a count of 2 shows each
		// chooser was answered exactly once.
		assertNull(picked[0]);
		assertEquals(2, answers[0]);
	}
}
