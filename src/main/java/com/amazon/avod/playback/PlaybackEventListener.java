package com.amazon.avod.playback;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.playback.PlaybackDataSource;

import javax.annotation.Nonnull;

/**
 * Told of the player's life: prepared, started, completed, failed and terminated.
 */
public interface PlaybackEventListener {
    /**
     * @param dataSource where the content will be played from
     */
    void onPrepared(PlaybackDataSource dataSource);

    void onStarted(@Nonnull PlaybackDataSource dataSource);

    void onCompletion();

    void onError(MediaErrorCode errorCode);

    void onTerminated();
}
