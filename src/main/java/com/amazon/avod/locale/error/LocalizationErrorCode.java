package com.amazon.avod.locale.error;

/**
 * Why a change of the application's locale failed.
 */
public enum LocalizationErrorCode {
    /** The locale asked for is not one the app supports. */
    UNSUPPORTED_LOCALE,
    /** The call to set the device's preferred language failed on its way (network or transport). */
    SDPL_NETWORK_ERROR,
    /** The request to set the device's preferred language could not be built. */
    SDPL_INVALID_REQUEST,
    /** The service answered the request to set the device's preferred language with an error. */
    SDPL_CALL_FAILED
}
