package com.ixvevo.android.discover.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.ixvevo.android.discover.LibraryActivity;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.ViewerException;
import com.ixvevo.android.discover.ViewerExceptionCode;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.distribution.DistributionService;
import com.ixvevo.android.discover.distribution.DistributionService.GetFoliosResponse;
import com.ixvevo.android.discover.entitlement.Entitlement;
import com.ixvevo.android.discover.entitlement.EntitlementService;
import com.ixvevo.android.discover.entitlement.exceptions.EntitlementException;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.library.operation.exceptions.DistributionException;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.FolioFactory;
import com.ixvevo.android.discover.model.Subscription;
import com.ixvevo.android.discover.model.vo.FolioDescriptor;
import com.ixvevo.android.discover.persistence.PersistenceManager;
import com.ixvevo.android.discover.purchasing.Product;
import com.ixvevo.android.discover.purchasing.PurchasingServiceFactory;
import com.ixvevo.android.discover.purchasing.Receipt;
import com.ixvevo.android.discover.utils.HttpUtils;
import com.ixvevo.android.discover.utils.RenditionUtils;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Reconciles the local library with the distribution folio list, purchase receipts, entitlements
 * and store product data, then persists once if anything changed. A distribution error is kept and
 * thrown only after the local work is done.
 */
public class LibraryUpdate extends Operation<Void> {
    private LibraryModel _libraryModel;
    
    @Inject
    PersistenceManager _persistenceManager;
    
    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;
    
    @Inject
    EntitlementService _entitlementService;
    
    @Inject
    RenditionUtils _renditionUtils;
    
    @Inject
    DistributionService _distributionService;

    @Inject
    FolioFactory _folioFactory;

    @Inject
    SettingsService _settingsService;

    /**
     * Working state that exists only during doWork(): set at its start, nulled at its end. Folios
     * still in _pendingRemovals after the server list is processed are not on the server.
     * _pendingFolioUpdates groups descriptors by product id, and one product can cover several
     * folios.
     */
    Map<String, Folio> _pendingRemovals = null;
    Multimap<String, FolioDescriptor> _pendingFolioUpdates = null;

    public LibraryUpdate(LibraryModel libraryModel){
        super(true);
        _libraryModel = libraryModel;
        _isCancelable = true;
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();
        this.setOwner(_libraryModel);
    }

    @Override
    public void doWork() throws Throwable{
        // Held rather than thrown, so receipts, entitlements and persistence still run on local
        // data when distribution fails.
        DistributionException distEx = null;
        
        boolean libraryDirty = false;
        boolean removedUnavailableFolios = false;
        // A clone, so entries can be dropped as server folios are matched without touching the
        // model's own map.
        _pendingRemovals = _libraryModel.getFolios().clone();
        _pendingFolioUpdates = HashMultimap.create();

        GetFoliosResponse distributionGetFolioResponse = null;
        // In the Adobe Content Viewer we will only try to make this call if
        // the user is already logged in, otherwise the call will just fail.
        if(!_settingsService.isAdobeContentViewer() || _distributionService.isAuthenticated()) {
            // First, go and get the latest folio list from distribution.
            distributionGetFolioResponse
                    = _distributionService.getFolios(_libraryModel.getServerLastModifiedDate(),
                    _settingsService.getSupportedRenditionsAsServerString());
            // checkResponse lets a 304 through. A null response, expired ticket or other
            // non-success status is reported here, and processing falls back to local folios
            // below.
            try {
                // Make sure that the response we got back from the distribution server was not indicating that there was an error.
                checkResponse(distributionGetFolioResponse);
            } catch (DistributionException ex) {
                distEx = ex; // save the ex for re-throwing at the end
                handleException(ex, distributionGetFolioResponse);
            }
        }
        
        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] LibraryUpdate: checkForInterruption()");
        // These checks sit between steps, so a cancel stops the update before the next service
        // call.
        checkForInterruption();

