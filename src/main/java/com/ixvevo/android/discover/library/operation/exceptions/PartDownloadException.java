package com.ixvevo.android.discover.library.operation.exceptions;

import com.ixvevo.android.discover.ViewerException;
import com.ixvevo.android.discover.ViewerExceptionCode;

/**
 * An exception thrown when there is a problem while downloading a part.
 */
public class PartDownloadException extends ViewerException {
	private static final long serialVersionUID = 1L;

	/**
	 * SectionDownloadException reads NETWORK_UNAVAILABLE, INVALID_MD5,
	 * INTERNAL_FILESYSTEM_EXCEPTION, SD_FILESYSTEM_ERROR and EXTRACTION_EXCEPTION from these; any
	 * other code counts as UNKNOWN_ERROR there.
	 */
	public PartDownloadException(ViewerExceptionCode errorCode, String errorMessage) {
		super(errorCode, errorMessage);
	}

	public PartDownloadException(ViewerExceptionCode errorCode, String errorMessage, Throwable cause) {
		super(errorCode, errorMessage, cause);
	}
}
