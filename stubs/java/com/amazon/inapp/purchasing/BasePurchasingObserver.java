/*
 * Stand-in for the Amazon in-app purchasing SDK v1 class com.amazon.inapp.purchasing.BasePurchasingObserver, which
 * cannot be had here: receives PurchasingManager's responses (on the main thread); a subclass overrides those it
 * needs.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {

    private final Context _context;

    public BasePurchasingObserver(Context context) {
        _context = context;
    }

    Context getContext() {
        return _context;
    }

    public void onItemDataResponse(ItemDataResponse response) {
    }

    public void onPurchaseResponse(PurchaseResponse response) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    }
}
