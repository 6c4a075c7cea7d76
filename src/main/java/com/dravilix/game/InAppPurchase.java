/*
 * Wraps the Play in-app billing service for the game: buying a product, listing product details,
 * restoring owned products and consuming a purchase. The constructor binds to the service, and the
 * connection callbacks keep _Service current. Calls made before binding completes or after a
 * disconnect throw inside their try blocks. A purchase starts in purchaseInAppProduct, which
 * launches the buy flow and parks the caller's callback in _PurchaseCallback;
 * purchaseInAppProductComplete later reads the result intent and clears it. Listing, restoring and
 * consuming run their service queries on AsyncTask threads, and results reach Game through the
 * activity's executeCallback.
 */
package com.dravilix.game;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class InAppPurchase
{
	// Indicates success.
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	
	// Indicates that the user canceled.
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	
	// Returned if you try to purchase an item that the user already owns.
	static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	/**
	 * Null until onServiceConnected runs, and null again after onServiceDisconnected; each billing
	 * call dereferences it inside a try block.
	 */
	IInAppBillingService _Service;
	
	BaseActivity _Activity;
	
	/**
	 * Bound with BIND_AUTO_CREATE in the constructor and unbound in onDestroy; its two callbacks
	 * are the only writers of _Service.
	 */
	ServiceConnection _ServiceConn = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			_Service = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			_Service = IInAppBillingService.Stub.asInterface(service);
		}
	};
	
	// Purchase data.
	long _PurchaseCallback;
		
	/**
	 * Keeps the activity and asks it to bind to the Play Store billing service. Binding is
	 * asynchronous, so _Service is still null when the constructor returns.
	 */
	public InAppPurchase(BaseActivity activity)
	{
		if (_Activity == null)
		{
			_Activity = activity;
			
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			_Activity.bindService(serviceIntent, _ServiceConn, Service.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Unbinds only while an activity is held, then drops it, so a second call does not unbind
	 * twice.
	 */
	public void onDestroy()
	{
		if (_Activity != null)
			_Activity.unbindService(_ServiceConn);
			
		_Activity = null;
	}
	
	/**
	 * The error flag goes to Game as 1 or 0; purchaseInAppProductComplete passes 0 only for a user
	 * cancel and 1 for every other failure.
	 */
	private void purchaseInAppProductFailed(final long callback, final boolean error)
	{
		_Activity.executeCallback(new Runnable()
		{
			@Override
			public void run()
			{
				Game.purchaseInAppProductFailed(callback, error ? 1 : 0);
			}
		});
	}
	
	private void purchaseInAppProductSuccess(final long callback, final String productId)
	{
		_Activity.executeCallback(new Runnable()
		{
			@Override
			public void run()
			{
				Game.purchaseInAppProductSuccess(callback, productId);
			}
		});
	}
	
	/**
	 * Set only by enableTesting. When true, purchaseInAppProduct reports success with the
	 * requested product id without contacting the service.
	 */
	boolean _TestSuccess = false;
	
	/**
	 * Consumes the single pending callback: it is copied and _PurchaseCallback is zeroed before
	 * any branch, so a new purchase may start even after a failed one. A missing RESPONSE_CODE
	 * reads as 0 and takes the success path, where purchase data that does not parse is reported
	 * as an error.
	 */
	public void purchaseInAppProductComplete(int requestCode, int resultCode, Intent data)
	{
		int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		
		long callback = _PurchaseCallback;
		_PurchaseCallback = 0;
		
		if (responseCode == BILLING_RESPONSE_RESULT_OK)
		{
			try
			{
				// The id reported is the one in the store's purchase data, not the id the caller
				// asked for.
				JSONObject dataJson = new JSONObject(purchaseData);
				String productId = dataJson.getString("productId");
				
				purchaseInAppProductSuccess(callback, productId);
			}
			catch (Exception e)
			{
				purchaseInAppProductFailed(callback, true);
				Log.e("game", String.valueOf(e.getLocalizedMessage()));
			}
		}
		else if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED)
		{
			purchaseInAppProductFailed(callback, false);
		}
		else
		{
			purchaseInAppProductFailed(callback, true);
		}
	}
	
	/**
	 * Only one purchase may be pending, so a nonzero _PurchaseCallback makes the new caller get an
	 * error while the pending one is left intact. A callback value of 0 would not mark anything
	 * pending. The buy intent is requested with billing API version 3 and product type inapp. Any
	 * exception, including the one from a null _Service before binding completes, reaches the
	 * catch and reports an error.
	 */
	public void purchaseInAppProduct(final String product, final long callback)
	{
		try
		{
			if (_PurchaseCallback != 0)
				throw new Exception("In app purchase is already in progress.");
				
			if (_TestSuccess)
			{
				_Activity.executeCallback(new Runnable()
				{
					@Override
					public void run()
					{
						purchaseInAppProductSuccess(callback, product);
					}
				});
				
				return;
			}
			
			Bundle buyIntentBundle = _Service.getBuyIntent(3, _Activity.getPackageName(), product, "inapp", "");
			int rc = buyIntentBundle.getInt("RESPONSE_CODE");
			
			// An already owned product is reported as purchased with the requested id, and no
			// purchase UI is shown.
			if (rc == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
			{
				purchaseInAppProductSuccess(callback, product);
				return;
			}
			
			if (rc != BILLING_RESPONSE_RESULT_OK)
				throw new Exception("Invalid response code: " + rc);
			
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// 1001 is the request code the activity result carries back; the three zero Integers
			// are the fill-in flags mask, flags values and extra flags.
			_Activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
					1001, new Intent(), Integer.valueOf(0), Integer
							.valueOf(0), Integer.valueOf(0));
							
			// Stored only after the launch succeeds, so a launch that throws leaves no purchase
			// pending.
			_PurchaseCallback = callback;
		}
		catch (Exception e)
		{
			purchaseInAppProductFailed(callback, true);
		}
	}
	
	/**
	 * One product's details as read from getSkuDetails: its title, its price string and its id.
	 */
	class Item
	{
		String name;
		
		String price;
		
		String productId;
	}
	
	private void listInAppPurchasesFailure(final long callback)
	{
		_Activity.executeCallback(new Runnable()
		{
			@Override
			public void run()
			{
				Game.listInAppPurchasesFailed(callback);
			}
		});
	}
	
	/**
	 * Flattens the items into one array of triples in the order id, name, price. Two items become
	 * six strings: id0, name0, price0, id1, name1, price1. An empty list gives an empty array.
	 */
	private void listInAppPurchasesSuccess(final long callback, final ArrayList<Item> items)
	{
		_Activity.executeCallback(new Runnable()
		{
			@Override
			public void run()
			{
				String[] strings = new String[items.size() * 3];
				
				for (int i = 0; i < items.size(); i++)
				{
					Item item = items.get(i);
					
					strings[i * 3 + 0] = item.productId;
					strings[i * 3 + 1] = item.name;
					strings[i * 3 + 2] = item.price;
				}
				
				Game.listInAppPurchasesSuccess(callback, strings);
			}
		});
	}
	
	private void restoreInAppPurchasesFailure(final long callback)
	{
		_Activity.executeCallback(new Runnable()
		{
			@Override
			public void run()
			{
				Game.restoreInAppPurchasesFailed(callback);
			}
		});
	}
	
	private void restoreInAppPurchasesSuccess(final long callback, final String[] productIds)
	{
		_Activity.executeCallback(new Runnable()
		{
			@Override
			public void run()
			{
				Game.restoreInAppPurchasesSuccess(callback, productIds);
			}
		});
	}
	
	/**
	 * Queries details for the given ids on a background task, so the binder call stays off the
	 * calling thread. A null id array, a null _Service or a bad response all land in the catch and
	 * report failure.
	 */
	public void listInAppPurchases(String[] productIds, final long callback)
	{
		class InAppPurchaseLister extends AsyncTask<Object, Boolean, Object>
		{
			final String[] productIds;
			
			public InAppPurchaseLister(String[] productIds)
			{
				this.productIds = productIds;
			}
			
			@Override
			protected Object doInBackground(Object... unused)
			{
				try
				{
					// The ids are copied into an ArrayList because the ITEM_ID_LIST extra is
					// stored as a string ArrayList.
					ArrayList<String> skuList = new ArrayList<String>(Arrays.asList(productIds));
					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
					
					Bundle skuDetails = _Service.getSkuDetails(3, _Activity.getPackageName(), "inapp", querySkus);
					int rc = skuDetails.getInt("RESPONSE_CODE");
					
					if (rc != BILLING_RESPONSE_RESULT_OK)
						throw new Exception("Invalid response code: " + rc);
					
					// Each DETAILS_LIST entry is a JSON object. If any entry lacks title, price or
					// productId, getString throws and the whole listing fails; that entry is not
					// skipped.
					ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
					
					ArrayList<Item> items = new ArrayList<Item>();
					
					for (String thisResponse : responseList)
					{
						JSONObject object = new JSONObject(thisResponse);
						
						Item item = new Item();
						item.name = object.getString("title");
						item.price = object.getString("price");
						item.productId = object.getString("productId");
						
						items.add(item);
					}
					
					listInAppPurchasesSuccess(callback, items);
				}
				catch (Exception e)
				{
					if (e.getLocalizedMessage() != null)
						Log.e("game", String.valueOf(e.getLocalizedMessage()));
						
					listInAppPurchasesFailure(callback);
				}
				
				return null;
			}
		}
		
		InAppPurchaseLister lister = new InAppPurchaseLister(productIds);
		
		// From API 11, execute() runs tasks one at a time, so the thread pool executor lets this
		// query run alongside other tasks. Older versions only offer execute().
		if (Build.VERSION.SDK_INT >= 11)
			lister.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			lister.execute();
	}
	
	/**
	 * Reports the product ids the store lists as owned for type inapp, as a string array in the
	 * store's order. A null continuation token requests the first page of results, and an
	 * exception reports failure.
	 */
	public void restorePurchases(final long callback)
	{
		class Task extends AsyncTask<Object, Boolean, Object>
		{
			@Override
			protected Object doInBackground(Object... unused)
			{
				try
				{
					Bundle getPurchases = _Service.getPurchases(3, _Activity.getPackageName(), "inapp", null);
					int rc = getPurchases.getInt("RESPONSE_CODE");
					
					if (rc == BILLING_RESPONSE_RESULT_OK)
					{
						ArrayList<String> productIds = getPurchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						
						// The array is sized to the list, so toArray fills it in place instead of
						// allocating another.
						String[] listProductIds = new String[productIds.size()];
						
						restoreInAppPurchasesSuccess(callback, productIds.toArray(listProductIds));
					}
				}
				catch (Exception e)
				{
					if (e.getLocalizedMessage() != null)
						Log.e("game", String.valueOf(e.getLocalizedMessage()));
						
					restoreInAppPurchasesFailure(callback);
				}
				
				return null;
			}
		}
		
		Task task = new Task();
		
		if (Build.VERSION.SDK_INT >= 11)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
	}
	
	/**
	 * Looks up owned inapp purchases and consumes every entry whose product id equals productId,
	 * so the product can be bought again. The token comes from token, falling back to
	 * purchaseToken. Errors are only printed, and no result goes back to the game.
	 */
	public void consumePurchase(final String productId)
	{
		class InAppPurchaseLister extends AsyncTask<Object, Boolean, Object>
		{
			@Override
			protected Object doInBackground(Object... unused)
			{
				try
				{
					Bundle getPurchases = _Service.getPurchases(3, _Activity.getPackageName(), "inapp", null);
					int rc = getPurchases.getInt("RESPONSE_CODE");
					
					if (rc == BILLING_RESPONSE_RESULT_OK)
					{
						ArrayList<String> purchaseDataList;
						ArrayList<String> productIds = getPurchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						purchaseDataList = getPurchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatureList = getPurchases .getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						String continuationToken = getPurchases.getString("INAPP_CONTINUATION_TOKEN");
						
						// The item list and the data list are read at the same index, so entry i
						// of each describes the same purchase.
						for (int i = 0; i < purchaseDataList.size(); ++i)
						{
							String purchaseData = purchaseDataList.get(i);
							String thisProductId = productIds.get(i);
							
							if (thisProductId.equals(productId))
							{
								JSONObject json = new JSONObject(purchaseData);
								String purchaseToken = json.optString("token", json.optString("purchaseToken"));
								
								_Service.consumePurchase(3, _Activity.getPackageName(), purchaseToken);
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				return null;
			}
		}
		
		InAppPurchaseLister lister = new InAppPurchaseLister();
		
		if (Build.VERSION.SDK_INT >= 11)
			lister.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			lister.execute();
	}
	
	@Deprecated
	public void enableTesting() { _TestSuccess = true; }
}
