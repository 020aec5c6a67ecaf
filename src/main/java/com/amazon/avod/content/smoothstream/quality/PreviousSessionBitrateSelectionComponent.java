package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Selects quality level based on the best quality already available in the content store.
 */
public class PreviousSessionBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    private final SmoothStreamingContentStore mContentStore;

    /**
     * Cached {@link QualityLevel} read from {@link SmoothStreamingContentStore}.
     */
    @Nullable
    private QualityLevel mLastQualityLevel;

    /**
     * Whether the content store has already been read.
     */
    private boolean mIsQualityLevelCached = false;

    private ContentSessionContext mContext;

    public PreviousSessionBitrateSelectionComponent(final SmoothStreamingContentStore smoothStreamingContentStore) {
        mContentStore = smoothStreamingContentStore;
    }

    /**
     * Reads the best stored quality level and sets {@link #mIsQualityLevelCached}.
     */
    private void cacheLastSessionQualityLevel(@Nonnull final StreamIndex videostreamIndex) {
        try {
            // Chunk index 0 of the stream is the key passed to the store's best-quality lookup.
            final SmoothStreamingURI bestUri = new SmoothStreamingURI(videostreamIndex, 0);
            final SmoothStreamingURI bestDownloadedSSURI = mContentStore.getBestQualityAvailable(mContext, bestUri);
            if (bestDownloadedSSURI != null) {
                mLastQualityLevel = bestDownloadedSSURI.getQualityLevel();
            }
        } catch (final ContentException ex) {
            // A read failure is treated like an empty store, so mLastQualityLevel stays null.
            DLog.warnf("Failed to read existing quality level for %s", mContext.getContent());
        } finally {
            // Set in finally, so the store is read at most once per instance, even after a
            // failure; there is no retry.
            mIsQualityLevelCached = true;
        }
    }

    @Override
    public void initialize(final ContentSessionContext sessionContext) {
        this.mContext = sessionContext;
    }

    /**
     * If the content store has downloaded chunks and can be read, this will suggest quality
     * level based on them, otherwise this component does not modify the input quality level.
     */
    @Override
    public QualityLevel selectQuality(@Nonnull final StreamingBitrateSelectionState state,
                                      @Nonnull final QualityLevel selectedQualityLevel) {
        // read previous session's quality from the content store in the very first call
        if (!mIsQualityLevelCached) {
            // Reads with the stream from the first call's state. mContext must already be set by
            // initialize.
            cacheLastSessionQualityLevel(state.getStream());
        }

        // Once a stored level is found, it replaces every later input for the lifetime of this
        // component.
        return (null != mLastQualityLevel) ? mLastQualityLevel : selectedQualityLevel;
    }
}
