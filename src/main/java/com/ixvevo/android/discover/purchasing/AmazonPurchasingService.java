/*
 * Adapts Amazon SDK responses to the app's PurchasingService results. A purchase maps the SDK's
 * request status onto a Response, receipts are gathered by paging through purchase updates from
 * the first page, and product details come from a single item-data request. Each call blocks
 * inside AmazonPurchasingManager until the SDK answers.
 */
package com.ixvevo.android.discover.purchasing;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Purchasing through Amazon's in-app SDK, by way of the blocking calls of
 * {@link AmazonPurchasingManager}.
 */
public class AmazonPurchasingService implements PurchasingService {

    private final AmazonPurchasingManager _manager;

    public AmazonPurchasingService(AmazonPurchasingManager manager) {
        _manager = manager;
    }

    @Override
    public PurchaseResponse purchase(PurchasingActivity activity, String productId, String payload) throws InterruptedException {
        com.amazon.inapp.purchasing.PurchaseResponse response = _manager.purchase(productId);

        switch (response.getPurchaseRequestStatus()) {
            case SUCCESSFUL:
                // Only a successful purchase carries a receipt, built from the SDK receipt and the
                // user id sent with the response.
                return new PurchaseResponse(Response.OK, new Receipt(response.getReceipt(), response.getUserId()));
            case ALREADY_ENTITLED:
                return new PurchaseResponse(Response.ITEM_ALREADY_OWNED, null);
            case INVALID_SKU:
                return new PurchaseResponse(Response.ITEM_UNAVAILABLE, null);
            default:
                // FAILED: the purchase was cancelled or did not go through.
                return new PurchaseResponse(Response.ERROR, null);
        }
    }

    @Override
    public List<Receipt> getReceipts() throws InterruptedException {
        List<Receipt> receipts = new ArrayList<Receipt>();
        PurchaseUpdatesResponse response;
        // Paging always starts from the beginning, so the result holds every receipt the SDK
        // reports, not only new ones.
        Offset offset = Offset.BEGINNING;
        do {
            response = _manager.getPurchaseUpdates(offset);
            // A failed page throws away the receipts already gathered from earlier pages and
            // returns null, so callers get either the full list or null.
            if (response.getPurchaseUpdatesRequestStatus() != PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
                DpsLog.e(DpsLogCategory.PURCHASING, "Unable to get the purchase updates: %s", response.getPurchaseUpdatesRequestStatus());
                return null;
            }

            for (com.amazon.inapp.purchasing.Receipt receipt : response.getReceipts()) {
                receipts.add(new Receipt(receipt, response.getUserId()));
            }
            // Each following request continues from the offset the SDK returned, and the loop
            // keeps going while isMore() reports further pages.
            offset = response.getOffset();
        } while (response.isMore());

        return receipts;
    }

    @Override
    public List<Product> getProducts(List<String> productIds) throws InterruptedException {
        // Duplicate product ids collapse in the set, so each id is requested only once.
        ItemDataResponse response = _manager.getItemData(new HashSet<String>(productIds));
        // Only FAILED counts as an error; any other status goes on to read the item data map,
        // which may hold fewer items than were asked for.
        if (response.getItemDataRequestStatus() == ItemDataResponse.ItemDataRequestStatus.FAILED) {
            DpsLog.e(DpsLogCategory.PURCHASING, "Unable to get product details");
            return null;
        }

        List<Product> products = new ArrayList<Product>();
        for (Item item : response.getItemData().values()) {
            // Amazon items carry no price in micros and no currency code, so both of those Product
            // fields are null.
            products.add(new Product(item.getSku(), item.getPrice(), null, null, item.getDescription()));
        }
        return products;
    }
}
