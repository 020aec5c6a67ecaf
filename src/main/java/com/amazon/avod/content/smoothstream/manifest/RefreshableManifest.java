package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.TimeSpan;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Refresh-able implementation of a {@link Manifest}.
 */
public class RefreshableManifest implements Manifest {

    /**
     * This field is reassigned only in refresh, under the write lock. Locked getters read it under
     * the read lock.
     */
    private Manifest mLatestManifest;

    /**
     * Fixed at construction. Position i corresponds to stream i of every manifest passed to
     * refresh.
     */
    private final List<RefreshableStreamIndex> mRefreshableStreamIndices;

    private final ReadWriteLock mLock = new ReentrantReadWriteLock();
    private final int mNumStreams;
    private final boolean mIsHD;
    private final boolean mIsHdr;
    private final long mAvailabilityStartTimeMillis;
    private final TimeSpan mSuggestedFromMargin;
    private final TimeSpan mMinUpdatePeriod;

    private final ContentManagementEventBus mContentManagementEventBus;

    /**
     * Callers go through newManifest, which builds one index per stream in the same order as
     * manifest.getStreams().
     */
    private RefreshableManifest(@Nonnull final Manifest manifest,
                                @Nonnull final List<RefreshableStreamIndex> refreshableStreamIndices,
                                @Nonnull final ContentManagementEventBus contentManagementEventBus) {
        mRefreshableStreamIndices = checkNotNull(refreshableStreamIndices, "refreshableStreamIndices");
        mLatestManifest = checkNotNull(manifest, "originalManifest");

        // Properties that we assume do not change when manifest is updated
        mNumStreams = mLatestManifest.getNumStreams();
        mIsHD = mLatestManifest.isHD();
        mIsHdr = mLatestManifest.isHdr();
        mAvailabilityStartTimeMillis = mLatestManifest.getAvailabilityStartTimeMillis();
        mSuggestedFromMargin = mLatestManifest.getSuggestedFrontMargin();
        mMinUpdatePeriod = mLatestManifest.getMinimumUpdatePeriod();

        mContentManagementEventBus = contentManagementEventBus;
    }

    /**
     * Returns new {@link RefreshableManifest} based on a base {@link Manifest}
     *
     * @param manifest
     * @return new {@link RefreshableManifest}
     */
    @Nonnull
    public static RefreshableManifest newManifest(@Nonnull final Manifest manifest,
                                                  @Nonnull final ContentManagementEventBus contentManagementEventBus) {

        checkNotNull(manifest, "originalManifest");
        checkNotNull(contentManagementEventBus, "contentManagementEventBus");
        // The capacity is a hint only. The list gets one entry per element of getStreams(), in
        // order.
        List<RefreshableStreamIndex> refreshableStreamIndices = Lists.newArrayListWithCapacity(manifest.getNumStreams());
        for (StreamIndex streamIndex : manifest.getStreams()) {
            refreshableStreamIndices.add(RefreshableStreamIndex.newStringIndex(streamIndex));
        }
        return new RefreshableManifest(manifest, refreshableStreamIndices, contentManagementEventBus);
    }

    @Nonnull
    @Override
    public TimeSpan getManifestStartTime() {
        readLock();
        try {
            return mLatestManifest.getManifestStartTime();
        } finally {
            unlock();
        }
    }

    @Nonnull
    @Override
    public TimeSpan getManifestEndTime() {
        readLock();
        try {
            return mLatestManifest.getManifestEndTime();
        } finally {
            unlock();
        }
    }

    @Override
    public TimeSpan getDuration() {
        readLock();
        try {
            return mLatestManifest.getDuration();
        } finally {
            unlock();
        }
    }

    @Override
    public @Nullable TimeSpan getTimeshiftBufferDuration() {
        readLock();
        try {
            return mLatestManifest.getTimeshiftBufferDuration();
        } finally {
            unlock();
        }
    }

    /**
     * This value is cached at construction, so no lock is needed.
     */
    @Override
    @Nonnull
    public TimeSpan getMinimumUpdatePeriod() {
        return mMinUpdatePeriod;
    }

