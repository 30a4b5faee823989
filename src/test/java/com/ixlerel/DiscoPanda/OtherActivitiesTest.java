/*
 * Runs the dev and bumpingbear MainActivity variants through their lifecycles and checks push
 * registration, notification clearing and back handling. It also checks that each variant passes
 * an in-app purchase result on to the billing manager. buyAndCancel resets the billing manager's
 * static fields and Unity's message list and installs a fake Play Store selling one product. It
 * then initialises billing, starts a buy, waits until the buy screen is requested, delivers a
 * cancelled result through the given callback and waits for Unity to be told.
 */
package com.ixlerel.DiscoPanda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ixlerel.Host;
import com.ixlerel.Library.InAppBillingManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The dev and bumpingbear variants of the host activity. */
@RunWith(RobolectricTestRunner.class)
public class OtherActivitiesTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** Unity buys a product and the player leaves the store's buy screen; the activity hands the result on. */
	interface Results {
		/**
		 * Same signature as Activity.onActivityResult, so a method reference to either variant's
		 * onActivityResult fits.
		 */
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	private void buyAndCancel(Activity activity, Results results) {
		// A leftover inventory from an earlier test would make the wait on inventoryTemp below
		// pass at once.
		InAppBillingManager.sInstance = null;
		InAppBillingManager.inventoryTemp = null;
		UnityPlayer.messages.clear();
		// The store must be installed before Init, whose billing bind looks it up.
		Host.installPlayStore().sell("ruby", "$1");
		InAppBillingManager.Init(activity, "IAP");
		Host.until(() -> InAppBillingManager.inventoryTemp != null);
		InAppBillingManager.BuyItem("ruby", "");
		Host.until(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
		// Request code 10001 and a null data intent, as a cancelled return from the buy screen
		// arrives.
		results.onActivityResult(10001, Activity.RESULT_CANCELED, null);
		// This is the assertion itself: Host.until fails after 15 s if the cancel message never
		// reaches Unity.
		Host.unity("onFailedUserCanceled");
	}

	@Test
	public void devActivityRegistersHandsOnBillingResultsAndCloses() throws Exception {
		ActivityController<com.ixlerel.DiscoPanda.dev.MainActivity> controller =
				Robolectric.buildActivity(com.ixlerel.DiscoPanda.dev.MainActivity.class).setup();
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.gsf", register.getPackage());
		assertEquals(1, app.getSharedPreferences("adPopcorn", 0).getInt("FirstRun", 0));

		nm.notify(3, new Notification());
		com.ixlerel.DiscoPanda.dev.MainActivity.DeleteNotification(3);
		// After cancelling id 3 nothing is left.
		assertEquals(0, shadowOf(nm).size());

		buyAndCancel(controller.get(), controller.get()::onActivityResult);
		// Driven to destroyed so nothing from this activity keeps running into the next test.
		controller.pause().stop().destroy();
	}

	@Test
	public void bumpingbearActivityClearsItsNotificationsIgnoresBackAndCloses() throws Exception {
		ActivityController<com.ixlerel.bumpingbear.MainActivity> controller =
				Robolectric.buildActivity(com.ixlerel.bumpingbear.MainActivity.class).setup();
		com.ixlerel.bumpingbear.MainActivity activity = controller.get();
		nm.notify(0, new Notification());
		nm.notify(1, new Notification());
		nm.notify(2, new Notification());
		// Of the ids 0, 1 and 2 posted, the activity's OnResume cancels 0 and 1 and keeps 2.
		activity.OnResume();
		assertEquals(1, shadowOf(nm).size());
		assertNotNull(shadowOf(nm).getNotification(2));
		com.ixlerel.bumpingbear.MainActivity.DeleteNotification(2);
		assertEquals(0, shadowOf(nm).size());

		// Back is swallowed: the activity does not start finishing.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());

		buyAndCancel(activity, activity::onActivityResult);
		controller.pause().stop().destroy();
		assertTrue(activity.isDestroyed());
	}
}
