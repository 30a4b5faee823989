/*
 * Tests InAppBillingManager's static, Unity-facing calls against a fake Play Store bound through
 * Host.installPlayStore. Each call answers by sending a message to UnityPlayer, which Host.unity
 * waits for and returns. Purchases request the store's buy screen as an intent sender on the
 * activity and come back through MainActivity.onActivityResult. The manager's static state
 * survives between tests, so setUp clears it before launching a fresh activity.
 */
package com.ixlerel.Library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.android.vending.billing.PlayStore;
import com.ixlerel.DiscoPanda.MainActivity;
import com.ixlerel.Host;
import com.ixlerel.util.Inventory;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingManagerTest {

	private MainActivity activity;

	@Before
	public void setUp() {
		// Without this reset the singleton and inventory from an earlier test would be reused and
		// the inventory waits would pass at once.
		InAppBillingManager.sInstance = null;
		InAppBillingManager.inventoryTemp = null;
		UnityPlayer.messages.clear();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private PlayStore initWithStore() {
		PlayStore store = Host.installPlayStore();
		// Three products, a, b and c, priced $1, $2 and $3.
		store.sell("a", "$1");
		store.sell("b", "$2");
		store.sell("c", "$3");
		InAppBillingManager.Init(activity, "IAP");
		// Init queries the inventory asynchronously; a non-null inventoryTemp marks that the query
		// has finished.
		Host.until(() -> InAppBillingManager.inventoryTemp != null);
		return store;
	}

	/** Unity buys; waits for the store's buy screen to open. */
	private void buyItem(String sku) {
		// Compared by identity with the previous request, so a second buy in one test waits for
		// its own screen and not the first one's.
		final Object before = shadowOf(activity).getLastIntentSenderRequest();
		InAppBillingManager.BuyItem(sku, "payload-1");
		Host.until(() -> shadowOf(activity).getLastIntentSenderRequest() != before);
	}

	@Test
	public void initQueriesInventoryAndPricesJoinWithEmptyPlacesForUnknownProducts() {
		initWithStore();
		// Unknown products keep their places as empty fields, so x|a|x|c gives |$1||$3 with the
		// separators unchanged.
		InAppBillingManager.GetProductDetail("x|a|x|c");
		assertEquals("|$1||$3", Host.unity("onGetProductDetail"));
	}

	@Test
	public void withoutBillingServiceSetupFailsAndBuyingIsRefused() {
		InAppBillingManager.Init(activity, "IAP");
		// Without a store, the helper still gets created; waiting on mHelper means setup has run
		// and failed before the buy.
		Host.until(() -> InAppBillingManager.sInstance.mHelper != null);
		InAppBillingManager.BuyItem("a", "payload");
		// The refused buy reports onFailedStatusCanceled with an empty message, and the inventory
		// stays null because no query succeeded.
		assertEquals("", Host.unity("onFailedStatusCanceled"));
		assertNull(InAppBillingManager.inventoryTemp);
	}

	@Test
	public void buyItemCancelledUnverifiedAlreadyOwned() {
		PlayStore store = initWithStore();

		buyItem("a");
		// A cancelled result reaches Unity as onFailedUserCanceled with an empty message.
		activity.onActivityResult(10001, Activity.RESULT_CANCELED, store.buyResult());
		assertEquals("", Host.unity("onFailedUserCanceled"));

		// The player pays; the store signs the purchase, but not with the key this game trusts.
		buyItem("b");
		store.own("b", "c2lnbmF0dXJl");
		activity.onActivityResult(10001, Activity.RESULT_OK, store.buyResult());
		assertEquals("", Host.unity("onFailedStatusCanceled"));
		// A purchase that fails verification is not kept.
		assertNull(InAppBillingManager.purchaseTemp);

		// Host.unity returns the last matching message, and the earlier empty onFailedUserCanceled
		// would match, so the list is cleared first.
		UnityPlayer.messages.clear();
		InAppBillingManager.BuyItem("b", "payload-1");
		// The store now owns b, so the buy is refused at once with alReadyOwned and no buy screen.
		assertEquals("alReadyOwned", Host.unity("onFailedUserCanceled"));
	}

	@Test
	public void ownedItemsWhoseSignaturesDoNotVerifyAreNotOwned() {
		PlayStore store = initWithStore();
		store.own("a", "c2lnLWE=");
		store.own("c", "c2lnLWM=");
		// Consuming and querying each replace inventoryTemp with a new object, so the identity
		// checks below tell when each has finished.
		final Inventory first = InAppBillingManager.inventoryTemp;
		InAppBillingManager.ConsumeManually("a");
		Host.until(() -> InAppBillingManager.inventoryTemp != first);
		final Inventory second = InAppBillingManager.inventoryTemp;
		InAppBillingManager.productQueryInventory("c");
		Host.until(() -> InAppBillingManager.inventoryTemp != second);

		// a and c are owned with signatures that don't verify and b is not owned, so every answer
		// is an empty string.
		InAppBillingManager.hasPurchasedItem("a|b|c");
		assertEquals("", Host.unity("onHasPurchasedItem"));
		InAppBillingManager.getSignature("a");
		assertEquals("", Host.unity("onGetSignature"));
		InAppBillingManager.getPurchaseString("c");
		assertEquals("", Host.unity("onGetPurchaseString"));
	}

	@Test
	public void isThereGoogleAccountFollowsTheDeviceAccounts() {
		initWithStore();
		InAppBillingManager.IsThereGoogleAccount("");
		// No Google account is on the device yet.
		assertEquals("false", Host.unity("onIsThereGoogleAccount"));
		shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
		// Cleared so the earlier false cannot be returned for the second call.
		UnityPlayer.messages.clear();
		InAppBillingManager.IsThereGoogleAccount("");
		assertEquals("true", Host.unity("onIsThereGoogleAccount"));
	}
}
