/*
 * Describes distribution or fulfillment failures and keeps the URL and HTTP response code. The
 * constructor folds both into the message, and the user-facing text depends only on the error
 * code.
 */
package com.ixvevo.android.discover.library.operation.exceptions;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.ViewerException;
import com.ixvevo.android.discover.ViewerExceptionCode;

import java.net.URL;

/**
 * An exception thrown when an error occurs while accessing distribution and fulfillment services.
 */
public class DistributionException extends ViewerException {
	private static final long serialVersionUID = 1L;

	private final URL _url;
	private final int _responseCode;

	public DistributionException(ViewerExceptionCode errorCode, String errorMessage, Throwable cause, URL url, int responseCode) {
		// There is no separator before "URL: ". For example, "Timeout", a null URL and code 500
		// give "TimeoutURL: Unknown, ResponseCode: 500".
		super(errorCode,
				errorMessage + "URL: " + ((url != null) ? url.toString() : "Unknown") +
					", ResponseCode: " + responseCode,
				cause);
		_url = url;
		_responseCode = responseCode;
	}

	public int getResponseCode() {
		return _responseCode;
	}

	@Override
	public String getUserFacingErrorMessage() {
		// INVALID_TICKET has its own resource string. Every other code shares one fallback string.
		switch(this.getErrorCode()) {
		case INVALID_TICKET:
			return MainApplication.getResourceString(2131296308);
		default:
			return MainApplication.getResourceString(2131296307);
		}
	}
}