    @Override
    public long getAvailabilityStartTimeMillis() {
        return mAvailabilityStartTimeMillis;
    }

    @Override
    public int getNumStreams() {
        return mNumStreams;
    }

    @Override
    public Boolean isDynamic() {
        readLock();
        try {
            return mLatestManifest.isDynamic();
        } finally {
            unlock();
        }
    }

    @Override
    @Nullable
    public Boolean isPatternTemplateManifest() {
        readLock();
        try {
            return mLatestManifest.isPatternTemplateManifest();
        } finally {
            unlock();
        }
    }

    @Override
    @Nonnull
    public Set<String> getAvailableAudioLanguagesAcrossAudioStreams() {
        readLock();
        try {
            return mLatestManifest.getAvailableAudioLanguagesAcrossAudioStreams();
        } finally {
            unlock();
        }
    }

    @Override
    @Nonnull
    public Set<String> getAvailableAudioLanguages(final String streamIndexName) {
        readLock();
        try {
            return mLatestManifest.getAvailableAudioLanguages(streamIndexName);
        } finally {
            unlock();
        }
    }

    /**
     * Return a list of available audio stream index, based on the support audio codecs provided
     * Note we do not filter here for supported DRM types.
     * @param audioLanguage return streams for this audio language, null if no filtering
     * @param supportedAudioCodecs list of supported audio codecs
     * @return A list of available audio stream index for current device
     */
    @Nonnull
    @Override
    public List<StreamIndex> getSupportedAudioStreams(@Nullable final String audioLanguage,
            @Nonnull final List<String> supportedAudioCodecs) {
        readLock();
        try {
            checkNotNull(supportedAudioCodecs, "supportedCodecs");
            ImmutableList.Builder<StreamIndex> supportedIndices = ImmutableList.builder();
            for (StreamIndex streamIndex : mRefreshableStreamIndices) {
                if (streamIndex.getType() == StreamType.AUDIO) {
                    // Only the first quality level's FourCC is compared, so the stream's codec is
                    // taken from that level.
                    final QualityLevel[] levels = streamIndex.getSortedQualityLevels(0);

                    // If supported Stream Index, add it to result
                    // We do not do any check on DRM here.
                    if (0 < levels.length
                            && supportedAudioCodecs.contains(levels[0].getFourCC())
                            && (audioLanguage == null || audioLanguage.equalsIgnoreCase(streamIndex.getLanguage()))) {
                        supportedIndices.add(streamIndex);
                    }
                }
            }

            final ImmutableList<StreamIndex> result = supportedIndices.build();
            // If the given audioLanguage is not available, we fall back to any language
            if (result.isEmpty() && audioLanguage != null) {
                // The fallback recurses at most once, because the second call passes a null
                // language. The read lock is taken again inside it, which is allowed because
                // ReentrantReadWriteLock read locks are reentrant.
                return this.getSupportedAudioStreams(null, supportedAudioCodecs);
            }
            return result;
        } finally {
            unlock();
        }
    }

    @Override
    @Nullable
    public ProtectionHeader getProtectionHeader() {
        readLock();
        try {
            return mLatestManifest.getProtectionHeader();
        } finally {
            unlock();
        }
    }

    @Override
    public boolean isEncrypted() {
        readLock();
        try {
            return mLatestManifest.isEncrypted();
        } finally {
            unlock();
        }
    }

    /**
     * This value is cached at construction. A refreshed manifest's HD flag is not reflected here.
     */
    @Override
    public boolean isHD() {
        return mIsHD;
    }

    @Override
    public boolean isHdr() {
        return mIsHdr;
    }

    @Override
    public boolean hasMultiPeriodSupport() {
        readLock();
        try {
            return mLatestManifest.hasMultiPeriodSupport();
        } finally {
            unlock();
        }
    }

    @Override
    @Nonnull
    public TimeSpan getSuggestedFrontMargin() {
        return mSuggestedFromMargin;
    }

    @Override
    public @Nullable StreamIndex getVideoStream() {
        readLock();
        try {
            for (RefreshableStreamIndex index : mRefreshableStreamIndices) {
                if (index.isVideo()) {
                    return index;
                }
            }
            return null;
        } finally {
            unlock();
        }
    }

