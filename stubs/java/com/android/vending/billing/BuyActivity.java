/*
 * Stand-in for Google Play's purchase screen, which cannot be had here: InAppBillingService's buy intent opens it, and
 * it returns at once the answer the service put into that intent (cancelled unless a test recorded the purchase).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BuyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int responseCode = getIntent().getIntExtra("RESPONSE_CODE", 6);
        setResult(responseCode == 0 ? RESULT_OK : RESULT_CANCELED, new Intent().putExtras(getIntent()));
        finish();
    }
}
