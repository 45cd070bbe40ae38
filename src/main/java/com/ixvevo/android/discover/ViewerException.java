/*
 * Base checked exception for viewer failures, carrying a ViewerExceptionCode, a temporary flag and
 * a message with the code appended.
 */
package com.ixvevo.android.discover;

public abstract class ViewerException extends Exception {

    private static final long serialVersionUID = 1L;
    private final ViewerExceptionCode _errorCode;
    /**
     * False unless a constructor sets it; public, so it can still change after construction.
     */
    public boolean temporary = false;

    public ViewerException(final ViewerExceptionCode code, final String message) {
        // The enum's name is appended, not its number: message "Download failed" with NOT_FOUND
        // gives "Download failed (Code NOT_FOUND)".
        super(message + " (Code " + code + ")");
        _errorCode = code;
    }

    public ViewerException(final ViewerExceptionCode code, final String message, final Throwable cause) {
        super(message + " (Code " + code + ")", cause);
        _errorCode = code;
    }

    public ViewerException(final ViewerExceptionCode code, final String message, final Throwable cause, final boolean temporary) {
        super(message + " (Code " + code + ")", cause);
        _errorCode = code;
        this.temporary = temporary;
    }

    public ViewerException(final ViewerExceptionCode code, final String message, final boolean temporary) {
        super(message + " (Code " + code + ")");
        _errorCode = code;
        this.temporary = temporary;
    }

    public ViewerExceptionCode getErrorCode() {
        return _errorCode;
    }

    public String getUserFacingErrorMessage() {
        // Returns null here; subclasses can override it to supply text for the user.
        return null;
    }
}
