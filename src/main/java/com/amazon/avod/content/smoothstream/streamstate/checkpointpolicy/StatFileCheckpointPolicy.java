package com.amazon.avod.content.smoothstream.streamstate.checkpointpolicy;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.downloading.progressive.SerializableStreamStatus;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.streamstate.CachedContentView;
import com.amazon.avod.media.framework.memory.ByteBufferInputStream;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.io.Closeables;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link CheckpointPolicy} implementation that stores stat files to disk
 * using content store.
 */
public class StatFileCheckpointPolicy implements CheckpointPolicy {
    private final SmoothStreamingContentStore mContentStore;
    private final ExecutorService mExecutor;
    private final DefaultQualityConfiguration mDefaultQualityConfiguration;

    private ContentSessionContext mContext;
    private StreamIndex mStreamIndex;
    /**
     * With the defaults, every qualifying call writes a file until setCheckpointModulus raises the
     * interval. The counter returns to zero only after a write.
     */
    private int mCheckpointModulus = 1;
    private int mCheckpointCounter = 0;

    /**
     * Initializes a new checkpoint policy whose
     * {@link #checkpoint(StreamType, CachedContentView)} method will delegate storage
     * operations to the given {@link SmoothStreamingContentStore}.
     *
     * @param contentStore The content store to delegate storage
     *                     operations to.
     * @param executor The ExecutorService to run operations on.
     * @param defaultQualityConfiguration DefaultQualityConfiguration for getting default quality in groups.
     */
    public StatFileCheckpointPolicy(@Nonnull final SmoothStreamingContentStore contentStore,
                                    @Nonnull final ExecutorService executor,
                                    @Nonnull final DefaultQualityConfiguration defaultQualityConfiguration) {
        mContentStore = contentStore;
        mExecutor = executor;
        mDefaultQualityConfiguration = defaultQualityConfiguration;
    }

