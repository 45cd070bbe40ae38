/*
 * Marks failures while fetching the current user's entitlements; it adds no state and inherits the
 * user-facing message logic, so only INVALID_CREDENTIALS produces text.
 */
package com.ixvevo.android.discover.entitlement.exceptions;

import com.ixvevo.android.discover.ViewerExceptionCode;

/**
 * Thrown when there's an error retrieving the set of entitlements for current
 * user.
 */
public class EntitlementsRetrievalException extends EntitlementException
{
    private static final long serialVersionUID = 1L;

    public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String message)
    {
        super(errorCode, message);
    }

    /**
     * The flag is handed up to ViewerException unchanged; this class never reads it itself.
     */
    public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String message, boolean immediatelyVisibleToUser)
    {
        super(errorCode, message, immediatelyVisibleToUser);
    }
}
