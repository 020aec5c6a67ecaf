package com.amazon.avod.ads.api;

/**
 * The VMAP error codes that the player reports through an ad break's error tracking URIs (the
 * [ERROR_CODE] macro).
 */
public enum AdBreakErrorCode {
    VMAP_SCHEMA_ERROR(1000),
    VMAP_VERSION_NOT_SUPPORTED(1001),
    VMAP_PARSING_ERROR(1002),
    AD_BREAK_TYPE_NOT_SUPPORTED(1003),
    GENERAL_DOCUMENT_ERROR(1004),
    TEMPLATE_TYPE_NOT_SUPPORTED(1005),
    DOCUMENT_EXTRACTION_ERROR(1006),
    DOCUMENT_RETRIEVAL_TIMEOUT(1007),
    DOCUMENT_RETRIVAL_ERROR(1008);

    private final int mErrorCode;

    AdBreakErrorCode(final int errorCode) {
        mErrorCode = errorCode;
    }

    /**
     * @return the numeric VMAP error code.
     */
    public int getErrorCode() {
        return mErrorCode;
    }
}
