/*
 * Stand-in for the Amazon in-app purchasing SDK v1 entry point com.amazon.inapp.purchasing.PurchasingManager, which
 * cannot be had here. It sells the products of its own catalogue below and the user owns nothing: a purchase FAILS
 * (as when the user cancels) unless a test has recorded it with recordPurchase; a recorded purchase is then also
 * among the purchase updates. Recorded purchases are kept in the app's shared preferences, on the device as the SDK
 * tester keeps them. Each request answers the registered observer on the main thread, as the SDK does.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class PurchasingManager {

    private static final String USER_ID = "standin-user";
    private static final Map<String, Item> CATALOGUE = new HashMap<String, Item>();

    static {
        add(new Item("com.ixvevo.sample.paid", Item.ItemType.ENTITLED, "$2.99", "One paid issue of the sample magazine."));
        add(new Item("com.ixvevo.sample.subscription", Item.ItemType.SUBSCRIPTION, "$9.99", "Every issue of the sample magazine while subscribed."));
    }

    private static final AtomicInteger _requestCount = new AtomicInteger();
    private static volatile BasePurchasingObserver _observer;

    private PurchasingManager() {
    }

    public static void registerObserver(BasePurchasingObserver observer) {
        _observer = observer;
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        final String requestId = nextRequestId();
        final Map<String, Item> items = new HashMap<String, Item>();
        for (String sku : skus) {
            if (CATALOGUE.containsKey(sku)) {
                items.put(sku, CATALOGUE.get(sku));
            }
        }
        final ItemDataResponse.ItemDataRequestStatus status = items.size() == skus.size()
            ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
            : ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
        answer(new Runnable() {
            @Override
            public void run() {
                _observer.onItemDataResponse(new ItemDataResponse(requestId, status, items));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseRequest(String sku) {
        final String requestId = nextRequestId();
        final PurchaseResponse.PurchaseRequestStatus status;
        final Receipt receipt = CATALOGUE.containsKey(sku) ? receipt(sku) : null;
        if (!CATALOGUE.containsKey(sku)) {
            status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
        } else if (receipt == null) {
            status = PurchaseResponse.PurchaseRequestStatus.FAILED;
        } else {
            status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
        }
        answer(new Runnable() {
            @Override
            public void run() {
                _observer.onPurchaseResponse(new PurchaseResponse(requestId, USER_ID, status, receipt));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        final String requestId = nextRequestId();
        final Set<Receipt> receipts = new HashSet<Receipt>();
        for (String sku : purchases().getAll().keySet()) {
            receipts.add(receipt(sku));
        }
        answer(new Runnable() {
            @Override
            public void run() {
                _observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, USER_ID,
                    PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts, Offset.BEGINNING, false));
            }
        });
        return requestId;
    }

    /**
     * Test control: the user buys the product, so its purchase succeeds and it is owned from now on.
     */
    public static void recordPurchase(Context context, String sku) {
        context.getSharedPreferences("amazon-iap-standin", Context.MODE_PRIVATE).edit()
            .putString(sku, UUID.randomUUID() + "|" + System.currentTimeMillis())
            .commit();
    }

    private static void add(Item item) {
        CATALOGUE.put(item.getSku(), item);
    }

    private static String nextRequestId() {
        return "standin-request-" + _requestCount.incrementAndGet();
    }

    private static SharedPreferences purchases() {
        return _observer.getContext().getSharedPreferences("amazon-iap-standin", Context.MODE_PRIVATE);
    }

    /**
     * The receipt of a recorded purchase, or null. A subscription runs from the purchase on.
     */
    private static Receipt receipt(String sku) {
        String purchase = purchases().getString(sku, null);
        if (purchase == null) {
            return null;
        }
        String[] tokenAndTime = purchase.split("\\|");
        Item.ItemType itemType = CATALOGUE.get(sku).getItemType();
        SubscriptionPeriod period = itemType == Item.ItemType.SUBSCRIPTION
            ? new SubscriptionPeriod(new Date(Long.parseLong(tokenAndTime[1])), null)
            : null;
        return new Receipt(sku, itemType, tokenAndTime[0], period);
    }

    private static void answer(Runnable response) {
        new Handler(Looper.getMainLooper()).post(response);
    }
}
