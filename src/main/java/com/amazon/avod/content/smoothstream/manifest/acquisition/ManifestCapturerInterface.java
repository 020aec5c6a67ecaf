package com.amazon.avod.content.smoothstream.manifest.acquisition;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Captures the manifests a session downloads, with what was parsed from them, to upload them for
 * diagnosis when something goes wrong with them.
 */
public interface ManifestCapturerInterface {
    void capture(long msSinceEpoch, @Nonnull ByteBuffer manifestBuffer, @Nullable String consumptionId,
            String deviceIdentity, @Nonnull String url, boolean isDai);

    void captureParsedData(boolean isMultiPeriod);

    void shutdown();

    void uploadFromContinuousTimeout();

    void uploadFromException(@Nonnull Exception exceptionTriggeringUpload);
}
