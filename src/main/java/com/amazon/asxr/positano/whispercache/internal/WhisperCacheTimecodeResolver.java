/*
 * Picks the millisecond timecode from which an item is cached. The item's requested timecode is
 * kept unless the item's user has a visible download of the title whose downloaded runtime is
 * shorter than that timecode, in which case caching starts at 0. The download is found through the
 * download manager with the user's visible-downloads filter, the same lookup
 * ContentPrepareDataProcessor performs.
 */
package com.amazon.asxr.positano.whispercache.internal;

import com.amazon.asxr.positano.whispercache.WhisperCacheItem;
import com.amazon.avod.identity.User;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.filter.DownloadFilterFactory;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * This is a container class which helps to find the starting timecode for a given {@link WhisperCacheItem}
 */
public class WhisperCacheTimecodeResolver
{
    private final UserDownloadManager mDownloadManager;

    private final DownloadFilterFactory mDownloadFilterFactory;

    /**
     * Production constructor using the download manager and filter factory singletons.
     */
    public WhisperCacheTimecodeResolver()
    {
        this(UserDownloadManager.getInstance(), DownloadFilterFactory.getInstance());
    }

    @VisibleForTesting
    WhisperCacheTimecodeResolver(@Nonnull final UserDownloadManager downloadManager,
            @Nonnull final DownloadFilterFactory downloadFilterFactory)
    {
        mDownloadManager = Preconditions.checkNotNull(downloadManager, "downloadManager");
        mDownloadFilterFactory = Preconditions.checkNotNull(downloadFilterFactory, "downloadFilterFactory");
    }

    /**
     * @return the requested startTime to use for caching this item.
     */
    public @Nonnegative long findWhisperCacheTimecode(@Nonnull final WhisperCacheItem cacheEntry)
    {
        final long requestedStartTimeMillis = cacheEntry.getTimecodeMillis();

        final User user = cacheEntry.getUser();
        final String asin = cacheEntry.getTitleId();
        // Only downloads this filter admits for the item's user are considered.
        final UserDownloadFilter visibleDownloadsFilter = mDownloadFilterFactory.visibleDownloadsForUser(user);

        final Optional<UserDownload> optionalDownload =
                mDownloadManager.getDownloadForAsin(asin, visibleDownloadsFilter);
        final boolean isDownloaded = optionalDownload.isPresent();
        // Short-circuits when no download exists, so get() runs only on a present Optional.
        // Equality keeps the request, e.g. a runtime of 300000 with a request of 300000 gives
        // 300000, and a request of 300001 gives 0.
        final boolean startTimeMsIsBeyondDownloadedRuntime =
                isDownloaded && optionalDownload.get().getDownloadedRuntimeInMs() < requestedStartTimeMillis;
        // With no visible download, the requested timecode is returned unchanged.
        return startTimeMsIsBeyondDownloadedRuntime ? 0 : requestedStartTimeMillis;
    }
}
