/*
 * Contract for a billing backend: GameActivity_Google creates one, calls init with the activity
 * before the parent's onCreate, and calls destroy on teardown.
 */
package net.talveren.mcn;

import android.app.Activity;
import android.content.Intent;

public interface IBillingService
{
	void init(Activity activity);
	void purchaseProduct(String productId);
	void queryProductDetails(String[] productIds);
	void onActivityResult(int requestCode, int resultCode, Intent data);
	void destroy();
	void processPendingPurchases();
	void finalizePurchase(String transactionId);
}
