/*
 * Wraps the Play Store in-app billing service (API version 3, one-time "inapp" products) for a
 * Unity game, and reports each outcome to Unity through UnitySendMessage on the GameObject named
 * at construction. The constructor binds to the service asynchronously, and mService stays null
 * until onServiceConnected runs, so BuyItem, CheckOwnedItems and isItemPurchased return early
 * before then. BuyItem launches the store's purchase screen, and the hosting activity must pass
 * that result back to OnActivityResult, which hands the purchase to confirm. Owned purchases found
 * by CheckOwnedItems go through the same confirm path, while Consume reports its own success or
 * failure.
 */
package com.britera.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleInApp
{
	private final static String TAG = GoogleInApp.class.getSimpleName();

	// 상품 구입이 완료 된 경우
	private static final int BILLING_RESPONSE_RESULT_OK = 0;

	// 이미 소유 했어요
	private final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	// API VERSION
	private final static int API_VERSION = 3;

	// SKU TYPE
	private static final String TYPE_INAPP = "inapp";
	private static final String TYPE_SUBS = "subs";

	// Bundle key
	private static final String RESPONSE_CODE				= "RESPONSE_CODE";
	private static final String RESPONSE_BUY_INTENT			= "BUY_INTENT";
	private static final String RESPONSE_INAPP_ITEM_LIST	= "INAPP_PURCHASE_ITEM_LIST";
	private static final String RESPONSE_INAPP_DATA_LIST	= "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST	= "INAPP_DATA_SIGNATURE_LIST";

	// Unity callback
	final static String BILLING_SUPPORTED_CALLBACK		= "OnBillingSupported";
	final static String BILLING_NO_SUPPORTED_CALLBACK	= "OnBillingNotSupported";
	final static String PURCHASE_SUCCEEDED_CALLBACK		= "OnPurchaseSucceeded";
	final static String CONSUME_SUCCEEDED_CALLBACK		= "OnConsumeSucceeded";
	final static String CONSUME_FAILED_CALLBACK			= "OnConsumeFailed";
	final static String SKU_DETAIL_CALLBACK				= "OnSkuDetail";

	/**
	 * Remote billing interface, assigned in onServiceConnected and cleared in
	 * onServiceDisconnected, so null means not yet bound or connection lost.
	 */
	private IInAppBillingService mService;
	private final Activity mActivity;
	/**
	 * Name of the Unity GameObject that receives every callback message from this instance.
	 */
	private final String mCallbackName;

	private final ServiceConnection mServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mService = IInAppBillingService.Stub.asInterface(service);
			try
			{
				// Support is checked only for one-time products; Unity gets OnBillingSupported
				// only when the answer is OK and a callback name was given.
				int ret = mService.isBillingSupported(API_VERSION, mActivity.getPackageName(), TYPE_INAPP);
				if (ret == BILLING_RESPONSE_RESULT_OK && mCallbackName != null)
				{
					UnityPlayer.UnitySendMessage(mCallbackName, BILLING_SUPPORTED_CALLBACK, "");
				}
			}
			catch (RemoteException e)
			{
				UnityPlayer.UnitySendMessage(mCallbackName, BILLING_NO_SUPPORTED_CALLBACK, e.getLocalizedMessage());

				Log.e(TAG, e.getMessage() + "", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			mService = null;
		}
	};

	public GoogleInApp(Activity activity, String callbackName)
	{
		mActivity = activity;
		mCallbackName = callbackName;

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// setPackage makes the intent explicit, which bindService requires on Android 5.0 and
		// later, and ties the binding to the Play Store package.
		serviceIntent.setPackage("com.android.vending");
		mActivity.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	public void GetSkuDetails(final String skus)
	{
		// The remote query runs on a new thread so the caller returns at once; results arrive
		// later as one Unity message per product.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// An empty string sends nothing to Unity.
				if (skus.length() == 0)
				{
					return;
				}

				final ArrayList<String> skuList = new ArrayList<String>();
				// Ids are separated by '|' and empty pieces are dropped, so "a||b|" becomes [a,
				// b].
				String[] ids = skus.split("\\|");
				for (String sku : ids)
				{
					if (sku.length() > 0)
					{
						skuList.add(sku);
					}
				}

				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

				Bundle skuDetails;
				try
				{
					skuDetails = mService.getSkuDetails(API_VERSION, mActivity.getPackageName(), TYPE_INAPP, querySkus);
				}
				catch (RemoteException e)
				{
					Log.e(TAG, "getSkuDetails: " + e.getMessage());
					return;
				}

				int response = skuDetails.getInt(RESPONSE_CODE);
				if (response == BILLING_RESPONSE_RESULT_OK)
				{
					ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
					for (String thisResponse : responseList)
					{
						try
						{
							JSONObject object = new JSONObject(thisResponse);
							String sku = object.getString("productId");
							String title = object.getString("title");
							String price = object.getString("price");
							String currency_code = object.getString("price_currency_code");
							String desc = object.getString("description");
							// Fields are joined with '|' in a fixed order (id, title, price,
							// currency code, description), and Unity must split them in the same
							// order.
							String info = sku + "|" + title + "|" + price + "|" + currency_code + "|" + desc;
							UnityPlayer.UnitySendMessage(mCallbackName, SKU_DETAIL_CALLBACK, info);
						}
						catch (JSONException e)
						{
							// A malformed entry is skipped; the remaining products are still
							// reported.
							Log.e(TAG, "getSkuDetails:" + e.getMessage());
						}
					}
				}
			}
		}).start();
	}

	public void BuyItem(String sku, String payload)
	{
		Log.e(TAG, "BuyItem sku=" + sku + " payload=" + payload);

		if (mService == null)
		{
			return;
		}

		// Sends any purchases already owned to Unity before asking for a new one, so a purchase
		// not yet consumed is delivered again through OnPurchaseSucceeded.
		CheckOwnedItems();

		try
		{
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mActivity.getPackageName(), sku, TYPE_INAPP, payload);
			int responseCode = getResponseCodeFromBundle(buyIntentBundle);
			if (responseCode == BILLING_RESPONSE_RESULT_OK)
			{
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				// The result comes back to the activity's onActivityResult under request code
				// RESPONSE_CODE_IAP_PURCHASE_DONE, which UnityPlugin forwards to OnActivityResult.
				mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), UnityPlugin.RESPONSE_CODE_IAP_PURCHASE_DONE,
				        new Intent(), 0, 0, 0);
			}
			else if (responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
			{
				// An owned item blocks the purchase, so the owned purchases are sent to Unity
				// again instead.
				CheckOwnedItems();
			}
		}
		catch (RemoteException e1)
		{
			Log.e(TAG, e1.getMessage() + "", e1);
		}
		catch (IntentSender.SendIntentException e1)
		{
			Log.e(TAG, e1.getMessage() + "", e1);
		}
	}

	public void Consume(String token)
	{
		Log.e(TAG, "Consume token=" + token);

		// Any exception is only logged, and Unity then receives neither consume callback; both
		// callbacks carry the token back.
		try
		{
			int res = mService.consumePurchase(API_VERSION, mActivity.getPackageName(), token);
			if (res == BILLING_RESPONSE_RESULT_OK)
			{
				UnityPlayer.UnitySendMessage(mCallbackName, CONSUME_SUCCEEDED_CALLBACK, token);
			}
			else
			{
				UnityPlayer.UnitySendMessage(mCallbackName, CONSUME_FAILED_CALLBACK, token);
			}
		}
		catch (Exception e1)
		{
			Log.e(TAG, "no consumed:" + token);
		}
	}

	public void CheckOwnedItems()
	{
		if (mService == null)
		{
			return;
		}

		try
		{
			Bundle ownedItems = mService.getPurchases(API_VERSION, mActivity.getPackageName(), TYPE_INAPP, null);

			int responseCode = getResponseCodeFromBundle(ownedItems);
			if (responseCode == BILLING_RESPONSE_RESULT_OK)
			{
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_DATA_LIST);
				ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
				
				// The data and signature lists are parallel: entry i of each belongs to the same
				// purchase.
				for (int i = 0; i < purchaseDataList.size(); ++i)
				{
					String purchaseData = purchaseDataList.get(i);
					String signature = signatureList.get(i);

					confirm(purchaseData, signature);
				}
			}
		}
		catch (RemoteException e)
		{
			Log.e(TAG, "CheckOwnedItems:" +e.getMessage());
		}
	}

	public void dispose()
	{
		if (mServiceConnection != null)
		{
			mActivity.unbindService(mServiceConnection);
		}
	}

	/**
	 * Looks up the sku in the owned-id list from a fresh getPurchases call; it returns false when
	 * unbound, on a non-OK code or on a remote error.
	 */
	public boolean isItemPurchased(String sku)
	{
		boolean bought = false;
		if (mService == null)
		{
			return bought;
		}

		try
		{
			Bundle ownedItems = mService.getPurchases(API_VERSION, mActivity.getPackageName(), TYPE_INAPP, null);

			int responseCode = getResponseCodeFromBundle(ownedItems);
			if (responseCode == BILLING_RESPONSE_RESULT_OK)
			{
				ArrayList<String> ownedSkus = ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);

				bought = ownedSkus.contains(sku);
			}
		}
		catch (RemoteException e)
		{
			Log.e(TAG, e.getMessage() + "", e);
		}

		return bought;
	}

	/**
	 * The response code may be boxed as Integer or Long. An absent code counts as OK and a Long is
	 * narrowed to int. Any other type throws an unchecked exception that the callers'
	 * RemoteException handlers do not catch.
	 */
	private static int getResponseCodeFromBundle(Bundle b)
	{
		Object code = b.get(RESPONSE_CODE);
		if (code == null)
		{
			return BILLING_RESPONSE_RESULT_OK;
		}
		else if (code instanceof Integer)
		{
			return ((Integer)code).intValue();
		}
		else if (code instanceof Long)
		{
			return (int)((Long)code).longValue();
		}
		else
		{
			throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
		}
	}

	public void OnActivityResult(int resultCode, Intent data)
	{
		Log.e(TAG, "OnActivityResult resultCode=" + resultCode);

		// The response code is only logged; the decision rests on resultCode alone.
		int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		Log.e(TAG, "responseCode=" + responseCode);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		Log.e(TAG, "purchaseData=" + purchaseData + " signature=" + signature);

		// Only RESULT_OK passes the purchase on, with the data and signature extras forwarded as
		// received.
		if (resultCode == Activity.RESULT_OK)
		{
			confirm(purchaseData, signature);
		}
	}

	/**
	 * Packs the purchase JSON and its signature into one object with keys purchaseData and
	 * signature, and sends it as OnPurchaseSucceeded; new and already-owned purchases share this
	 * callback.
	 */
	void confirm(String purchaseData, String signature)
	{
		JSONObject jo = new JSONObject();
		try
		{
			jo.put("purchaseData", purchaseData);
			jo.put("signature", signature);
			UnityPlayer.UnitySendMessage(mCallbackName, PURCHASE_SUCCEEDED_CALLBACK, jo.toString());
		}
		catch (JSONException e)
		{
			Log.e(TAG, e.getLocalizedMessage());
		}
	}
}
