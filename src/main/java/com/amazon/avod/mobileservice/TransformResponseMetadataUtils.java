package com.amazon.avod.mobileservice;

import com.amazon.avod.util.DLog;

import javax.annotation.Nullable;

/**
 * Helpers for the metadata of transform responses.
 */
public final class TransformResponseMetadataUtils {
    private TransformResponseMetadataUtils() {
    }

    /**
     * Logs the error and the failed sources that the metadata reports, if any. A response whose
     * metadata reports errors may still carry a (partial) resource, so nothing is thrown.
     */
    public static void logErrorsIfAppropriate(@Nullable final TransformResponseMetadata metadata) {
        if (metadata == null) {
            return;
        }
        if (metadata.errorId != null || metadata.message != null) {
            DLog.warnf("Transform response %s reported error %s: %s", metadata.requestId, metadata.errorId,
                    metadata.message);
        }
        if (metadata.atomSourceFailures != null && !metadata.atomSourceFailures.isEmpty()) {
            DLog.warnf("Transform response %s had failed sources: %s", metadata.requestId,
                    metadata.atomSourceFailures);
        }
    }
}
