/*
 * Talks to Google Play's billing service through a bound AIDL interface. The constructor starts
 * the bind, and every call first waits on _connected, which opens either when the connection
 * arrives or at once when the bind fails, leaving the service reference null. A purchase fetches a
 * buy intent, launches it on the activity's UI thread, and waits on _purchaseDone until
 * handleActivityResult, or a failed launch, passes the result to finishPurchase. _purchaseLock
 * keeps one purchase in flight at a time, and the latch and its result are read and written under
 * this object's monitor, which finishPurchase also holds.
 */
package com.ixvevo.android.discover.purchasing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.google.common.collect.Lists;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.logging.LoggingService;
import com.ixvevo.android.discover.logging.LoggingService.ClientEvent;
import com.ixvevo.android.discover.logging.LoggingService.ClientEventErrorType;
import com.ixvevo.android.discover.logging.LoggingService.ClientEventUnderlyingReason;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchasing through Google Play's in-app billing service (API version 3). The service is bound
 * once; purchases run one at a time, and the purchase screen's answer arrives through
 * {@link PurchasingActivity#onActivityResult}.
 */
public class GooglePurchasingService implements PurchasingService {

    /**
     * The bind intent is also limited to the Play Store package, so only that package's billing
     * service gets bound.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    /**
     * Values as sent in RESPONSE_CODE. Only these five are told apart here; toResponse maps every
     * other code to ERROR.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * The purchase screen is started with this request code, and handleActivityResult ignores
     * results that carry any other code.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;
    // getSkuDetails answers at most this many products per call.
    private static final int MAX_SKUS_PER_REQUEST = 20;

    private final LoggingService _loggingService;
    private final String _packageName;
    /**
     * Opened by whichever comes first, onServiceConnected or a failed bind; later countDown calls
     * have no effect, so getBillingService waits only until the bind outcome is known.
     */
    private final CountDownLatch _connected = new CountDownLatch(1);
    /**
     * volatile because the connection callbacks set it while callers on other threads read it. It
     * is null before the connection, after a failed bind, and after a disconnect.
     */
    private volatile IInAppBillingService _billingService;

    /**
     * Held for the whole purchase, so a second purchase waits until the first one's result is in.
     */
    private final Object _purchaseLock = new Object();
    /**
     * Replaced for each purchase and guarded by this object's monitor, together with
     * _purchaseResponse.
     */
    private CountDownLatch _purchaseDone;
    private PurchaseResponse _purchaseResponse;

    private final ServiceConnection _connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Billing service connected: %s", name);
            _billingService = IInAppBillingService.Stub.asInterface(service);
            _connected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            DpsLog.w(DpsLogCategory.PURCHASING, "Billing service disconnected: %s", name);
            // The latch stays open after a disconnect, so later calls see null and report billing
            // unavailable until onServiceConnected sets the service again.
            _billingService = null;
        }
    };

    public GooglePurchasingService(LoggingService loggingService) {
        _loggingService = loggingService;

        Context context = MainApplication.getAppContext();
        _packageName = context.getPackageName();
        Intent intent = new Intent(BIND_ACTION).setPackage("com.android.vending");
        // When bindService returns false, no connection callback will come, so the latch is
        // released here to keep callers from waiting forever.
        if (!context.bindService(intent, _connection, Context.BIND_AUTO_CREATE)) {
            DpsLog.e(DpsLogCategory.PURCHASING, "The billing service cannot be bound");
            logClientEvent(ClientEvent.VIEWER_FOLIOPURCHASE_ERROR, ClientEventErrorType.UNAVAILABLE, ClientEventUnderlyingReason.BILLING_SERVICE_FAILURE);
            _connected.countDown();
        }
    }

    @Override
    public PurchaseResponse purchase(final PurchasingActivity activity, String productId, String payload) throws InterruptedException {
        IInAppBillingService billingService = getBillingService();
        if (billingService == null) {
            return new PurchaseResponse(Response.BILLING_UNAVAILABLE, null);
        }

        // The buy intent is fetched inside the lock as well, so two purchases never overlap at any
        // step.
        synchronized (_purchaseLock) {
            final PendingIntent buyIntent;
            try {
                Bundle buyIntentBundle = billingService.getBuyIntent(API_VERSION, _packageName, productId, ITEM_TYPE_INAPP, payload);
                int responseCode = getResponseCode(buyIntentBundle);
                if (responseCode != BILLING_RESPONSE_RESULT_OK) {
                    DpsLog.w(DpsLogCategory.PURCHASING, "[%s] No purchase screen, response code %d", productId, responseCode);
                    // A refusal from the store is reported without showing a screen; for example
                    // code 7 becomes ITEM_ALREADY_OWNED.
                    return new PurchaseResponse(toResponse(responseCode), null);
                }
                buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            } catch (RemoteException e) {
                DpsLog.e(DpsLogCategory.PURCHASING, e, "[%s] Unable to get a purchase screen", productId);
                logClientEvent(ClientEvent.VIEWER_FOLIOPURCHASE_ERROR, ClientEventErrorType.FAILURE_RESPONSE, ClientEventUnderlyingReason.CANNOT_OPEN_PURCHASE_DIALOG);
                return new PurchaseResponse(Response.ERROR, null);
            }

            synchronized (this) {
                // A fresh latch is in place before the screen opens, so the result can never meet
                // the previous purchase's spent latch and be dropped by finishPurchase.
                _purchaseDone = new CountDownLatch(1);
                _purchaseResponse = null;
            }

            // The screen is launched on the activity's UI thread while this thread blocks below;
            // the activity's onActivityResult passes the answer on to handleActivityResult.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        DpsLog.e(DpsLogCategory.PURCHASING, e, "Unable to open the purchase screen");
                        logClientEvent(ClientEvent.VIEWER_FOLIOPURCHASE_ERROR, ClientEventErrorType.FAILURE_RESPONSE, ClientEventUnderlyingReason.CANNOT_OPEN_PURCHASE_DIALOG);
                        // If the screen cannot be launched, no activity result will come, so the
                        // waiting purchase is completed here instead.
                        finishPurchase(new PurchaseResponse(Response.ERROR, null));
                    }
                }
            });

            // The wait has no timeout; it ends only when the screen answers or fails to open.
            _purchaseDone.await();
            synchronized (this) {
                // Read under the same monitor that finishPurchase writes it under.
                return _purchaseResponse;
            }
        }
    }

    /**
     * Takes the purchase screen's answer; results of other requests are left alone.
     */
    void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST_CODE) {
            return;
        }

        // Without data there is no response code or purchase to read, so the purchase is reported
        // as an error.
        if (data == null) {
            DpsLog.e(DpsLogCategory.PURCHASING, "The purchase screen returned no data");
            finishPurchase(new PurchaseResponse(Response.ERROR, null));
            return;
        }

        // Missing extras or a missing RESPONSE_CODE read as OK. For example, a screen closed with
        // RESULT_CANCELED and no extras gives 0, which the check below turns into 1, and
        // toResponse then makes that ERROR.
        int responseCode = getResponseCode(data.getExtras());
        // A screen left without RESULT_OK counts as cancelled, also when it gave no response code.
        if (resultCode != Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            responseCode = BILLING_RESPONSE_RESULT_USER_CANCELED;
        }

        // The receipt is added only for OK. Every other code keeps the response that toResponse
        // gave it.
        PurchaseResponse response = new PurchaseResponse(toResponse(responseCode), null);
        if (responseCode == BILLING_RESPONSE_RESULT_OK) {
            try {
                response.receipt = new Receipt(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            } catch (Exception e) {
                // Bad JSON, no purchase data at all (NullPointerException) or an unknown purchase state.
                DpsLog.e(DpsLogCategory.PURCHASING, e, "The purchase screen returned no usable purchase data");
                logClientEvent(ClientEvent.VIEWER_FOLIOPURCHASE_ERROR, ClientEventErrorType.MISSING_DATA, ClientEventUnderlyingReason.MISSING_PURCHASE_INFO);
                // The receipt stays null because its constructor threw, so the caller gets ERROR
                // with no receipt.
                response.response = Response.ERROR;
            }
        } else if (responseCode != BILLING_RESPONSE_RESULT_USER_CANCELED) {
            // A user cancel still reaches the caller as ERROR through toResponse, but it is not
            // logged as a failed purchase.
            logClientEvent(ClientEvent.VIEWER_FOLIOPURCHASE_ERROR, ClientEventErrorType.FAILURE_RESPONSE, ClientEventUnderlyingReason.PURCHASE_FAILED);
        }

        finishPurchase(response);
    }

    @Override
    public List<Receipt> getReceipts() throws InterruptedException {
        IInAppBillingService billingService = getBillingService();
        if (billingService == null) {
            return null;
        }

        List<Receipt> receipts = new ArrayList<Receipt>();
        // A null token asks for the first page. Each following request passes the token from the
        // previous page until the store sends none.
        String continuationToken = null;
        try {
            do {
                Bundle ownedItems = billingService.getPurchases(API_VERSION, _packageName, ITEM_TYPE_INAPP, continuationToken);
                int responseCode = getResponseCode(ownedItems);
                if (responseCode != BILLING_RESPONSE_RESULT_OK) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Unable to get the owned purchases, response code %d", responseCode);
                    // A failed page returns null and throws away the receipts gathered from
                    // earlier pages.
                    return null;
                }

                List<String> purchaseData = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                List<String> signatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The two lists are read in step: signature i belongs to purchase data i.
                for (int i = 0; i < purchaseData.size(); i++) {
                    try {
                        // An owned purchase whose data cannot be parsed is skipped and logged; the
                        // others are still returned.
                        receipts.add(new Receipt(purchaseData.get(i), signatures.get(i)));
                    } catch (JSONException e) {
                        DpsLog.e(DpsLogCategory.PURCHASING, e, "Skipping an owned purchase that cannot be read: %s", purchaseData.get(i));
                        logClientEvent(ClientEvent.VIEWER_RECEIPT_ERROR, ClientEventErrorType.JSON_PARSE, ClientEventUnderlyingReason.CANNOT_ADD_RECEIPT);
                    }
                }
                continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            } while (continuationToken != null);
        } catch (RemoteException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Unable to get the owned purchases");
            logClientEvent(ClientEvent.VIEWER_RECEIPT_ERROR, ClientEventErrorType.UNAVAILABLE, ClientEventUnderlyingReason.BILLING_SERVICE_FAILURE);
            return null;
        }

        return receipts;
    }

    @Override
    public List<Product> getProducts(List<String> productIds) throws InterruptedException {
        IInAppBillingService billingService = getBillingService();
        if (billingService == null) {
            return null;
        }

        List<Product> products = new ArrayList<Product>();
        try {
            // Lists.partition splits the ids into consecutive chunks of at most 20, so 45 ids
            // become requests of 20, 20 and 5. An empty id list sends no request and returns an
            // empty list.
            for (List<String> someProductIds : Lists.partition(productIds, MAX_SKUS_PER_REQUEST)) {
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(someProductIds));
                Bundle skuDetails = billingService.getSkuDetails(API_VERSION, _packageName, ITEM_TYPE_INAPP, query);
                int responseCode = getResponseCode(skuDetails);
                if (responseCode != BILLING_RESPONSE_RESULT_OK) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Unable to get product details, response code %d", responseCode);
                    // A failed chunk returns null, dropping the products from chunks that were
                    // already answered.
                    return null;
                }

                for (String details : skuDetails.getStringArrayList("DETAILS_LIST")) {
                    JSONObject json = new JSONObject(details);
                    // optString gives an empty string for a missing key instead of throwing, so
                    // only an entry that is not valid JSON fails the whole call.
                    products.add(new Product(json.optString("productId"), json.optString("price"), json.optString("price_amount_micros"),
                        json.optString("price_currency_code"), json.optString("description")));
                }
            }
        } catch (RemoteException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Unable to get product details");
            return null;
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Unable to read product details");
            return null;
        }

        return products;
    }

    /**
     * Maps a BILLING_RESPONSE_RESULT_* code to a {@link Response}.
     */
    static Response toResponse(int responseCode) {
        switch (responseCode) {
            case BILLING_RESPONSE_RESULT_OK:
                return Response.OK;
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return Response.BILLING_UNAVAILABLE;
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                return Response.ITEM_UNAVAILABLE;
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                return Response.ITEM_ALREADY_OWNED;
            default:
                // USER_CANCELED, SERVICE_UNAVAILABLE, DEVELOPER_ERROR, ERROR, ITEM_NOT_OWNED and unknown codes
                return Response.ERROR;
        }
    }

    /**
     * The store leaves RESPONSE_CODE out when all is well, and sends it as an int or a long.
     */
    private static int getResponseCode(Bundle bundle) {
        // A null bundle also counts as OK. Callers then fail later, when they read the data that
        // should have been in it.
        Object responseCode = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (responseCode == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        // Casting to Number handles both Integer and Long; a value of any other type throws
        // ClassCastException.
        return ((Number) responseCode).intValue();
    }

    private IInAppBillingService getBillingService() throws InterruptedException {
        // Returns only once the bind outcome is known; null means billing is unavailable.
        _connected.await();
        return _billingService;
    }

    /**
     * Synchronized on the same monitor that purchase uses to set up the latch and read the result.
     */
    private synchronized void finishPurchase(PurchaseResponse response) {
        // A result with no purchase waiting for it is dropped.
        if (_purchaseDone != null && _purchaseDone.getCount() > 0) {
            _purchaseResponse = response;
            _purchaseDone.countDown();
        }
    }

    /**
     * Each reported failure is sent as one client event carrying the event, its error type and the
     * underlying reason.
     */
    private void logClientEvent(ClientEvent event, ClientEventErrorType errorType, ClientEventUnderlyingReason reason) {
        _loggingService.createLogBuilder()
            .setClientEvent(event)
            .setClientEventErrorType(errorType)
            .setClientEventUnderlyingReason(reason)
            .send();
    }
}
