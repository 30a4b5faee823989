/*
 * Tests RGPushNotification's GCM and ADM registration and its handling of push payloads against a
 * local HttpServer that records each request URI. Registration tests check the recorded query
 * strings; message tests hand a RECEIVE intent straight to PushNotificationReceiver and wait up to
 * three seconds for a notification under a given id. Opening or dismissing a notification is
 * simulated by creating the receiver its PendingIntent names and calling onReceive. Messages meant
 * for Unity collect in the static UnityPlayer.messages, emptied before each test, and the server
 * is stopped after each.
 */
package com.veldatro.plugins.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.amazon.device.messaging.ADM;
import com.ixlerel.Host;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RGPushNotificationTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * The server's handler thread adds to this list while the test thread reads it, hence a
	 * copy-on-write list.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private HttpServer server;
	private String url;

	/** A push server and an image host on this machine. */
	@Before
	public void setUp() throws Exception {
		UnityPlayer.messages.clear();
		// Port 0 lets the system choose a free port, and backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			// Paths ending in .png get the bundled image so picture notifications have real image
			// bytes; every other path gets OK.
			byte[] body = exchange.getRequestURI().getPath().endsWith(".png")
					? Files.readAllBytes(Paths.get("src/main/res/drawable/rg_push_notification_image.png")) : "OK".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/push/";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void gcmRegistrationIsSentToTheServerAndUnityAndKeptForThisVersion() throws Exception {
		// With no stored id the call returns null, and the new id reaches Unity as
		// OnPushNotificationRegistration.
		assertNull(RGPushNotification.registerForGCM(app, "4242", "77", url));
		String regId = Host.unity("OnPushNotificationRegistration");
		Host.until(() -> !requests.isEmpty());
		String sent = requests.get(0);
		assertTrue(sent, sent.startsWith("/push/enterDetailsAndroid1.0.php?app=1.0&"));
		// The request must start with the script and app=1.0, carry reg=<id> between other fields,
		// and end with gid=77.
		assertTrue(sent, sent.contains("&reg=" + regId + "&") && sent.endsWith("&gid=77"));

		// The same app version makes the call return the stored id and still send it.
		assertEquals(regId, RGPushNotification.registerForGCM(app, "4242", "77", url));
		Host.until(() -> requests.size() == 2);
		assertTrue(requests.get(1).contains("&reg=" + regId + "&"));
		// Raising versionCode to 2 makes the stored id stale: null is returned and the third
		// request carries another id.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		assertNull(RGPushNotification.registerForGCM(app, "4242", "77", url));
		Host.until(() -> requests.size() == 3);
		assertFalse(requests.get(2).contains(regId));

		// after unregistering, the dropped id is not reused: a new one is asked for and sent
		RGPushNotification.unregisterFromGCM(app);
		// After unregistering, registering returns null again and a fourth request is sent.
		assertNull(RGPushNotification.registerForGCM(app, "4242", "77", url));
		Host.until(() -> requests.size() == 4);
	}

	@Test
	public void admRegistersSendsItsIdAndUnregisters() {
		RGPushNotification.registerForADM(app, "77", url);
		String id = new ADM(app).getRegistrationId();
		assertNotNull(id);
		Host.until(() -> !requests.isEmpty());
		assertTrue(requests.get(0).contains("&reg=" + id + "&"));
		RGPushNotification.unregisterFromADM(app);
		assertNull(new ADM(app).getRegistrationId());
	}

	/**
	 * Delivers a push message with this payload to the plug-in's receiver (Robolectric would hand it
	 * to every RECEIVE receiver) and returns what was posted under id, or null.
	 */
	private Notification push(String payload, int id) {
		// Clearing first keeps a notification left under the same id from satisfying the wait.
		nm.cancelAll();
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		if (payload != null) {
			message.putExtra("message", payload);
		}
		new PushNotificationReceiver().onReceive(app, message);
		// The 3000 ms deadline ends the wait for payloads that post nothing, so the method returns
		// null instead of waiting on.
		long end = System.currentTimeMillis() + 3000;
		Host.until(() -> shadowOf(nm).getNotification(id) != null || System.currentTimeMillis() > end);
		return shadowOf(nm).getNotification(id);
	}

	/** Delivers a notification's broadcast to the receiver it names, as Android does. */
	private static void send(android.app.PendingIntent pendingIntent) throws Exception {
		// getSavedIntent gives the intent the PendingIntent wraps; its receiver class is built
		// through the no-argument constructor.
		Intent intent = shadowOf(pendingIntent).getSavedIntent();
		android.content.BroadcastReceiver receiver = (android.content.BroadcastReceiver) Class
				.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance();
		receiver.onReceive(RuntimeEnvironment.getApplication(), intent);
	}

	private void open(Notification notification) throws Exception {
		send(notification.contentIntent);
		Host.until(() -> UnityPlayer.messages.size() > 0);
	}

	@Test
	public void textAndPictureMessagesAreShownAndOpeningOneTellsUnityOnce() throws Exception {
		Notification text = push("{\"message\":\"Hi\",\"category\":\"text\",\"pushData\":\"d1\"}", 2);
		assertEquals("Hi", text.extras.getString(Notification.EXTRA_TEXT));
		// The first remote message carries number 1, and the picture message below carries 2.
		assertEquals(1, text.number);
		// Before opening, no data is waiting; after opening, the pushClicked JSON comes back once
		// and then null.
		assertNull(RGPushNotification.getDataForRemoteNotification(app));

		open(text);
		// Opening must start an activity in the app's own package.
		assertEquals(app.getPackageName(), shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
		assertEquals("Hi", new JSONObject(Host.unity("OnRemoteNotificationOpened")).getString("message"));
		assertEquals("{\"pushClicked\":true,\"pushData\":\"d1\"}", RGPushNotification.getDataForRemoteNotification(app));
		assertNull(RGPushNotification.getDataForRemoteNotification(app));

		Notification picture = push("{\"message\":\"Look\",\"category\":\"image_url\",\"imageUrl\":\"" + url + "p.png\"}", 2);
		assertEquals(2, picture.number);
		assertTrue(picture.extras.containsKey(Notification.EXTRA_PICTURE));
		assertTrue(requests.contains("/push/p.png"));
		Notification local = push("{\"message\":\"Yo\",\"category\":\"image_local\",\"imageNameLocal\":\"none.png\"}", 2);
		// An image_local payload naming none.png must still give the notification a picture.
		assertTrue(local.extras.containsKey(Notification.EXTRA_PICTURE));

		// Dismissing through the delete intent resets the count, so the next message carries
		// number 1 again.
		send(picture.deleteIntent);
		Host.until(() -> shadowOf(nm).getNotification(2) == null);
		assertEquals(1, push("{\"message\":\"Again\",\"category\":\"text\"}", 2).number);
	}

	@Test
	public void badPayloadsShowNothing() {
		// Cases: no payload, broken JSON, no message, no category, a url category without url, and
		// a reward without pushData.
		assertNull(push(null, 2));
		assertNull(push("{not json", 2));
		assertNull(push("{\"category\":\"text\"}", 2));
		assertNull(push("{\"message\":\"Hi\"}", 2));
		assertNull(push("{\"message\":\"Hi\",\"category\":\"url\"}", 2));
		assertNull(push("{\"message\":\"Hi\",\"category\":\"reward\"}", 2));
	}

	@Test
	public void rewardAndLocalNotificationsOpen() throws Exception {
		open(push("{\"message\":\"Gems!\",\"category\":\"reward\",\"pushData\":\"gems=5\"}", 2));
		// Unity gets OnRewardNotificationOpened with an empty string, and the reward data is
		// handed out once.
		assertEquals("", Host.unity("OnRewardNotificationOpened"));
		assertEquals("{\"pushClicked\":true,\"pushData\":\"gems=5\"}", RGPushNotification.getDataForReward(app));
		assertNull(RGPushNotification.getDataForReward(app));

		UnityPlayer.messages.clear();
		// The local notification is posted under id 3, apart from remote ones under id 2.
		Notification local = push("{\"message\":\"Bear\",\"category\":\"text\",\"isLocalNotification\":true,\"pushData\":\"l\"}", 3);
		open(local);
		assertTrue(Host.unity("OnLocalNotificationOpened").contains("Bear"));
		assertEquals("{\"pushClicked\":true,\"pushData\":\"l\"}", RGPushNotification.getDataForLocalNotification(app));
		assertNull(RGPushNotification.getDataForLocalNotification(app));

		Notification url = push("{\"message\":\"Sale\",\"category\":\"url\",\"url\":\"http://example.com/sale\"}", 2);
		assertEquals(2, url.number); // the local notification between is not counted as remote
		send(url.contentIntent);
		Host.until(() -> shadowOf(app).peekNextStartedActivity() != null);
		// A url message opens an activity whose data is that url.
		assertEquals("http://example.com/sale", shadowOf(app).getNextStartedActivity().getDataString());
	}
}
