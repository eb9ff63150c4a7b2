/*
 * Implements IBillingService against the billing service bound through the com.android.vending
 * package. init starts the bind, and the connection callbacks set and clear mService. Every other
 * method does nothing while mService is null, so the methods only work after the connection
 * completes, and destroy undoes init. Results reach Unity's InAppPurchaseManager object as JSON
 * strings: product details, owned (pending) purchases, completed and failed purchases.
 * purchaseProduct launches a buy flow whose result comes back through the activity into
 * onActivityResult under kBillingIntentCode.
 */
package net.talveren.mcn;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.a.a.a.a_2;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceGoogle implements IBillingService {

    /**
     * Set in onServiceConnected and nulled in onServiceDisconnected; each public method checks it
     * first, so calls made while it is null return without sending anything to Unity.
     */
    a_2 mService;
  	Activity _mainActivity;
	/**
	 * Request code for the buy flow; onActivityResult ignores results with any other code.
	 */
	public final static int kBillingIntentCode = 1001;
    
    @Override
    public void init(Activity sharedActivity) {
        _mainActivity = sharedActivity;
        
        // Set up service connection
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Binding completes asynchronously, so mService is still null right after init returns and
        // calls made at that moment are skipped.
        _mainActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }
    
	@Override
	public void destroy() {
    	// Uses the activity saved by init, so destroy is only valid after init has run.
    	if (mServiceConn != null) {
    		_mainActivity.unbindService(mServiceConn);
    	}
	}
	
	
	///Payment Services:
    ServiceConnection mServiceConn = new ServiceConnection() {
    	@Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
        
        @Override
        public void onServiceConnected(ComponentName name, 
        		IBinder service) {
            mService = a_2.a_3.a(service);
        }
     };
        
	@Override
	public void queryProductDetails(final String[] ids) {
        if (mService != null){
        	// The lookup runs in an AsyncTask, off the calling thread, because each remote call
        	// waits for the service's reply; the Unity messages are sent from that background
        	// thread.
        	AsyncTask<Void,Void,Void> task = new AsyncTask<Void,Void,Void>(){

				@Override
				protected Void doInBackground(Void... arg0) {
		            final int kNumProductsPerRequest = 20;
		            Bundle querySkus = new Bundle();
		    		// The set drops duplicate ids, so each product is requested once; batches then
		    		// follow the set's iteration order, not the order of ids.
		    		Set<String> itemSet = new HashSet<String>();
		    		for (int i = 0; i < ids.length; i++){
		    			itemSet.add(ids[i]);
		    		}
		    		
		    		final String[] productIds = itemSet.toArray(new String[0]);
		    		// Requests go out in batches of at most 20: 45 unique ids give batches 0–19,
		    		// 20–39 and 40–44, each a separate call and a separate Unity message.
		    		for (int startIndex = 0; startIndex < productIds.length; startIndex += kNumProductsPerRequest){
		    			final int batchEndIndex = startIndex + kNumProductsPerRequest;
		    			final int endIndex = batchEndIndex > productIds.length ? productIds.length : batchEndIndex;
		    			ArrayList<String> subSkusList = new ArrayList<String>();
		                for (int i = startIndex; i < endIndex; ++i){
		                    subSkusList.add(productIds[i]);
		                }
		                // The one Bundle is reused, and each batch replaces the ITEM_ID_LIST put
		                // by the previous one.
		                querySkus.putStringArrayList("ITEM_ID_LIST", subSkusList);
		                try {
		    				Bundle response = mService.a(3, 
		    						_mainActivity.getPackageName(), "inapp", querySkus);
		    				// When mService is null at this point, one onProductInfoFailed message
		    				// is sent and the remaining batches are not requested.
		    				if (mService != null){
		    					int responseCode = response.getInt("RESPONSE_CODE");
		    		            // A nonzero response code sends nothing to Unity for that batch,
		    		            // neither details nor failure.
		    		            if (responseCode == 0) {
		    		            	List<String> responseList = response.getStringArrayList("DETAILS_LIST");
		    		            	JSONArray itemDataJSONArray = new JSONArray();
		    		                for (String thisResponse : responseList) {
		    		                    JSONObject object = new JSONObject(thisResponse);
		    		                    String sku = object.getString("productId");
		    		                    String priceCurrencyCode = object.getString("price_currency_code");
		    		                    String price = object.getString("price");
		    		                    long amountInMicros = object.optLong("price_amount_micros");
		    		                    // Micros are cut to cents by integer division: 1,990,000
		    		                    // micros gives 199 cents, sent as price 1.99 and
		    		                    // price_cents 199. Any fraction of a cent is dropped, and
		    		                    // a missing price_amount_micros reads as 0.
		    		                    Long priceInCents = amountInMicros / 10000L;

		    		                    JSONObject dataObject = new JSONObject();
		    		                    dataObject.put("id", sku);
		    		                    dataObject.put("price", priceInCents / 100.0);
		    		                    // price_str keeps the store's own formatted price text,
		    		                    // which may include the currency sign.
		    		                    dataObject.put("price_str", price); 
		    		                    dataObject.put("price_cents", priceInCents);
		    		                    dataObject.put("currency", priceCurrencyCode);
		    		                    itemDataJSONArray.put(dataObject);
		    		                }
		    		                UnityPlayer.UnitySendMessage("InAppPurchaseManager", "onProductInfoReceived", itemDataJSONArray.toString());
		    		            }
		    				} else {
		    					UnityPlayer.UnitySendMessage("InAppPurchaseManager", "onProductInfoFailed", "failed to connect to service");
		    					return null;
		    				}
		    			} catch (RemoteException e) {
		    				// A failed batch is reported once, and the loop then goes on to the
		    				// next batch.
		    				e.printStackTrace();
		    				UnityPlayer.UnitySendMessage("InAppPurchaseManager", "onProductInfoFailed", "failed to connect to remote service");
		    			} catch (JSONException e) {
		    				e.printStackTrace();
		    				UnityPlayer.UnitySendMessage("InAppPurchaseManager", "onProductInfoFailed", "failed to create json response");
		    			}
		    		}
		    		return null;
				}
        	};
            task.execute();
        }
	}
	
	@Override
	public void processPendingPurchases() {
        // Runs on the calling thread, unlike queryProductDetails, so each remote call blocks the
        // caller.
        if (mService !=null){
        	String continueToken = null;
        	// Pages through owned purchases. Each response may carry INAPP_CONTINUATION_TOKEN,
        	// which is passed into the next call. The loop ends when no token comes back, on a
        	// nonzero response code or on a RemoteException.
        	do {
                Bundle ownedItems;
				try {
					ownedItems = mService.a(3, 
							_mainActivity.getPackageName(), "inapp", continueToken);
				} catch (RemoteException e) {
					e.printStackTrace();
					break;
				}
        		int response = ownedItems.getInt("RESPONSE_CODE");
                
        		if (response != 0){
        			break;
        		}
        		
            	ArrayList<String> ownedSkus = ownedItems.getStringArrayList(
            	        "INAPP_PURCHASE_ITEM_LIST");
        	  ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList(
            			    "INAPP_PURCHASE_DATA_LIST");
        	  ArrayList<String>  signatureList = ownedItems.getStringArrayList(
            			    "INAPP_DATA_SIGNATURE_LIST");
        	  
        	  continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        	  
        	  // The three lists are read in parallel by index. Each purchase becomes one
        	  // onPendingTransactionComplete message, with its signature as "receipt", the raw
        	  // JSON as "purchaseData" and its purchaseToken as "id".
        	  for (int i = 0; i < purchaseDataList.size(); ++i) {
        	    final String purchaseData = purchaseDataList.get(i);
        	    final String signature = signatureList.get(i);
        	    final String tokenId = ownedSkus.get(i);
						try {
							final JSONObject receipt = new JSONObject(purchaseData);
	        	    final String purchaseToken = receipt.getString("purchaseToken");
	    		    final JSONObject resultObject = new JSONObject();
	    		    resultObject.put("receipt", signature);
	    		    resultObject.put("purchaseData", purchaseData);
	    		    resultObject.put("id", purchaseToken);
					UnityPlayer.UnitySendMessage("InAppPurchaseManager", "onPendingTransactionComplete", resultObject.toString());
						} catch (JSONException e) {
							// A purchase whose data does not parse is skipped, and the remaining
							// entries are still sent.
							e.printStackTrace();
						}
        	    
        	  }
        		
        	} while (continueToken != null);
        }		
	}

	@Override
	public void purchaseProduct(final String productId) {
        if (mService !=null){
            try {
    			// A fresh random UUID is passed as the last argument of each buy request.
    			String requestId = UUID.randomUUID().toString();
    			Bundle response = mService.a(3, _mainActivity.getPackageName(),
    					productId, "inapp", requestId);
    			int errorCode = response.getInt("RESPONSE_CODE");
    			Log.d("mcn", "send buy intent with response " + errorCode);
    			// Only response code 0 launches the BUY_INTENT; any other code is just logged, and
    			// Unity hears nothing from this method.
    			if (errorCode == 0){
    				PendingIntent pendingIntent = response.getParcelable("BUY_INTENT");
    				// The outcome arrives in the activity's onActivityResult with
    				// kBillingIntentCode, and GameActivity forwards it to onActivityResult below.
    				_mainActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), kBillingIntentCode, new Intent(), 0, 0, 0);
    			}
            } catch (RemoteException r){
            	r.printStackTrace();
            } catch (IntentSender.SendIntentException e){
            	e.printStackTrace();
            }
       }		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mService !=null){
            if (requestCode == kBillingIntentCode){
            	// A null data intent, or one without RESPONSE_CODE, counts as code 0.
            	int responseCode = (data != null ? data.getIntExtra("RESPONSE_CODE", 0) : 0);

            	// Success needs both RESULT_OK and response code 0. Anything else, such as
            	// RESULT_CANCELED when the user backs out, becomes onFailedTransaction carrying
            	// both codes.
            	if (resultCode == Activity.RESULT_OK && responseCode == 0){
            		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
    				try {
    					final JSONObject receipt = new JSONObject(purchaseData);
    					final String productId = receipt.getString("productId");
    					final String purchaseToken = receipt.getString("purchaseToken");
    					// orderId is read with optString, so its absence does not abort the
    					// message, unlike productId and purchaseToken.
    					final String orderId = receipt.optString("orderId");
    					final JSONObject resultObject = new JSONObject();
    					resultObject.put("receipt", signature);
    					resultObject.put("purchaseData", purchaseData);
    					resultObject.put("productId", productId);
    					resultObject.put("id", purchaseToken);
    					resultObject.put("orderID", orderId);
    					UnityPlayer.UnitySendMessage("InAppPurchaseManager", "onTransactionComplete", resultObject.toString());

    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
            	} else {
					Log.d("Orc", "transaction failed " + responseCode + " errorCode: " + responseCode + " : " + String.valueOf(data));
					JSONObject resultObject = new JSONObject();
					try {
						resultObject.put("resultCode",resultCode);
						resultObject.put("errorCode", responseCode);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					UnityPlayer.UnitySendMessage("InAppPurchaseManager", "onFailedTransaction", resultObject.toString());
            	}
            }
        }
	}

	@Override
	public void finalizePurchase(String productToken) {
        if (mService !=null){
            try {
				// Consumes the purchase identified by the token; the response code is only logged,
				// so Unity is not told whether the consume succeeded.
				int consumeResponse = mService.b(3, _mainActivity.getPackageName(), productToken);
				Log.d("Orc", "response from consume: " + consumeResponse);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
       }
	}
}
