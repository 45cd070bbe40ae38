/*
 * Stand-in for the Amazon in-app purchasing SDK v1 class com.amazon.inapp.purchasing.PurchaseResponse, which cannot
 * be had here: PurchasingManager's answer to a purchase request; the receipt is set when it is SUCCESSFUL.
 */
package com.amazon.inapp.purchasing;

public class PurchaseResponse {

    public enum PurchaseRequestStatus {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_ENTITLED
    }

    private final String _requestId;
    private final String _userId;
    private final PurchaseRequestStatus _status;
    private final Receipt _receipt;

    PurchaseResponse(String requestId, String userId, PurchaseRequestStatus status, Receipt receipt) {
        _requestId = requestId;
        _userId = userId;
        _status = status;
        _receipt = receipt;
    }

    public String getRequestId() {
        return _requestId;
    }

    public String getUserId() {
        return _userId;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return _status;
    }

    public Receipt getReceipt() {
        return _receipt;
    }
}
