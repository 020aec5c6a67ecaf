package com.amazon.avod.sdk;

import android.util.SparseArray;

import com.amazon.avod.sdk.ParameterKeys.SdkDownloadErrorCodes;

/**
 * This exception will be thrown when a user attempts to enqueue a download and fails. This
 * exception will be unchecked, and your application should be able to not bother wrapping
 * in a try/catch block unless it heavily handles this use case.
 *
 * When created from a cause, the error code is
 * {@link ParameterKeys.SdkDownloadErrorCodes#SERVICE_CONNECTION_ERROR}.
 */
public class EnqueueFailedException extends RuntimeException {

    /**
     * Set once at construction. Both constructors are package-private, so code outside the package
     * goes through forErrorCode.
     */
    private final int mErrorCode;

    /* default */EnqueueFailedException(final String message, final int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    /* default */EnqueueFailedException(final String message, final Throwable cause) {
        super(message, cause);
        // Every exception built from a cause reports SERVICE_CONNECTION_ERROR (13), whatever the
        // cause was.
        mErrorCode = SdkDownloadErrorCodes.SERVICE_CONNECTION_ERROR;
    }

    /**
     * A new array is built on each call. Keys are appended in ascending order (1 to 16), which
     * append handles without a search. A key out of order still works, but it costs an insertion.
     */
    private static SparseArray<String> createErrorMessageMap() {
        final SparseArray<String> errorMessageMap = new SparseArray<String>();

        errorMessageMap.append(SdkDownloadErrorCodes.ERROR_NO_RIGHTS, "Error_no_rights");
        errorMessageMap.append(SdkDownloadErrorCodes.ERROR_DISK_FULL, "Error_disk_full");
        errorMessageMap.append(SdkDownloadErrorCodes.ERROR_DOWNLOAD_CORRUPT, "Error_download_corrupt");
        errorMessageMap.append(SdkDownloadErrorCodes.ERROR_DATA_CONNECTION_UNAVAILABLE, "Error_data_connection_unavailable");
        errorMessageMap.append(SdkDownloadErrorCodes.ERROR_STORAGE_ACCESS, "Error_storage_access");
        errorMessageMap.append(SdkDownloadErrorCodes.GENERIC_SERVICE_ERROR, "Generic_service_error");
        errorMessageMap.append(SdkDownloadErrorCodes.GENERIC_DRM_ERROR, "Generic_drm_error");
        errorMessageMap.append(SdkDownloadErrorCodes.GENERIC_STANDARD_ERROR, "Generic_standard_error");
        errorMessageMap.append(SdkDownloadErrorCodes.ERROR_ALREADY_DOWNLOADED, "Error_already_downloaded");
        errorMessageMap.append(SdkDownloadErrorCodes.UKNOWN_USER, "Unknown_user");
        errorMessageMap.append(SdkDownloadErrorCodes.CLIENT_LOCAL_ERROR, "Client_local_error");
        errorMessageMap.append(SdkDownloadErrorCodes.UNKNOWN_TITLE_ID, "Unknown_title identifier");
        errorMessageMap.append(SdkDownloadErrorCodes.SERVICE_CONNECTION_ERROR, "Service_connection_error");
        errorMessageMap.append(SdkDownloadErrorCodes.ENQUEUE_FAILED_INVALID_REQUEST, "Invalid_request");
        errorMessageMap.append(SdkDownloadErrorCodes.DUPLICATE_DOWNLOAD_REQUEST, "Duplicate_download_request");
        errorMessageMap.append(SdkDownloadErrorCodes.ERROR_DOWNLOADABILITY_REQUEST_FAILED, "Downloadability_request_failed");
        return errorMessageMap;
    }

    /**
     * A helper method to create an exception from an error code.
     *
     * @param errorCode the error code
     * @return An EnqueueFailedException with an appropriate error message.
     */
    public static EnqueueFailedException forErrorCode(final int errorCode) {
        // A code with no entry, such as 0 or the deprecated UNKNOWN_ERROR, gets "Unknown Error" as
        // its message but keeps its own code.
        final String errorMessage = createErrorMessageMap().get(errorCode, "Unknown Error");

        return new EnqueueFailedException(errorMessage, errorCode);
    }

    /**
     * Returns the error code associated with this exception.
     */
    public int getErrorCode() {
        return mErrorCode;
    }
}