        // Go and process the latest folio list that we got back from distribution.
        if (distributionGetFolioResponse != null && distributionGetFolioResponse.descriptors != null
                && HttpUtils.isHttpSuccessful(distributionGetFolioResponse.responseCode)) {
            libraryDirty = processLatestFolioList(distributionGetFolioResponse);
        } else {
            // A 304 means the list is unchanged since the stored last-modified date. The only
            // removal is of folios that are not viewable and carry a current server version of -1.
            if (distributionGetFolioResponse != null && distributionGetFolioResponse.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                removedUnavailableFolios = removeUnavailableFolios();
                libraryDirty = removedUnavailableFolios;
            }
            // Without a fresh list, every local folio with a product id is queued with an id-only
            // descriptor so its price and entitlement are still refreshed. Folios with no product
            // id are skipped. The folios are copied under the model lock, which guards their changes.
            List<Folio> folios;
            synchronized (_libraryModel) {
                folios = new ArrayList<Folio>(_libraryModel.getFolios().values());
            }
            for (Folio f : folios) {
                if (!Strings.isNullOrEmpty(f.getProductId())) {
                    FolioDescriptor fd = new FolioDescriptor();
                    fd.id = f.getId();
                    _pendingFolioUpdates.put(f.getProductId(), fd);
                }
                checkForInterruption();
            }
        }
        
        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1B] LibraryUpdate: checkForInterruption()");
        checkForInterruption();

        // When isAdobeContentViewer() is true, receipts, entitlements and prices are skipped, and
        // the final loop applies the queued descriptors as they are.
        if (!_settingsService.isAdobeContentViewer()) {
            //Next, update the full folio descriptors with the corresponding receipts (and the subscription descriptors from our entitled list)
            boolean updatedPendingFolioDescriptorsWithReceipts = updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions();
            // Receipts run before entitlements, so entitlement data written next overrides what a
            // receipt set for the same product.
            libraryDirty = updatedPendingFolioDescriptorsWithReceipts || libraryDirty;

            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] LibraryUpdate: checkForInterruption()");
            checkForInterruption();

            // If there are any updates pending for folio descriptors, we'll want to get the Price / Title datas.
            if (_pendingFolioUpdates.size() > 0) {
                // Second, update the full folio descriptors with the corresponding entitlements
                updatePendingFolioDescriptorsWithEntitlements();

                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] LibraryUpdate: checkForInterruption()");
                checkForInterruption();

                // Third, update the full folio descriptors with the corresponding price/title info from purchasing.
                List<Product> products = getProducts();

                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] LibraryUpdate: checkForInterruption()");
                checkForInterruption();

                // If we got a product response from purchasing, then we can process it synchronously.
                if (products != null) {
                    // Each returned product fills price and description on all of its descriptors.
                    // removeAll then marks the product as handled.
                    for (Product p : products) { // for each product we got from purchasing
                        String productId = p.id;
                        for (FolioDescriptor fd : _pendingFolioUpdates.get(productId)) { // for every folio descriptor associated with these products...
                            updatePrice(fd, p.price, p.priceAmountMicros, p.priceCurrencyCode);
                            updateStoreDescription(fd, p.description);

                            applyDescriptorForFolio(fd);
                        }
                        // remove it from the map so that we know that it's been dealt with.
                        _pendingFolioUpdates.removeAll(productId);
                    }
                    // Products the store did not return get empty price fields. Removing through
                    // the values() iterator also removes the entry from the multimap.
                    for (Iterator<FolioDescriptor> itr = _pendingFolioUpdates.values().iterator(); itr.hasNext(); ) {
                        FolioDescriptor fd = itr.next();
                        updatePrice(fd, null, null, null);
                        applyDescriptorForFolio(fd);
                        itr.remove();
                    }
                }

                // Set even when products is null, because those descriptors are still applied by
                // the loop below.
                libraryDirty = true;
            }
        }
        
        // At this point anything that has not yet been dealt with need to be finished off.
        if (_pendingFolioUpdates.size() > 0) {
            // A descriptor whose folio is no longer in the model stays in the map and is only
            // logged. The map is discarded right after.
            for (java.util.Iterator<FolioDescriptor> itr = _pendingFolioUpdates.values().iterator(); itr.hasNext(); ) {
                FolioDescriptor fd = itr.next();
                if (applyDescriptorForFolio(fd)) {
                    itr.remove();
                }
            }
            libraryDirty = true;
        }
   
        // Let's persist any changes if need be.
        if (libraryDirty == true) {
            // A single persist covers every step above.
            _libraryModel.persist();
        }
        
        _pendingRemovals = null;
        _pendingFolioUpdates = null;

        if (distEx != null) {
            // Thrown after persisting, so changes made from local data are kept.
            throw distEx;
        }
    }

    /**
     * Only called for a 304 response, when _pendingRemovals still holds every local folio. Returns
     * true if any folio was removed.
     */
    private boolean removeUnavailableFolios() throws SQLException {
        List<Folio> removeFolios = new ArrayList<Folio>();
        for(Folio localFolio : _pendingRemovals.values()) {
            if(!localFolio.isViewable() && localFolio.getCurrentServerVersion() == -1) {
                removeFolios.add(localFolio);
            }
        }
        if(removeFolios.size() > 0) {
            // Removed from the model first, then each folio's stored copy is deleted.
            _libraryModel.removeFolios(_key, removeFolios);
            for(Folio toRemove : removeFolios) {
                toRemove.unpersist();
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true when a folio was added, removed, switched to persist or updated immediately.
     * Folios queued in _pendingFolioUpdates are applied later by doWork() and do not count here.
     */
    protected boolean processLatestFolioList(GetFoliosResponse response) throws SQLException {
        boolean libraryDirty = false;
        List<Folio> addFolios = new ArrayList<Folio>();
        List<Folio> removeFolios = new ArrayList<Folio>();

        /**  Note that for folios present in the distribution server's folio list, we'll only update them with the
         * price/subscription/entitlement data if they have corresponding updates in our pending map (from products).
         * If they do not, it means that the folio newly became free and it is safe to just tell the folio that it
         * became free right away.  If the folio is not new, we'll tell it that it became free in the general completion
         * step at the end of doWork().
         */
        for (FolioDescriptor fd : _renditionUtils.filterFolioByRenditions(response.descriptors)) { // for each folio descriptor from distribution that we want to support
            // A match is removed from _pendingRemovals inside processUpdatedFolioDetails, so only
            // unlisted folios remain there.
            Folio f = _pendingRemovals.get(fd.id);

            
            if (f != null) { //  if this folio exists in the library

                // A folio present in the server list is switched to persist if it was not already.
                if (f.shouldPersist() == false) {
                    f.setShouldPersist(_key, true);
                    libraryDirty = true;
                }

                boolean removePendingFolioUpdate = processUpdatedFolioDetails(fd, f);
                libraryDirty = removePendingFolioUpdate || libraryDirty;
            } else { // if it is a new folio
                // New folios are added to the model below, so a queued descriptor finds its folio
                // when it is applied later. New folios with no product id need no further update.
                Folio newFolio = _folioFactory.createFolio(fd);
                addFolios.add(newFolio);
                if (!Strings.isNullOrEmpty(fd.productId)) {
                    _pendingFolioUpdates.put(fd.productId, fd);
                }
            }
        }

        // Now go through the remaining folios that from distribution that were not flagged for include vs. remove
        for (Folio remainingFolio : _pendingRemovals.values()) {
            // if this folio is currently viewable by the user, only mark it for deletion; otherwise remove it from the library.
            if (remainingFolio.isViewable()) {
                // Folios missing from the server list: viewable ones are only marked, so the user
                // keeps them for now. The rest are removed at once.
                remainingFolio.markForDeletion(_key);
            } else {
                removeFolios.add(remainingFolio);
            }
        }
        
        if (addFolios.size() > 0) {
            _libraryModel.addFolios(_key, addFolios);
            libraryDirty = true;
        }
        
        if (removeFolios.size() > 0) {
            _libraryModel.removeFolios(_key, removeFolios);
            for (Folio removedFolio : removeFolios) {
                removedFolio.unpersist();
            }
            libraryDirty = true;
        }
            
        // Stored after every successful list, so the next getFolios() call asks only for changes
        // since this date.
        _libraryModel.setServerLastModifiedDate(_key, response.lastModified);

        return libraryDirty;
    }
    
    /**
     * Updates the descriptor with details from the remote source with the passed in folio.  Will
     * apply the details i.e. modifications between the two immediately if there is no pending data
     * for the folio, otherwise it will keep the descriptor queued to have something else filled out.
     * @param remoteDescriptor The full descriptor from the remote source to update the folio with.
     * @param localFolio The local folio to update.
     * @return True if the descriptor was applied and changed the folio, or false if it is
     * going to wait for something else to complete it's details.
     */
    private boolean processUpdatedFolioDetails(FolioDescriptor remoteDescriptor, Folio localFolio) {
        boolean libraryDirty = false;
        // If the folio is not free locally but is confirmed to be free remotely, it should have its
        // price reset because it will never be updated elsewhere
        if (!localFolio.isFree() && remoteDescriptor.isFree) {
            // Cleared here because a folio that became free has no product left to supply a later
            // price update.
            remoteDescriptor.price = "";
            remoteDescriptor.priceAmountMicros = "";
            remoteDescriptor.priceCurrencyCode = "";
        }
        
        // Remove from the pending removals; whatever remains there is handled afterwards.
        _pendingRemovals.remove(remoteDescriptor.id);

        // If the folio is not already free, has purchasing information, and we got a productID from the server
        if (!Strings.isNullOrEmpty(localFolio.getProductId()) && !Strings.isNullOrEmpty(remoteDescriptor.productId)) {
            // Then we can get the price/entitlement etc after the PPS call at a later time (libraryDirty is false).
            _pendingFolioUpdates.put(remoteDescriptor.productId, remoteDescriptor);
        } else { // Otherwise this folio is free, so we should just update all it's data manually
            // Applied now when either side lacks a product id. Only folios with a product id both
            // locally and remotely wait for receipts, entitlements and prices, and those return
            // false here.
            libraryDirty = localFolio.updateWith(_key, remoteDescriptor);
        }

        return libraryDirty;
    }
    
    /**
     * Returns null when there is no purchasing service or the request is interrupted, and doWork()
     * then skips the price step. All pending product ids are requested in one call.
     */
    private List<Product> getProducts() {
        List<Product> products = null;
        try {
            if(_purchasingServiceFactory.getPurchasingService() != null) //If we don't have a Purchasing service, skip getting products
                products = _purchasingServiceFactory.getPurchasingService().getProducts(new ArrayList(_pendingFolioUpdates.keySet()));

        } catch(InterruptedException e) {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve products from purchasing store.");
        }

        return products;
    }

    // Gets all entitlements and applies them to the matching pending folio descriptors.
    // Pending descriptors without an entitlement get their entitlement type cleared, unless their folio is unsynced.
    private void updatePendingFolioDescriptorsWithEntitlements () {
        List<Entitlement> entitlements = null;
        // A copy used to find the pending descriptors that no entitlement matched.
        Multimap<String, FolioDescriptor> remainingPendingFolioUpdates = HashMultimap.create(_pendingFolioUpdates);

        // If entitlements cannot be fetched, the descriptors keep their entitlement type
        // untouched.
        try {
            entitlements = _entitlementService.getEntitlements();
        } catch(EntitlementException ee) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, ee, "exception while trying to get entitlements.");
        }

        // Now go through every entitlement and assign the entitlement to the descriptor(s) and remove it from the remaining pending list
        if(entitlements != null) {
            for (Entitlement ent : entitlements) {
                Collection<FolioDescriptor> matchingFolios = _pendingFolioUpdates.get(ent.productId);
                for (FolioDescriptor fd : matchingFolios) {
                    // nullToEmpty keeps these descriptor fields non-null.
                    fd.entitlementType = Strings.nullToEmpty(ent.type);
                    fd.subscriberId = Strings.nullToEmpty(ent.subscriberId);
                    fd.subscriberType = Strings.nullToEmpty(ent.subscriberType);
                    remainingPendingFolioUpdates.remove(ent.productId, fd);
                }
                if (matchingFolios.isEmpty())
                    DpsLog.w(DpsLogCategory.ENTITLEMENT, "productID: [%s] is entitled, but unavailable in our non-free list.", ent.productId);
            }

            // If any folios have "UNSYNCED" as their entitlement type, then we should not be trying to update anything about their entitlement since we cannot get new entitlement details.
            // If a folio has an "Unsynced" entitlement we shouldn't update it.
            for (FolioDescriptor fd : remainingPendingFolioUpdates.values()) {
                // Unmatched descriptors lose their entitlement type, except those whose folio is
                // "UNSYNCED". That type is kept so the next update can retry.
                if(!"UNSYNCED".equals(_libraryModel.getFolios().get(fd.id).getEntitlementType())) {
                    fd.entitlementType = "";
                }
            }
        }
    }

    private boolean updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions () throws SQLException {
        boolean libraryDirty = false;

        // A clone from which every subscription seen in a receipt is removed. Whatever remains at
        // the end no longer has a receipt.
        Map<Subscription.SubscriptionHashKey, Subscription> activeSubscriptionsHashMap = _libraryModel.getSubscriptions().clone();

        List<Receipt> receipts = null;
        try {
            if(_purchasingServiceFactory.getPurchasingService() != null) //If we don't have a Purchasing service, skip getting receipts
                receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
        } catch(InterruptedException e) {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
        }

        if(receipts != null) {
            for (Receipt receipt : receipts) { // for each receipt we got from purchasing...
                // Only the first pending descriptor for the product receives the receipt.
                if (receipt.type == Product.Type.SINGLE) {
                    // If we find an entry in the pending map then assign the receipt data to it.
                    FolioDescriptor receiptFolioDescriptor = Iterables.getFirst(_pendingFolioUpdates.get(receipt.productId), null);
                    // Can be null if no pending non-free folio matches the receipt
                    if (receiptFolioDescriptor != null) {
                        String currentEntitlement = _libraryModel.getFolios().get(receiptFolioDescriptor.id).getEntitlementType();
                        // Validation runs only for folios with no entitlement or an "UNSYNCED"
                        // one. Folios that are already entitled are left as they are.
                        if (Strings.isNullOrEmpty(currentEntitlement) || currentEntitlement.equals("UNSYNCED")) { //only validate receipts on folios that have no entitlement or an unsynced one
                            try {
                                _entitlementService.registerReceipt(receiptFolioDescriptor.id, receipt);
                                receiptFolioDescriptor.entitlementType = "receipt";

                            } catch(Exception e) {
                                // If it's a validation exception, the folio is left not entitled.
                                if(e instanceof ViewerException && (((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE //If receipt is invalid
                                || ((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION //or publication is configured incorrectly in distribution
                                || ((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND)) //or if the product ID cannot be found in distribution
                                {
                                    // INVALID_PURCHASE, PUBLICATION_CONFIGURATION and NOT_FOUND
                                    // count as final, so the descriptor's entitlement type is not
                                    // changed.
                                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio not marked entitled.", receiptFolioDescriptor.productId);
                                } else { //Otherwise this is a temporary issue, so just mark it unsynced so we attempt to take care of it next library update.
                                    // "UNSYNCED" passes the check above on the next update, so the
                                    // receipt is validated again.
                                    receiptFolioDescriptor.entitlementType = "UNSYNCED";
                                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio marked as unsynced.", receiptFolioDescriptor.productId);
                                }
                            }
                        }
                    } else {
                        DpsLog.w(DpsLogCategory.LIBRARY_UPDATE, "productID: [%s] has a receipt, but unavailable in our non-free list.", receipt.productId);
                    }
                } else if (receipt.type == Product.Type.SUBSCRIPTION) {
                    // Track the subscriptions the user has purchased in the library's subscription list.
                    Subscription receiptSubscription = _folioFactory.createSubscription(receipt);

                    // Only unknown subscriptions are registered with the entitlement service.
                    // Known ones are updated from the receipt.
                    if (!_libraryModel.getSubscriptions().containsKey(receiptSubscription.getHashKey())) {
                        try {
                            _entitlementService.registerSubscriptionReceipt(receipt);
                            List<Subscription> newSubscriptionList = new ArrayList<Subscription>();
                            newSubscriptionList.add(receiptSubscription);
                            _libraryModel.addSubscriptions(_key, newSubscriptionList);
                            libraryDirty = true;
                        } catch(Exception e) {
                            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for subscription %s failed. Not added to subscription list", receipt.productId);
                        }

                    } else {
                        // updateWith comes before the ||, so it is never short-circuited.
                        libraryDirty = _libraryModel.getSubscriptions().get(receiptSubscription.getHashKey()).updateWith(_key, receipt) || libraryDirty;
                    }

                    // Removed in both branches, so every subscription backed by a receipt survives
                    // the cleanup below.
                    activeSubscriptionsHashMap.remove(receiptSubscription.getHashKey());
                }
            }
        }

        // If the cloned subscription map still has subscriptions in it, they were active earlier, but not set anymore so we'll remove them.
        if(activeSubscriptionsHashMap.size() > 0) {
            ArrayList<Subscription> deactivatedSubscriptions = new ArrayList<Subscription>(activeSubscriptionsHashMap.values());
            _libraryModel.removeSubscriptions(_key, deactivatedSubscriptions);
            for(Subscription deactivatedSubscription : deactivatedSubscriptions) {
                deactivatedSubscription.unpersist();
            }
        }

        return libraryDirty;
    }

    /**
     * Returns false when the folio is no longer in the model. The descriptor is then logged and
     * not applied.
     */
    private boolean applyDescriptorForFolio(FolioDescriptor fd) {
        Folio folio = _libraryModel.getFolios().get(fd.id);
        if (folio != null) {
            folio.updateWith(_key, fd);
            return true;
        } else {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE,
                    "A pending update for folio with ID %s cannot complete because the folio cannot be found.",
                    fd.id);
            return false;
        }
    }

    /**
     * Checks run in this order: expired ticket, then a null response or a success without
     * descriptors, then any non-success status other than 304. A 304 passes.
     */
    private void checkResponse(GetFoliosResponse response) throws DistributionException {
        if(response!=null&&response.ticketIsExpired){
            throw new DistributionException(ViewerExceptionCode.INVALID_TICKET, "UpdateLibrary failed due to expired ticket",null,null,0);
        } else if(response==null||(HttpUtils.isHttpSuccessful(response.responseCode)&&response.descriptors==null)){
            throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "UpdateLibrary Failed due to null response",null,null,0);
        } else if(!HttpUtils.isHttpSuccessful(response.responseCode)&&response.responseCode!=HttpURLConnection.HTTP_NOT_MODIFIED){
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "UpdateLibrary Failed due to Bad Distribution Response",null,null,response.responseCode);
        }
    }

    private void handleException(final DistributionException e, GetFoliosResponse response) {
        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Unable to check response code after attempting to get folios from distribution server. Response: %s", response);
        // An alert is shown only when the library is empty or the ticket has expired. Otherwise
        // the error is only logged.
        if(_libraryModel.getFolios().isEmpty() || e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
            final Activity currentActivity = MainApplication.getCurrentActivity();

            if(currentActivity != null && currentActivity instanceof LibraryActivity && !((LibraryActivity)currentActivity).shouldDisableNativeAlert()) {
                // Android requires dialogs to be built and shown on the UI thread.
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final String errorMessage = e.getUserFacingErrorMessage();

                        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                        builder.setMessage(errorMessage);
                        builder.setNegativeButton(R.string.label_ok, null);
                        builder.create().show();
                    }
                });
            } else {
                // Also reached when the activity is not a LibraryActivity or when it disables
                // native alerts.
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
            }
        }
    }
    
    /**
     * Null and empty both become "", so the price fields are never null after this call.
     */
    private void updatePrice(FolioDescriptor fd, String price, String priceAmountMicros, String priceCurrencyCode) {
        if (!Strings.isNullOrEmpty(price)) {
            fd.price = price;
        } else {
            fd.price = "";
        }
        if (!Strings.isNullOrEmpty(priceAmountMicros)) {
        	fd.priceAmountMicros = priceAmountMicros;
        } else {
        	fd.priceAmountMicros = "";
        }
        if (!Strings.isNullOrEmpty(priceCurrencyCode)) {
      	    fd.priceCurrencyCode = priceCurrencyCode;
      	} else {
      		fd.priceCurrencyCode = "";
      	}
    }
    
    //Copies the product description into the descriptor's store description
    private void updateStoreDescription(FolioDescriptor fd, String description) {
        // Null or empty becomes "", so storeDescription is never null.
        if (!Strings.isNullOrEmpty(description)) {
            fd.storeDescription = description;
        } else {
            fd.storeDescription = "";
        }
    }
}
