/*
 * Stand-in for the store's in-app billing service (the IInAppBillingService interface a store
 * app serves through bindService; not served by Maven Central). Stub.asInterface hands back a
 * local store that contacts nothing and answers unpaid: billing is supported, no item has
 * details (so no price), a buy request gets a plain Intent for the store's purchase screen
 * (the real service hands a PendingIntent), and no item is owned. Only a test's own call to
 * Stub.setOwned makes an item owned.
 */
package com.android.vending.billing;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public interface IInAppBillingService {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	/** RESPONSE_CODE and DETAILS_LIST (JSON strings with productId and price). */
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	/** RESPONSE_CODE and BUY_INTENT. */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	/** RESPONSE_CODE and INAPP_PURCHASE_ITEM_LIST (the owned items). */
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	final class Stub implements IInAppBillingService {
		private static final Set<String> owned = new LinkedHashSet<String>();

		/** For tests only: makes the stand-in store report the item as owned, or not. */
		public static synchronized void setOwned(String sku, boolean isOwned) {
			if (isOwned)
				owned.add(sku);
			else
				owned.remove(sku);
		}

		public static IInAppBillingService asInterface(IBinder binder) {
			return new Stub();
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return 0;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0);
			b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
			return b;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0);
			b.putParcelable("BUY_INTENT", new Intent("com.android.vending.billing.PURCHASE")
					.setPackage("com.android.vending").putExtra("sku", sku).putExtra("packageName", packageName));
			return b;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0);
			synchronized (Stub.class) {
				b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
			}
			return b;
		}
	}
}
