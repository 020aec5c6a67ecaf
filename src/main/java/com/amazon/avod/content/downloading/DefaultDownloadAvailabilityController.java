package com.amazon.avod.content.downloading;

import com.amazon.avod.media.downloadservice.DownloadService;

import javax.annotation.Nonnull;

/**
 * The {@link DownloadAvailabilityController} of sessions whose downloads the heuristics do not
 * control: secondary downloads are always allowed, whatever the buffer, and the download service
 * is left as it is.
 */
public class DefaultDownloadAvailabilityController implements DownloadAvailabilityController {
    @Override
    public boolean onBufferSizeChange(@Nonnull final DownloadService downloadService, final long bufferFullness,
            final boolean cancelInFlightRequests) {
        return secondaryDownloadsAllowed();
    }

    @Override
    public boolean secondaryDownloadsAllowed() {
        return true;
    }
}
