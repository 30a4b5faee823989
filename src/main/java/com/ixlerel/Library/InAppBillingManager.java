/*
 * Bridges a Unity game to the in-app billing helper: static entry points called from the game
 * start work, and each reply goes back through UnityPlayer.UnitySendMessage to the object named by
 * handlerName. Init must run first, because it builds the singleton sInstance, whose constructor
 * creates mHelper, starts its asynchronous setup and, once setup succeeds, queries the inventory
 * into the shared static inventoryTemp. Each entry point starts a new thread that only posts its
 * work to the activity's UI thread, so calls return before any reply is sent. A purchase flows
 * from BuyItem through payload checking to consumeAsync and ConsumeListener, while getSignature
 * and getPurchaseString read whatever inventoryTemp last held.
 */
package com.ixlerel.Library;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.ixlerel.util.IabException;
import com.ixlerel.util.IabHelper;
import com.ixlerel.util.IabResult;
import com.ixlerel.util.Inventory;
import com.ixlerel.util.Purchase;
import com.ixlerel.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

/**
 * Holds one shared instance in sInstance; the static methods reach mHelper and handlerName through
 * it, so Init must run before any of them.
 */
public class InAppBillingManager {
	/**
	 * Set and cleared only by the mServiceConn callbacks.
	 */
	public IInAppBillingService mService;
	public IabHelper mHelper;
	/**
	 * Name of the Unity game object that receives every UnitySendMessage reply; Init overwrites it
	 * on each call, even when the instance already exists.
	 */
	public String handlerName;
	private static final String TAG = "InAppBillingManager";
	/**
	 * Static, so every instance and static method shares the one activity set by the constructor.
	 */
	static Activity activity;
	/**
	 * Holds the application context rather than the activity, set in the constructor.
	 */
	static Context context;
	
	public static InAppBillingManager sInstance;
	
	public static String[] androidItemProductIdentifierList = {
		"com.veldatro.discopanda.ruby1",
		"com.veldatro.discopanda.ruby2",
		"com.veldatro.discopanda.ruby3",
		"com.veldatro.discopanda.ruby4",
		"com.veldatro.discopanda.ruby5",
		"com.ixlerel.discopanda.ringringpandanew",
	};
	
