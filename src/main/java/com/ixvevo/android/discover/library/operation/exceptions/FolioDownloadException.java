/*
 * Marks a folio download that cannot go on. It maps selected error codes to user-facing resource
 * strings.
 */
package com.ixvevo.android.discover.library.operation.exceptions;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.ViewerException;
import com.ixvevo.android.discover.ViewerExceptionCode;

/**
 * An exception thrown when a non-recoverable error occurs, preventing a folio from being downloaded.
 */
public class FolioDownloadException extends ViewerException {
	private static final long serialVersionUID = 1L;

	public FolioDownloadException(ViewerExceptionCode errorCode, String errorMessage) {
		super(errorCode, errorMessage);
	}

	@Override
	public String getUserFacingErrorMessage() {
		// This stays null for any code without a case below, so callers can receive null.
		String retVal = null;

		switch(this.getErrorCode()) {
		case DOWNLOAD_VERIFICATION_FAILED:
			retVal = MainApplication.getResourceString(2131296317);
			break;
		case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
			retVal = MainApplication.getResourceString(2131296318);
			break;
		case APP_VERSION_NOT_SUPPORTED:
			retVal = MainApplication.getResourceString(2131296316);
			break;
		case ENTITLEMENT_VERIFICATION_FAILED:
			retVal = MainApplication.getResourceString(2131296314);
			break;
		case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
			// The message for NOT_ENOUGH_SPACE_TO_DOWNLOAD is one of the resources that
			// SectionDownloadException also uses.
			retVal = MainApplication.getResourceString(2131296312);
			break;
		case SD_FILESYSTEM_ERROR:
			retVal = MainApplication.getResourceString(2131296320);
			break;
		case EXTERNAL_STORAGE_ERROR:
			retVal = MainApplication.getResourceString(2131296313);
			break;
		default:
			break;
		}

		return retVal;
	}
}
