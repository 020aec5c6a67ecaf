package com.amazon.avod.content.smoothstream.manifest.acquisition;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link ManifestCapturerInterface} for sessions whose manifests are not captured (those that
 * are not live): it keeps and uploads nothing.
 */
public class NoOpManifestCapturer implements ManifestCapturerInterface {
    @Override
    public void capture(final long msSinceEpoch, @Nonnull final ByteBuffer manifestBuffer,
            @Nullable final String consumptionId, final String deviceIdentity, @Nonnull final String url,
            final boolean isDai) {
        // Nothing is captured.
    }

    @Override
    public void captureParsedData(final boolean isMultiPeriod) {
        // Nothing is captured.
    }

    @Override
    public void shutdown() {
        // Nothing to release.
    }

    @Override
    public void uploadFromContinuousTimeout() {
        // Nothing was captured, so nothing is uploaded.
    }

    @Override
    public void uploadFromException(@Nonnull final Exception exceptionTriggeringUpload) {
        // Nothing was captured, so nothing is uploaded.
    }
}
