package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Reports captured manifests as non-fatal error reports, one per payload, carrying the payload
 * (its URL, consumption id, exception and zipped manifest) as the report's message, so that they
 * reach the error reports collected from the device.
 */
public class CrashboardManifestUploader implements ManifestUploader {
    @Override
    public void upload(@Nonnull final List<PostManifestPayload> payloads) {
        Preconditions.checkNotNull(payloads, "payloads");
        for (final PostManifestPayload payload : payloads) {
            DLog.exceptionf(new CapturedManifestReport(payload.toJSON()),
                    "Captured manifest of %s", payload.getURL());
        }
    }

    /**
     * The report of one captured manifest.
     */
    private static final class CapturedManifestReport extends Exception {
        private static final long serialVersionUID = 1L;

        CapturedManifestReport(@Nonnull final String payloadJson) {
            super(payloadJson);
        }
    }
}
