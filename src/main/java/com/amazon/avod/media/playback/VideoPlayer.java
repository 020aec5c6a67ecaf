package com.amazon.avod.media.playback;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.support.PlayerStatistics;
import com.amazon.avod.playback.AudioTrackChangeListener;
import com.amazon.avod.playback.LiveEventStateListener;
import com.amazon.avod.playback.LiveTimeWindowEventListener;
import com.amazon.avod.playback.PlaybackAdStateChangeListener;
import com.amazon.avod.playback.PlaybackContentEventListener;
import com.amazon.avod.playback.PlaybackEventListener;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.PlaybackPerformanceEventListener;
import com.amazon.avod.playback.PlaybackQualityChangedEventListener;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;
import com.amazon.avod.playback.PlaybackStateEventListener;
import com.amazon.avod.playback.PlaybackTimeDataEventListener;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents an object capable of playing video.
 */
public interface VideoPlayer {
    /**
     * Adds the given {@link PlaybackEventListener} to the internal notification list.
     *
     * @param listener The listener to register; cannot be {@code null}.
     * @throws NullPointerException if the provided listener was {@code null}.
     */
    void addListener(@Nonnull PlaybackEventListener listener);

    /**
     * Adds the given {@link PlaybackQualityChangedEventListener} to the internal notification list.
     *
     * @param listener The listener to register; cannot be {@code null}.
     * @throws NullPointerException if the provided listener was {@code null}.
     */
    void addListener(@Nonnull PlaybackQualityChangedEventListener listener);

    /**
     * Adds the given {@link PlaybackTimeDataEventListener} to the internal notification list.
     *
     * @param listener The listener to register; cannot be {@code null}.
     * @throws NullPointerException if the provided listener was {@code null}.
     */
    void addListener(@Nonnull PlaybackTimeDataEventListener listener);

    /**
     * Adds the given {@link PlaybackSessionBufferEventListener} to the internal notification list.
     *
     * @param listener The listener to register; cannot be {@code null}.
     * @throws NullPointerException if the provided listener was {@code null}.
     */
    void addListener(@Nonnull PlaybackSessionBufferEventListener listener);

    /**
     * Adds the given {@link PlaybackPerformanceEventListener} to the internal notification list.
     *
     * @param listener The listener to register; cannot be {@code null}.
     * @throws NullPointerException if the provided listener was {@code null}.
     */
    void addListener(@Nonnull PlaybackPerformanceEventListener listener);

    /**
     * Adds the given {@link PlaybackStateEventListener} to the internal notification list.
     *
     * @param listener The listener to register; cannot be {@code null}.
     * @throws NullPointerException if the provided listener was {@code null}.
     */
    void addListener(@Nonnull PlaybackStateEventListener listener);

    /**
     * Adds the given {@link PlaybackContentEventListener} to the internal notification list.
     *
     * @param listener The listener to register; cannot be {@code null}.
     * @throws NullPointerException if the provided listener was {@code null}.
     */
    void addListener(@Nonnull PlaybackContentEventListener listener);

    /**
     * Adds the given {@link PlaybackAdStateChangeListener} to the internal notification list.
     *
     * @param listener The listener to register; cannot be {@code null}.
     * @throws NullPointerException if the provided listener was {@code null}.
     */
    void addListener(@Nonnull PlaybackAdStateChangeListener listener);

    /**
     * Adds a new {@link AudioTrackChangeListener} to the playback listener service.
     * @param listener An {@link AudioTrackChangeListener} object that can receive audio
     * track change events from player.
     */
    void addListener(@Nonnull AudioTrackChangeListener listener);

    /**
     * Adds the given {@link LiveEventStateListener} to the internal notification list.
     *
     * @param listener The listener to register; cannot be {@code null}.
     * @throws NullPointerException if the provided listener was {@code null}.
     */
    void addListener(@Nonnull LiveEventStateListener listener);

    /**
     * Adds the given {@link LiveTimeWindowEventListener} to the internal notification list.
     *
     * @param listener The listener to register.
     */
    void addListener(LiveTimeWindowEventListener listener);

    /**
     * Removes the given {@link PlaybackEventListener} from the internal notification list.
     *
     * @param listener The listener to remove; cannot be {@code null}.
     */
    void removeListener(@Nonnull PlaybackEventListener listener);

    /**
     * Removes the given {@link PlaybackQualityChangedEventListener} from the internal notification list.
     *
     * @param listener The listener to remove; cannot be {@code null}.
     */
    void removeListener(@Nonnull PlaybackQualityChangedEventListener listener);

    /**
     * Removes the given {@link PlaybackTimeDataEventListener} from the internal notification list.
     *
     * @param listener The listener to remove; cannot be {@code null}.
     */
    void removeListener(@Nonnull PlaybackTimeDataEventListener listener);

