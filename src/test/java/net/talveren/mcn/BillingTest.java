/*
 * Drives GameActivity_Google's in-app billing calls against the BillingStore that
 * Hosts.installStore binds as the billing service, and checks what the engine gets under the Unity
 * log tag. Each test but the last installs the store before launching the activity. The last test
 * launches without it and expects every call to do nothing. Results arrive from background work,
 * so messages are read with Hosts.await.
 */
package net.talveren.mcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.a.a.a.BillingStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	/**
	 * Messages read "object.method: json"; the JSON starts two characters past the first ": ", so
	 * a later ": " inside the payload stays part of it.
	 */
	private static JSONObject body(String message) throws Exception {
		return new JSONObject(message.substring(message.indexOf(": ") + 2));
	}

	@Test
	public void productDetailsGivesKnownProductsWithPrices() throws Exception {
		Hosts.installStore();
		GameActivity activity = Hosts.launch(GameActivity_Google.class).get();

		// The list holds an unknown id and a second gems_small, yet one message with three
		// distinct known products is expected back.
		activity.queryProductDetails(new String[] { "gems_small", "gems_large", "starter_pack", "no_such", "gems_small" });

		String message = Hosts.await("InAppPurchaseManager.onProductInfoReceived: ");
		JSONArray items = new JSONArray(message.substring(message.indexOf(": ") + 2));
		assertEquals(3, items.length());
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			if (item.getString("id").equals("gems_small")) {
				// installStore lists gems_small at 1990000 in USD, and the activity is expected to
				// report that as 199 cents, 1.99 and "$1.99".
				assertEquals(199, item.getLong("price_cents"));
				assertEquals(1.99, item.getDouble("price"), 0);
				assertEquals("$1.99", item.getString("price_str"));
				assertEquals("USD", item.getString("currency"));
			}
		}
		// Exactly one engine message: neither the duplicate nor the unknown id may trigger a
		// second report.
		assertEquals(1, Hosts.unity().size());
	}

	@Test
	public void buyStartsPurchaseScreenAndReportsItsResult() throws Exception {
		BillingStore store = Hosts.installStore();
		GameActivity activity = Hosts.launch(GameActivity_Google.class).get();
		ShadowActivity shadow = shadowOf(activity);

		// An id the store does not sell starts no purchase screen.
		activity.purchaseItem("no_such");
		assertNull(shadow.getLastIntentSenderRequest());

		activity.purchaseItem("gems_large");
		// The test feeds the screen's result back by hand with this same request code.
		assertEquals(1001, shadow.getLastIntentSenderRequest().requestCode);
		// A cancelled result carries the store's user-cancelled code, which must be reported next
		// to the activity's own result code.
		activity.onActivityResult(1001, Activity.RESULT_CANCELED, store.purchaseResult("gems_large", false));
		JSONObject failed = body(Hosts.await("InAppPurchaseManager.onFailedTransaction: "));
		assertEquals(Activity.RESULT_CANCELED, failed.getInt("resultCode"));
		assertEquals(BillingStore.RESULT_USER_CANCELED, failed.getInt("errorCode"));

		activity.purchaseItem("gems_large");
		activity.onActivityResult(1001, Activity.RESULT_OK, store.purchaseResult("gems_large", true));
		JSONObject done = body(Hosts.await("InAppPurchaseManager.onTransactionComplete: "));
		// purchaseData is the raw purchase JSON as a string; the id and orderID sent to the engine
		// must be its purchaseToken and orderId.
		JSONObject purchase = new JSONObject(done.getString("purchaseData"));
		assertEquals("gems_large", done.getString("productId"));
		assertEquals(purchase.getString("purchaseToken"), done.getString("id"));
		assertEquals(purchase.getString("orderId"), done.getString("orderID"));
	}

	@Test
	public void pendingPurchasesAreSentOncePerOwnedPurchaseAndFinalizeConsumes() throws Exception {
		BillingStore store = Hosts.installStore();
		GameActivity activity = Hosts.launch(GameActivity_Google.class).get();

		// With nothing bought, a pass over pending purchases sends nothing.
		activity.processPendingPurchases();
		assertTrue(Hosts.unity().isEmpty());

		// Both purchases are made straight in the store, not through purchaseItem, so they can
		// only reach the engine through processPendingPurchases.
		String first = new JSONObject(store.purchaseResult("gems_small", true).getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken");
		store.purchaseResult("starter_pack", true);
		activity.processPendingPurchases();
		assertEquals(2, Hosts.unity().size());
		assertEquals(first, body(Hosts.unity().get(0)).getString("id"));

		// An unknown token must be ignored; finalizing the first token consumes it, so the next
		// pass no longer sees it.
		activity.finalizeTransaction("no_such_token");
		activity.finalizeTransaction(first);
		// Clears the log so the count that follows covers only the second pass.
		ShadowLog.clear();
		activity.processPendingPurchases();
		assertEquals(1, Hosts.unity().size());
		assertTrue(Hosts.unity().get(0).contains("starter_pack"));
	}

	@Test
	public void everyCallIsANoOpWithoutTheStore() throws Exception {
		GameActivity activity = Hosts.launch(GameActivity_Google.class).get();

		activity.queryProductDetails(new String[] { "gems_small" });
		activity.purchaseItem("gems_small");
		activity.processPendingPurchases();
		activity.finalizeTransaction("token");
		// A null result intent must not throw when no store is bound.
		activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
		// Gives any background work 200 ms to post messages before checking that none came.
		Hosts.settle(200);

		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		assertTrue(Hosts.unity().isEmpty());
	}
}