    @Override
    public void checkpoint(@SuppressWarnings("unused") final StreamType streamType,
                           @Nonnull final CachedContentView contentView) {
        Preconditions.checkNotNull(contentView);

        // mStreamIndex is read here, so initialize must have been called first or this throws
        // NullPointerException.
        if (contentView.isEmpty()) {
            DLog.warnf("(non-fatal) StreamState for stream %s is empty; skipping checkpoint",
                    mStreamIndex.getType());
            return;
        }

        // Only the contiguous run holding the chunk at time 0 is recorded. Chunks downloaded
        // beyond a gap are not part of the snapshot.
        Range<Integer> range =
                contentView.getContainingRangeIgnoringQuality(mStreamIndex.getChunkIndexFromNanos(0));
        if (range == null) {
            DLog.warnf("(non-fatal) StreamState for stream %s does not contain a range with a chunk at timecode 0; skipping checkpoint",
                    mStreamIndex.getType());
            return;
        }

        // Create a snapshot of the current stream state.
        final SerializableStreamStatus streamStatus = new SerializableStreamStatus(
                mStreamIndex.getNumChunks(), range.upperEndpoint());

        // Checkpoint every mCheckpointModulus calls, and always on the last chunk of the stream.
        final boolean saveFile = ++mCheckpointCounter >= mCheckpointModulus
                || streamStatus.getLastDownloaded() + 1 >= streamStatus.getTotalChunks();
        // The prefix increment counts this call before comparing. Example: modulus 5 and 20 chunks
        // gives writes on calls 5, 10, 15 and so on. A write also happens on any call where
        // lastDownloaded is 19 (19 + 1 >= 20), mid-count or not.
        if (!saveFile) {
            // Come back later.
            return;
        }
        // Skipped calls keep accumulating toward the next write. Only an actual write resets the
        // count.
        mCheckpointCounter = 0;

        // The write runs on the executor, so checkpoint returns before the file is stored. The
        // status object is built before submission and is what gets serialized. mContext and
        // mStreamIndex are read when the task runs.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                @Nullable InputStream inputStream = null;

                try {
                    // Convert stream state to a byte array
                    byte[] statusBytes = streamStatus.serialize();
                    int len = statusBytes.length;
                    inputStream = new ByteArrayInputStream(statusBytes);
                    // Only ContentException is caught and logged, which drops that checkpoint.
                    // Other runtime exceptions escape to the executor.
                    mContentStore.storeStatFile(mContext, mStreamIndex, inputStream, len);
                } catch (ContentException c) {
                    DLog.warnf("(non-fatal) Failed to checkpoint streamState for stream %s...",
                            mStreamIndex.getType());
                } finally {
                    // un-necessary to handle IOException as failed checkpoints are non-fatal
                    Closeables.closeQuietly(inputStream);
                }
            }
        });
    }

    /**
     * Init fragments are not persisted by this policy, which matches
     * rebuildInitFragmentsFromCheckpoint returning an empty set.
     */
    @Override
    public void checkpointInitFragments(StreamType streams, Set<SmoothStreamingURI> initFragments) {
        // Does Nothing
    }

    /**
     * Initialize the checkpoint policy with the given context and streamIndex.
     *
     * @param context   Context of the current content session.
     * @param streamIndex StreamIndex for a stream.
     */
    public void initialize(@Nonnull final ContentSessionContext context, @Nonnull final StreamIndex streamIndex) {
        mContext = context;
        mStreamIndex = streamIndex;
    }

    /**
     * Returns an empty view when no stat file exists or it cannot be read. On success, the view
     * covers chunks 0 to lastDownloaded inclusive at the default quality level. Example:
     * lastDownloaded 41 gives the closed range [0, 41].
     */
    @Override
    public CachedContentView rebuildFromCheckpoint(@SuppressWarnings("unused") final StreamType streamType) {
        CachedContentView contentView = new CachedContentView();

        if (!mContentStore.isStatFileAvailable(mContext, mStreamIndex)) {
            return contentView;
        }

        @Nullable InputStream inputStream = null;
        @Nullable ByteBuffer byteBuffer = null;

        try {
            // Get stat file
            byteBuffer = mContentStore.loadStatFile(mContext, mStreamIndex);
            inputStream = new ByteBufferInputStream(byteBuffer);
            // Convert byte array to StreamStatus
            final SerializableStreamStatus serialStatus =
                    SerializableStreamStatus.deserialize(inputStream);
            Range<Integer> newValidRange = Range.closed(0, serialStatus.getLastDownloaded());
            DLog.logf("Rebuilding stream %s from checkpointed state %s", mStreamIndex.getType(), newValidRange);
            contentView.initialize(newValidRange, mDefaultQualityConfiguration.getDefaultQualityLevel(mContext, mStreamIndex));
        } catch (ContentException c) {
            // un-necessary to handle IOException as failed checkpoints are handled as non-fatal
            DLog.warnf("(non-fatal) Failed to read checkpointed streamState for stream %s...",
                    mStreamIndex.getType());
        } finally {
            // Also runs when loadStatFile threw, in which case byteBuffer is still its initial
            // null. The buffer is released before the stream wrapping it is closed.
            mContentStore.releaseBuffer(mContext.getSessionType(), byteBuffer);
            Closeables.closeQuietly(inputStream);
        }
        return contentView;
    }

    @Override
    public Set<SmoothStreamingURI> rebuildInitFragmentsFromCheckpoint(
            @SuppressWarnings("unused") final StreamType streamType) {
        return Sets.newHashSet();
    }

    /**
     * Sets the checkpointModulus for this policy.
     *
     * @param checkpointModulus number of iterations before checkpointing.
     */
    public void setCheckpointModulus(final int checkpointModulus) {
        // Zero or negative values throw IllegalStateException. A value of 1 writes on every
        // qualifying call.
        Preconditions.checkState(checkpointModulus > 0, "Invalid checkpoint modulus!");
        mCheckpointModulus = checkpointModulus;
    }

}
