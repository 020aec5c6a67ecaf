package com.amazon.avod.core;

/**
 * Why the application failed to initialize. Reported to the initialization listeners and counted
 * by name in the profiler.
 */
public enum InitializationErrorCode {
    /** A component failed to initialize for a reason with no code of its own. */
    INITIALIZATION_ERROR,
    NULL_PACKAGE_NAME,
    UNKNOWN_DEVICE_ID,
    UNKNOWN_DEVICE_TYPE_ID,
    UNSUPPORTED_DEVICE_TYPE_ID,
    IDENTITY_UNKNOWN,
    IDENTITY_RETRIEVAL_INTERRUPTED,
    IDENTITY_PERSISTENCE_UPDATE_FAILED,
    UNKNOWN_MARKETPLACE_FOR_USER,
    COULD_NOT_FETCH_MARKETPLACE_FOR_ACCOUNT,
    COULD_NOT_FETCH_HOUSEHOLD_DATA,
    MAP_HOUSEHOLD_DATA_MISMATCH,
    DUPLICATE_USER,
    DUPLICATE_USER_FOR_ANDROID_ID,
    COULD_NOT_CREATE_SYNC_ACCOUNT,
    DOWNLOAD_PERSISTENCE_NOT_READABLE
}
