/*
 * Stand-in for the store's billing service (not the store): a product catalogue that the host
 * fills, and the purchases owned by this device. Nothing is owned until a test's own call says it
 * is paid; the purchase screen's answer is cancelled otherwise.
 */
package com.a.a.a;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStore extends a_2.a_3 {

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context _context;
	private final Map<String, JSONObject> _catalogue = new LinkedHashMap<String, JSONObject>();
	// purchase token -> purchase data
	private final Map<String, JSONObject> _owned = new LinkedHashMap<String, JSONObject>();

	public BillingStore(Context context) {
		_context = context;
	}

	public void addProduct(String id, long priceMicros, String currency) throws JSONException {
		String shown = Currency.getInstance(currency).getSymbol(Locale.US)
				+ String.format(Locale.US, "%.2f", priceMicros / 1000000.0);
		JSONObject product = new JSONObject();
		product.put("productId", id);
		product.put("type", "inapp");
		product.put("price", shown);
		product.put("price_currency_code", currency);
		product.put("price_amount_micros", priceMicros);
		_catalogue.put(id, product);
	}

	/**
	 * What the purchase screen gives back for a product. Only a paid answer makes it owned, and
	 * only a test's own call may ask for one.
	 */
	public synchronized Intent purchaseResult(String sku, boolean paid) throws JSONException {
		Intent result = new Intent();
		if (!paid || !_catalogue.containsKey(sku)) {
			result.putExtra("RESPONSE_CODE", paid ? RESULT_ITEM_UNAVAILABLE : RESULT_USER_CANCELED);
			return result;
		}
		JSONObject purchase = new JSONObject();
		purchase.put("orderId", "order." + UUID.randomUUID());
		purchase.put("packageName", _context.getPackageName());
		purchase.put("productId", sku);
		purchase.put("purchaseTime", System.currentTimeMillis());
		purchase.put("purchaseState", 0);
		purchase.put("purchaseToken", UUID.randomUUID().toString());
		_owned.put(purchase.getString("purchaseToken"), purchase);
		result.putExtra("RESPONSE_CODE", RESULT_OK);
		result.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
		// The signature is always empty here, whereas the real billing service signs each
		// purchase's data.
		result.putExtra("INAPP_DATA_SIGNATURE", "");
		return result;
	}

	@Override
	public synchronized Bundle a(int apiVersion, String packageName, String type, Bundle skus) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
			if (_catalogue.containsKey(sku)) {
				details.add(_catalogue.get(sku).toString());
			}
		}
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_OK);
		response.putStringArrayList("DETAILS_LIST", details);
		return response;
	}

	@Override
	public synchronized Bundle a(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (JSONObject purchase : _owned.values()) {
			items.add(purchase.optString("productId"));
			data.add(purchase.toString());
			signatures.add("");
		}
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_OK);
		response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return response;
	}

	@Override
	public synchronized Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle response = new Bundle();
		if (!_catalogue.containsKey(sku)) {
			response.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
			return response;
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE");
		screen.putExtra("productId", sku);
		screen.putExtra("developerPayload", developerPayload);
		response.putInt("RESPONSE_CODE", RESULT_OK);
		response.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return response;
	}

	@Override
	public synchronized int b(int apiVersion, String packageName, String purchaseToken) {
		return _owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}
}