	/**
	 * Tracks the billing service binder: onServiceConnected wraps the raw IBinder in the AIDL
	 * interface through Stub.asInterface, and onServiceDisconnected drops it so mService is null
	 * whenever the connection is gone.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, 
	      IBinder service) {
	       mService = IInAppBillingService.Stub.asInterface(service);
	   }
	};
	
	/**
	 * Last inventory snapshot, shared by all callers; written by mGotInventoryListener on success
	 * and by productQueryInventory, and read by getSignature and getPurchaseString; it stays null
	 * until a query succeeds.
	 */
	public static Inventory inventoryTemp;
	
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	   public void onQueryInventoryFinished(IabResult result,
	      Inventory inventory) {
	
		   Log.d(TAG, "Query inventory finished.");
	
		   // Is it a failure?
		   if (result.isFailure()) {
			   Log.d(TAG, "Failed to query inventory: " + result);
			   // On failure inventoryTemp keeps its previous value, so readers see the older
			   // snapshot or null.
			   return;
		   }
		   else
		   {
			   Log.d(TAG, "Query inventory was successful.");
			   inventoryTemp = inventory;
		   }    
	   }
	};
	
	/**
	 * Set to the latest purchase that passed BuyItem's checks, just before it is consumed.
	 */
	public static Purchase purchaseTemp = null;

	public InAppBillingManager(Activity activity) {
		Log.d(TAG, "Starting InApp Billing Manager");
		setActivity(activity);
		// The application context is what IabHelper and the account lookup receive.
		context = activity.getApplicationContext();
		
		// The same pattern appears in every entry point: a new thread posts to the UI thread, so
		// mHelper exists only after the posted task runs, not when the constructor returns.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Create the helper, passing it our context and the public key to verify signatures with
				        String base64PublicKey = "YOUR_BASE64_PUBLIC_KEY";
				        
				        mHelper = new IabHelper(context, base64PublicKey);
				        
				        // enable debug logging (for a production application, you should set this to false).
				        mHelper.enableDebugLogging(true, "Developer");
				        // Start setup. This is asynchronous and the specified listener
				        // will be called once setup completes.
				        
				        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				           public void onIabSetupFinished(IabResult result) {
				               Log.d(TAG, "Setup finished.");
				
				               if (!result.isSuccess()) {
				                   // Oh noes, there was a problem.
		                	   Log.d(TAG, "Problem setting up in-app billing: " + result);
				                   return;
				               }
		
				               // IAB is fully set up. Now, let's get an inventory of stuff we own.
				               Log.d(TAG, "Setup successful. Querying inventory.");
				               // Runs only after a successful setup; the result reaches
				               // inventoryTemp through mGotInventoryListener.
				               mHelper.queryInventoryAsync(mGotInventoryListener);
				           }
				        });
					}
				});
			}
		};

		Thread t = new Thread(r);
		t.start();
	}
	
	/**
	 * Creates the singleton only on the first call, so a later activityNew is not used, while
	 * handlerName is updated every time.
	 */
	public static void Init(Activity activityNew, String _handlerName) {
		if(sInstance == null) {
			sInstance = new InAppBillingManager(activityNew);
		}
		sInstance.handlerName = _handlerName;
	}
	
	/**
	 * Reports true without asking the helper or the service.
	 */
	public static boolean IsBillingSupported(){
		return true;
	}
	
	/**
	 * Takes product ids joined by '|' and replies with prices joined by '|' in the same order, one
	 * slot per id: for 'a|b|c' where only a and c have details the reply is 'PA||PC', and if only
	 * b has them it is '|PB|'.
	 */
	public static void GetProductDetail(String productIDJoinedString) {
		Log.d(TAG, "GetProductDetail");
		Runnable r = new Runnable() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {		
						try {
							// split takes a regular expression, so the pipe must be escaped; an
							// empty input yields one empty id.
							String[] productIDArray = productIDJoinedString.split("\\|");
							// get array from strings
							List<String> productIDList = Arrays.asList(productIDArray);
							if(productIDList == null)
								UnityPlayer.UnitySendMessage(sInstance.handlerName, "onGetProductDetail", "");
							
							// The returned inventory feeds hasDetails and getSkuDetails below; a
							// null inventory leaves every slot empty but keeps the separators.
							Inventory inventory = sInstance.mHelper.queryInventory(true, productIDList);
							
				            String productPriceJoinedString = "";
				            for (int i = 0; i < productIDList.size(); ++i) 
				            {
				            	String productID = productIDList.get(i);
				            	if(inventory != null && inventory.hasDetails(productID))
				            	{
				            		SkuDetails skuDetails = inventory.getSkuDetails(productID);
				            		if(i > 0) {
				            			productPriceJoinedString += "|";
				            		}
				            		productPriceJoinedString += skuDetails.getPrice();
				            	}
				            	else
				            	{
				            		if(i > 0) {
				            			productPriceJoinedString += "|";
				            		}
				            	}    
				            }
		                        UnityPlayer.UnitySendMessage(sInstance.handlerName, "onGetProductDetail", productPriceJoinedString);
						}catch (IabException e) {
		            		Log.e(TAG, e.toString());
		            		Log.d(TAG, "IAB Exception Called : IABManager - GetProductDetail");
		            		UnityPlayer.UnitySendMessage(sInstance.handlerName, "onGetProductDetail", "");
		            	}catch (IllegalStateException e) {
			            	Log.e(TAG, e.toString());
			            	Log.d(TAG, "IAB Exception Called : IABManager - GetProductDetail");
			            	UnityPlayer.UnitySendMessage(sInstance.handlerName, "onGetProductDetail", "");
		            	}catch(Exception e) {
			            	Log.e(TAG, e.toString());
			            	Log.d(TAG, "IAB Exception Called : IABManager - GetProductDetail");
			            	UnityPlayer.UnitySendMessage(sInstance.handlerName, "onGetProductDetail", "");
		            	}
					}
				});
			}
        };
            
        Thread t = new Thread(r);
        t.start();
	}
	
	/**
	 * Final step of a purchase: success sends onSuccessPurchaseProduct and failure sends
	 * onFailConsumeProduct, both carrying purchase.toString().
	 */
	public static IabHelper.OnConsumeFinishedListener ConsumeListener = new IabHelper.OnConsumeFinishedListener() {
	   public void onConsumeFinished(Purchase purchase, IabResult result) {
	
	      if (result.isSuccess()) {
	    	  Log.d(TAG, "Success Cosunming!");
	    	  UnityPlayer.UnitySendMessage(sInstance.handlerName, "onSuccessPurchaseProduct", purchase.toString());
	      }
	      else {
	    	  Log.d(TAG, "Error while consuming" + result);
	    	  UnityPlayer.UnitySendMessage(sInstance.handlerName, "onFailConsumeProduct", purchase.toString());
	      }
	   }
	};
	
	/**
	 * Starts the purchase flow for productId with request code 10001 and the given
	 * developerPayload; the outcome arrives later through Unity messages, and the returned false
	 * does not reflect it.
	 */
	public static boolean BuyItem(final String productId, final String developerPayload) {
		Log.d(TAG, "BuyItem");
		Runnable r = new Runnable() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
		        		try{
		        		sInstance.mHelper.launchPurchaseFlow(activity, productId, 10001, 
		        				   new IabHelper.OnIabPurchaseFinishedListener() {
		        				   public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		        				   {
		        					// Failures map to three replies: response -1005 sends
		        					// onFailedUserCanceled with an empty string, response 7 sends
		        					// it with 'alReadyOwned', and any other response sends
		        					// onFailedStatusCanceled.
		        					if(result.isFailure()){
		        					      Log.d(TAG, "Error purchasing: " + result);
		        					      if(result.getResponse() == -1005){
		        					    	  // User canceled.
		        					    	  UnityPlayer.UnitySendMessage(sInstance.handlerName, "onFailedUserCanceled", "");
		        					    	  return;
		        					      }
		        					      else if(result.getResponse() == 7){
		        					    	 Log.d(TAG, "Response 7 consume again : " + result);
		        					    	 UnityPlayer.UnitySendMessage(sInstance.handlerName, "onFailedUserCanceled", "alReadyOwned");
		        					    	 return;
		        					      }
		        					      UnityPlayer.UnitySendMessage(sInstance.handlerName, "onFailedStatusCanceled", "");
		        					      return;
		        					   }
		        						  // A purchase whose payload differs from the one sent is
		        						  // rejected before anything is reported or consumed;
		        						  // TextUtils.equals treats two nulls as equal.
		        						  if (purchase != null && !TextUtils.equals(purchase.getDeveloperPayload(), developerPayload)) {
			          					      Log.d(TAG, "Error purchasing. Authenticity verification failed.");
			          					      UnityPlayer.UnitySendMessage(sInstance.handlerName, "onFailedStatusCanceled", "");
			          					      return;
			          					  }
		        					  /*To get Signature*/
		        					   UnityPlayer.UnitySendMessage(sInstance.handlerName, "onSuccessPurchaseProduct_GetSignature", purchase.getSignature());
		        					   // Signature and purchase data reach the game before
		        					   // consuming, so they are sent even if the consume later
		        					   // fails.
		        					   UnityPlayer.UnitySendMessage(sInstance.handlerName, "onSuccessPurchaseProduct_GetPurchase", purchase.toString());
		        					   
		        					   Log.d(TAG, "Success Purchasing!");
		        					   purchaseTemp = purchase;
		        					   // Consuming lets the same product be bought again;
		        					   // ConsumeListener sends the last reply for this purchase.
		        					   sInstance.mHelper.consumeAsync(purchase, ConsumeListener);
		        				   }
		        				}, developerPayload); // set a developer payload here.
		        	   		}catch(IllegalStateException e){
				        		Log.e(TAG, e.toString());
				            	UnityPlayer.UnitySendMessage(sInstance.handlerName, "onFailedStatusCanceled", "");
				        	}
					} // End of run
				}); // End of runOnUIThread
			}
        };
            
        Thread t = new Thread(r);
        t.start();
		return false;
	}
	public static void ConsumeManually(String id) {
		// Re-queries the inventory; the id is not used
		Runnable r = new Runnable() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try{
							Log.d(TAG, "Consume Manually Called");
							// The async result replaces inventoryTemp only if the query succeeds,
							// and no Unity message is sent either way.
							sInstance.mHelper.queryInventoryAsync(sInstance.mGotInventoryListener);
						}catch(IllegalStateException e){
							Log.d(TAG, "Consume Manually Call Failed");
							Log.d(TAG, e.toString());
						}
					}
				});
			}
        }; 
        Thread t = new Thread(r);
        t.start();
	}
	/**
	 * Refreshes inventoryTemp for the given '|'-joined ids without replying to the game; on
	 * IabException inventoryTemp is left as it was.
	 */
	public static void productQueryInventory(String productIDJoinedString) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							String[] productIDArray = productIDJoinedString.split("\\|");
							// get array from strings
							List<String> productIDList = Arrays.asList(productIDArray);
							
							Inventory inventory = sInstance.mHelper.queryInventory(true, productIDList);
							inventoryTemp = inventory;
						} catch (IabException e) {
							e.printStackTrace();
						}
					}
				});
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
	/**
	 * Replies with only the owned ids joined by '|': for 'a|b|c' with a and c owned the reply is
	 * 'a|c', and with none owned, or on IabException, it is an empty string.
	 */
	public static void hasPurchasedItem(String productIDJoinedString) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							String[] productIDArray = productIDJoinedString.split("\\|");
							// get array from strings
							List<String> productIDList = Arrays.asList(productIDArray);
							if(productIDList == null)
								UnityPlayer.UnitySendMessage(sInstance.handlerName, "onHasPurchasedItem", "");
							
							Inventory inventory = sInstance.mHelper.queryInventory(true, productIDList);
							
				            String productPriceJoinedString = "";
				            for (int i = 0; i < productIDList.size(); ++i) 
				            {
				            	String productID = productIDList.get(i);
				            	if(inventory != null && inventory.hasPurchase(productIDList.get(i)))
				            	{
				            		if(productPriceJoinedString != "") {
				            			productPriceJoinedString += "|";
				            		}
				            		productPriceJoinedString += productID;
				            	}
				            }
				            UnityPlayer.UnitySendMessage(sInstance.handlerName, "onHasPurchasedItem", productPriceJoinedString);
		            	} catch (IabException e) {
							e.printStackTrace();
							UnityPlayer.UnitySendMessage(sInstance.handlerName, "onHasPurchasedItem", "");
						}	
					}
				});
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
	/**
	 * Reads only the cached inventoryTemp without querying, so the reply reflects the last
	 * successful query; the whole argument is looked up as one product id, and an id not owned
	 * there, or no inventory yet, gives an empty signature.
	 */
	public static void getSignature(final String productIDJoinedString) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String signature = "";
						if(inventoryTemp != null && inventoryTemp.hasPurchase(productIDJoinedString))
						{
							Purchase purchase = inventoryTemp.getPurchase(productIDJoinedString);
							signature = purchase.getSignature();
						}
						UnityPlayer.UnitySendMessage(sInstance.handlerName, "onGetSignature", signature);
					}
				});
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
	/**
	 * Same cache lookup as getSignature, replying with purchase.toString() or an empty string.
	 */
	public static void getPurchaseString(final String productIDJoinedString) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Purchase purchase = null;
						if(inventoryTemp != null && inventoryTemp.hasPurchase(productIDJoinedString))
							purchase = inventoryTemp.getPurchase(productIDJoinedString);
				        UnityPlayer.UnitySendMessage(sInstance.handlerName, "onGetPurchaseString", purchase != null ? purchase.toString() : "");
					}
				});
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
	/**
	 * The isThere argument is not read; the reply is the string 'true' or 'false' depending on
	 * whether any account of type com.google exists.
	 */
	public static void IsThereGoogleAccount(String isThere) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "Called Android Native : IsThereGoogleAccount");
						AccountManager manager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
				        Account[] accounts = manager.getAccountsByType("com.google");  
				        
				        if (accounts.length == 0) {  
				        	UnityPlayer.UnitySendMessage(sInstance.handlerName, "onIsThereGoogleAccount", "false");
				        }
				        else {
				        	UnityPlayer.UnitySendMessage(sInstance.handlerName, "onIsThereGoogleAccount", "true");
				        }
					}
				});
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
	
	public static Activity getActivity() {
		return activity;
	}

	public static void setActivity(Activity activityNew) {
		activity = activityNew;
	}
	
	private static final String PREFS_NAME = "CONSUME";
	private static final String DATA_TAG = "PURCHASE_TAG";
	private static final String CONSUME_TOKEN = "CONSUME_TOKEN";
	private static final String CONSUME_PACKAGE = "CONSUME_PACKAGE";
	private static SharedPreferences consumeData;
}
