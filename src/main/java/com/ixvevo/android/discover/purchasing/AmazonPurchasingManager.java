/*
 * Turns the Amazon in-app SDK's callback style into blocking calls. Each request method starts an
 * SDK request, takes the request id it returns, and waits on a queue kept for that id until the
 * observer registered in the constructor adds the matching response. The _responses map is the
 * only state shared between calling threads and the observer's callbacks, and it is touched only
 * while holding this object's monitor. The waiting call removes its entry once it has its response
 * or is interrupted.
 */
package com.ixvevo.android.discover.purchasing;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Owns the Amazon in-app SDK's observer and turns its requests into blocking calls: each call
 * starts a request and waits for the observer to receive the response with the same request id.
 */
public class AmazonPurchasingManager {

    /**
     * Maps a request id to the queue its response is handed over on. It is read and written only
     * under this object's monitor, through responses() or the synchronized block in await.
     */
    private final Map<String, BlockingQueue<Object>> _responses = new HashMap<String, BlockingQueue<Object>>();

    public AmazonPurchasingManager() {
        // One observer per manager receives all three response kinds and routes each one by
        // request id into the same map.
        PurchasingManager.registerObserver(new Observer(MainApplication.getAppContext()));
    }

    ItemDataResponse getItemData(Set<String> skus) throws InterruptedException {
        return (ItemDataResponse) await(PurchasingManager.initiateItemDataRequest(skus));
    }

    PurchaseResponse purchase(String sku) throws InterruptedException {
        return (PurchaseResponse) await(PurchasingManager.initiatePurchaseRequest(sku));
    }

    PurchaseUpdatesResponse getPurchaseUpdates(Offset offset) throws InterruptedException {
        return (PurchaseUpdatesResponse) await(PurchasingManager.initiatePurchaseUpdatesRequest(offset));
    }

    /**
     * The entry is dropped in finally, so the map does not keep one queue per finished request,
     * including when take() is interrupted.
     */
    private Object await(String requestId) throws InterruptedException {
        try {
            // responses() holds the monitor only for the lookup, not during take(), so the
            // observer can still add to this queue while this thread waits.
            return responses(requestId).take();
        } finally {
            synchronized (this) {
                _responses.remove(requestId);
            }
        }
    }

    /**
     * Created by whichever comes first, the waiting call or the response.
     */
    private synchronized BlockingQueue<Object> responses(String requestId) {
        BlockingQueue<Object> responses = _responses.get(requestId);
        // Whichever side gets here first creates the queue, so a response that arrives before the
        // caller starts waiting is kept until it is taken.
        if (responses == null) {
            responses = new LinkedBlockingQueue<Object>();
            _responses.put(requestId, responses);
        }
        return responses;
    }

    private class Observer extends BasePurchasingObserver {

        Observer(Context context) {
            super(context);
        }

        @Override
        public void onItemDataResponse(ItemDataResponse response) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Item data response %s: %s", response.getRequestId(), response.getItemDataRequestStatus());
            // add on an unbounded LinkedBlockingQueue does not block, so the callback returns
            // straight away.
            responses(response.getRequestId()).add(response);
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse response) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Purchase response %s: %s", response.getRequestId(), response.getPurchaseRequestStatus());
            responses(response.getRequestId()).add(response);
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Purchase updates response %s: %s", response.getRequestId(), response.getPurchaseUpdatesRequestStatus());
            responses(response.getRequestId()).add(response);
        }
    }
}
