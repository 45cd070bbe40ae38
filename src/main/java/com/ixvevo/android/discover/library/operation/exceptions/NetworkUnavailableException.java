/*
 * Signals that there is no network. It always uses the NETWORK_UNAVAILABLE code and a single fixed
 * user-facing resource string.
 */
package com.ixvevo.android.discover.library.operation.exceptions;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.ViewerException;
import com.ixvevo.android.discover.ViewerExceptionCode;

/**
 * An exception thrown when the network is
 * unavailable.
 */
public class NetworkUnavailableException extends ViewerException {
	private static final long serialVersionUID = 1L;

	public NetworkUnavailableException() {
		// The detail message is empty, so the error code and the user-facing string carry the
		// meaning.
		super(ViewerExceptionCode.NETWORK_UNAVAILABLE, "");
	}

	@Override
	public String getUserFacingErrorMessage() {
		return MainApplication.getResourceString(2131296310);
	}
}