    @Override
    @Nonnull
    public List<StreamIndex> getStreams() {
        readLock();
        try {
            // The cast through a wildcard is needed because List<RefreshableStreamIndex> is not a
            // List<StreamIndex>. This returns the same list object held here, not a copy. The lock
            // covers only the return of the reference. Later refreshes update these same index
            // objects in place.
            return (List<StreamIndex>) (List<? extends StreamIndex>) mRefreshableStreamIndices;
        } finally {
            unlock();
        }
    }

    /**
     * Return the best available audio index for the given fourCC and audio language.
     * Falls back to any language if none matches the given one.
     * Returns null if not available
     */
    @Override
    @Nullable
    public StreamIndex getAudioStream(@Nonnull final String fourCC, @Nullable final String audioLanguage) {
        readLock();
        try {
            checkNotNull(fourCC, "fourCC");
            int index = -1;
            int indexWithLowestBitrate = -1;
            int highestBitrate = Integer.MIN_VALUE;
            int lowestBitrate = Integer.MAX_VALUE;
            for (int i = 0; i < getNumStreams(); i++) {
                final RefreshableStreamIndex currentIndex = mRefreshableStreamIndices.get(i);
                if (currentIndex.getType() == StreamType.AUDIO) {
                    final QualityLevel[] levels = currentIndex.getSortedQualityLevels(0);
                    if (0 < levels.length && fourCC.equalsIgnoreCase(levels[0].getFourCC()) &&
                            (audioLanguage == null || audioLanguage.equalsIgnoreCase(currentIndex.getLanguage()))) {
                        final QualityLevel min = levels[0];
                        final QualityLevel max = levels[levels.length - 1];

                        // keep index with highest audio bitrate available
                        if (max.getBitrate() > highestBitrate) {
                            highestBitrate = max.getBitrate();
                            index = i;
                        }
                        // keep index with lowest audio bitrate available
                        if (min.getBitrate() < lowestBitrate) {
                            lowestBitrate = min.getBitrate();
                            indexWithLowestBitrate = i;
                        }
                    }
                }
            }
            // By default return the index with highest audio bitrate available.
            if (SmoothStreamingPlaybackConfig.INSTANCE.shouldSelectLowerAudioBitrates()) {
                // Return the index with the lowest audio bitrate instead
                index = indexWithLowestBitrate;
            }
            // If the given audioLanguage is not available, we fall back to any language
            if (index < 0 && audioLanguage != null) {
                // Retries with any language, at most once since the language is null in the retry.
                // The read lock is re-entered.
                return this.getAudioStream(fourCC, null);
            }

            return index < 0 ? null : mRefreshableStreamIndices.get(index);
        } finally {
            unlock();
        }
    }

    @Override
    @Nullable
    public StreamIndex getSubtitleStream() {
        readLock();
        try {
            for (RefreshableStreamIndex index : mRefreshableStreamIndices) {
                if (index.getType() == StreamType.SUBTITLES) {
                    return index;
                }
            }
        } finally {
            unlock();
        }
        // The search ran under the lock. The lock is already released when no subtitle stream is
        // found.
        return null;
    }

    @Override
    public long getManifestHandle() {
        readLock();
        try {
            return mLatestManifest.getManifestHandle();
        } finally {
            unlock();
        }
    }

    @Override
    public void release() {
        // The read lock keeps this release from overlapping a refresh that is swapping and
        // releasing manifests.
        readLock();
        try {
            mLatestManifest.release();
        } finally {
            unlock();
        }
    }

    /**
     * Refreshes this manifest with a new manifest and sets the new quality levels on the indices.
     * No validation is done.
     * @param newManifest Manifest to update the current Manifest with
     * @param currentContentUrl PCURL which manifest was downloaded from
     * @throws ContentException if the refresh fails
     */
    public void refresh(@Nonnull final Manifest newManifest,
                        @Nullable final RefreshableManifestValidator manifestRefreshValidator,
                        @Nonnull final ContentUrl currentContentUrl) throws ContentException {
        refresh(newManifest, manifestRefreshValidator, false, currentContentUrl);
    }

