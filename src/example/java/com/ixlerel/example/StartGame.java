package com.ixlerel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;

import com.android.vending.billing.PlayStore;
import com.appsflyer.AppsFlyerLib;
import com.ixlerel.DiscoPanda.MainActivity;
import com.ixlerel.Host;
import com.ixlerel.Library.InAppBillingManager;
import com.ixlerel.Library.LCAndroid;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Starts the game as Android does, from the launcher entry of the manifest, under Robolectric,
 * then plays the Unity engine's part: it calls plug-ins by name as the game's scripts do and prints
 * what came back. Run it with: mvn -B -q test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();

		// The device has the Play Store, which sells one product.
		PlayStore playStore = Host.installPlayStore();
		// Only gems.small has a price, so it is the product the buy flow below can be offered.
		playStore.sell("gems.small", "$0.99");

		// Like a device, Wi-Fi has scanned and found no access point.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<ScanResult>());

		// The launcher entry of the manifest picks the activity. Without one this intent is null
		// and the next line throws.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("launcher: " + launch.getComponent().getClassName());
		// setup() runs create, start and resume, so start-up work is done before the checks below.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		System.out.println("first run flag: " + app.getSharedPreferences("adPopcorn", 0).getInt("FirstRun", 0));
		// Takes the first started service off the queue; null means start-up started none.
		Intent register = shadowOf(app).getNextStartedService();
		System.out.println("C2DM registration request: " + register.getAction() + " to " + register.getPackage()
				+ ", sender " + register.getStringExtra("sender"));
		System.out.println("tracking launches: " + AppsFlyerLib.launches);
		ViewGroup content = activity.findViewById(android.R.id.content);
		System.out.println("Unity player: " + content.getChildAt(0).getClass().getName() + " in "
				+ UnityPlayer.currentActivity.getClass().getName());

		// The game's scripts call the plug-ins.
		LCAndroid lcAndroid = new LCAndroid();
		lcAndroid.init();
		System.out.println("LCAndroid.GetDeviceInfo: " + lcAndroid.GetDeviceInfo());
		System.out.println("LCAndroid.checkNetwork: " + lcAndroid.checkNetwork());
		InAppBillingManager.Init(activity, "IAPManager");
		// Init answers asynchronously, so GetProductDetail waits until the inventory has arrived.
		Host.until(() -> InAppBillingManager.inventoryTemp != null);
		InAppBillingManager.GetProductDetail("gems.small|gems.large");
		Host.unity("onGetProductDetail");
		InAppBillingManager.BuyItem("gems.small", "payload");
		// The activity result below passes 10001. It has to be the request code the buy screen was
		// launched with, or handleActivityResult ignores it.
		Host.until(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
		// The player leaves the store's buy screen without paying.
		activity.onActivityResult(10001, android.app.Activity.RESULT_CANCELED, playStore.buyResult());
		Host.unity("onFailedUserCanceled");

		// Each message is object, method and argument, in the order sent.
		for (String[] m : UnityPlayer.messages) {
			System.out.println("Unity was told: " + m[0] + "." + m[1] + "(\"" + m[2] + "\")");
		}
	}

}
