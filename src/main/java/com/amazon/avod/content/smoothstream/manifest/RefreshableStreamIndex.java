/*
 * Wraps a StreamIndex so that it can be swapped for a newer one while other threads keep querying
 * it. Each query method takes the shared read lock, forwards the call to mLatestStreamIndex and
 * releases the lock in a finally block, so one call sees one index from start to end. refresh
 * takes the write lock, copies the period view from the current index to the new one when both are
 * PeriodAwareStreamIndex, and then replaces the reference. Instances are built through
 * newStringIndex.
 */
package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.PeriodAwareStreamIndex;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.VideoResolution;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This provides a thread safe wrapper around another stream index that will delegate all calls to
 * the original stream index.
 * This is used to represent indices that might refresh underneath it.
 */
class RefreshableStreamIndex implements Refreshable<StreamIndex>, StreamIndex {

    /**
     * Many queries can hold the read lock at once, while refresh must wait for them to finish and
     * blocks new ones until the swap is done. ReentrantReadWriteLock does not let a thread upgrade
     * from a read lock to the write lock, so refresh must not be called from code running inside a
     * delegated query on the same thread.
     */
    private final ReadWriteLock mLock = new ReentrantReadWriteLock();

    /**
     * Current delegate. refresh writes it only under the write lock, and the query methods read it
     * under the read lock, which makes a refreshed reference visible to them.
     */
    @Nonnull
    private StreamIndex mLatestStreamIndex;

    /**
     * Private, so creation goes through newStringIndex. A null delegate fails at once with a
     * NullPointerException whose message is originalStreamIndex.
     */
    private RefreshableStreamIndex(@Nonnull final StreamIndex originalStreamIndex) {
        mLatestStreamIndex = Preconditions.checkNotNull(originalStreamIndex, "originalStreamIndex");
    }

    /**
     * Creates a new RefreshableStreamIndex.
     *
     * @param originalStreamIndex
     *            the wrapped {@link StreamIndex} to which methods will be delegated.
     */
    static RefreshableStreamIndex newStringIndex(@Nonnull final StreamIndex originalStreamIndex) {
        Preconditions.checkNotNull(originalStreamIndex, "originalStreamIndex");
        return new RefreshableStreamIndex(originalStreamIndex);
    }


    /**
     * Every query method pairs this with unlock in a finally block. An exception from the delegate
     * therefore cannot leave the read lock held, which would make refresh wait forever.
     */
    private void readLock() {
        mLock.readLock().lock();
    }

    /**
     * Releases only the read lock, matching readLock. The write lock is released directly inside
     * refresh.
     */
    private void unlock() {
        mLock.readLock().unlock();
    }

    @Nonnull
    @Override
    public AudioFormat getAudioFormat() {
        readLock();
        // The delegate is read only after the lock is held, so a concurrent refresh cannot replace
        // it between that read and the call.
        try {
            return mLatestStreamIndex.getAudioFormat();
        } finally {
            unlock();
        }
    }

    @Override
    public String getAudioTrackId() {
        readLock();
        try {
            return mLatestStreamIndex.getAudioTrackId();
        } finally {
            unlock();
        }
    }

