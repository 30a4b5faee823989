/*
 * Stand-in for the Play Store's billing service. Google Play is not on this machine: this store
 * sells only the products it is told it has (sell), and the player pays for nothing. A buy screen
 * comes back cancelled, and a product is owned only when a test's own call says so (own). Runs and
 * tests register it with Robolectric for the billing bind intent, as the device would.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayStore extends IInAppBillingService.Stub {

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_DEVELOPER_ERROR = 5;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;
	private final Map<String, String> prices = new LinkedHashMap<String, String>();
	/** sku -> {purchase data, signature} */
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private String buyingSku;
	private String buyingPayload;
	private String buyingPackage;

	public PlayStore(Context context) {
		this.context = context;
	}

	/** The store has this product at this price. */
	public synchronized void sell(String sku, String price) {
		prices.put(sku, price);
	}

	/**
	 * A test's own call: the player owns this product, with the signature given. A product being
	 * bought gets the developer payload of its buy intent.
	 */
	public synchronized void own(String sku, String signature) {
		JSONObject data = new JSONObject();
		try {
			data.put("orderId", UUID.randomUUID().toString());
			data.put("packageName", sku.equals(buyingSku) ? buyingPackage : context.getPackageName());
			data.put("productId", sku);
			data.put("purchaseTime", System.currentTimeMillis());
			data.put("purchaseState", 0);
			data.put("developerPayload", sku.equals(buyingSku) ? buyingPayload : "");
			data.put("purchaseToken", UUID.randomUUID().toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		owned.put(sku, new String[] { data.toString(), signature });
	}

	/**
	 * What the buy screen of the last buy intent gives back: the purchase when the product is now
	 * owned, else the player cancelled.
	 */
	public synchronized Intent buyResult() {
		Intent data = new Intent();
		String[] purchase = owned.get(buyingSku);
		if (purchase == null) {
			data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
		} else {
			data.putExtra("RESPONSE_CODE", RESULT_OK);
			data.putExtra("INAPP_PURCHASE_DATA", purchase[0]);
			data.putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
		}
		buyingSku = null;
		return data;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only "inapp" is supported here; Play's service also supports "subs".
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle answer = new Bundle();
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus == null) {
			answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			return answer;
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus) {
			String price = prices.get(sku);
			if (price != null) {
				// Details carry only productId, type and price; Play also sends title, description
				// and price_amount_micros.
				details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"inapp\",\"price\":"
						+ JSONObject.quote(price) + "}");
			}
		}
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle answer = new Bundle();
		if (!prices.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
		} else if (owned.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
		} else {
			buyingSku = sku;
			buyingPayload = developerPayload;
			buyingPackage = packageName;
			Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
			answer.putInt("RESPONSE_CODE", RESULT_OK);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> entry : owned.entrySet()) {
			skus.add(entry.getKey());
			data.add(entry.getValue()[0]);
			signatures.add(entry.getValue()[1]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String[]> entry : owned.entrySet()) {
			try {
				if (new JSONObject(entry.getValue()[0]).getString("purchaseToken").equals(purchaseToken)) {
					owned.remove(entry.getKey());
					return RESULT_OK;
				}
			} catch (JSONException e) {
				return RESULT_DEVELOPER_ERROR;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}
