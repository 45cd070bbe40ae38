/*
 * Refreshes one folio, identified by its product id, in the library model and leaves the result in
 * _existingFolio. doWork first looks for a local Folio row and then fetches the folio descriptor
 * from the distribution service. It checks that response and reconciles purchase receipts and
 * subscriptions through the purchasing and entitlement services. It then lays entitlement and
 * store price data onto the descriptor and updates, replaces or adds the folio in the
 * LibraryModel. checkForInterruption is called between these steps, and the model is persisted
 * once at the end, only when a descriptor with a product id was fully processed.
 */
package com.ixvevo.android.discover.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.ixvevo.android.discover.LibraryActivity;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.ViewerException;
import com.ixvevo.android.discover.ViewerExceptionCode;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.distribution.DistributionService;
import com.ixvevo.android.discover.entitlement.Entitlement;
import com.ixvevo.android.discover.entitlement.EntitlementService;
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
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class GetFolioInfo extends Operation<Void> {
  @Inject
  EntitlementService             _entitlementService;
  @Inject
  RenditionUtils                 _renditionUtils;
  @Inject
  PersistenceManager             _persistenceManager;
  @Inject
  PurchasingServiceFactory       _purchasingServiceFactory;
  @Inject
  DistributionService            _distributionService;
  @Inject
  FolioFactory                   _folioFactory;
  @Inject
  SettingsService                _settingsService;

  private LibraryModel           _libraryModel;
  private final String           _productId;
  /**
   * doWork queries the database only while this is null, so a value already set by a subclass or
   * an earlier run is kept and reused.
   */
  protected Folio                _existingFolio = null;

  public GetFolioInfo(LibraryModel libraryModel, String productId) {
    super(true);
    _libraryModel = libraryModel;
    _isCancelable = true;
    _productId = productId;
  }

  @Override
  public void postConstruct() {
    // Runs the superclass setup first and then registers the library model as this operation's
    // owner.
    super.postConstruct();
    setOwner(_libraryModel);
  }

  public Folio getFolio() {
    return _existingFolio;
  }

  @Override
  public void doWork() throws Throwable {
    // The local table is read only when no folio is known yet; if several rows share the
    // productId, the first one is used.
    if (_existingFolio == null) {
      try {
        List<Folio> folios = Folio.getDao().queryForEq("productId", _productId);
        if (folios != null && folios.size() > 0)
          _existingFolio = folios.get(0);
        else
          _existingFolio = null;
      } catch (SQLException e) {
        // A database failure is logged and not rethrown, so the run goes on as if no local folio
        // existed.
        DpsLog.e(DpsLogCategory.DATABASE, e, "Failure reading from Folio table");
      }
    }

    // Get the folio from the distribution server.
    DistributionService.GetFoliosResponse response = _distributionService.getFolio(_productId);
    try {
      checkResponse(response);
    } catch (DistributionException e) {
      // handleException may show an alert to the user, and the exception is then rethrown so the
      // operation still fails.
      handleException(e, response);
      throw e;
    }
    DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1] GetfolioInfo: checkForInterruption()");
    checkForInterruption();

    FolioDescriptor descriptor = null;
    boolean updatedAny = false;
    // A descriptor is taken only from a response with a successful code and a descriptor list; any
    // other response that passed checkResponse leaves it null.
    if (response != null && response.descriptors != null && HttpUtils.isHttpSuccessful(response.responseCode)) {
      if (response.descriptors.size() > 0)
        descriptor = (FolioDescriptor) _renditionUtils.filterFolioByRenditions(response.descriptors).get(0);
      // The server offers no usable descriptor for a folio that is known locally, so the folio is
      // removed from the model and storage, and the run ends without persisting the model.
      if (descriptor == null && _existingFolio != null) {
        _libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
        _existingFolio.unpersist();
        return;
      }
    }

    DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] GetfolioInfo: checkForInterruption()");
    checkForInterruption();

    if (descriptor != null && !Strings.isNullOrEmpty(descriptor.productId)) {
      // If the local folio was paid and the server now reports it as free, the stale price is
      // cleared.
      if (_existingFolio != null && !_existingFolio.isFree() && descriptor.isFree)
        descriptor.price = "";

      boolean subscriptionsChanged = false;
      // Snapshot of the current subscriptions; any subscription still in it after the receipt loop
      // had no matching subscription receipt and is removed below.
      Map<Subscription.SubscriptionHashKey, Subscription> existingSubscriptions = _libraryModel.getSubscriptions().clone();
      // Handle subscribed products
      List<Receipt> receipts = null;
      try {
        // A missing purchasing service or an interrupted call leaves receipts null, which skips
        // the whole receipt and subscription pass and keeps the existing subscriptions untouched.
        receipts = _purchasingServiceFactory.getPurchasingService() != null ? _purchasingServiceFactory.getPurchasingService().getReceipts() : null;
      } catch (InterruptedException e) {
        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
      }

      if (receipts != null) {
        for (Receipt receipt : receipts) {
          // if receipt is for a single folio, register that folio only
          // else if receipt is for a subscription, register as subscription
          if (receipt.type == Product.Type.SINGLE) {
            if (receipt.productId.equals(descriptor.productId)) {
              // Need to check and update entitlement type
              String entitlementType = null;
              if (_existingFolio != null)
                entitlementType = _existingFolio.getEntitlementType();
              // A receipt is registered only when the folio has no entitlement yet or an earlier
              // registration was marked UNSYNCED, so an unsynced receipt is tried again on each
              // run.
              if (Strings.isNullOrEmpty(entitlementType) || entitlementType.equals("UNSYNCED")) {
                try {
                  _entitlementService.registerReceipt(descriptor.id, receipt);
                  descriptor.entitlementType = "receipt";
                } catch (Exception e) {
                  // If we fail to register, determine why.
                  boolean isTemporarilySynced = true;
                  if (e instanceof ViewerException) {
                    ViewerException viewerException = (ViewerException) e;
                    // Any exception that is not a ViewerException, and any ViewerException with a
                    // code other than these three, counts as temporary and marks the folio
                    // UNSYNCED; the three listed codes mean the receipt was rejected, and
                    // entitlementType is left as it was.
                    isTemporarilySynced = viewerException.getErrorCode() != ViewerExceptionCode.INVALID_PURCHASE &&
                        viewerException.getErrorCode() != ViewerExceptionCode.PUBLICATION_CONFIGURATION &&
                        viewerException.getErrorCode() != ViewerExceptionCode.NOT_FOUND;
                  }
                  if (isTemporarilySynced) {
                    descriptor.entitlementType = "UNSYNCED";
                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
                        "Receipt validation for %s failed. Folio marked as unsynced.",
                        descriptor.productId);
                  } else {
                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
                        "Receipt validation for %s failed. Folio not marked entitled.",
                        descriptor.productId);
                  }
                }
              }
            }
          } else if (receipt.type == Product.Type.SUBSCRIPTION) {
            // Add the found subscription to the library model
            Subscription subs = _folioFactory.createSubscription(receipt);

            // A new subscription is added only after its receipt registers; a known one is updated
            // in place, and the OR keeps subscriptionsChanged true once any update reports a
            // change.
            if (!_libraryModel.getSubscriptions().containsKey(subs.getHashKey())) {
              try {
                _entitlementService.registerSubscriptionReceipt(receipt);
                _libraryModel.addSubscriptions(_key, Arrays.asList(subs));
                subscriptionsChanged = true;
              } catch (Exception e) {
                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for subscription %s failed. Not added to subscription list", receipt.productId);
              }
            } else {
              // check if subscription has been updated and set updated to subscriptionsChanged
              subscriptionsChanged = ((Subscription) _libraryModel.getSubscriptions().get(subs.getHashKey())).updateWith(_key, receipt) || subscriptionsChanged;
            }
            // Subscriptions left in existingSubscriptions have no matching receipt and are removed below
            existingSubscriptions.remove(subs.getHashKey());
          }
        }

        // Example: if the model held subscriptions A and B and receipts came in for A and C, then
        // A is updated, C is registered and added, and only B is left here to be removed and
        // unpersisted.
        if (existingSubscriptions.size() > 0) {
          ArrayList<Subscription> subscriptionsList = new ArrayList<Subscription>(existingSubscriptions.values());
          _libraryModel.removeSubscriptions(_key, subscriptionsList);
          for (Subscription subscription : subscriptionsList)
            subscription.unpersist();
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] GetFolioInfo: checkForInterruption()");
        checkForInterruption();
      }

      // Confirm the entitlement type with the entitlement service
      List<Entitlement> entitlements = _entitlementService.getEntitlements(Arrays.asList(descriptor.productId));
      // The entitlement service has the final say: its result overwrites any type set from
      // receipts, an empty list clears the type to an empty string, and a null list leaves the
      // descriptor as it is.
      if (entitlements != null) {
        Entitlement entitlement = entitlements.size() > 0 ? entitlements.get(0) : null;
        if (entitlement != null) {
          descriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
          descriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
          descriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);

        } else {
          descriptor.entitlementType = "";
        }
      }
      DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] GetFolioInfo: checkForInterruption()");
      checkForInterruption();

      List<Product> productInfo = getProductInfo(_productId);
      DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] GetFolioInfo: checkForInterruption()");
      checkForInterruption();
      // A null list, from a missing purchasing service or an interruption, keeps the server price;
      // an empty list clears the price; exactly one product supplies price and store description;
      // more than one is only logged and changes nothing.
      if (productInfo != null) {
        if (productInfo.size() > 1)
          DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "More then one productInfo returned for a single productId");
        else if (productInfo.size() == 1) {
          Product pi = productInfo.get(0);
          updatePrice(descriptor, pi.price);
          updateStoreDescription(descriptor, pi.description);
        } else
          updatePrice(descriptor, null);
      }
      // This is set only after the full pass, so the final persist happens only when a descriptor
      // with a non-empty product id was processed.
      updatedAny = true;
    }

    // Reached when the response gave no usable descriptor and there was no local folio to remove.
    if (descriptor == null)
      throw new IllegalArgumentException("No folio found with the provided productId");

    // Matching ids mean the same folio, which is updated in place. A different id on an installed
    // or downloading folio keeps the old one. Otherwise the old folio is replaced by a new one
    // built from the descriptor.
    if (_existingFolio != null) {
      if (_existingFolio.getId().equals(descriptor.id)) {
        _existingFolio.updateWith(_key, descriptor);
      } else if (_existingFolio.isInstalled() || _existingFolio.isDownloading()) {
        // Do nothing, we don't want to modify, re-download or re-unzip an
        // installed or downloading folio
      } else {
        // Remove and unpersist the old folio, then add a new folio built from
        // the descriptor to the library model.
        _libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
        _existingFolio.unpersist();
        Folio newFolio = _folioFactory.createFolio(descriptor);
        _libraryModel.addFolios(_key, Lists.newArrayList(newFolio));
        _existingFolio = newFolio;
      }
    } else {
      Folio folio = _folioFactory.createFolio(descriptor);
      // A folio seen for the first time is given setShouldPersist false before it is added to the
      // model.
      folio.setShouldPersist(_key, false);
      _libraryModel.addFolios(_key, Lists.newArrayList(folio));
      _existingFolio = folio;
    }

    // Persist the library model in one operation
    if (updatedAny)
      _libraryModel.persist();
  }

  private List<Product> getProductInfo(String productId) {
    try {
      // Returns null when there is no purchasing service or the call is interrupted; doWork treats
      // null differently from an empty list.
      return _purchasingServiceFactory.getPurchasingService() != null ? _purchasingServiceFactory.getPurchasingService().getProducts(Lists.newArrayList(productId)) : null;
    } catch (InterruptedException e) {
      DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve products from purchasing store.");
    }
    return null;
  }

  private void checkResponse(DistributionService.GetFoliosResponse response) throws DistributionException {
    // Checks run in order: the expiry flag on the response comes first, then a null response or a
    // successful code with no descriptors, then any unsuccessful code other than 304 Not Modified,
    // which is let through. Example: code 500 gives BAD_RESPONSE carrying 500.
    if (response != null && response.ticketIsExpired)
      throw new DistributionException(ViewerExceptionCode.INVALID_TICKET, "UpdateLibrary failed due to expired ticket", null, null, 0);
    else if (response == null || (HttpUtils.isHttpSuccessful(response.responseCode) && response.descriptors == null))
      throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "UpdateLibrary Failed due to null response", null, null, 0);
    else if (!HttpUtils.isHttpSuccessful(response.responseCode) && response.responseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
      throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "UpdateLibrary Failed due to Bad Distribution Response", null, null, response.responseCode);
    }
  }

  private void handleException(final DistributionException e, DistributionService.GetFoliosResponse response) {
    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Unable to check response code after attempting to get folios from distribution server. Response: %s", response);

    boolean libraryModelEmpty = _libraryModel.getFolios().isEmpty();
    // The alert is shown when the library has no folios yet, or for INVALID_TICKET whatever the
    // library holds; other failures are only logged.
    final boolean displayError = libraryModelEmpty || e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET;
    if (displayError) {
      final Activity currentActivity = MainApplication.getCurrentActivity();
      // The current activity must also be a LibraryActivity that has not turned off native alerts;
      // in any other case only a log line is written.
      if (currentActivity != null && currentActivity instanceof LibraryActivity && !((LibraryActivity)currentActivity).shouldDisableNativeAlert()) {
        // The dialog is built and shown through runOnUiThread, since Android views may only be
        // touched on the UI thread.
        currentActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            String message = e.getUserFacingErrorMessage();

            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
            builder.setMessage(message);
            builder.setNegativeButton(2131296261, null);
            builder.create().show();
          }
        });
      } else
        DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
    }
  }

  private void updatePrice(FolioDescriptor descriptor, String price) {
    // Null or empty input is stored as an empty string, so this call never leaves the price null.
    if (!Strings.isNullOrEmpty(price))
      descriptor.price = price;
    else
      descriptor.price = "";
  }

  private void updateStoreDescription(FolioDescriptor descriptor, String description) {
    // Same rule as updatePrice: a null or empty description becomes an empty string.
    if (!Strings.isNullOrEmpty(description))
      descriptor.storeDescription = description;
    else
      descriptor.storeDescription = "";
  }
}
