/*
 * Wraps the billing service binder. startSetup binds it and, once isBillingSupported answers 0 for
 * version 3, sets mSetupDone; launchPurchaseFlow, queryInventory and the two async calls check
 * this flag through checkSetupDone. launchPurchaseFlow gets a buy intent, remembers the request
 * code and listener, and starts the store's screen; the hosting activity must then pass its result
 * to handleActivityResult, which parses and verifies the signed purchase before answering.
 * queryInventory blocks on the service and throws IabException, while queryInventoryAsync and
 * consumeAsync call the service on a new thread and post the listener call through mMainHandler.
 * dispose unbinds and clears the flag, so startSetup may run again.
 */
package com.ixlerel.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play Store's in-app billing service (version 3). startSetup binds the service; the
 * other calls need setup to have finished and throw IllegalStateException before that. Failures
 * come back as IabResults: a billing response code, or one of the negative codes below. The async
 * calls answer on the main thread.
 */
public class IabHelper {
	/**
	 * Codes the service itself returns; 0 is success, and 3 is also made here when no billing
	 * service can be bound.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * Negative codes the helper makes itself when there is no service code to pass on: a
	 * RemoteException, bad or unparsable data, a failed signature check, an intent that could not
	 * be sent, a cancelled buy screen, an unexpected result code, or a purchase with no token.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;

	/**
	 * The only item type sent with any service call, whether querying, buying or consuming.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";

	boolean mDebugLog = false;
	String mDebugTag = "IabHelper";
	/**
	 * Becomes true only after the service connects and reports version 3 support; dispose sets it
	 * back to false.
	 */
	boolean mSetupDone = false;
	Context mContext;
	/**
	 * Null until the service connects, and again after a disconnect or dispose.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	String mSignatureBase64;
	/**
	 * Both are set by launchPurchaseFlow and read by handleActivityResult to match the store's
	 * answer to the pending buy.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;
	/**
	 * Bound to the main looper, so the async calls answer on the main thread whatever thread they
	 * were started from.
	 */
	Handler mMainHandler = new Handler(Looper.getMainLooper());

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context holds the service binding, so the binding is not tied to
		// whichever context was passed in.
		mContext = ctx.getApplicationContext();
		// Not checked here; the key is decoded on each verifyPurchase, so a bad key shows up only
		// as purchases that fail verification.
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// A second setup without dispose in between throws rather than binding twice.
		if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// Only the binder is dropped; mSetupDone is left as it was.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device."));
					return;
				}
				try {
					// Any non-zero answer ends setup with that same code passed to the listener.
					int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"RemoteException while setting up in-app billing."));
					return;
				}
				// Set before the listener runs, so the listener can call the other methods
				// straight away.
				mSetupDone = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The intent is pinned to the Play Store package; when nothing answers it, setup fails at
		// once with code 3, and mServiceConn is nulled so dispose will not unbind a connection
		// that was never bound.
		serviceIntent.setPackage("com.android.vending");
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		} else {
			mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		// Unbinds only when a connection was bound; dropping the purchase listener makes
		// handleActivityResult return false for a buy screen that answers after dispose.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Opens the store's buy screen; its answer reaches handleActivityResult with requestCode.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		try {
			logDebug("Constructing buy intent for " + sku);
			// extraData travels with the buy as the developer payload, which Purchase later reads
			// from the purchase data.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			// The request code and listener are stored only once a good buy intent exists, so an
			// early failure leaves any earlier pending purchase untouched.
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// Nothing waits here; the store's answer arrives later through the activity's
			// onActivityResult with this requestCode.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Takes the buy screen's answer. Returns false when requestCode is not the purchase flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A different request code, or no purchase pending, returns false so the caller can handle
		// that result itself.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any answer, so the listener hears once per purchase flow and a repeated
		// result is ignored.
		mPurchaseListener = null;

		// Checked first, so a cancelled screen gives -1005 even when data is null.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
			return true;
		}
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		int responseCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		// Any result code other than OK and CANCELED gives -1006 without looking at the response
		// code.
		if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
					"Unknown purchase response."), null);
			return true;
		}
		// RESULT_OK with a non-zero store code hands that code on unchanged, e.g. a store code of
		// 1 reaches the listener as 1.
		if (responseCode != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
			return true;
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (purchaseData == null || dataSignature == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
			return true;
		}
		Purchase purchase;
		try {
			// Parsed before verification, so a failed check can still hand the listener the
			// Purchase and its sku.
			purchase = new Purchase(purchaseData, dataSignature);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			return true;
		}
		// The check runs on the exact text the store sent, which Purchase keeps unchanged as its
		// toString.
		if (!verifyPurchase(purchaseData, dataSignature)) {
			logDebug("Purchase signature verification FAILED for sku " + purchase.getSku());
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
					"Signature verification failed for sku " + purchase.getSku()), purchase);
			return true;
		}
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		return true;
	}

	/**
	 * The player's purchases whose signatures verify, and when querySkuDetails is set the store's
	 * details of them and of moreSkus.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		// Makes its service calls on the caller's thread; queryInventoryAsync runs it on a worker
		// thread instead.
		checkSetupDone("queryInventory");
		Inventory inv = new Inventory();
		try {
			// The null argument is the continuation token, so reading starts at the beginning of
			// the owned list; no token in the reply is followed.
			Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are paired by index: the i-th signature belongs to the i-th purchase
			// JSON. A purchase that fails verification is left out and logged, not reported as an
			// error.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
					inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
				} else {
					logDebug("Skipping owned purchase whose signature does not verify: " + purchaseDataList.get(i));
				}
			}

			if (querySkuDetails) {
				// Details are asked for every owned sku plus each of moreSkus not already listed;
				// e.g. owned [a] with moreSkus [a, b] asks for [a, b].
				ArrayList<String> skuList = new ArrayList<String>(inv.mPurchaseMap.keySet());
				if (moreSkus != null) {
					for (String sku : moreSkus) {
						if (!skuList.contains(sku)) skuList.add(sku);
					}
				}
				// With no skus at all the details call is skipped and the inventory holds
				// purchases only.
				if (!skuList.isEmpty()) {
					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
					Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
					response = getResponseCode(skuDetails);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						throw new IabException(response, "Error refreshing inventory (querying prices of items).");
					}
					// A details entry that is not valid JSON ends the whole query with -1002
					// through the catch below.
					for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
						inv.addSkuDetails(new SkuDetails(json));
					}
				}
			}
			return inv;
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
	}

	/**
	 * Passes true and null to queryInventory, so only owned skus get details; on failure the
	 * listener gets the exception's result and a null inventory.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		new Thread(new Runnable() {
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					inv = queryInventory(true, null);
				} catch (IabException ex) {
					result = ex.getResult();
				}
				final IabResult result_f = result;
				final Inventory inv_f = inv;
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result_f, inv_f);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// checkSetupDone throws on the caller's thread, but every later failure reaches the
		// listener through the handler instead of being thrown.
		checkSetupDone("consume");
		new Thread(new Runnable() {
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
				try {
					String token = purchase.getToken();
					// Null and empty tokens both give -1007 without calling the service.
					if (token == null || token.equals("")) {
						throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
					}
					int response = mService.consumePurchase(3, mContext.getPackageName(), token);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						throw new IabException(response, "Error consuming sku " + purchase.getSku());
					}
				} catch (IabException ex) {
					result = ex.getResult();
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
				}
				final IabResult result_f = result;
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result_f);
					}
				});
			}
		}).start();
	}

	void checkSetupDone(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	int getResponseCode(Bundle b) {
		// A bundle with no RESPONSE_CODE counts as 0, success.
		return b.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
	}

	/**
	 * Checks the store's SHA1withRSA signature of signedData against the public key this helper
	 * was given. A key or signature that cannot be read does not verify.
	 */
	boolean verifyPurchase(String signedData, String signature) {
		try {
			// The key is decoded and rebuilt on every call; nothing is cached between calls.
			byte[] keyBytes = Base64.decode(mSignatureBase64, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(mDebugTag, "Purchase signature could not be verified: " + e);
			return false;
		}
	}

	void logDebug(String msg) {
		// Only when enableDebugLogging turned it on; verifyPurchase logs its failures through
		// Log.e regardless.
		if (mDebugLog) Log.d(mDebugTag, msg);
	}
}
