/*
 * Error codes for viewer exceptions, each paired with a fixed number, grouped by area and spaced
 * in steps of ten within a group.
 */
package com.ixvevo.android.discover;

public enum ViewerExceptionCode {
    // CLIENT ERROR (1000 - 1500)

    NETWORK_UNAVAILABLE(1000),

    // FULFILLMENT ERROR (1200 - ...)
    UNKNOWN_ERROR(1200),
    INVALID_TICKET(1210),

    // DEPENDENCY ERROR (1400 - 1500)
    INVALID_ARGUMENTS(1400), NOT_FOUND(1410), SERVICE_UNAVAILABLE(1420), UNAUTHORIZED(1430), INVALID_PURCHASE(1440), INVALID_BROKER(
	1450), STORE_DOWN(1460), PUBLICATION_CONFIGURATION(1470), VERIFICATION_FAILED(1480), INVALID_CREDENTIALS(1490),

    // DEPENDENCY RESPONSE PROBLEM (1600 - ...)
    BAD_RESPONSE(1600), UNEXPECTED_CONTENT_TYPE(1610),

    // INTERNAL USER ERROR (1800 - ...)
    INTERNAL_SERVER_ERROR(1800), PARSE_ERROR(1810),

    // INTERNAL VIEWER ERROR (2000 - ...)
    DOUBLE_COMPLETION(2000), INVALID_OPERATION_STATE(2010),

    // PUBLICATION ERRORS (2200 - 2300)
    APP_VERSION_NOT_SUPPORTED(2200), DOWNLOAD_COMPLETE_NOT_ACCEPTED(2210), DOWNLOAD_VERIFICATION_FAILED(2220), ENTITLEMENT_VERIFICATION_FAILED(2230),
	/**
	 * New publication codes continue the 2200 series in steps of ten; the next unused value in
	 * this group is 2290.
	 */
	NOT_ENOUGH_SPACE_TO_DOWNLOAD(2240), SD_FILESYSTEM_ERROR(2250), EXTERNAL_STORAGE_ERROR(2260), FOLIO_FORMAT_VERSION_NOT_SUPPORTED(2270),
	DOWNLOAD_ARTICLE_ASSETS_FAILED(2280),

    // PURCHASING ERRORS (2400 - ...)
    NO_FREE_DISK_SPACE(2400), FULFILLMENT_ERROR(2410), ENTITLEMENT_ERROR(2420),

    // EXTRACTION ERRORS (2600 - 2700)
    INTERNAL_FILESYSTEM_EXCEPTION(2600), EXTRACTION_EXCEPTION(2610), INVALID_MD5(2620),

    // Purchasing Exception (2800 - 2900)
    PURCHASING_EXCEPTION(2800);

    /**
     * The numeric value, separate from ordinal(), so reordering the constants does not change it.
     */
    private final int _code;

    private ViewerExceptionCode(final int code) {
        _code = code;
    }

    /**
     * ViewerException messages show the constant name, so callers that need the number use this
     * getter.
     */
    public int getCode() {
        return _code;
    }

}
