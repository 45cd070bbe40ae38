/*
 * Exception for entitlement errors that passes each constructor's arguments straight to
 * ViewerException and adds a user-facing message only for the INVALID_CREDENTIALS code. Subclasses
 * can override getUserFacingErrorMessage and fall back to this one for codes they do not handle
 * themselves.
 */
package com.ixvevo.android.discover.entitlement.exceptions;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.ViewerException;
import com.ixvevo.android.discover.ViewerExceptionCode;

/**
 * Thrown when there's an error related to entitlements.
 */
public class EntitlementException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    public EntitlementException(ViewerExceptionCode errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    public EntitlementException(ViewerExceptionCode errorCode, String message, Throwable cause, boolean immediatelyVisibleToUser)
    {
        super(errorCode, message, cause, immediatelyVisibleToUser);
    }

    public EntitlementException(ViewerExceptionCode errorCode, String message)
    {
        super(errorCode, message);
    }

    public EntitlementException(ViewerExceptionCode errorCode, String message, boolean immediatelyVisibleToUser)
    {
        super(errorCode, message, immediatelyVisibleToUser);
    }

    @Override
    public String getUserFacingErrorMessage()
    {
        // Starts as null, so every code other than INVALID_CREDENTIALS yields null and leaves the
        // caller to decide whether to show anything.
        String errorMessage = null;

        if (getErrorCode() == ViewerExceptionCode.INVALID_CREDENTIALS)
        {
            errorMessage = MainApplication.getResourceString(R.string.toast_entitlements_invalid_credentials);
        }

        return errorMessage;
    }
}
