package app.billing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.torrelix.iab.IabException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.util.AppPrefs;
import common.ui.UiUtils;

/**
 * In-app purchases through the store's billing service: binds to it, asks it for the owned items
 * and their prices, starts the purchase flow and takes its result. Only the store's answer makes
 * an item owned, and only for as long as this helper lives.
 */
public class BillingHelper implements ActivityResultHandler {
	public static final int REQUEST_PURCHASE = 31;
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String NOT_ACTIVE = "Purchasing service not active. Check your Google Play settings.";

	public static class BillingParams {
		public AppPrefs prefs;
		public boolean debug;
		public boolean verbose;
		public String thankYouMessage;
		public List<String> skus;
		/** The store's public keys, kept scrambled. */
		public List<String> keys;
		public BillingListener listener;
	}

	/** Told when the owned items may have changed. */
	public interface BillingListener {
		default void onOwnedChanged(BillingHelper helper) {
		}
	}

	/** Gets the owned items after queryInventory; ok is false when the store could not answer. */
	public interface InventoryListener {
		void onInventory(boolean ok, List<String> owned);
	}

	public Context context;
	public BillingParams params;
	public boolean debugLog;
	/** No notices are shown for purchase results. */
	public boolean silent;
	public boolean setupDone = false;
	public boolean disposed = false;
	public boolean serviceBound = false;
	public boolean asyncInProgress = false;
	public ServiceConnection serviceConnection;
	public IInAppBillingService service;
	public BillingListener purchaseListener;
	public String purchaseItemType;
	public final Set<String> owned = new HashSet<String>();
	public final Map<String, String> prices = new HashMap<String, String>();

	/** Reports the result of a restore. */
	public InventoryListener inventoryListener = new InventoryListener() {
		@Override
		public void onInventory(boolean ok, List<String> items) {
			if (!ok)
				notice("Could not reach the purchasing service.");
			else if (items.isEmpty())
				notice("No purchases found.");
			else
				notice(params.thankYouMessage);
		}
	};

	public BillingHelper(Activity activity, BillingParams params, boolean silent) throws IabException {
		if (params == null || params.skus == null || params.skus.isEmpty())
			throw new IabException(-1008, "No items to sell");
		this.context = activity;
		this.params = params;
		this.silent = silent;
		this.debugLog = params.debug;

		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				if (disposed)
					return;
				service = IInAppBillingService.Stub.asInterface(binder);
				try {
					int response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
					if (response != 0) {
						log("Billing not supported: " + response);
						return;
					}
					setupDone = true;
					queryInventory(true, BillingHelper.this.params.skus, null);
				} catch (RemoteException e) {
					log("Setup failed: " + e);
				} catch (IabException e) {
					log("Setup failed: " + e.getMessage());
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
				setupDone = false;
			}
		};

		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		try {
			serviceBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			throw new IabException(-1001, "Billing service not allowed");
		}
		if (!serviceBound)
			log("Billing service unavailable");
	}

	public boolean isReady() {
		return setupDone && !disposed && service != null;
	}

	public boolean isPurchased(String sku) {
		return owned.contains(sku);
	}

	/** The store's price text, or null when the store gave none. */
	public String getPrice(String sku) {
		return prices.get(sku);
	}

	/**
	 * Asks the store for the owned items (and, with querySkuDetails, their prices), keeps the
	 * answer and hands it to the listener.
	 */
	public void queryInventory(boolean querySkuDetails, List<String> skus, InventoryListener listener) throws IabException {
		if (!isReady())
			throw new IabException(-1002, "Billing not ready");
		List<String> items;
		try {
			Bundle answer = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, null);
			int response = answer.getInt("RESPONSE_CODE");
			if (response != 0)
				throw new IabException(response, "Could not get purchases");
			items = answer.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			if (items == null)
				items = new ArrayList<String>();

			if (querySkuDetails && skus != null) {
				Bundle query = new Bundle();
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
				Bundle details = service.getSkuDetails(3, context.getPackageName(), ITEM_TYPE_INAPP, query);
				List<String> list = details.getStringArrayList("DETAILS_LIST");
				if (details.getInt("RESPONSE_CODE") == 0 && list != null) {
					for (String json : list) {
						JSONObject o = new JSONObject(json);
						prices.put(o.getString("productId"), o.optString("price", null));
					}
				}
			}
		} catch (RemoteException e) {
			if (listener != null)
				listener.onInventory(false, new ArrayList<String>());
			throw new IabException(-1001, "Remote exception");
		} catch (JSONException e) {
			throw new IabException(-1002, "Bad item details");
		}

		if (params.verbose)
			log("Owned items: " + items);
		setOwned(items);
		if (listener != null)
			listener.onInventory(true, items);
		if (params.listener != null)
			params.listener.onOwnedChanged(this);
	}

	/**
	 * Starts the store's purchase flow for the item; its result comes back with request code 31.
	 */
	public void purchase(Activity activity, String sku) {
		if (!isReady()) {
			notice(NOT_ACTIVE);
			return;
		}
		if (asyncInProgress)
			return;
		try {
			Bundle answer = service.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = answer.getInt("RESPONSE_CODE");
			Intent buyIntent = answer.getParcelable("BUY_INTENT");
			if (response != 0 || buyIntent == null) {
				notice("Purchase failed (" + response + ")");
				return;
			}
			asyncInProgress = true;
			purchaseItemType = ITEM_TYPE_INAPP;
			purchaseListener = params.listener;
			activity.startActivityForResult(buyIntent, REQUEST_PURCHASE);
		} catch (RemoteException e) {
			asyncInProgress = false;
			notice("Purchase failed");
		} catch (ActivityNotFoundException e) {
			asyncInProgress = false;
			notice(NOT_ACTIVE);
		}
	}

	/**
	 * Ends the purchase flow. What the flow hands back is not taken as proof: the store is asked
	 * again, and only its answer makes the item owned.
	 */
	@Override
	public boolean handleResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PURCHASE)
			return false;
		asyncInProgress = false;
		purchaseItemType = null;

		int response = (data == null) ? 6 : data.getIntExtra("RESPONSE_CODE", 0);
		if (resultCode == Activity.RESULT_OK && response == 0 && isReady()) {
			try {
				queryInventory(false, null, null);
			} catch (IabException e) {
				log(e.getMessage());
			}
			if (owned.containsAll(params.skus))
				notice(params.thankYouMessage);
			else
				notice("Purchase not confirmed by the store.");
		} else if (resultCode == Activity.RESULT_CANCELED || response == 1) {
			notice("Purchase canceled.");
		} else {
			notice("Purchase failed (" + response + ")");
		}

		if (purchaseListener != null)
			purchaseListener.onOwnedChanged(this);
		purchaseListener = null;
		return true;
	}

	void setOwned(List<String> items) {
		owned.clear();
		owned.addAll(items);
	}

	void notice(String message) {
		log(message);
		if (!silent && context != null && message != null)
			UiUtils.showToast(context, message, false, 0, 0);
	}

	void log(String message) {
		if (debugLog)
			Log.d("IabHelper", message);
	}
}
