/*
 * Keeps a one-time purchase flag in the app's private preferences by talking to the Play billing
 * service. A caller binds through checkPayment or startPayment. When onServiceConnected fires, the
 * stored action picks one of two operations: a background query of owned items, or a purchase flow
 * launched from an activity. The purchase result comes back through the activity's own result
 * handler, which must pass it to the static onActivityResult here so readPaymentData can set the
 * flag. isPaymentComplete and askDisableAds only read that flag and the reminder counters from the
 * same preferences file.
 */
package com.example.greatbritain.payments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.ViewConfiguration;

import com.android.vending.billing.IInAppBillingService;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsUtil {

	/**
	 * Preferences file holding the purchase flag and the ad reminder counters.
	 */
	private static final String SETTINGS_FILE = "app_settings";

	private Activity mActivityForResult;
	
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected; disconnect checks it
	 * before unbinding.
	 */
	IInAppBillingService mService;
	Context mContext;
	/**
	 * Set by connect and read when the service connects to decide which operation runs.
	 */
	private int mAction;
	private static int ACTION_GET = 1;
	private static int ACTION_BUY = 2;
	
	private OnPaymentCallback onPaymentCallback;

	private static final int PURCHASE_REQUEST_ID = 555;	
	private static final String PAYMENT_TAG="buy_noads_example";
	
	public PaymentsUtil(Context context) {
		mAction = ACTION_GET;
		mContext = context;
	}

	/**
	 * Binding is asynchronous, so the requested operation starts here rather than in connect.
	 */
	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
			if (mAction == ACTION_GET) {
				getItems();
			} else {
				buyItem();
			}
		}
	};

	/**
	 * Runs off the main thread through getItems and walks the owned-item list, recording the flag
	 * when the configured product is found. It then unbinds whether or not the query succeeded.
	 */
	private Runnable getItemsThread = new Runnable() {
		@Override
		public void run() {
			try {
				Bundle ownedItems = mService.getPurchases(3,
						mContext.getPackageName(), "inapp", null);
				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response == 0) {
					ArrayList<String> ownedSkus = ownedItems
							.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					for (int i = 0; i < ownedSkus.size(); ++i) {						
						if (ownedSkus.get(i).equals(PAYMENT_TAG)) {
							SharedPreferences pref = mContext.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
							// Writes only when the key is absent, so any value already stored is
							// left as it is.
							if (!pref.contains(PAYMENT_TAG)) {								
						    	pref.edit().putBoolean(PAYMENT_TAG, true).commit();							
							}
							if (onPaymentCallback != null && mAction == ACTION_BUY) {
								onPaymentCallback.onPaymentSuccess();
							}
						}						
					}					
				}

			} catch (RemoteException e) {
				e.printStackTrace();
			}
			onOperationComplete();
		}
	};

	/**
	 * Stores the action before binding so onServiceConnected sees it.
	 */
	public void connect(int actionType) {
		mAction = actionType;
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		mContext.bindService(serviceIntent, mServiceConn,
				Context.BIND_AUTO_CREATE);
	}

	public void disconnect() {
		if (mService != null) {
			mContext.unbindService(mServiceConn);
		}
	}

	private void onOperationComplete() {
		disconnect();
	}
	
	/**
	 * Each call makes a fresh helper that owns its own binding and unbinds itself when the query
	 * thread finishes.
	 */
	public static void checkPayment(Activity activity, OnPaymentCallback onCallback) {		
		turnOnThreeDotMenuHack(activity);
		PaymentsUtil paymentHelper = new PaymentsUtil(activity);		
		paymentHelper.onPaymentCallback = onCallback;
		paymentHelper.connect(ACTION_GET);		
	}

	public static boolean isPaymentComplete(Context context) {
		return context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE).getBoolean(PAYMENT_TAG, false);
		
	}
	
	public static void startPayment(Activity activity) {
		PaymentsUtil paymentHelper = new PaymentsUtil(activity);
		paymentHelper.connect(ACTION_BUY);
		// Assigned after connect, which works because buyItem runs later from onServiceConnected
		// and needs this activity to launch the purchase screen.
		paymentHelper.mActivityForResult = activity; 
	}

	public void getItems() {		
		new Thread(getItemsThread).start();
	}

	public void buyItem() {
		try {
			// Seconds since the epoch, sent in the request payload together with the product id.
			long timestamp = System.currentTimeMillis() / 1000;
			JSONObject requestData = new JSONObject()
					.put("skuID", PAYMENT_TAG)
					.put("local_timestamp", timestamp);
			
			Bundle buyIntentBundle =mService.getBuyIntent(3, mContext.getPackageName(), PAYMENT_TAG, "inapp", requestData.toString());
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The result returns to the activity with request code PURCHASE_REQUEST_ID, which
			// onActivityResult filters on.
			mActivityForResult.startIntentSenderForResult(pendingIntent.getIntentSender(),
				   PURCHASE_REQUEST_ID, new Intent(), 0, 0, 0);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void onActivityResult(Context context, int requestCode, int resultCode, Intent data,
			OnPaymentCallback onCallback) {
		// Every other request code and every non-OK result is ignored, so a cancelled purchase
		// leaves the flag untouched.
		if (requestCode == PURCHASE_REQUEST_ID) {
			if (resultCode == Activity.RESULT_OK) {				
				new PaymentsUtil(context).readPaymentData(data, onCallback);
				
			}
		}
		
	}
	
	private void readPaymentData(Intent data, OnPaymentCallback onCallback) {
		// With these empty defaults the JSON parse below throws, so a result without purchase data
		// sets no flag and calls no callback.
		String purchaseData = "";
		String dataSignature = "";

		if (data.hasExtra("INAPP_PURCHASE_DATA")) {
			purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		}

		if (data.hasExtra("INAPP_DATA_SIGNATURE")) {
			dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		}
		
		Log.d(mContext.getPackageName(), "payment data received");

		try {
			JSONObject jo = new JSONObject(purchaseData);
			// throws if the purchase data has no product id
			jo.getString("productId");
			SharedPreferences pref = mContext.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			// The flag is committed before onCallback runs, so the callback already sees the
			// payment as complete.
			editor.putBoolean(PAYMENT_TAG, true);
			editor.commit();
			onCallback.onPaymentSuccess();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	public static interface OnPaymentCallback {
		public void onPaymentSuccess();
	}

	/**
	 * Uses reflection to clear a private ViewConfiguration field so the overflow menu is shown;
	 * any failure is swallowed.
	 */
	public static void turnOnThreeDotMenuHack(Activity activity) {
	    try {
	        ViewConfiguration config = ViewConfiguration.get(activity);
	        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	        if (menuKeyField != null) {
	            menuKeyField.setAccessible(true);
	            menuKeyField.setBoolean(config, false);
	        }
	    } catch (Exception ex) {
	        // presumably, not relevant
	    }
	}
	
	public static void askDisableAds(final Activity activity) {
		SharedPreferences pref = activity.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
		// The counter allows two silent starts while unpaid: 0 becomes 1, then 2. On the third
		// start the ask flag is set and the dialog shows, and it never shows again after that.
		if (!isPaymentComplete(activity) && !pref.getBoolean("ads.ask.disable", false)) {
			int appStarts = pref.getInt("ads.reminder", 0);
			if(appStarts<2)pref.edit().putInt("ads.reminder", ++appStarts).commit();
			else {
				pref.edit().putBoolean("ads.ask.disable", true).commit();
				remindBuy(activity);
			}			
		}
	}
	
	/**
	 * The positive button starts a purchase; the negative button only closes the dialog.
	 */
	public static void remindBuy(final Activity activity) {
		AlertDialog.Builder adb = new AlertDialog.Builder(activity).setTitle("Реклама").setMessage("Не желаете ли вы отключить рекламу в приложении?")
		   .setCancelable(false).setNegativeButton("Нет", null).setPositiveButton("Отключить", new DialogInterface.OnClickListener() {

		       @Override
		       public void onClick(DialogInterface dialog, int which) {		        
		        PaymentsUtil.startPayment(activity);		        
		       }
		      });
		    adb.show();
	}
}
