package com.amazon.avod.content;

import com.amazon.avod.playback.sampling.SampleType;

import javax.annotation.Nonnull;

/**
 * Listener of the events of one {@link ContentSession}, set with
 * {@link ContentSession#setListener(ContentSessionEventListener)}.
 */
public interface ContentSessionEventListener {
    void onAuxiliaryDownloadEligibilityStateChanged(boolean isEligible);

    void onContentFragmentDownloaded(@Nonnull SampleType sampleType, long streamPosition, long sampleDurationMs);

    /**
     * @param string the Base64 encoded protection header of the content.
     */
    void onContentMetadataAcquired(@Nonnull String string);

    void onDownloadComplete();

    void onDownloadStart(long startPlaybackTimeMs);

    void onFatalError(@Nonnull ContentException e);

    void onSessionEnding();
}
