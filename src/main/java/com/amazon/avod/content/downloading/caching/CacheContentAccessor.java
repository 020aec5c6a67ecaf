/*
 * Caching variant of the progressive download accessor: it skips the parent's disk-space check at
 * start. It also counts content as fully downloaded once the downloaded time after a position
 * covers the whole content duration. When the buffer fills and that test passes from the session's
 * start time, it posts a downloaded event.
 */
package com.amazon.avod.content.downloading.caching;

import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.progressive.DownloadContentAccessor;
import com.amazon.avod.content.event.ContentEventDownloaded;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.downloading.DownloadTaskFactory;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.util.DLog;

import java.util.concurrent.TimeUnit;

public class CacheContentAccessor extends DownloadContentAccessor {

    /**
     * Constructor
     */
    public CacheContentAccessor(final ContentManagementEventBus eventBus,
            final DownloadTaskFactory downloadTaskFactory,
            final SmoothStreamingPlaybackConfig config,
            final FileSystem fileSystem,
            final DownloadService downloadService,
            final ContentUrlSelector contentUrlSelector) {
        super(eventBus, downloadTaskFactory, fileSystem, config, downloadService, contentUrlSelector);
    }

    /**
     * Left empty so the parent's start() neither requests storage nor fails with DISK_FULL for
     * cached sessions.
     */
    @Override
    protected void ensureNecessarySpaceToCompleteDownload() {
        // Cache class don't need to worry about running out of space.
    }

    /**
     * @return true if the download time beyond current position is at least the content duration
     */
    @Override
    public boolean isFullyDownloadedFromNanos(final long nanos) {
        boolean isFullyDownloadedFromNanos =  super.isFullyDownloadedFromNanos(nanos);

        // Avoid the work of computing total download time if we already have the entire file, our job is done.
        if (!isFullyDownloadedFromNanos) {
            // Fallback when the parent check fails: compare the downloaded time after the position
            // with the total duration.
            final long totalDownloadedNanos = getDownloadedTimeAfterPositionInNanos(nanos);
            final long durationNanos = mSessionContext.getDuration().getTotalNanoSeconds();

            DLog.devf("Downloaded time is %d s, necessary time is %d s",
                    TimeUnit.NANOSECONDS.toSeconds(totalDownloadedNanos),
                    TimeUnit.NANOSECONDS.toSeconds(durationNanos));

            // Uses <= on nanoseconds: for a 600 s title, 590 s downloaded gives false and 600 s
            // gives true.
            isFullyDownloadedFromNanos = durationNanos <= totalDownloadedNanos;
        }

        return isFullyDownloadedFromNanos;
    }

    @Override
    public void onBufferFilled() {
        // Measures from the specification's start time, where the parent's onBufferFilled asks its
        // download task from zero.
        if (isFullyDownloadedFromNanos(mSessionContext.getSpecification().getStartTime().getTotalNanoSeconds())) {
            postEvent(new ContentEventDownloaded(mSessionContext.getContent(),
                    mSessionContext.getSessionType()));
        }
    }
}
