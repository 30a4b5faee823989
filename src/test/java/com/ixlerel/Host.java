package com.ixlerel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.unity3d.player.UnityPlayer;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** The host's part in tests: waiting on the main looper, and the device's Play Store. */
public final class Host {

	/** Puts a Play Store on the device, where the billing bind intent finds it. */
	public static PlayStore installPlayStore() {
		Application app = RuntimeEnvironment.getApplication();
		// The action and package must match the billing helper's bind intent exactly, or no
		// service resolves.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "InAppBillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		PlayStore store = new PlayStore(app);
		// Binding with this intent hands back the fake store as the service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		return store;
	}

	/** Waits, running the main looper, until the condition holds. */
	public static void until(Callable<Boolean> condition) {
		// Wall-clock deadline of 15 s. Each round first runs posted main-looper work, then sleeps
		// 20 ms so background threads can progress.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// Exceptions thrown by the condition fail the test as assertion errors.
			throw new AssertionError(e);
		}
		fail("condition not met in time");
	}

	/** The message of the last call of this method that Unity was sent, waiting for it. */
	public static String unity(final String method) {
		// A one-slot holder, because the anonymous class cannot assign a local variable.
		final String[][] found = new String[1][];
		until(new Callable<Boolean>() {
			public Boolean call() {
				// The list is iterated under its own lock. The loop keeps the last match, so a
				// later message to the same method wins.
				synchronized (UnityPlayer.messages) {
					for (String[] m : UnityPlayer.messages) {
						if (m[1].equals(method)) {
							found[0] = m;
						}
					}
				}
				return found[0] != null;
			}
		});
		// Index 2 of a message is the string sent to Unity.
		return found[0][2];
	}
}
