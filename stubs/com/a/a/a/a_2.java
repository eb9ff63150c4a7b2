/*
 * Stand-in for the store's in-app billing service interface, as BillingServiceGoogle calls it:
 * product details, owned purchases, buy intent and consume. a_3 is the Binder side.
 */
package com.a.a.a;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface a_2 extends IInterface {

	/** Product details: RESPONSE_CODE and DETAILS_LIST for the ITEM_ID_LIST asked. */
	Bundle a(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException;

	/** Owned purchases: RESPONSE_CODE and the item, data and signature lists. */
	Bundle a(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	/** Buy: RESPONSE_CODE and, for a known product, BUY_INTENT. */
	Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	/** Consume: a response code. */
	int b(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	public static abstract class a_3 extends Binder implements a_2 {
		private static final String DESCRIPTOR = "com.a.a.a.a_2";

		public a_3() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The binder as a_2 when it is one in this process, null otherwise. */
		public static a_2 a(IBinder binder) {
			if (binder == null) {
				return null;
			}
			return (a_2) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
