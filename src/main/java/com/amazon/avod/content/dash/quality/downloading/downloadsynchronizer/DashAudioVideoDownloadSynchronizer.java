/*
 * Paces audio fragment downloads so that audio never runs more than a fixed time ahead of the
 * video already downloaded. onFragmentDownloaded records the highest presentation time among
 * non-init video fragments. shouldDownload compares an audio fragment's time against that mark, or
 * against the last seek time if no video has arrived yet. onSeeked clears the video mark and
 * stores the seek time as the new anchor. All three lock the same mutex, so the two times are
 * always read and changed together.
 */
package com.amazon.avod.content.dash.quality.downloading.downloadsynchronizer;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * A DownloadSynchronizer to synchronize AUDIO/VIDEO Download stream.
 */
public class DashAudioVideoDownloadSynchronizer implements DownloadSynchronizer {
    /**
     * Marks the video mark and resume time as unknown until a video fragment or a seek supplies a
     * value.
     */
    private static final long INVALID_TIME = -1;
    private final Object mMutex = new Object();
    private final long mMaxDeltaInNanos;
    private long mLastVideoFragmentDownloadedPresentationTimeInNanos = INVALID_TIME;
    private long mResumeTimeNanos = INVALID_TIME;

    public DashAudioVideoDownloadSynchronizer(@Nonnegative final long maxDeltaInNanos) {
        Preconditions.checkArgument(maxDeltaInNanos > 0, "delta time should be greater than 0");
        mMaxDeltaInNanos = maxDeltaInNanos;
    }

    @Override
    public void onFragmentDownloaded(@Nonnull final SmoothStreamingURI fragmentUri) {
        synchronized (mMutex) {
            final long presentationTimeInNanos = fragmentUri.getPresentationTimeInNanos();
            if (!fragmentUri.isVideo() || fragmentUri.isInitFragment()) {
                return;
            }
            // Keeps only the maximum, so a late earlier fragment cannot pull the mark back; since
            // the unset value is -1, the first fragment at time 0 or later replaces it.
            if (presentationTimeInNanos > mLastVideoFragmentDownloadedPresentationTimeInNanos) {
                mLastVideoFragmentDownloadedPresentationTimeInNanos = presentationTimeInNanos;
            }
        }
    }

    @Override
    public boolean shouldDownload(@Nonnull final SmoothStreamingURI fragmentUri) {
        synchronized (mMutex) {
            // Video, subtitle and init fragments are never held back; only audio media fragments
            // are paced.
            if (!fragmentUri.isAudio() || fragmentUri.isInitFragment()) {
                return true;
            }

            final long presentationTimeInNanos = fragmentUri.getPresentationTimeInNanos();
            // if we haven't started audio and we haven't finished loading a video fragment yet, then
            // we should just use seek time as anchor to start audio.
            final long referenceTimeInNanos =
                    mLastVideoFragmentDownloadedPresentationTimeInNanos == INVALID_TIME
                            ? mResumeTimeNanos : mLastVideoFragmentDownloadedPresentationTimeInNanos;
            if (referenceTimeInNanos == INVALID_TIME) { // Note: both video and resume time haven't come in yet.
                return true;
            }

            // Example with a max delta of 10 s and a video mark of 20 s: audio at 29 s gives 9 <
            // 10 and downloads, while audio at 30 s waits; audio behind the mark gives a negative
            // difference and always downloads.
            return (presentationTimeInNanos - referenceTimeInNanos) < mMaxDeltaInNanos;
        }
    }

    @Override
    public void onSeeked(final long timeInNanos) {
        synchronized (mMutex) {
            // Clearing the mark stops video positions from before the seek from limiting audio at
            // the new position.
            mLastVideoFragmentDownloadedPresentationTimeInNanos = INVALID_TIME;
            mResumeTimeNanos = timeInNanos;
        }
    }

}
