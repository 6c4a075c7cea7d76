package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Google Play's billing service (not served here). It sells from the catalogue it
 * is given and answers every buy flow unpaid: only a test's own call to pay makes one purchase of
 * a product paid. Paid products are owned until consumed.
 */
public class StandInBillingService extends IInAppBillingService.Stub {
    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String[]> catalogue = new LinkedHashMap<>();
    private final Set<String> paid = new HashSet<>();
    private final Map<String, String> owned = new LinkedHashMap<>();

    public StandInBillingService(Context context) {
        this.context = context;
    }

    /** Puts a product on sale. */
    public void addProduct(String sku, String title, String price) {
        catalogue.put(sku, new String[] { title, price });
    }

    /** A test's own call: the next buy flow for this product is paid. */
    public void pay(String sku) {
        paid.add(sku);
    }

    /** What the buy screen for this product hands back to the activity. */
    public Intent buyFlowResult(String sku) {
        Intent result = new Intent();
        if (!paid.remove(sku)) {
            result.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return result;
        }
        String token = UUID.randomUUID().toString();
        owned.put(sku, token);
        result.putExtra("RESPONSE_CODE", RESULT_OK);
        result.putExtra("INAPP_PURCHASE_DATA", purchaseData(sku, token));
        // The signature is empty here, whereas Google Play signs each purchase with the app's key.
        result.putExtra("INAPP_DATA_SIGNATURE", "");
        return result;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle bundle = new Bundle();
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                String[] item = catalogue.get(sku);
                if (item != null) {
                    // Details carry only productId, type, title and price, which is fewer fields
                    // than Google Play gives.
                    details.add(new JSONObject().put("productId", sku).put("type", type)
                            .put("title", item[0]).put("price", item[1]).toString());
                }
            }
        } catch (Exception e) {
            bundle.putInt("RESPONSE_CODE", 6);
            return bundle;
        }
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        // Unlike Google Play, this ignores the API version, package name and payload.
        if (!catalogue.containsKey(sku)) {
            bundle.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        } else if (owned.containsKey(sku)) {
            bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
        } else {
            Intent buy = new Intent(ACTION_BUY).setPackage("com.android.vending").putExtra("sku", sku);
            bundle.putInt("RESPONSE_CODE", RESULT_OK);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sku.hashCode(), buy,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The type and continuation token are ignored, so all owned products come back in one
        // page.
        ArrayList<String> items = new ArrayList<>(owned.keySet());
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, String> entry : owned.entrySet()) {
            data.add(purchaseData(entry.getKey(), entry.getValue()));
            signatures.add("");
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.values().remove(purchaseToken) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private static String purchaseData(String sku, String token) {
        try {
            // Purchase data has only productId and purchaseToken, which is fewer fields than
            // Google Play's.
            return new JSONObject().put("productId", sku).put("purchaseToken", token).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