    @Override
    public long getChunkDurationInNanos(int physicalIndex) {
        // The result comes from whichever index is current now. A caller that keeps this duration
        // and later asks for another chunk may be served by a refreshed index.
        readLock();
        try {
            return mLatestStreamIndex.getChunkDurationInNanos(physicalIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public int getChunkIndexFromNanos(long nanos) {
        // Each call locks on its own. If a caller turns nanos into an index here and then passes
        // that index to getChunkTimeInNanos, a refresh between the two calls can make them answer
        // from different indices.
        readLock();
        try {
            return mLatestStreamIndex.getChunkIndexFromNanos(nanos);
        } finally {
            unlock();
        }
    }

    @Override
    public long getChunkTimeInNanos(int physicalIndex) {
        readLock();
        try {
            return mLatestStreamIndex.getChunkTimeInNanos(physicalIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public long getChunkTimeOffsetInNanos(int chunkIndex) {
        readLock();
        try {
            return mLatestStreamIndex.getChunkTimeOffsetInNanos(chunkIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public long getChunkTimestamp(int physicalIndex) {
        readLock();
        try {
            return mLatestStreamIndex.getChunkTimestamp(physicalIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public long getChunksDurationInNanos(int startChunkIndex, int endChunkIndex) {
        // Both chunk indices are handed to a single delegate under one lock, so the duration is
        // computed from one consistent index.
        readLock();
        try {
            return mLatestStreamIndex.getChunksDurationInNanos(startChunkIndex, endChunkIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public QualityLevel getClosestQualityLevel(int physicalIndex, int targetBitrate) {
        // Quality selection is done entirely by the delegate. This method adds only the locking
        // around the lookup.
        readLock();
        try {
            return mLatestStreamIndex.getClosestQualityLevel(physicalIndex, targetBitrate);
        } finally {
            unlock();
        }
    }

    @Override
    public VideoQualityLevel getClosestQualityLevelWithResolutionCap(final int physicalIndex, final int targetBitrate,
            @Nonnull final VideoResolution maxResolution) {
        readLock();
        try {
            return mLatestStreamIndex.getClosestQualityLevelWithResolutionCap(physicalIndex, targetBitrate, maxResolution);
        } finally {
            unlock();
        }
    }

    @Nullable
    @Override
    public byte[] getDefaultKeyId() {
        // The lock covers only the call. This method makes no copy, so the caller gets the same
        // array the delegate returns.
        readLock();
        try {
            return mLatestStreamIndex.getDefaultKeyId();
        } finally {
            unlock();
        }
    }

    @Override
    public double getDisplayAspectRatio() {
        readLock();
        try {
            return mLatestStreamIndex.getDisplayAspectRatio();
        } finally {
            unlock();
        }
    }

    @Override
    public long getEncodeTimeMillis(final long mediaTimeMillis) {
        readLock();
        try {
            return mLatestStreamIndex.getEncodeTimeMillis(mediaTimeMillis);
        } finally {
            unlock();
        }
    }

    @Override
    public long getExpectedChunkSizeInBytes(QualityLevel qualityLevel, int physicalIndex) {
        readLock();
        try {
            return mLatestStreamIndex.getExpectedChunkSizeInBytes(qualityLevel, physicalIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public long getExpectedInitChunkSizeInBytes(QualityLevel qualityLevel) {
        readLock();
        try {
            return mLatestStreamIndex.getExpectedInitChunkSizeInBytes(qualityLevel);
        } finally {
            unlock();
        }
    }

    @Nonnull
    @Override
    public String getFourCC() {
        readLock();
        try {
            return mLatestStreamIndex.getFourCC();
        } finally {
            unlock();
        }
    }

    @Nonnull
    @Override
    public Map<String, String> getHeaders(@Nonnull QualityLevel qualityLevel, int physicalIndex) {
        // The lock is released before the caller reads the returned map. Later reads of that map
        // are not protected by this wrapper.
        readLock();
        try {
            return mLatestStreamIndex.getHeaders(qualityLevel, physicalIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public int getIndex() {
        readLock();
        try {
            return mLatestStreamIndex.getIndex();
        } finally {
            unlock();
        }
    }

    @Nonnull
    @Override
    public Map<String, String> getInitHeaders(@Nonnull QualityLevel qualityLevel) {
        readLock();
        try {
            return mLatestStreamIndex.getInitHeaders(qualityLevel);
        } finally {
            unlock();
        }
    }

    @Override
    public String getInitUrl(String baseUrl, QualityLevel qualityLevel, int physicalIndex) {
        // The URL is built by the delegate while the lock is held, so baseUrl is combined with the
        // index that is current at that moment.
        readLock();
        try {
            return mLatestStreamIndex.getInitUrl(baseUrl, qualityLevel, physicalIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public String getLanguage() {
        readLock();
        try {
            return mLatestStreamIndex.getLanguage();
        } finally {
            unlock();
        }
    }

    @Override
    public float getMaxFrameRate() {
        readLock();
        try {
            return mLatestStreamIndex.getMaxFrameRate();
        } finally {
            unlock();
        }
    }

    @Override
    public long getMediaTimeFromEncodeTimeMillis(final long encodeTimeMillis) {
        readLock();
        try {
            return mLatestStreamIndex.getMediaTimeFromEncodeTimeMillis(encodeTimeMillis);
        } finally {
            unlock();
        }
    }

    @Override
    public int getNumChunks() {
        // A count read here is not held across later calls. After a refresh, a loop bounded by
        // this value may run against an index with a different number of chunks.
        readLock();
        try {
            return mLatestStreamIndex.getNumChunks();
        } finally {
            unlock();
        }
    }

    @Override
    public QualityLevel getQualityLevel(int physicalIndex, int qualityIndex) {
        readLock();
        try {
            return mLatestStreamIndex.getQualityLevel(physicalIndex, qualityIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public QualityLevel getQualityLevel(int physicalIndex, QualityLevel qualityLevel) {
        readLock();
        try {
            return mLatestStreamIndex.getQualityLevel(physicalIndex, qualityLevel);
        } finally {
            unlock();
        }
    }

    @Override
    public QualityLevel getQualityLevelGreaterThanEqual(int physicalIndex, int targetBitrate) {
        readLock();
        try {
            return mLatestStreamIndex.getQualityLevelGreaterThanEqual(physicalIndex, targetBitrate);
        } finally {
            unlock();
        }
    }

    @Override
    public QualityLevel getQualityLevelLessThanEqual(int physicalIndex, int targetBitrate) {
        readLock();
        try {
            return mLatestStreamIndex.getQualityLevelLessThanEqual(physicalIndex, targetBitrate);
        } finally {
            unlock();
        }
    }

    @Override
    public QualityLevel[] getSortedQualityLevels(int physicalIndex) {
        // The array is returned exactly as the delegate gives it, and the lock is held only while
        // it is fetched.
        readLock();
        try {
            return mLatestStreamIndex.getSortedQualityLevels(physicalIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public long getStreamDurationInNanos() {
        readLock();
        try {
            return mLatestStreamIndex.getStreamDurationInNanos();
        } finally {
            unlock();
        }
    }

    @Override
    public long getStreamEndTimestampNanos() {
        readLock();
        try {
            return mLatestStreamIndex.getStreamEndTimestampNanos();
        } finally {
            unlock();
        }
    }

    @Override
    public long getStreamHandle() {
        readLock();
        try {
            return mLatestStreamIndex.getStreamHandle();
        } finally {
            unlock();
        }
    }

    @Override
    public long getStreamStartTimestampNanos() {
        readLock();
        try {
            return mLatestStreamIndex.getStreamStartTimestampNanos();
        } finally {
            unlock();
        }
    }

    @Nonnull
    @Override
    public StreamType getType() {
        readLock();
        try {
            return mLatestStreamIndex.getType();
        } finally {
            unlock();
        }
    }

    @Override
    public String getUrl(String baseUrl, QualityLevel qualityLevel, int physicalIndex) {
        readLock();
        try {
            return mLatestStreamIndex.getUrl(baseUrl, qualityLevel, physicalIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public boolean isAudio() {
        readLock();
        try {
            return mLatestStreamIndex.isAudio();
        } finally {
            unlock();
        }
    }

    @Override
    public boolean isHdr() {
        readLock();
        try {
            return mLatestStreamIndex.isHdr();
        } finally {
            unlock();
        }
    }

    @Override
    public boolean isLastDownloadableChunk(int index) {
        // Whether index is the last chunk is judged by the current delegate. A refresh may move
        // the end of the stream, so this check can give a different answer later for the same
        // index.
        readLock();
        try {
            return mLatestStreamIndex.isLastDownloadableChunk(index);
        } finally {
            unlock();
        }
    }

    @Override
    public boolean isLastPlayableChunk(int index) {
        readLock();
        try {
            return mLatestStreamIndex.isLastPlayableChunk(index);
        } finally {
            unlock();
        }
    }

    @Override
    public boolean isOutOfWindow(int chunkIndex) {
        // Window checks use the index current at call time, so a chunk in the window before a
        // refresh can be out of it afterwards.
        readLock();
        try {
            return mLatestStreamIndex.isOutOfWindow(chunkIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public boolean isVideo() {
        readLock();
        try {
            return mLatestStreamIndex.isVideo();
        } finally {
            unlock();
        }
    }

    @Override
    public void refresh(@Nonnull StreamIndex refreshable) throws ContentException {
        // Exclusive lock: waits for queries already running and holds off new ones until the new
        // delegate is in place.
        mLock.writeLock().lock();
        try {
            // The null check runs after the lock is taken, and the finally block still releases
            // the lock when it throws. A null argument therefore leaves the current delegate
            // unchanged.
            Preconditions.checkNotNull(refreshable, "streamIndex");
            // The period view is carried over only when both the old and the new index are
            // PeriodAwareStreamIndex. If either one is not, the new index is installed as it is.
            if (refreshable instanceof PeriodAwareStreamIndex && mLatestStreamIndex instanceof PeriodAwareStreamIndex) {
                PeriodAwareStreamIndex refreshedIndex = (PeriodAwareStreamIndex) refreshable;
                PeriodAwareStreamIndex currentIndex = (PeriodAwareStreamIndex) mLatestStreamIndex;
                // Applied before the swap, so no reader ever sees the refreshed index without the
                // period view of the index it replaces.
                refreshedIndex.applyPeriodView(currentIndex.getPeriodView());
            }
            // From here on, every query method that takes the read lock forwards to the new index.
            mLatestStreamIndex = refreshable;
        } finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public void release() {
        // Passes release on to the delegate that is current at the moment of the call.
        mLatestStreamIndex.release();
    }

    @Override
    public boolean requiresInitFragments() {
        readLock();
        try {
            // Same pattern as the other queries: the answer comes from the delegate under the read
            // lock.
            return mLatestStreamIndex.requiresInitFragments();
        } finally {
            unlock(); 
        }
    }
}
