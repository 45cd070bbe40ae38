package com.ixvevo.android.discover.library.operation.exceptions;

import com.ixvevo.android.discover.ViewerExceptionCode;

/**
 * An exception thrown when the manifest failed
 * to be retrieved due to a download or other
 * issue.
 */
public class ManifestRetrievalFailedException extends MetadataRetrievalFailedException {
	private static final long serialVersionUID = 1L;

	public ManifestRetrievalFailedException(ViewerExceptionCode errorCode) {
		super(errorCode);
	}

	/**
	 * The no-argument form defaults to UNKNOWN_ERROR. The user-facing message comes from
	 * MetadataRetrievalFailedException.
	 */
	public ManifestRetrievalFailedException() {
		this(ViewerExceptionCode.UNKNOWN_ERROR);
	}
}
