/*
 * Reports purchasing failures under the PURCHASING_EXCEPTION code. It can carry an optional alert
 * message id.
 */
package com.ixvevo.android.discover.library.operation.exceptions;

import com.ixvevo.android.discover.ViewerException;
import com.ixvevo.android.discover.ViewerExceptionCode;

public class PurchasingException extends ViewerException {
	private static final long serialVersionUID = 1L;

	private final int _alertMessageId;

	public PurchasingException(String errorMessage) {
		// 0 means that no alert message id was given.
		this(errorMessage, 0);
	}

	public PurchasingException(String errorMessage, int alertMessageId) {
		// A null message becomes "Unknown purchasing exception".
		super(ViewerExceptionCode.PURCHASING_EXCEPTION, errorMessage == null ? "Unknown purchasing exception" : errorMessage);
		_alertMessageId = alertMessageId;
	}

	public int getAlertMessageId() {
		return _alertMessageId;
	}
}
