/*
 * Stand-in for Google Play's in-app billing service, which cannot be had here. The start and the tests register it
 * for the bind intent com.android.vending.billing.InAppBillingService.BIND (under Robolectric with
 * ShadowApplication.setComponentNameAndServiceForBindServiceForIntent). It sells the products of its own catalogue
 * below as "inapp" items and the user owns nothing: its purchase screen (BuyActivity) ends cancelled, unless a test
 * has recorded the purchase with recordPurchase; a recorded purchase is then also owned (getPurchases). Purchase
 * data is unsigned, as Play's own test purchases are.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;

    // productId -> { title, price, price_amount_micros, price_currency_code, description }
    private static final Map<String, String[]> CATALOGUE = new LinkedHashMap<String, String[]>();

    static {
        CATALOGUE.put("com.ixvevo.sample.paid", new String[] { "Sample paid issue", "$2.99", "2990000", "USD", "One paid issue of the sample magazine." });
    }

    private final Context _context;
    // productId -> purchase data of the purchases a test recorded
    private final Map<String, String> _purchases = new LinkedHashMap<String, String>();

    public InAppBillingService(Context context) {
        _context = context;
    }

    /**
     * Test control: the user buys the product, so the purchase screen ends paid and the product is owned.
     */
    public synchronized void recordPurchase(String sku) {
        try {
            _purchases.put(sku, new JSONObject()
                .put("orderId", "GPA.STANDIN-" + (_purchases.size() + 1))
                .put("packageName", _context.getPackageName())
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", "")
                .put("purchaseToken", UUID.randomUUID().toString())
                .toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String[] product = CATALOGUE.get(sku);
            if (product != null) {
                try {
                    details.add(new JSONObject()
                        .put("productId", sku)
                        .put("type", "inapp")
                        .put("title", product[0])
                        .put("price", product[1])
                        .put("price_amount_micros", Long.parseLong(product[2]))
                        .put("price_currency_code", product[3])
                        .put("description", product[4])
                        .toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!CATALOGUE.containsKey(sku)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }

        // The purchase screen shows the answer it is given here.
        Intent screen = new Intent(_context, BuyActivity.class);
        String purchase = _purchases.get(sku);
        if (purchase != null) {
            screen.putExtra("RESPONSE_CODE", RESULT_OK);
            screen.putExtra("INAPP_PURCHASE_DATA", purchase);
            screen.putExtra("INAPP_DATA_SIGNATURE", "");
        } else {
            screen.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        }

        Bundle answer = response(RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, screen, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = response(RESULT_OK);
        ArrayList<String> signatures = new ArrayList<String>();
        for (int i = 0; i < _purchases.size(); i++) {
            signatures.add("");
        }
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(_purchases.values()));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    private static Bundle response(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }
}
