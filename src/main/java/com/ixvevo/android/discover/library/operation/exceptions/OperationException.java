package com.ixvevo.android.discover.library.operation.exceptions;

import com.ixvevo.android.discover.ViewerException;
import com.ixvevo.android.discover.ViewerExceptionCode;

/**
 * An exception thrown when there is a problem with
 * an operation itself.
 */
public class OperationException extends ViewerException {
	private static final long serialVersionUID = 1L;

	/**
	 * There is no user-facing message override here, so ViewerException's behaviour applies.
	 */
	public OperationException(ViewerExceptionCode errorCode, String errorMessage) {
		super(errorCode, errorMessage);
	}
}
