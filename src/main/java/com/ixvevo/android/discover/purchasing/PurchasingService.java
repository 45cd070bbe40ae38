package com.ixvevo.android.discover.purchasing;

import com.google.common.base.MoreObjects;

import java.util.List;

/**
 * The store-neutral purchasing API. Every call blocks until the store has answered, so callers make
 * them off the UI thread.
 */
public interface PurchasingService {

    public enum Response {
        OK,
        ERROR,
        ITEM_ALREADY_OWNED,
        ITEM_UNAVAILABLE,
        BILLING_UNAVAILABLE
    }

    /**
     * OK comes with the receipt; the other responses may leave it null.
     */
    public static class PurchaseResponse {

        public Response response;

        public Receipt receipt;

        public PurchaseResponse(Response response, Receipt receipt) {
            this.response = response;
            this.receipt = receipt;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("response", response).add("receipt", receipt).toString();
        }
    }

    /**
     * Shows the store's purchase screen on the activity and returns once the user has left it.
     */
    PurchaseResponse purchase(PurchasingActivity activity, String productId, String payload) throws InterruptedException;

    /**
     * Every receipt the store holds for the user, or null when the store could not be asked.
     */
    List<Receipt> getReceipts() throws InterruptedException;

    /**
     * The store's details of those products it sells, or null when the store could not be asked.
     */
    List<Product> getProducts(List<String> productIds) throws InterruptedException;
}
