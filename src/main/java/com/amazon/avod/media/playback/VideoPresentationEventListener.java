/*
 * Of the five callbacks, all but onTerminated receive the presentation, so a listener shared by
 * several presentations can tell them apart.
 */
package com.amazon.avod.media.playback;

import com.amazon.avod.media.error.MediaErrorCode;

/**
 * Told of the lifecycle of a {@link VideoPresentation}.
 */
public interface VideoPresentationEventListener {
    void onCompletion(VideoPresentation presentation);

    void onError(VideoPresentation presentation, MediaErrorCode errorCode);

    void onPrepared(VideoPresentation presentation, PlaybackDataSource dataSource);

    void onStarted(VideoPresentation presentation, PlaybackDataSource dataSource);

    void onTerminated();
}
