/*
 * Turns a finished purchase response into a recorded subscription on the library model. After
 * injection, postConstruct makes the library model the owner. doWork then branches on the response
 * code. On OK with a receipt, it builds a Subscription from the receipt. If the model does not
 * hold that subscription's hash key yet, it registers the receipt with the entitlement service,
 * adds the subscription and persists it. Otherwise it updates the existing entry. Already-owned,
 * unavailable and error responses are only logged, and any other code throws.
 */
package com.ixvevo.android.discover.library.operation;

import com.ixvevo.android.discover.ViewerException;
import com.ixvevo.android.discover.ViewerExceptionCode;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.entitlement.EntitlementService;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.library.operation.exceptions.PurchasingException;
import com.ixvevo.android.discover.model.FolioFactory;
import com.ixvevo.android.discover.model.Subscription;
import com.ixvevo.android.discover.purchasing.PurchasingService;
import com.ixvevo.android.discover.purchasing.Receipt;

import java.util.Arrays;

import javax.inject.Inject;

/**
 * Subscribe to a subscription, given the response of a purchase.
 */
public class Subscribe extends Operation<Void> {
	@Inject EntitlementService _entitlementService;
	@Inject FolioFactory _folioFactory;

	private PurchasingService.PurchaseResponse _response;
	private LibraryModel _libraryModel;
	/**
	 * This is used only to label the log line for an ITEM_UNAVAILABLE response.
	 */
	private String _productId;

	protected Subscribe(LibraryModel libraryModel, String productId, PurchasingService.PurchaseResponse response) {
		super(true);
		_libraryModel = libraryModel;
		_response = response;
		_productId = productId;
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		// super.postConstruct runs first, and only then is the owner set.
		setOwner(_libraryModel);
	}

	@Override
	protected void doWork() throws Throwable {
		// A null response fails before any code is compared, so the branches below can dereference
		// _response freely.
		if(_response == null) {
			throw new PurchasingException("No PurchaseResponse for Subscribe operation to work with");
		} else if(_response.response == PurchasingService.Response.OK) {
			DpsLog.d(DpsLogCategory.PURCHASING, "Subscription successful.");

			// An OK response without a receipt throws instead of creating a subscription.
			if(_response.receipt == null) {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found");
				throw new PurchasingException("No receipt found");
			}

			Subscription sub = _folioFactory.createSubscription(_response.receipt);

			// The library model's subscription map is keyed by getHashKey, so this test decides
			// between a new entry and an update.
			if(!_libraryModel.getSubscriptions().containsKey(sub.getHashKey())) {
				// This is a whole new subscription, just record it and persist
				registerSubscriptionReceipt(_response.receipt);
				// This runs only if registration did not throw. A rejected receipt therefore
				// leaves the model unchanged and persists nothing.
				_libraryModel.addSubscriptions(_key, Arrays.asList(sub));
				sub.persist();
			} else {
				// The subscription exists, so update it
				Subscription oldSub = _libraryModel.getSubscriptions().get(sub.getHashKey());
				// The newly built sub is persisted only when updateWith reports true, meaning the
				// existing entry changed.
				if(oldSub.updateWith(_key, _response.receipt)) {
					sub.persist();
				}
			}
		} else if(_response.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {
			DpsLog.e(DpsLogCategory.PURCHASING, "Attempted to subscribe to something that is already subscribed.");
		} else if(_response.response == PurchasingService.Response.ITEM_UNAVAILABLE) {
			DpsLog.e(DpsLogCategory.PURCHASING, "[%s] SKU does not exist.", _productId);
		} else if(_response.response == PurchasingService.Response.ERROR) {
			DpsLog.w(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
		} else {
			DpsLog.e(DpsLogCategory.PURCHASING, "Unhandled response: %s", _response.response);
			// The message embeds the whole response object through its string form, not just the
			// code.
			throw new PurchasingException("Reponse: " + _response);
		}
	}

	/**
	 * Registers a subscription purchase receipt with the entitlement
	 * service.
	 *
	 * @param receipt The subscription purchase receipt.
	 *
	 * @throws PurchasingException A purchasing exception
	 * occurs during registration.
	 */
	private void registerSubscriptionReceipt(Receipt receipt) throws PurchasingException {
		// Every Exception is turned into a PurchasingException. A ViewerException with
		// INVALID_PURCHASE or PUBLICATION_CONFIGURATION carries an alert id. NOT_FOUND and all
		// other failures carry only a message, so their alert id is 0.
		try {
			_entitlementService.registerSubscriptionReceipt(receipt);
		} catch(Exception e) {
			if(e instanceof ViewerException
					&& ((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE) {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported INVALID_PURCHASE.");
				throw new PurchasingException(null, 2131296357);
			} else if(e instanceof ViewerException
					&& ((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION) {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported PUBLICATION_CONFIGURATION.");
				throw new PurchasingException(null, 2131296360);
			} else if(e instanceof ViewerException
					&& ((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND) {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported NOT_FOUND. Account ID doesn't exist.");
				throw new PurchasingException("Account ID not found");
			} else {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation failed.");
				throw new PurchasingException("Subscription receipt validation failed.");
			}
		}
	}
}
