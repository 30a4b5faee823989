package com.ixlerel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;

/** Waits for work that the code under test hands to other threads and back to the main looper. */
public final class Waits {

	public static void until(Callable<Boolean> condition) {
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
			throw new AssertionError(e);
		}
		fail("condition not met in time");
	}

	/** The message of the last call of this method that Unity was sent, waiting for it. */
	public static String unity(final String method) {
		final String[][] found = new String[1][];
		until(new Callable<Boolean>() {
			public Boolean call() {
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
		return found[0][2];
	}
}
