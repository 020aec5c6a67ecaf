package com.amazon.avod.ads.api;

/**
 * The VAST error codes that the player reports through an ad's Error URIs (the [ERRORCODE]
 * macro).
 */
public enum AdInfoErrorCode {
    XML_PARSING_ERROR(100),
    VAST_SCHEMA_VALIDATION_ERROR(101),
    VAST_VERSION_NOT_SUPPORTED(102),
    AD_TYPE_UNSUPPORTED(200),
    PLAYER_EXPECTING_DIFFERENT_LINEARITY(201),
    PLAYER_EXPECTING_DIFFERENT_DURATION(202),
    PLAYER_EXPECTING_DIFFERENT_SIZE(203),
    GENERAL_WRAPPER_ERROR(300),
    WRAPPER_HTTP_TIMEOUT(301),
    WRAPPER_LIMIT_REACHED(302),
    NO_ADS_AFTER_FOLLOWING_WRAPPER(303),
    GENERAL_LINEAR_ERROR(400),
    MEDIA_FILE_NOT_FOUND(401),
    MEDIA_FILE_URI_TIMEOUT(402),
    MEDIA_FILE_NOT_SUPPORTED(403),
    MEDIA_FILE_DISPLAY_ERROR(405),
    UNDEFINED_ERROR(900);

    private final int mErrorCode;

    AdInfoErrorCode(final int errorCode) {
        mErrorCode = errorCode;
    }

    /**
     * @return the numeric VAST error code.
     */
    public int getErrorCode() {
        return mErrorCode;
    }
}
