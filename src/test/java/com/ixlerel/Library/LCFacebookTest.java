/*
 * Checks that LCFacebook restores a saved session, signs in and out through an alert dialog, and
 * posts to the wall, with a real MainActivity built before each test. answerSignIn clicks a button
 * on the latest alert dialog, then clears the shadow's record of it and drains the main looper.
 * Assertions read static state: the last dialog action and parameters on LCFacebook.facebook, the
 * last Graph request on AsyncFacebookRunner, and the Unity messages in UnityPlayer.messages.
 */
package com.ixlerel.Library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.facebook.android.AsyncFacebookRunner;
import com.ixlerel.DiscoPanda.MainActivity;
import com.ixlerel.Host;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class LCFacebookTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity activity;
	private final LCFacebook fb = new LCFacebook();

	@Before
	public void setUp() {
		// UnityPlayer.messages is static and the logout check reads index 0, so it is emptied
		// first to keep entries from an earlier test out.
		UnityPlayer.messages.clear();
		// Robolectric's setup() takes the activity through create, start, resume and visible; the
		// image test needs it for getExternalFilesDir.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The player answers the sign-in dialog. */
	private void answerSignIn(int button) {
		Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Without reset, getLatestAlertDialog would still return this answered dialog, so the next
		// Login's condition could be met by the old dialog and the click would land on it.
		ShadowAlertDialog.reset();
		// Runs the tasks the click posted to the main thread before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void savedSessionRestoresAtInit() {
		// expires_in is stored as an absolute time 3600000 ms, one hour, ahead of now, and the
		// test expects init("123") to restore this token as a live session.
		app.getSharedPreferences("facebook-session", 0).edit().putString("access_token", "saved-token")
				.putLong("expires_in", System.currentTimeMillis() + 3600000).commit();
		fb.init("123");
		assertTrue(fb.isLoggedIn());
		assertEquals("saved-token", fb.getAccesToken());
	}

	@Test
	public void loginSavesTheSessionCancelClearsItAndLogoutTellsUnity() {
		fb.init("123");
		assertFalse(fb.isLoggedIn());
		fb.Login();
		answerSignIn(AlertDialog.BUTTON_POSITIVE);
		assertTrue(fb.isLoggedIn());
		assertEquals(LCFacebook.facebook.getAccessToken(), fb.getAccesToken());

		fb.Login();
		answerSignIn(AlertDialog.BUTTON_NEGATIVE);
		// Cancelling the dialog must drop the token and store "NO" under fb_token in the default
		// preferences.
		assertNull(fb.getAccesToken());
		assertEquals("NO", PreferenceManager.getDefaultSharedPreferences(app).getString("fb_token", null));

		fb.Login();
		answerSignIn(AlertDialog.BUTTON_POSITIVE);
		fb.logout();
		assertNull(Host.unity("LogoutFinished"));
		assertEquals("Controller", UnityPlayer.messages.get(0)[0]);
		assertNull(fb.getAccesToken());
		assertFalse(fb.isLoggedIn());
	}

	@Test
	public void wallPostDialogAndImagePost() throws Exception {
		fb.init("123");
		fb.postMessageOnWallDialog("msg", "http://pic", "http://link", "name", "cap", "desc");
		Host.until(() -> LCFacebook.facebook.lastDialogAction != null);
		assertEquals("stream.publish", LCFacebook.facebook.lastDialogAction);
		Bundle p = LCFacebook.facebook.lastDialogParameters;
		// The six arguments must arrive in this order as the message, picture, link, name, caption
		// and description parameters.
		assertArrayEquals(new String[] { "msg", "http://pic", "http://link", "name", "cap", "desc" },
				new String[] { p.getString("message"), p.getString("picture"), p.getString("link"),
						p.getString("name"), p.getString("caption"), p.getString("description") });

		fb.Login();
		answerSignIn(AlertDialog.BUTTON_POSITIVE);
		File screenshot = new File(activity.getExternalFilesDir(null), "screenshot.png");
		// postImageOnWall takes no file, so a PNG is put at screenshot.png in the activity's
		// external files directory for it to upload.
		Files.copy(Paths.get("src/main/res/drawable/rg_push_large_icon.png"), screenshot.toPath());
		fb.postImageOnWall("My score");
		// The upload must be a POST to me/photos that carries the caption and the image bytes
		// under photo.
		Host.until(() -> "me/photos".equals(AsyncFacebookRunner.lastGraphPath));
		assertEquals("POST", AsyncFacebookRunner.lastHttpMethod);
		assertEquals("My score", AsyncFacebookRunner.lastParameters.getString("caption"));
		assertNotNull(AsyncFacebookRunner.lastParameters.getByteArray("photo"));
	}
}
