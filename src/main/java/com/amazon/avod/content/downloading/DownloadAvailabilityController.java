package com.amazon.avod.content.downloading;

import com.amazon.avod.media.downloadservice.DownloadService;

import javax.annotation.Nonnull;

/**
 * Decides, from the buffer, whether downloads other than the session's own fragments (secondary
 * downloads) may run.
 */
public interface DownloadAvailabilityController {
    boolean onBufferSizeChange(@Nonnull DownloadService downloadService, long bufferFullness,
            boolean cancelInFlightRequests);

    boolean secondaryDownloadsAllowed();
}
