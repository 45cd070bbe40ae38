package com.ixvevo.android.discover.library.operation.exceptions;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.ViewerException;
import com.ixvevo.android.discover.ViewerExceptionCode;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * An exception thrown when an issue occurs during a section download.
 */
public class SectionDownloadException extends ViewerException {
	private static final long serialVersionUID = 1L;

	private final List<Throwable> _throwables;

	/**
	 * The throwables list must not be null here, because size() is called directly. It becomes the
	 * cause only when it holds exactly one throwable.
	 */
	public SectionDownloadException(String errorMessage, List<Throwable> throwables) {
		super(
				getDominantCauseError(throwables),
				errorMessage,
				(throwables.size() == 1) ? throwables.iterator().next() : null
				);
		_throwables = throwables;
	}

	@Override
	public void printStackTrace(PrintStream err) {
		super.printStackTrace(err);
		// A single throwable is already printed by super as the cause. Several are listed here
		// because none of them is set as the cause.
		if(_throwables.size() > 1) {
			for(Throwable t : _throwables) {
				err.append("\tSuppressed: ");
				t.printStackTrace(err);
			}
		}
	}

	@Override
	public void printStackTrace(PrintWriter err) {
		super.printStackTrace(err);
		if(_throwables.size() > 1) {
			for(Throwable t : _throwables) {
				err.append("\tSuppressed: ");
				t.printStackTrace(err);
			}
		}
	}

	@Override
	public String getUserFacingErrorMessage() {
		// FULFILLMENT_ERROR, UNKNOWN_ERROR and any other code share the default string.
		switch(this.getErrorCode()) {
		case NETWORK_UNAVAILABLE:
			return MainApplication.getResourceString(2131296310);
		case INVALID_MD5:
			return MainApplication.getResourceString(2131296311);
		case SD_FILESYSTEM_ERROR:
			return MainApplication.getResourceString(2131296313);
		case NO_FREE_DISK_SPACE:
			return MainApplication.getResourceString(2131296312);
		case ENTITLEMENT_ERROR:
			return MainApplication.getResourceString(2131296314);
		case FULFILLMENT_ERROR:
		default:
			return MainApplication.getResourceString(2131296317);
		}
	}

	/**
	 * A DistributionException always counts as FULFILLMENT_ERROR, whatever its own code. Three
	 * filesystem-related part codes collapse into SD_FILESYSTEM_ERROR.
	 */
	private static ViewerExceptionCode getErrorCodeFromThrowable(Throwable t) {
		ViewerExceptionCode retVal;

		if(t instanceof DistributionException) {
			retVal = ViewerExceptionCode.FULFILLMENT_ERROR;
		} else if(t instanceof PartDownloadException) {
			PartDownloadException p = (PartDownloadException)t;
			switch(p.getErrorCode()) {
			case NETWORK_UNAVAILABLE:
				retVal = ViewerExceptionCode.NETWORK_UNAVAILABLE;
				break;
			case INVALID_MD5:
				retVal = ViewerExceptionCode.INVALID_MD5;
				break;
			case INTERNAL_FILESYSTEM_EXCEPTION:
			case SD_FILESYSTEM_ERROR:
			case EXTRACTION_EXCEPTION:
				retVal = ViewerExceptionCode.SD_FILESYSTEM_ERROR;
				break;
			default:
				retVal = ViewerExceptionCode.UNKNOWN_ERROR;
			}
		} else {
			retVal = ViewerExceptionCode.UNKNOWN_ERROR;
		}

		return retVal;
	}

	/**
	 * Determines the dominant cause error code given a list of throwables.
	 *
	 * @param throwables A list of throwables that were thrown during part downloads.
	 *
	 * @return The ViewerExceptionCode of the most appropriate user-facing error,
	 * or UNKNOWN_ERROR if it can't be determined.
	 */
	public static ViewerExceptionCode getDominantCauseError(List<Throwable> throwables) {
		ViewerExceptionCode retVal;

		// A null or empty list gives UNKNOWN_ERROR.
		if(throwables == null || throwables.size() == 0) {
			retVal = ViewerExceptionCode.UNKNOWN_ERROR;
		} else if(throwables.size() == 1) {
			retVal = getErrorCodeFromThrowable(throwables.get(0));
		} else {
			// determine the "dominant cause" of this error
			List<ViewerExceptionCode> subCodes = new ArrayList<ViewerExceptionCode>();
			// One filesystem error anywhere in the list decides the result, regardless of the
			// rest.
			for(Throwable t : throwables) {
				if(getErrorCodeFromThrowable(t) == ViewerExceptionCode.SD_FILESYSTEM_ERROR) {
					// we are more accurate to report local filesystem errors
					return ViewerExceptionCode.SD_FILESYSTEM_ERROR;
				} else {
					subCodes.add(getErrorCodeFromThrowable(t));
				}
			}

			// count up the number of suppressed exceptions of each type
			int unknownCount, networkCount, fulfillmentCount;
			unknownCount = networkCount = fulfillmentCount = 0;
			// INVALID_MD5 falls into the unknown count here, so with more than one throwable it is
			// never reported.
			for(ViewerExceptionCode exCode : subCodes) {
				switch(exCode) {
				case NETWORK_UNAVAILABLE:
					networkCount++;
					break;
				case FULFILLMENT_ERROR:
					fulfillmentCount++;
					break;
				case UNKNOWN_ERROR:
					unknownCount++;
					break;
				default:
					unknownCount++;
					break;
				}
			}

			// now determine what the current dominant cause is
			int halfCount = (int)Math.floor(throwables.size() / 2.0);
			// Only one count can exceed half, so the order of the three majority checks does not
			// matter. For 5 throwables, half is 2 and third is 2. Then 2 network, 2 fulfillment
			// and 1 unknown has no majority but passes the thirds test and gives
			// NETWORK_UNAVAILABLE.
			int thirdCount = (int)Math.ceil(throwables.size() / 3.0);
			if(networkCount > halfCount) {
				retVal = ViewerExceptionCode.NETWORK_UNAVAILABLE;
			} else if(unknownCount > halfCount) {
				retVal = ViewerExceptionCode.UNKNOWN_ERROR;
			} else if(fulfillmentCount > halfCount) {
				retVal = ViewerExceptionCode.FULFILLMENT_ERROR;
			} else if(networkCount >= thirdCount && fulfillmentCount >= thirdCount) {
				// a good share of both network and fulfillment exceptions
				// is reported as no network
				retVal = ViewerExceptionCode.NETWORK_UNAVAILABLE;
			} else {
				// For example, with 5 throwables, 2 network, 1 fulfillment and 2 unknown gives no
				// majority and fails the thirds test, so the result is UNKNOWN_ERROR.
				retVal = ViewerExceptionCode.UNKNOWN_ERROR;
			}
		}

		return retVal;
	}
}
