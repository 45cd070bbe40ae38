package com.ixvevo.android.discover.library.operation.exceptions;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.ViewerException;
import com.ixvevo.android.discover.ViewerExceptionCode;

/**
 * An exception thrown when manifest or
 * section metadata failed to be retrieved
 * due to a download or other issue.
 */
public class MetadataRetrievalFailedException extends ViewerException {
	private static final long serialVersionUID = 1L;

	public MetadataRetrievalFailedException(ViewerExceptionCode errorCode) {
		// The detail message is always empty; the error code is the only specific information.
		super(errorCode, "");
	}

	public MetadataRetrievalFailedException() {
		this(ViewerExceptionCode.UNKNOWN_ERROR);
	}

	@Override
	public String getUserFacingErrorMessage() {
		// The same string is returned for every error code. It is the same resource as
		// DOWNLOAD_VERIFICATION_FAILED in FolioDownloadException.
		return MainApplication.getResourceString(2131296317);
	}
}
