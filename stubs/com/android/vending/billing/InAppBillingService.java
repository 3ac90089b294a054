package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for Google Play's in-app billing service (API 3), which only a device with Play has.
 * It sells the products put on sale and records their purchases in this process; its purchase screen
 * answers unpaid.
 */
public class InAppBillingService extends IInAppBillingService.Stub
{
	static InAppBillingService running;

	private final Context context;
	private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> purchases = new LinkedHashMap<String, JSONObject>();
	private int orders;
	public boolean paid;

	public InAppBillingService(Context context)
	{
		this.context = context;
		running = this;
	}

	/** Puts a product on sale: "sku|title|price|currency|description". */
	public void sell(String product)
	{
		String[] p = product.split("\\|", -1);
		products.put(p[0], new JSONObject(Map.of("productId", p[0], "title", p[1], "price", p[2],
				"price_currency_code", p[3], "description", p[4])));
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException
	{
		// Unlike Play, this answers 0 only for "inapp" at API 3, so subscriptions never count as
		// supported.
		return apiVersion == 3 && type.equals("inapp") ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if (products.containsKey(sku))
			{
				details.add(products.get(sku).toString());
			}
		}
		Bundle answer = answer(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if (!products.containsKey(sku))
		{
			return answer(4);
		}
		for (JSONObject purchase : purchases.values())
		{
			if (purchase.optString("productId").equals(sku))
			{
				return answer(7);
			}
		}
		Intent screen = new Intent(context, PurchaseScreen.class).putExtra("packageName", packageName)
				.putExtra("sku", sku).putExtra("payload", developerPayload);
		Bundle answer = answer(0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (JSONObject purchase : purchases.values())
		{
			skus.add(purchase.optString("productId"));
			data.add(purchase.toString());
			signatures.add(sign(purchase.toString()));
		}
		Bundle answer = answer(0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return purchases.remove(purchaseToken) != null ? 0 : 8;
	}

	private static Bundle answer(int responseCode)
	{
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", responseCode);
		return answer;
	}

	private static String sign(String data)
	{
		// Unlike Play, which signs purchase data with the app's RSA key, this gives Base64 of the
		// data's SHA-256 digest, which no public key verifies.
		try
		{
			return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes()), Base64.NO_WRAP);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The purchase screen that BUY_INTENT opens: unpaid it cancels; paid it records the purchase. */
	public static class PurchaseScreen extends Activity
	{
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			Intent answer = new Intent().putExtra("RESPONSE_CODE", running.paid ? 0 : 1);
			if (running.paid)
			{
				String token = UUID.randomUUID().toString();
				// Unlike Play's purchase data, this JSON has no purchaseState field.
				JSONObject purchase = new JSONObject(Map.of("orderId", "GPA." + ++running.orders,
						"packageName", getIntent().getStringExtra("packageName"), "productId", getIntent().getStringExtra("sku"),
						"purchaseTime", System.currentTimeMillis(), "developerPayload", getIntent().getStringExtra("payload"),
						"purchaseToken", token));
				running.purchases.put(token, purchase);
				answer.putExtra("INAPP_PURCHASE_DATA", purchase.toString()).putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
			}
			setResult(running.paid ? RESULT_OK : RESULT_CANCELED, answer);
			finish();
		}
	}
}
