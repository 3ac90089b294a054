package com.britera.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.android.vending.billing.InAppBillingService;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest
{
	/**
	 * A product line in the form Start.play expects, putting sku gem_10 on sale.
	 */
	private static final String GEM = "product gem_10|10 Gems|$0.99|USD|A handful";

	/**
	 * JUnit makes a new instance for each test, so each test has its own harness.
	 */
	private final Start start = new Start();

	@Before
	public void launch()
	{
		start.launch();
	}

	private static List<String> logged(String tag)
	{
		// Only the messages are kept, oldest first.
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	/** Buys gem_10 with the billing stand-in set to paid, and returns the purchase's data. */
	private JSONObject buy() throws Exception
	{
		// Must be set before IapPurchase, because the purchase screen reads it when created.
		start.billing.paid = true;
		start.play(List.of(GEM, "Init GM", "IapPurchase gem_10 level-3"));
		List<String> unity = logged("Unity");
		// The last Unity message is the success; stripping its prefix leaves the receipt JSON.
		JSONObject receipt = new JSONObject(unity.get(unity.size() - 1).replace("GM.OnPurchaseSucceeded: ", ""));
		assertFalse(receipt.getString("signature").isEmpty());
		// Clears the log so the caller's assertions count only its own messages.
		ShadowLog.clear();
		return new JSONObject(receipt.getString("purchaseData"));
	}

	@Test
	public void launcherComesUp()
	{
		// Holds only if the manifest makes UnityPlugin the launcher activity.
		Intent launcher = start.plugin.getPackageManager().getLaunchIntentForPackage("com.britera.utils");
		assertEquals(UnityPlugin.class.getName(), launcher.getComponent().getClassName());
		assertTrue(start.plugin.isResumed());
	}

	@Test
	public void initTellsWhetherBillingIsSupported() throws Exception
	{
		start.play(List.of("Init GM"));
		// On success the message after the colon is empty.
		assertEquals(List.of("GM.OnBillingSupported: "), logged("Unity"));

		ShadowLog.clear();
		// A second harness gets a plug-in of its own. The failing service bound after its launch
		// replaces the registration, and the RemoteException's message reaches Unity.
		Start other = new Start();
		other.launch();
		Start.bind(new InAppBillingService(start.plugin)
		{
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException
			{
				throw new RemoteException("billing down");
			}
		});
		other.play(List.of("Init GM"));
		assertEquals(List.of("GM.OnBillingNotSupported: billing down"), logged("Unity"));
	}

	@Test
	public void skuDetailsOfProductsSold() throws Exception
	{
		// gem_99 is not on sale and the empty sku between "||" matches nothing, so only gem_10 and
		// gem_50 come back, in the order asked. The bare call passes one empty argument and adds
		// no detail.
		start.play(List.of(GEM, "product gem_50|50 Gems|$3.99|USD|A bag", "Init GM", "IapGetSkuDetails gem_10|gem_99||gem_50",
				"IapGetSkuDetails "));
		assertEquals(List.of("GM.OnBillingSupported: ", "GM.OnSkuDetail: gem_10|10 Gems|$0.99|USD|A handful",
				"GM.OnSkuDetail: gem_50|50 Gems|$3.99|USD|A bag"), logged("Unity"));
	}

	@Test
	public void unpaidPurchaseSucceedsNot() throws Exception
	{
		start.play(List.of(GEM, "Init GM", "IapPurchase gem_10 level-3"));
		// The unpaid screen cancels: the plug-in logs the result it got back, but Unity hears
		// nothing past billing support, and nothing is owned.
		assertTrue(logged("UnityPlugin").contains("onActivityResult=10001"));
		assertEquals(List.of("GM.OnBillingSupported: "), logged("Unity"));
		assertFalse(start.plugin.iapHandler.isItemPurchased("gem_10"));
	}

	@Test
	public void paidPurchaseIsOwned() throws Exception
	{
		JSONObject purchase = buy();
		assertEquals("gem_10", purchase.getString("productId"));
		assertEquals("level-3", purchase.getString("developerPayload"));
		assertTrue(start.plugin.iapHandler.isItemPurchased("gem_10"));

		start.play(List.of("IapPurchase gem_10 again"));
		assertEquals(2, logged("Unity").size());
		assertFalse(logged("UnityPlugin").contains("onActivityResult=10001"));
	}

	@Test
	public void ownedItemsAreReported() throws Exception
	{
		JSONObject purchase = buy();
		start.play(List.of("IapCheckOwnedItems"));
		List<String> unity = logged("Unity");
		assertEquals(1, unity.size());
		// The owned-items check reports the purchase as one OnPurchaseSucceeded that carries the
		// same purchase data.
		assertEquals(purchase.toString(), new JSONObject(unity.get(0).replace("GM.OnPurchaseSucceeded: ", "")).getString("purchaseData"));
	}

	@Test
	public void consumeDropsOwnedTokenOnly() throws Exception
	{
		String token = buy().getString("purchaseToken");
		start.play(List.of("IapConsume " + token, "IapConsume " + token));
		assertEquals(List.of("GM.OnConsumeSucceeded: " + token, "GM.OnConsumeFailed: " + token), logged("Unity"));
		assertFalse(start.plugin.iapHandler.isItemPurchased("gem_10"));
	}

	@Test
	public void imagePickedUpGivesItsPath() throws Exception
	{
		start.play(List.of("Init GM"));
		ShadowLog.clear();
		start.plugin.ImagePickUp();
		ShadowActivity.IntentForResult picker = shadowOf(start.plugin).peekNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.intent.getData());
		assertEquals("image/*", picker.intent.getType());
		assertEquals(10004, picker.requestCode);
		start.answerScreens(List.of("gallery /tmp/cat.png").iterator());
		// A gallery line with no path cancels, so nothing is sent.
		start.play(List.of("ImagePickUp", "gallery"));
		// an image with no path sends nothing, and logs a message that a device's Log takes
		start.plugin.ImagePickUp();
		// Inserting without DATA stores a null path under a new id.
		Intent noPath = new Intent().setData(start.plugin.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues()));
		shadowOf(start.plugin).receiveResult(shadowOf(start.plugin).getNextStartedActivityForResult().intent, Activity.RESULT_OK, noPath);
		assertNotNull(logged("MainActivity").get(0));
		assertEquals(List.of("GM.OnImagePickedUp: /tmp/cat.png"), logged("Unity"));
	}

	@Test
	public void destroyUnbindsBilling() throws Exception
	{
		start.play(List.of("Init GM"));
		// Destroying after Init leaves exactly one unbound connection, the billing binding.
		start.controller.pause().stop().destroy();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
