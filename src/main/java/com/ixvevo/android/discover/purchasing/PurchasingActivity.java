package com.ixvevo.android.discover.purchasing;

import android.content.Intent;

import com.ixvevo.android.discover.utils.DpsActivity;

import javax.inject.Inject;

/**
 * An activity that can host a store's purchase screen. The screen's result comes back here and goes
 * on to the purchase that waits for it.
 */
public abstract class PurchasingActivity extends DpsActivity {

    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only Google's purchase screen answers through an activity result.
        PurchasingService purchasingService = _purchasingServiceFactory.getPurchasingService();
        if (purchasingService instanceof GooglePurchasingService) {
            ((GooglePurchasingService) purchasingService).handleActivityResult(requestCode, resultCode, data);
        }
    }
}
