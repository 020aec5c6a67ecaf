package com.amazon.avod.media.contentcache.internal;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.media.playback.VideoSpecification;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stores the records of the content cache.
 */
public interface CachedContentPersistence {
    /**
     * Which end of the priority order to take.
     */
    enum PriorityOrder {
        /** The record of highest priority. */
        MAX,
        /** The record of lowest priority. */
        MIN
    }

    /**
     * @return whether a record was deleted
     */
    boolean deleteRecord(WritableCacheRecord record);

    @Nonnull
    List<WritableCacheRecord> getAllRecords();

    /**
     * @return the records of the given session type downloaded before the given time
     */
    @Nonnull
    List<WritableCacheRecord> getAllRecordsOfTypeDownloadedBefore(@Nonnull Date downloadedBefore,
            @Nonnull ContentSessionType sessionType);

    int getNumRecordsByState(Downloadable.DownloadableState state);

    /**
     * @return the record in the given state at the given end of the priority order, or null if
     *         no record is in that state
     */
    @Nullable
    WritableCacheRecord getRecordByState(Downloadable.DownloadableState state, PriorityOrder order);

    /**
     * @return the record stored for exactly this title, start position and audio, or null
     */
    @Nullable
    WritableCacheRecord getRecordForSpec(VideoSpecification spec);

    /**
     * @return the records of this title and audio, whatever their start positions
     */
    @Nonnull
    List<WritableCacheRecord> getRecordsIgnoringStartTime(VideoSpecification spec);

    long getTotalCacheFilesizeKb();

    int getTotalRecords();

    /**
     * Stores a record, replacing the one stored for the same title, start position and audio.
     *
     * @return whether it was stored
     */
    boolean putRecord(WritableCacheRecord record);

    /**
     * Stores each record as {@link #putRecord} does.
     *
     * @return whether all were stored
     */
    boolean putRecordBatch(List<WritableCacheRecord> records);
}
