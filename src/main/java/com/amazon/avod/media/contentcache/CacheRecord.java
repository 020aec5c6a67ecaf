package com.amazon.avod.media.contentcache;

import com.amazon.avod.download.Downloadable;
import com.amazon.avod.media.TimeSpan;

import java.util.Date;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A title in the content cache: what of it is cached, and who asked for it.
 */
public interface CacheRecord extends Downloadable {
    /**
     * How much of the requested span of a record is cached.
     */
    enum RecordState {
        NOT_STARTED,
        IN_PROGRESS,
        FULLY_CACHED
    }

    /**
     * @return whether the cached span starts at the given position (to the second)
     */
    boolean beginsAtTimestamp(TimeSpan timestamp);

    /**
     * @return whether the requested span contains the given position
     */
    boolean coversTimestamp(TimeSpan timestamp);

    /**
     * @return every source that asked for this title
     */
    @Nonnull
    Set<String> getAllSources();

    RecordState getCacheState();

    /**
     * @return when the content was downloaded, if it was
     */
    @Nullable
    Date getDownloadTime();

    /**
     * @return the source of the first request for this title
     */
    String getInitialSource();

    /**
     * @return the position up to which the content is cached
     */
    TimeSpan getLastCachedTime();

    /**
     * @return the source of the latest request for this title
     */
    String getLatestSource();

    /**
     * @return the priority of the record; higher is more important
     */
    int getPriority();

    /**
     * @return whether the record was written by the current version of the cache
     */
    boolean isCurrentGeneration();

    /**
     * @return whether caching the title may be put off
     */
    boolean isDeferrable();
}
