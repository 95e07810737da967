// Stand-in for Google Play's in-app billing service (IInAppBillingService, API version 3), which
// app.shop.market.BillingHelper talks to. It answers UNPAID: nothing is owned, and a purchase does
// not go through (the buy request ends as cancelled by the buyer, no payment taken). Only a test's
// own call to setOwned() may make an item owned, with the purchase data and signature the test
// supplies. The catalogue below is the store listing of the game's products; no network is used.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Store listing: product id, type ("inapp" or "subs"), price. */
    private static final String[][] CATALOGUE = {
        {"adoff", "inapp", "¥120"},
        {"subscription", "subs", "¥300"},
        {"medal_10", "inapp", "¥100"},
        {"medal_35", "inapp", "¥300"},
    };

    /** Owned items: product id to {purchase data, signature}. */
    private static final Map<String, String[]> owned = new LinkedHashMap<>();

    private InAppBillingService() {
    }

    /** For tests only: makes sku owned with the given data and signature, or not owned when data is null. */
    public static synchronized void setOwned(String sku, String purchaseData, String signature) {
        if (purchaseData == null) {
            owned.remove(sku);
        } else {
            owned.put(sku, new String[] {purchaseData, signature});
        }
    }

    public static int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : 3;
    }

    public static Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<>();
        for (String[] item : CATALOGUE) {
            if (item[1].equals(type) && asked != null && asked.contains(item[0])) {
                try {
                    details.add(new JSONObject().put("productId", item[0]).put("type", item[1])
                            .put("price", item[2]).put("title", item[0]).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    /** A buy request never goes through: owned items answer "already owned", others "cancelled". */
    public static synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        return response(owned.containsKey(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_USER_CANCELED);
    }

    public static synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> entry : owned.entrySet()) {
            if (type.equals(typeOf(entry.getKey()))) {
                skus.add(entry.getKey());
                data.add(entry.getValue()[0]);
                signatures.add(entry.getValue()[1]);
            }
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    /** Removes the owned item whose purchase data holds the token. */
    public static synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> entry : owned.entrySet()) {
            try {
                if (purchaseToken.equals(new JSONObject(entry.getValue()[0]).optString("purchaseToken"))) {
                    owned.remove(entry.getKey());
                    return RESULT_OK;
                }
            } catch (JSONException e) {
                // not a purchase this token can name
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private static String typeOf(String sku) {
        for (String[] item : CATALOGUE) {
            if (item[0].equals(sku)) {
                return item[1];
            }
        }
        return "inapp";
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
