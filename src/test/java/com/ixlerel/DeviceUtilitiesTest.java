/*
 * Exercises the device, storage and network helpers of the app's libraries under Robolectric. The
 * first test launches MainActivity and feeds fake Android ID, Wi-Fi MAC and package data to two
 * device-utility classes. The second writes files onto the shadow external storage and then flips
 * its mount state. The third starts a plain HTTP server on a free port and an HTTPS server on port
 * 443 that share one recording handler. It then waits through Host.until for the asynchronous
 * requests, since none of the calls under test block until their request is done.
 */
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
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.veldatro.plugins.pushnotification.utils.NetworkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(DeviceUtilitiesTest.Runner.class)
public class DeviceUtilitiesTest {

	/**
	 * Android gives an app that targets SDK 22 one whole Apache HTTP library. The framework jar of
	 * the tests holds only some of its classes, so all of them come from the project's httpclient.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// Starts from Robolectric's own loader configuration for this method and adds only the
			// package exclusion, so every other instrumentation rule stays as it was; the prefix
			// ends in a dot so only that package tree is matched.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.").build();
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void deviceIdsHashesAndAdvertiserId() {
		// The activity is launched before the no-argument DeviceUtility getters run, since they
		// are handed no context of their own; the controller itself is not needed afterwards.
		Robolectric.buildActivity(MainActivity.class).setup();
		// Written into the shadow secure settings; both DeviceUtility.getAndroidId and the push
		// plug-in's getAndroidId(app) are expected to return it unchanged.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
		// The shadow connection info carries the MAC address that getMACId returns as is and
		// getMACIdSHA1 hashes.
		shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setMacAddress("02:00:00:aa:bb:cc");

		assertEquals("abc123", DeviceUtility.getAndroidId());
		// The hashed getters are pinned to fixed digests, so changing the Android ID or MAC set
		// above, or how the helpers encode their input, breaks these asserts.
		assertEquals("e99a18c428cb38d5f260853678922e03", DeviceUtility.getAndroidIdMD5());
		assertEquals("6367c48dd193d56ea7b0baad25b19455e529f5ee", DeviceUtility.getODIN1());
		assertEquals("02:00:00:aa:bb:cc", DeviceUtility.getMACId());
		assertEquals("667284162dbfc0019ec0cbb508b30a1088e01e83", DeviceUtility.getMACIdSHA1());
		// Robolectric supplies its own Build values, so the expectation is read from Build rather
		// than written as a literal.
		assertEquals(Build.MANUFACTURER, DeviceUtility.getDeviceManufacturer());
		assertEquals(Build.MODEL, DeviceUtility.getDeviceModel());
		assertEquals("1.0", DeviceUtility.getBuildVersion());
		// The advertiser ID arrives asynchronously; Host.until idles the main looper every 20 ms
		// for up to 15 s, and only non-null is checked because the value is not fixed.
		Host.until(() -> DeviceUtility.getAdvertiserId() != null);

		// the push plug-in's own device utility
		assertEquals("Back end", getApplicationName(app));
		// Version code and name come from the test package's manifest data, so they move together
		// with it.
		assertEquals(1, getAppVersionCode(app));
		assertEquals("1.0", getAppVersionName(app));
		assertEquals("abc123", getAndroidId(app));
		assertTrue(isADMAvailable());
		assertTrue(checkPlayServices(app));
	}

	@Test
	public void externalStorageReadsJoinLinesAndGiveNullWhenMissingOrUnmounted() throws Exception {
		// The readers return null unless the state is mounted, as the last two asserts show, so
		// the state is set before any read.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = Environment.getExternalStorageDirectory();
		new File(root, "game").mkdirs();
		// The trailing newline is deliberate: line breaks are dropped, so this content reads back
		// as level=3score=10 with nothing added at the end.
		Files.write(new File(root, "game/save.txt").toPath(), "level=3\nscore=10\n".getBytes());
		File files = app.getExternalFilesDir("saves");
		Files.write(new File(files, "slot1.txt").toPath(), "a\nb".getBytes());

		assertEquals("level=3score=10", Util.readFileFromExternalStorage("game/save.txt"));
		// The three-argument form resolves to the app's external files directory named by the
		// second argument; a last line without a newline joins the same way, a and b into ab.
		assertEquals("ab", Util.readFileFromExternalStorage(app, "saves", "slot1.txt"));
		// A missing file yields null rather than an exception, on both forms of the reader.
		assertNull(Util.readFileFromExternalStorage("game/none.txt"));
		assertNull(Util.readFileFromExternalStorage(app, "saves", "none.txt"));
		// The files stay on disk and only the state changes, so these nulls come from the mount
		// check alone.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertNull(Util.readFileFromExternalStorage("game/save.txt"));
		assertNull(Util.readFileFromExternalStorage(app, "saves", "slot1.txt"));
	}

	/** TLS for the redeem server's name, with a certificate that this JVM is told to trust. */
	private static SSLContext redeemServerTls() throws Exception {
		// keytool from the running JDK writes a PKCS12 store holding a new RSA key pair and
		// self-signed certificate, valid two days, whose CN and DNS SAN both name the redeem host
		// so hostname checks on the client pass.
		File store = new File(Files.createTempDirectory("redeem").toFile(), "redeem.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", store.getPath(), "-storepass", "secret", "-keyalg", "RSA", "-validity", "2",
				"-dname", "CN=d1.appredeem.com", "-ext", "SAN=dns:d1.appredeem.com").inheritIO().start();
		// A non-zero exit fails here, before the code below tries to open a store that may not
		// exist.
		assertEquals(0, keytool.waitFor());
		// before any TLS context is made, since the default trust is read once
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		// Given only -storepass, keytool protects the key with the same password, so one password
		// opens the store, the trust settings and the key manager.
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keys.load(in, "secret".toCharArray());
		}
		// The same store is both the client's trust store and the server's key source, so the
		// certificate the server presents is one the client already trusts.
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "secret".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// Null trust managers and random source take the defaults; this context only has to
		// present the server's key.
		tls.init(kmf.getKeyManagers(), null, null);
		return tls;
	}

	@Test
	public void getRequestsReachTheServerAndRedeemEngagementIsSigned() throws Exception {
		// Copy-on-write because the handler adds from server threads while the test thread reads
		// sizes and entries.
		final List<String> requests = new CopyOnWriteArrayList<String>();
		// Shared by both servers, so the list holds requests in arrival order: the ping at index 0
		// and the redeem call at index 1.
		HttpHandler handler = exchange -> {
			requests.add(exchange.getRequestURI().toString());
			byte[] body = "line1\nline2".getBytes();
			// The exact body length is declared, so the response is sent with a fixed length and
			// ends when the stream closes.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		};
		// Port 0 lets the system pick a free port, read back later through getAddress().getPort();
		// backlog 0 takes the default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		// HTTPS on this machine: the hosts file of the tests points the redeem server here
		HttpsServer redeem = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		redeem.setHttpsConfigurator(new HttpsConfigurator(redeemServerTls()));
		redeem.createContext("/", handler);
		redeem.start();
		try {
			// The space in the query is passed raw; the expected path below shows it reaching the
			// server as %20.
			NetworkUtil.sendGetRequestToURL("http://127.0.0.1:" + server.getAddress().getPort() + "/ping?a=1&b=x y");
			// The response is only written to the log under the tag RG_GCM: with its lines joined,
			// so this log entry is how the test learns the asynchronous request has finished
			// before reading requests.
			Host.until(() -> ShadowLog.getLogsForTag("RG_GCM: ").stream().anyMatch(l -> l.msg.endsWith("Response From Server: line1line2")));
			assertEquals("/ping?a=1&b=x%20y", requests.get(0));

			// Digests are compared as 32-character strings, so the leading zeros of the first must
			// be kept; the second input has a non-ASCII character.
			assertEquals("0000000018e6137ac2caab16074784a6", AppRedeemSDK.md5("jk8ssl"));
			assertEquals("fb44af73417cf03c023d098e7f07c114", AppRedeemSDK.md5("Zo\u00eb"));
			// initialize hands the SDK the application before registerEngagement uses it.
			AppRedeemSDK.initialize(app);
			AppRedeemSDK.registerEngagement(5);
			// Size 2 means the ping plus the engagement call, so the index-1 read below is safe.
			Host.until(() -> requests.size() == 2);
			// Action 5 goes out as actionid=5 next to its own key actionidk, along with uuid, v,
			// appid and k.
			assertEquals("/redeem_android.php?uuid=na&v=2&appid=395f012d9c3de69df58fd49e73358728"
					+ "&k=B74431113433990EF3812E9D21D66248&actionid=5&actionidk=FFA7B7A9EE4E922AAE33166F7C009ABB", requests.get(1));
		} finally {
			// Stopped in finally so both ports, 443 included, are freed even when an assert fails.
			server.stop(0);
			redeem.stop(0);
		}
		// The trailing newline is dropped as well, giving ab and not ab plus a break.
		assertEquals("ab", NetworkUtil.readDataFromInputStream(new ByteArrayInputStream("a\nb\n".getBytes())));
	}
}