    /**
     * Removes the given {@link PlaybackSessionBufferEventListener} from the internal notification list.
     *
     * @param listener The listener to remove; cannot be {@code null}.
     */
    void removeListener(@Nonnull PlaybackSessionBufferEventListener listener);

    /**
     * Removes the given {@link PlaybackPerformanceEventListener} from the internal notification list.
     *
     * @param listener The listener to remove; cannot be {@code null}.
     */
    void removeListener(@Nonnull PlaybackPerformanceEventListener listener);

    /**
     * Removes the given {@link PlaybackStateEventListener} from the internal notification list.
     *
     * @param listener The listener to remove; cannot be {@code null}.
     */
    void removeListener(@Nonnull PlaybackStateEventListener listener);

    /**
     * Removes the given {@link PlaybackContentEventListener} from the internal notification list.
     *
     * @param listener The listener to remove; cannot be {@code null}.
     */
    void removeListener(@Nonnull PlaybackContentEventListener listener);

    /**
     * Removes the given {@link PlaybackAdStateChangeListener} from the internal notification list.
     *
     * @param listener The listener to remove; cannot be {@code null}.
     */
    void removeListener(@Nonnull PlaybackAdStateChangeListener listener);

    /**
     * Removes the given {@link AudioTrackChangeListener} from the internal notification list.
     *
     * @param listener The listener to remove; cannot be {@code null}.
     */
    void removeListener(@Nonnull AudioTrackChangeListener listener);

    /**
     * Removes the given {@link LiveEventStateListener} from the internal notification list.
     *
     * @param listener The listener to remove; cannot be {@code null}.
     */
    void removeListener(@Nonnull LiveEventStateListener listener);

    /**
     * Removes the given {@link LiveTimeWindowEventListener} from the internal notification list.
     *
     * @param listener The listener to remove.
     */
    void removeListener(LiveTimeWindowEventListener listener);

    /**
     * Removes all listeners from this service.
     *
     */
    void clearAllListeners();

    /**
     * @return The player's current buffer percentage.
     * @deprecated Use {@link #getBufferPosition()}
     */
    @Deprecated
    int getBufferPercentage();

    /**
     * @return The player's current buffer position in milliseconds.
     */
    long getBufferPosition();

    /**
     * Gets the content session for this player.
     * @return the {@link ContentSession} instance or {@code null}.
     */
    ContentSession getContentSession();

    /**
     * @return The current encode time of the media, as epoch time in milliseconds.
     */
    long getCurrentEncodeTimeUTCMillis();

    /**
     * @return The player's current app time position in milliseconds.
     */
    long getCurrentPosition();

    /**
     * @return The current playback position as epoch time in milliseconds.
     */
    long getCurrentPositionUTC();

    /**
     * @return the total duration to play this presentation in milliseconds.
     */
    long getDuration();

    /**
     * @return The {@link PlaybackExperienceController} used to control elements of playback.
     */
    PlaybackExperienceController getPlaybackExperienceController();

    /**
     * Notifies the player that the user launched playback.
     */
    void notifyUserLaunchedPlayback();

    /**
     * Pauses playback.
     */
    void pause();

    /**
     * Prepares playback asynchronously.
     *
     * @param videoSpecification The specification to setup; cannot be {@code null}.
     * @param storagePath The File path used during preparation; may be {@code null}.
     * @throws MediaException if the service fails to asynchronously prepare the media for playback.
     */
    public void prepareAsync(VideoSpecification videoSpecification, File storagePath) throws MediaException;

    /**
     * Begins or resumes playback after {@link VideoPlayer#prepareAsync} or {@link VideoPlayer#pause()}
     * have been called.
     */
    void start();

    /**
     * Signal to the player to seek to the provided position.
     * @param msec Milliseconds to seek to.
     */
    void seekTo(final long msec);

    /**
     * Signal to the player to seek to the provided epoch position.
     * @param newUTCPosition the time to seek to.
     */
    void seekToUTC(final long newUTCPosition);

    /**
     * Signal to the player to seek to the provided epoch encode time
     * @param utcEncodeTime Epoch time to seek to.
     */
    void seekToUTCEncodeTime(final long utcEncodeTime);

    /**
     * Sets the rendering settings that will be applied to playback.
     *
     * @param settings a non-null instance of {@link VideoRenderingSettings}.
     */
    void setRenderingSettings(@Nonnull final VideoRenderingSettings settings);

    /**
     * Stop playback, previously set up by prepareAsync.
     *
     * @param releaseResources Whether we should release resources taken by playback before quitting
     * @param error indicates if we are terminating due to a playback error
     */
    void terminate(boolean releaseResources, @Nullable MediaException error);

    /**
     * @return the state of the internal listeners for the player.
     */
    @Nonnull
    PlayerStatistics getPlayerStatistics();
}
