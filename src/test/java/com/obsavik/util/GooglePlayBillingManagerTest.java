/*
 * Tests in-app billing against IabHelper's static in-memory store. Purchases are signed in the
 * test with a private key read from a test resource. Each one must pass both the signature check
 * and the developer payload check, where the payload must equal the device's ANDROID_ID. Only then
 * is the core told VerifyPurchase(true) and the purchase consumed. The store is static, so both
 * products are erased after each test.
 */
package com.obsavik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.obsavik.billing_util.IabHelper;
import com.obsavik.billing_util.Purchase;
import com.obsavik.billing_util.SkuDetails;
import com.obsavik.happymall.Game;
import com.obsavik.happymall.MainActivity;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingManagerTest
{
	/** A purchase as the store signs it, with the private half of the game core's billing key (test data). */
	static Purchase purchase(String szProduct, String szPayload, String szSignedJson) throws Exception
	{
		// The developer payload is the value the purchase check compares with the device ID:
		// Game.ANDROID_ID passes, and any other value is rejected.
		String szJson = "{\"orderId\":\"GPA.1\",\"productId\":\"" + szProduct + "\",\"purchaseToken\":\"tok\",\"developerPayload\":\"" + szPayload + "\"}";
		byte[] abyKey = Base64.decode(new String(GooglePlayBillingManagerTest.class.getResourceAsStream("/billing_private_key.txt").readAllBytes()), Base64.DEFAULT);
		Signature cSigner = Signature.getInstance("SHA1withRSA");
		cSigner.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(abyKey)));
		// A non-null szSignedJson makes the signature cover text other than the JSON the purchase
		// carries, so signature checking fails. Null signs the real JSON.
		cSigner.update((null == szSignedJson ? szJson : szSignedJson).getBytes("UTF-8"));
		// An SHA1withRSA signature, Base64-encoded on one line, forms the signed purchase with its
		// JSON.
		return new Purchase(szJson, Base64.encodeToString(cSigner.sign(), Base64.NO_WRAP));
	}

	@After
	public void emptyTheStore()
	{
		IabHelper.s_cStore.erasePurchase("diamonds_100");
		IabHelper.s_cStore.erasePurchase("diamonds_550");
	}

	@Test
	public void pricesAtStartThenAPurchaseIsVerifiedConsumedAndOnlyThenGranted() throws Exception
	{
		// The price is seeded before start, so the query made at start finds it. A product with no
		// details gives a null price.
		IabHelper.s_cStore.addSkuDetails(new SkuDetails("{\"productId\":\"diamonds_100\",\"price\":\"$0.99\"}"));
		Game.start();
		Game.idle();
		assertTrue(GooglePlayBillingManager.IsProductInformationQueried());
		assertEquals("$0.99", GooglePlayBillingManager.GetProductPrice("diamonds_100"));
		assertNull(GooglePlayBillingManager.GetProductPrice("diamonds_550"));

		// With nothing in the store the purchase fails and only logs an error. After a valid
		// purchase is added, the core gets VerifyPurchase(true), then ConsumePurchase, and the
		// store entry is gone.
		GooglePlayBillingManager.TryPurchase("diamonds_100");
		Game.idle();
		assertTrue("not purchased", Game.log("HappyMall").stream().anyMatch(s -> s.startsWith("Error purchasing")));
		IabHelper.s_cStore.addPurchase(purchase("diamonds_100", Game.ANDROID_ID, null));
		GooglePlayBillingManager.TryPurchase("diamonds_100");
		Game.idle();
		assertTrue(Game.core().containsAll(java.util.List.of("VerifyPurchase(true)", "ConsumePurchase(diamonds_100)")));
		assertNull(IabHelper.s_cStore.getPurchase("diamonds_100"));
	}

	@Test
	public void ownedPurchasesQueriedBeforeSetupAreCheckedOnceReadyAndForgeriesKept() throws Exception
	{
		IabHelper.s_cStore.addPurchase(purchase("diamonds_100", Game.ANDROID_ID, "{\"productId\":\"diamonds_100\"}"));
		IabHelper.s_cStore.addPurchase(purchase("diamonds_550", "another-device", null));
		MainActivity cMain = Game.start();
		// Release and Initialize restart billing, and the query is issued at once. The test name
		// says it is answered once setup is ready, which Game.idle lets happen.
		GooglePlayBillingManager.Release();
		GooglePlayBillingManager.Initialize(cMain);
		GooglePlayBillingManager.QueryPurchasedProducts();
		Game.idle();
		// Both bad purchases give VerifyPurchase(false) with no ConsumePurchase. Each logs its
		// reason, and both stay in the store.
		assertEquals(java.util.List.of("VerifyPurchase(false)", "VerifyPurchase(false)"),
			Game.core().stream().filter(s -> s.startsWith("VerifyPurchase") || s.startsWith("ConsumePurchase")).toList());
		assertTrue(Game.log("HappyMall").containsAll(java.util.List.of("signature does not match data.", "dev payload does not match")));
		assertEquals(2, IabHelper.s_cStore.getAllPurchases().size());
		// A valid diamonds_550 purchase is added and queried, and this time it is consumed.
		IabHelper.s_cStore.addPurchase(purchase("diamonds_550", Game.ANDROID_ID, null));
		GooglePlayBillingManager.QueryPurchasedProducts();
		Game.idle();
		assertTrue(Game.core().contains("ConsumePurchase(diamonds_550)"));
	}
}
