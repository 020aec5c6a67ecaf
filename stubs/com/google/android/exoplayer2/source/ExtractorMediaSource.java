// Stand-in for ExoPlayer's ExtractorMediaSource of the 2.x releases before 2.14, which Maven
// Central's exoplayer-core 2.14.2 no longer has. It hands the work on to the served
// ProgressiveMediaSource, and reports load errors to the older EventListener.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;

import androidx.annotation.Nullable;

/**
 * Provides one period that loads data from a URI and extracts samples with the given extractors.
 */
public final class ExtractorMediaSource extends CompositeMediaSource<Void> {

    /**
     * Listener of ExtractorMediaSource events.
     */
    public interface EventListener {
        /**
         * Called when an error occurs loading media data.
         */
        void onLoadError(IOException error);
    }

    private final ProgressiveMediaSource mProgressiveMediaSource;

    /**
     * @param eventHandler the handler the listener is called on; with a null handler or listener
     *     no events are reported
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
            @Nullable Handler eventHandler, @Nullable final EventListener eventListener) {
        mProgressiveMediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                .createMediaSource(MediaItem.fromUri(uri));
        if (eventHandler != null && eventListener != null) {
            mProgressiveMediaSource.addEventListener(eventHandler, new MediaSourceEventListener() {
                @Override
                public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                        LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error,
                        boolean wasCanceled) {
                    eventListener.onLoadError(error);
                }
            });
        }
    }

    @Override
    public MediaItem getMediaItem() {
        return mProgressiveMediaSource.getMediaItem();
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        super.prepareSourceInternal(mediaTransferListener);
        prepareChildSource(null, mProgressiveMediaSource);
    }

    @Override
    protected void onChildSourceInfoRefreshed(@Nullable Void id, MediaSource mediaSource, Timeline timeline) {
        refreshSourceInfo(timeline);
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        return mProgressiveMediaSource.createPeriod(id, allocator, startPositionUs);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        mProgressiveMediaSource.releasePeriod(mediaPeriod);
    }
}
