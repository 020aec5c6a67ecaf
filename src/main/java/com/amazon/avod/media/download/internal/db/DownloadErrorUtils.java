/*
 * Translates between error codes and the names stored for them. A name is turned back into a code
 * by scanning six error-code enums in a fixed order. Any name that none of them knows is logged
 * and mapped to a default code.
 */
package com.amazon.avod.media.download.internal.db;

import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.media.download.error.DownloadExecutionErrorCode;
import com.amazon.avod.media.download.error.PurchaseErrorCode;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Utility class for translations between Download related error code and names
 */
public class DownloadErrorUtils {

    /**
     * Returned for any name that no enum matches, including an empty string.
     */
    private static final MediaErrorCode DEFAULT_ERROR = StandardErrorCode.DOWNLOAD_UNKNOWN_ERROR;

    /**
     * Translates the error name to the corresponding error code
     */
    public MediaErrorCode fromErrorName(@Nonnull String errorName) {
        // A null name throws NullPointerException instead of falling back to the default.
        Preconditions.checkNotNull(errorName);

        // The enums are searched in this order and the first match wins, so a name shared by two
        // enums resolves to the earlier one.
        for (StandardErrorCode errorCode : StandardErrorCode.values()) {
            if (errorCode.getName().equals(errorName)) {
                return errorCode;
            }
        }

        for (DrmErrorCode errorCode : DrmErrorCode.values()) {
            if (errorCode.getName().equals(errorName)) {
                return errorCode;
            }
        }

        for (ServiceErrorCode errorCode : ServiceErrorCode.values()) {
            if (errorCode.getName().equals(errorName)) {
                return errorCode;
            }
        }

        for (PurchaseErrorCode errorCode : PurchaseErrorCode.values()) {
            if (errorCode.getName().equals(errorName)) {
                return errorCode;
            }
        }

        for (DownloadExecutionErrorCode errorCode : DownloadExecutionErrorCode.values()) {
            if (errorCode.getName().equals(errorName)) {
                return errorCode;
            }
        }

        for (DownloadErrorCode errorCode : DownloadErrorCode.values()) {
            if (errorCode.getName().equals(errorName)) {
                return errorCode;
            }
        }

        DLog.logf("Unable to translate the following error to known error codes, returning default error : " +
                errorName);

        return DEFAULT_ERROR;
    }

    /**
     * Translates the error code to the corresponding error name
     */
    public String getErrorName(@Nonnull MediaErrorCode errorCode) {
        // Round-tripping a code through this method and fromErrorName gives back the same code
        // only if its type is one of the six searched enums and no earlier enum uses the same
        // name.
        Preconditions.checkNotNull(errorCode);
        return errorCode.getName();
    }
}
