package com.ixlerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.veldatro.plugins.pushnotification.utils.DeviceUtility.checkPlayServices;
import static com.veldatro.plugins.pushnotification.utils.DeviceUtility.getAndroidId;
import static com.veldatro.plugins.pushnotification.utils.DeviceUtility.getAppVersionCode;
import static com.veldatro.plugins.pushnotification.utils.DeviceUtility.getAppVersionName;
import static com.veldatro.plugins.pushnotification.utils.DeviceUtility.getApplicationName;
import static com.veldatro.plugins.pushnotification.utils.DeviceUtility.isADMAvailable;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.ixlerel.DiscoPanda.MainActivity;
import com.ixlerel.Library.AppRedeemSDK;
import com.nornelor.androiddeviceutility.DeviceUtility;
import com.nornelor.unityplugins.utilities.Util;
import com.sun.net.httpserver.HttpServer;
import com.veldatro.plugins.pushnotification.utils.NetworkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilitiesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void deviceIdsHashesAndAdvertiserId() {
		Robolectric.buildActivity(MainActivity.class).setup();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
		shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setMacAddress("02:00:00:aa:bb:cc");

		assertEquals("abc123", DeviceUtility.getAndroidId());
		assertEquals("e99a18c428cb38d5f260853678922e03", DeviceUtility.getAndroidIdMD5());
		assertEquals("6367c48dd193d56ea7b0baad25b19455e529f5ee", DeviceUtility.getODIN1());
		assertEquals("02:00:00:aa:bb:cc", DeviceUtility.getMACId());
		assertEquals("667284162dbfc0019ec0cbb508b30a1088e01e83", DeviceUtility.getMACIdSHA1());
		assertEquals(Build.MANUFACTURER, DeviceUtility.getDeviceManufacturer());
		assertEquals(Build.MODEL, DeviceUtility.getDeviceModel());
		assertEquals("1.0", DeviceUtility.getBuildVersion());
		Host.until(() -> DeviceUtility.getAdvertiserId() != null);

		// the push plug-in's own device utility
		assertEquals("Back end", getApplicationName(app));
		assertEquals(1, getAppVersionCode(app));
		assertEquals("1.0", getAppVersionName(app));
		assertEquals("abc123", getAndroidId(app));
		assertTrue(isADMAvailable());
		assertTrue(checkPlayServices(app));
	}

	@Test
	public void externalStorageReadsJoinLinesAndGiveNullWhenMissingOrUnmounted() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = Environment.getExternalStorageDirectory();
		new File(root, "game").mkdirs();
		Files.write(new File(root, "game/save.txt").toPath(), "level=3\nscore=10\n".getBytes());
		File files = app.getExternalFilesDir("saves");
		Files.write(new File(files, "slot1.txt").toPath(), "a\nb".getBytes());

		assertEquals("level=3score=10", Util.readFileFromExternalStorage("game/save.txt"));
		assertEquals("ab", Util.readFileFromExternalStorage(app, "saves", "slot1.txt"));
		assertNull(Util.readFileFromExternalStorage("game/none.txt"));
		assertNull(Util.readFileFromExternalStorage(app, "saves", "none.txt"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertNull(Util.readFileFromExternalStorage("game/save.txt"));
		assertNull(Util.readFileFromExternalStorage(app, "saves", "slot1.txt"));
	}

	@Test
	public void getRequestsReachTheServerAndRedeemEngagementIsSigned() throws Exception {
		final List<String> requests = new CopyOnWriteArrayList<String>();
		// port 80 on this machine: the hosts file of the tests points the redeem server here
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			byte[] body = "line1\nline2".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			NetworkUtil.sendGetRequestToURL("http://127.0.0.1/ping?a=1&b=x y");
			Host.until(() -> ShadowLog.getLogsForTag("RG_GCM: ").stream().anyMatch(l -> l.msg.endsWith("Response From Server: line1line2")));
			assertEquals("/ping?a=1&b=x%20y", requests.get(0));

			assertEquals("0000000018e6137ac2caab16074784a6", AppRedeemSDK.md5("jk8ssl"));
			assertEquals("fb44af73417cf03c023d098e7f07c114", AppRedeemSDK.md5("Zo\u00eb"));
			AppRedeemSDK.initialize(app);
			AppRedeemSDK.registerEngagement(5);
			Host.until(() -> requests.size() == 2);
			assertEquals("/redeem_android.php?uuid=na&v=2&appid=395f012d9c3de69df58fd49e73358728"
					+ "&k=B74431113433990EF3812E9D21D66248&actionid=5&actionidk=FFA7B7A9EE4E922AAE33166F7C009ABB", requests.get(1));
		} finally {
			server.stop(0);
		}
		assertEquals("ab", NetworkUtil.readDataFromInputStream(new ByteArrayInputStream("a\nb\n".getBytes())));
	}
}