    /**
     * Refreshes this manifest with a new manifest and sets the new quality levels on the indices.
     * @param newManifest Manifest to update the current Manifest with
     * @param manifestRefreshValidator @see {@link RefreshableManifestValidator}
     *                                             optionally null disables validation
     * @param isTimelineChange If true then a refresh of a dynamic manifest is validated
     * @param currentContentUrl PCURL which manifest was downloaded from
     * @throws ContentException if the validation fails
     */
    public void refresh(@Nonnull final Manifest newManifest,
                        @Nullable final RefreshableManifestValidator manifestRefreshValidator,
                        final boolean isTimelineChange,
                        @Nonnull final ContentUrl currentContentUrl) throws ContentException {

        checkNotNull(newManifest, "manifest");
        checkNotNull(currentContentUrl, "currentContentUrl");

        // The write lock is held across validation, event posting, the swap and the index refresh,
        // so readers never see a new mLatestManifest next to indices still holding old quality
        // levels. If validate, the event checks or a stream refresh throws, the lock is still
        // released, but the steps already done stay done.
        mLock.writeLock().lock();
        try {
            // Validation runs only when all three hold: a validator is given, the caller marks a
            // timeline change, and the current manifest reports itself dynamic. A null isDynamic()
            // counts as not dynamic.
            if (manifestRefreshValidator != null
                    && isTimelineChange
                    && mLatestManifest.isDynamic() != null
                    && mLatestManifest.isDynamic()) {
                manifestRefreshValidator.validate(mLatestManifest, newManifest, currentContentUrl);
            }
            // Period events are computed before the swap because they compare the outgoing
            // manifest with the incoming one. An IllegalStateException from the type or language
            // checks stops the refresh here, before mLatestManifest is replaced.
            triggerNewVideoPeriodEventsBasedOnManifestRefresh(mLatestManifest, newManifest, mContentManagementEventBus);
            final Manifest oldManifest = mLatestManifest;
            // Update the current manifest
            mLatestManifest = newManifest;
            // Update all the StreamIndex with the new qualityLevels.
            for (int i = 0; i < mLatestManifest.getNumStreams() && i < mRefreshableStreamIndices.size(); i++) {
                final RefreshableStreamIndex streamIndexSecondsBased = mRefreshableStreamIndices.get(i);
                streamIndexSecondsBased.refresh(mLatestManifest.getStreams().get(i));
            }
            // The old manifest is released only after every index has been pointed at the new
            // streams.
            oldManifest.release();
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /** Returns the underlying manifest */
    @Nonnull
    @Deprecated
    public Manifest getCurrentUnderlyingManifest() {
        return mLatestManifest;
    }

    /**
     * This pairs only with unlock(). The write lock in refresh is locked and unlocked directly.
     */
    private void readLock() {
        mLock.readLock().lock();
    }

    private void unlock() {
        // This releases the read lock only. Calling it after taking the write lock would not
        // release the write lock.
        mLock.readLock().unlock();
    }

    @Override
    @Nullable
    public QualityLevel getHighestVideoQualityLevel() {
        readLock();
        try {
            return mLatestManifest.getHighestVideoQualityLevel();
        } finally {
            unlock();
        }
    }

    // ================= ContentManagementEvent Triggering ==========
    private static void triggerNewVideoPeriodEventsBasedOnManifestRefresh(@Nonnull final Manifest oldManifest,
                                                                                 @Nonnull final Manifest newManifest,
                                                                                 @Nonnull final ContentManagementEventBus contentManagementEventBus) {
        // Only trigger period events if the oldManifest has a handle and both manifests have a video stream
        if (oldManifest.getManifestHandle() != 0L && oldManifest.getVideoStream() != null && newManifest.getVideoStream() != null) {
            triggerNewVideoPeriodEventsBasedOnManifestRefresh(oldManifest.getVideoStream(), newManifest.getVideoStream(), contentManagementEventBus);
        }
    }

    // Posts an event for the first period id of the refreshed video index that the old one lacks
    @VisibleForTesting
    protected static void triggerNewVideoPeriodEventsBasedOnManifestRefresh(@Nonnull final StreamIndex videoStreamIndexOnOldManifest,
                                                                            @Nonnull final StreamIndex videoStreamIndexOnRefreshedManifest,
                                                                            @Nonnull final ContentManagementEventBus contentManagementEventBus) {

        checkNotNull(contentManagementEventBus, "contentManagementEventBus");
        checkNotNull(videoStreamIndexOnOldManifest, "oldIndex");
        checkNotNull(videoStreamIndexOnRefreshedManifest, "newIndex");
        checkNotNull(videoStreamIndexOnOldManifest.getType(), "oldIndex.getType()");
        checkNotNull(videoStreamIndexOnRefreshedManifest.getType(), "newIndex.getType()");

        checkState(videoStreamIndexOnOldManifest.getType().equals(StreamType.VIDEO), "we only test on video indexes");
        checkState(videoStreamIndexOnRefreshedManifest.getType().equals(StreamType.VIDEO), "we only test on video indexes");

        // TreeSet orders the ids by natural String order. That order decides which new id is
        // reported below.
        final TreeSet<String> existingPeriodGuids = new TreeSet<>(RefreshableManifestValidator.getPeriodIds(videoStreamIndexOnOldManifest));
        final TreeSet<String> updatedManifestPeriodGuids = new TreeSet<>(RefreshableManifestValidator.getPeriodIds(videoStreamIndexOnRefreshedManifest));

        if (videoStreamIndexOnOldManifest.getType() != null && videoStreamIndexOnRefreshedManifest.getType() != null) {
            checkState(videoStreamIndexOnOldManifest.getType().equals(videoStreamIndexOnRefreshedManifest.getType()));
        }

        // A language mismatch is checked only when both languages are non-null. A mismatch throws
        // and aborts the surrounding refresh.
        if (videoStreamIndexOnOldManifest.getLanguage() != null && videoStreamIndexOnRefreshedManifest.getLanguage() != null) {
            checkState(videoStreamIndexOnOldManifest.getLanguage().equals(videoStreamIndexOnRefreshedManifest.getLanguage()));
        }


        TreeSet<String> periodIdsWithBeginTimeChanged = findNewPeriodEventsBasedOnManifestRefresh(existingPeriodGuids, updatedManifestPeriodGuids);
        if (!periodIdsWithBeginTimeChanged.isEmpty()) {
            // At most one event is posted per refresh, for the smallest new id. Example: old ids
            // {p1, p2} and new ids {p2, p3, p4} give {p3, p4}, and only p3 is posted. Ids that
            // disappear produce no event.
            final ManifestRefreshFoundNewPeriodEvent periodEvent = new ManifestRefreshFoundNewPeriodEvent(periodIdsWithBeginTimeChanged.first(),
                                                                                                          videoStreamIndexOnRefreshedManifest.getType(),
                                                                                                          videoStreamIndexOnRefreshedManifest.getLanguage());
            contentManagementEventBus.postEvent(periodEvent);
        }
    }

    /**
     * This is a set difference, updated minus existing, built in a new set so neither argument is
     * modified.
     */
    private static TreeSet<String> findNewPeriodEventsBasedOnManifestRefresh(@Nullable final TreeSet<String> existingPeriodGuids,
                                                                                    @Nullable final TreeSet<String> updatedManifestPeriodGuids) {
        // Returns the period ids of the updated manifest that are not in the existing one; null sets count as empty
        final TreeSet<String> existingPeriodIds = existingPeriodGuids != null ? existingPeriodGuids : new TreeSet<>();
        final TreeSet<String> updatedPeriodIds = updatedManifestPeriodGuids != null ? updatedManifestPeriodGuids : new TreeSet<>();
        final TreeSet<String> periodIdsWithBeginTimeChanged = new TreeSet<>(updatedPeriodIds);
        periodIdsWithBeginTimeChanged.removeAll(existingPeriodIds);
        return periodIdsWithBeginTimeChanged;
    }
}
