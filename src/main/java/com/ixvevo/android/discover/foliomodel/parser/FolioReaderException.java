/*
 * Exception for folio reading that logs its message or cause under the folio processing category
 * as soon as it is constructed.
 */
package com.ixvevo.android.discover.foliomodel.parser;

import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;

/**
 * General exception type for reading folios
 */
public class FolioReaderException extends Exception {
	private static final long serialVersionUID = -857706129862830410L;

	/**
	 * Each construction logs once, whether or not the exception is ever thrown.
	 */
	public FolioReaderException(String message) {
		super(message);
		DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, message);
	}
	
	public FolioReaderException(Throwable exception) {
		super(exception);
		DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, exception);
	}
}
