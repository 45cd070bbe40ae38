/*
 * Signals a failed purchase registration, mapping its two receipt-specific error codes to
 * localized strings and deferring every other code to EntitlementException.
 */
package com.ixvevo.android.discover.entitlement.exceptions;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.ViewerExceptionCode;

/**
 * Thrown when there's an error registering a purchase with the entitlement
 * service.
 */
public class ReceiptRegistrationException extends EntitlementException
{
    private static final long serialVersionUID = 1L;

    public ReceiptRegistrationException(ViewerExceptionCode errorCode, String message)
    {
        super(errorCode, message);
    }

    public ReceiptRegistrationException(ViewerExceptionCode errorCode, String message, boolean immediatelyVisibleToUser)
    {
        super(errorCode, message, immediatelyVisibleToUser);
    }

    @Override
    public String getUserFacingErrorMessage()
    {
        String errorMessage;

        // INVALID_PURCHASE and PUBLICATION_CONFIGURATION get their own strings; any other code
        // goes through the parent, so INVALID_CREDENTIALS still yields its credentials message and
        // anything else returns null.
        switch (getErrorCode())
        {
            case INVALID_PURCHASE: errorMessage = MainApplication.getResourceString(R.string.toast_reciept_validation_invalid_purchase); break;
            case PUBLICATION_CONFIGURATION: errorMessage = MainApplication.getResourceString(R.string.toast_reciept_validation_publication_configuration); break;
            default: errorMessage = super.getUserFacingErrorMessage(); break;
        }

        return errorMessage;
    }
}
