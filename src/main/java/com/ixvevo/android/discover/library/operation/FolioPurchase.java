/*
 * Runs a single in-app purchase of a folio and records the resulting entitlement. doWork tracks
 * the start and asks the purchasing service to buy the folio's product. On success or an
 * already-owned reply it obtains a receipt, registers it with the entitlement service and persists
 * the folio's entitlement type. Failures end in PurchasingException, some after a user alert
 * posted to the purchasing activity's UI thread.
 */
package com.ixvevo.android.discover.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.ixvevo.android.discover.LibraryActivity;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.ViewerException;
import com.ixvevo.android.discover.analytics.PurchaseType;
import com.ixvevo.android.discover.analytics.TrackEventType;
import com.ixvevo.android.discover.analytics.TrackerService;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.entitlement.EntitlementService;
import com.ixvevo.android.discover.library.operation.exceptions.PurchasingException;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.vo.FolioDescriptor;
import com.ixvevo.android.discover.persistence.PersistenceManager;
import com.ixvevo.android.discover.purchasing.PurchasingActivity;
import com.ixvevo.android.discover.purchasing.PurchasingService;
import com.ixvevo.android.discover.purchasing.PurchasingServiceFactory;
import com.ixvevo.android.discover.purchasing.Receipt;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

public class FolioPurchase extends Operation<Void> {

    private Folio _folio;

    @Inject
    EntitlementService _entitlementService;
    @Inject
    TrackerService _trackerService;
    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;
    @Inject
    PersistenceManager _persistenceManager;

    private PurchasingActivity _activity;

    /**
     * The activity is passed to the store purchase call and also hosts any alert dialog.
     */
    protected FolioPurchase(Folio folio, PurchasingActivity activity) {
        super(true);
        _folio = folio;
        _activity = activity;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        // The folio becomes the owner only after the base postConstruct has run.
        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable {

        String productId = _folio.getProductId();

        _trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_START,
                                           PurchaseType.SINGLE,
                                           productId,
                                           _folio.getId(),
                                           _folio.getIssueId(),
                                           _folio.getPrice(),
                                           _folio.getPriceAmountMicros(),
                                           _folio.getPriceCurrencyCode());

        // Without a purchasing service the operation fails before any purchase is attempted and
        // without alerting the user.
        if (_purchasingServiceFactory.getPurchasingService() == null) {
            throw new PurchasingException(null);
        }

        PurchasingService.PurchaseResponse response = _purchasingServiceFactory.getPurchasingService().purchase(_activity, productId, "");
        if (response == null) {
            throw new PurchasingException(null);
        }

        // Only OK and ITEM_ALREADY_OWNED go on. Any other reply throws, and BILLING_UNAVAILABLE
        // alone also alerts the user.
        if (response.response != PurchasingService.Response.ITEM_ALREADY_OWNED && response.response != PurchasingService.Response.OK) {
            if (response.response == PurchasingService.Response.BILLING_UNAVAILABLE) {
                alert(MainApplication.getResourceString(R.string.purchase_nowallet));
            }
            throw new PurchasingException("Response: " + response.response);
        }

        // The completion event is tracked only for a fresh purchase, not for an item already
        // owned.
        if (response.response == PurchasingService.Response.OK) {
            _trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_COMPLETE,
                                               PurchaseType.SINGLE,
                                               productId,
                                               _folio.getId(),
                                               _folio.getIssueId(),
                                               _folio.getPrice(),
                                               _folio.getPriceAmountMicros(),
                                               _folio.getPriceCurrencyCode());
        }
        else if (response.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {
            // The store reports the item as owned; look up its receipt among the store's receipts.
            DpsLog.w(DpsLogCategory.PURCHASING,
                    "Item already owned but no store receipt yet. Marking entitled and calling getReceipts()...");
            List<Receipt> receipts;
            try {
                receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
            } catch (InterruptedException e) {
                DpsLog.e(DpsLogCategory.PURCHASING, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
                // An interrupt while fetching receipts is handled like having no receipts, which
                // leads to the no-receipt alert and exception below.
                receipts = null;
            }

            if (receipts != null) {
                for (Receipt r : receipts) {
                    // The first receipt with a matching productId is attached to the response and
                    // used for registration below.
                    if(productId.equals(r.productId)) {
                        response.receipt = r;
                        DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", productId);
                        break;
                    }
                }
            }

            if (response.receipt == null)   {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", productId);
                alert(MainApplication.getResourceString(R.string.purchase_noreceipts));
                throw new PurchasingException("Response: " + response.response);
            }
        }

        // Success marks the entitlement "receipt". A ViewerException with
        // PUBLICATION_CONFIGURATION, INVALID_PURCHASE or NOT_FOUND alerts and throws. Any other
        // exception, including other error codes, falls through and marks the folio "UNSYNCED".
        try {
            _entitlementService.registerReceipt(_folio.getId(), response.receipt);
            setEntitled("receipt");
        } catch (Exception e) {
            if ((e instanceof ViewerException)) {
                ViewerException ex = (ViewerException) e;
                switch (ex.getErrorCode()) {
                    case PUBLICATION_CONFIGURATION:
                    case INVALID_PURCHASE:
                        DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported %s. Folio not entitled.", ex.getErrorCode());
                        alert(ex.getUserFacingErrorMessage());
                        throw new PurchasingException(null);
                    case NOT_FOUND:
                        DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported %s. Folio not entitled.", ex.getErrorCode());
                        alert(MainApplication.getResourceString(R.string.purchase_novalidate));
                        throw new PurchasingException(null);
                }
            }
            setEntitled("UNSYNCED");
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation failed. Folio marked entitled anyway.");
        }
    }

    /**
     * Applies a descriptor holding only the id and entitlement type, then persists the folio. A
     * SQLException is logged and swallowed, so the in-memory folio keeps the new type even when
     * saving fails.
     */
    private void setEntitled(String entitlementType) {
        FolioDescriptor descriptor = new FolioDescriptor();
        descriptor.id = _folio.getId();
        descriptor.entitlementType = entitlementType;
        _folio.updateWith(_key, descriptor);
        try {
            _folio.persist();

        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
        }
    }

    private void alert(final String message) {
        // Only alert from a library activity that allows native alerts.
        Activity currentActivity = MainApplication.getCurrentActivity();
        // A null message never shows a dialog. The check uses the current activity, while the
        // dialog is built on _activity's UI thread; its OK button has no listener, so pressing it
        // just closes the dialog.
        if (message != null && (currentActivity instanceof LibraryActivity) && !((LibraryActivity)currentActivity).shouldDisableNativeAlert()) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    new AlertDialog.Builder(_activity)
                            .setMessage(message)
                            .setPositiveButton(R.string.paywall_ok, null)
                            .show();
                }
            });
        }
    }
}
