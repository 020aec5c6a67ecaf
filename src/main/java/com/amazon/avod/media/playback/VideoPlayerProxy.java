/*
 * Implements every VideoPlayer method by calling the same method on the player returned by
 * getDelegate, passing arguments through and returning results unchanged. Subclasses decide which
 * player that is; the proxy holds no state of its own and adds no checks, ordering or
 * synchronization, so all behavior comes from the delegate. getDelegate is called afresh on every
 * call, so a subclass that switches players changes where later calls go, and a null return makes
 * any call throw NullPointerException.
 */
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
 * Basic delegation of {@link VideoPlayer} methods to a player that is provided dynamically.
 * All player APIs/methods are implemented so that the client doesn't need to worry.
 */
public abstract class VideoPlayerProxy implements VideoPlayer {
    /**
     * Returns the player instance that all calls are delegated to.
     */
    protected abstract VideoPlayer getDelegate();

    /**
     * Returns the delegate's session as is, which may be null; VideoPlayerBase, for instance,
     * returns null by default.
     */
    @Override
    @Nullable
    public ContentSession getContentSession() {
        return getDelegate().getContentSession();
    }

    /**
     * The delegate's own controller is returned, not a wrapper, so calls made on it reach that
     * player directly and keep doing so even if getDelegate later returns another player.
     */
    @Override
    public PlaybackExperienceController getPlaybackExperienceController() {
        return getDelegate().getPlaybackExperienceController();
    }

    @Override
    public void notifyUserLaunchedPlayback() {
        getDelegate().notifyUserLaunchedPlayback();
    }

    /**
     * Start and pause go to whichever player getDelegate returns at the moment of the call; a
     * pause after a switch reaches the new player, not the one that was started.
     */
    @Override
    public void start() {
        getDelegate().start();
    }

    @Override
    public void pause() {
        getDelegate().pause();
    }

    /**
     * The position is forwarded without range or sign checks; any validation happens in the
     * delegate.
     */
    @Override
    public void seekTo(final long timeMsec) {
        getDelegate().seekTo(timeMsec);
    }

    @Override
    public void seekToUTC(final long positionUTCMsec) {
        getDelegate().seekToUTC(positionUTCMsec);
    }

    /**
     * Forwards to the encode-time variant rather than seekToUTC; the two take the same long value
     * but stay separate delegate calls.
     */
    @Override
    public void seekToUTCEncodeTime(final long positionUTCMsec) {
        getDelegate().seekToUTCEncodeTime(positionUTCMsec);
    }

    /**
     * Any MediaException thrown by the delegate propagates to the caller unchanged; the proxy does
     * no cleanup of its own.
     */
    @Override
    public void prepareAsync(final VideoSpecification videoSpec,
            final File outputDir) throws MediaException {
        getDelegate().prepareAsync(videoSpec, outputDir);
    }

    @Override
    public long getDuration() {
        return getDelegate().getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return getDelegate().getCurrentPosition();
    }

    @Override
    public long getCurrentPositionUTC() {
        return getDelegate().getCurrentPositionUTC();
    }

    @Override
    public long getCurrentEncodeTimeUTCMillis() {
        return getDelegate().getCurrentEncodeTimeUTCMillis();
    }

    @Override
    public void setRenderingSettings(@Nonnull final VideoRenderingSettings videoRenderingSettings) {
        getDelegate().setRenderingSettings(videoRenderingSettings);
    }

    /**
     * Removal goes to the current delegate, so a listener added before getDelegate began returning
     * a different player is still registered on the earlier one.
     */
    @Override
    public void removeListener(final PlaybackEventListener listener) {
        getDelegate().removeListener(listener);
    }

    @Override
    public void removeListener(final AudioTrackChangeListener listener) {
        getDelegate().removeListener(listener);
    }

    @Override
    public void removeListener(final LiveEventStateListener listener) {
        getDelegate().removeListener(listener);
    }

    @Override
    public void removeListener(final LiveTimeWindowEventListener listener) {
        getDelegate().removeListener(listener);
    }

    @Override
    public void removeListener(final PlaybackPerformanceEventListener listener) {
        getDelegate().removeListener(listener);
    }

    @Override
    public void removeListener(final PlaybackStateEventListener listener) {
        getDelegate().removeListener(listener);
    }

    @Override
    public void removeListener(final PlaybackContentEventListener listener) {
        getDelegate().removeListener(listener);
    }

    @Override
    public void removeListener(@Nonnull final PlaybackAdStateChangeListener listener) {
        getDelegate().removeListener(listener);
    }

    @Override
    public void removeListener(final PlaybackTimeDataEventListener listener) {
        getDelegate().removeListener(listener);
    }

    @Override
    public void removeListener(final PlaybackQualityChangedEventListener listener) {
        getDelegate().removeListener(listener);
    }

    @Override
    public void removeListener(final PlaybackSessionBufferEventListener listener) {
        getDelegate().removeListener(listener);
    }

    /**
     * The boolean and exception pass through unchanged as the delegate's terminate arguments; when
     * the delegate extends VideoPlayerBase, its terminate runs terminatePlayback and then notifies
     * listeners of termination.
     */
    @Override
    public void terminate(final boolean userInvoked, @Nullable final MediaException exception) {
        getDelegate().terminate(userInvoked, exception);
    }

    /**
     * Each addListener overload forwards to the matching overload on the delegate, chosen at
     * compile time by the listener's static type; registrations are held by the delegate, not the
     * proxy.
     */
    @Override
    public void addListener(final PlaybackEventListener listener) {
        getDelegate().addListener(listener);
    }

    @Override
    public void addListener(final AudioTrackChangeListener listener) {
        getDelegate().addListener(listener);
    }

    @Override
    public void addListener(final LiveEventStateListener listener) {
        getDelegate().addListener(listener);
    }

    @Override
    public void addListener(final LiveTimeWindowEventListener listener) {
        getDelegate().addListener(listener);
    }

    @Override
    public void addListener(final PlaybackPerformanceEventListener listener) {
        getDelegate().addListener(listener);
    }

    @Override
    public void addListener(final PlaybackStateEventListener listener) {
        getDelegate().addListener(listener);
    }

    @Override
    public void addListener(final PlaybackContentEventListener listener) {
        getDelegate().addListener(listener);
    }

    @Override
    public void addListener(@Nonnull final PlaybackAdStateChangeListener listener) {
        getDelegate().addListener(listener);
    }

    @Override
    public void addListener(final PlaybackTimeDataEventListener listener) {
        getDelegate().addListener(listener);
    }

    @Override
    public void addListener(final PlaybackQualityChangedEventListener listener) {
        getDelegate().addListener(listener);
    }

    @Override
    public void addListener(final PlaybackSessionBufferEventListener listener) {
        getDelegate().addListener(listener);
    }

    /**
     * The value is returned as the delegate computes it, with no clamping to a 0 to 100 range
     * here.
     */
    @Override
    public int getBufferPercentage() {
        return getDelegate().getBufferPercentage();
    }

    /**
     * The non-null contract depends on the delegate honoring the same annotation; nothing here
     * checks it.
     */
    @Override
    @Nonnull
    public PlayerStatistics getPlayerStatistics() {
        return getDelegate().getPlayerStatistics();
    }

    @Override
    public long getBufferPosition() {
        return getDelegate().getBufferPosition();
    }

    /**
     * Clears only the listeners held by the current delegate; for a VideoPlayerBase delegate this
     * empties its event proxy.
     */
    @Override
    public void clearAllListeners() {
        getDelegate().clearAllListeners();
    }
}
