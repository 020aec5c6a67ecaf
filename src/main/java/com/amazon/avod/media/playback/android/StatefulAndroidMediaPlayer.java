/*
 * Wraps one Android MediaPlayer and registers itself for six of its callbacks (completion, error,
 * prepared, buffering, info and seek-complete). Each callback updates a shared state tracker, and
 * the position, duration and playing queries check that tracked state before touching the player.
 * A caller prepares a Uri with prepareAsync, drives playback with start, pause and seekTo, and
 * ends with stop, which releases the player. A pause requested while buffering is kept as its own
 * state, so the end of buffering applies the pause instead of resuming. Failures from the player
 * or from preparation are posted as retriable playback errors when a QOS service was supplied.
 */
package com.amazon.avod.media.playback.android;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentException.ContentError;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.GenericMediaException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.util.UrlUtils;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.internal.GenericVideoPlayerState;
import com.amazon.avod.media.playback.internal.GenericVideoPlayerStateTracker;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A wrapper around Android's MediaPlayer class that saves MediaPlayer's state and helps with calling MediaPlayer's
 * methods only when in a proper state.
 *
 * When one of the methods is called on the MediaPlayer class in the wrong state then IllegalStateException is thrown.
 * One of the problems the wrapper class tries to solve is to prevent from calling a method on MediaPlayer while being
 * in the wrong state.
 *
 * The current state is tracked by implementing and registering the callbacks provided by the MediaPlayer.
 *
 * For more information about states: http://developer.android.com/reference/android/media/MediaPlayer.html
 */
@NotThreadSafe
public class StatefulAndroidMediaPlayer implements
        OnCompletionListener,
        OnErrorListener,
        OnPreparedListener,
        OnBufferingUpdateListener,
        OnInfoListener,
        OnSeekCompleteListener {

    /**
     * Used only to set a remote data source by Uri in prepareAsync.
     */
    private final Context mContext;

    /**
     * When null, tryPostQOSEvent drops every event.
     */
    @Nullable
    private QOSCommunicationService mQOSCommunicationService;

    /**
     * Holds the player's tracked state; callbacks and control methods write it, and queries read
     * it before calling mMediaPlayer.
     */
    private final GenericVideoPlayerStateTracker mStateTracker;
    private final MediaPlayer mMediaPlayer;
    /**
     * Optional downstream listener that onBufferingUpdate forwards to after storing the
     * percentage.
     */
    private OnBufferingUpdateListener mOnBufferingUpdateListener;

    /**
     * Set by prepareAsync to STREAMING or DOWNLOADED; null before the first call.
     */
    private PlaybackDataSource mInitialDataSource;
    /**
     * Last percent reported by onBufferingUpdate; 0 until the first callback.
     */
    private int mBufferedPercentage = 0;
    /**
     * Position in milliseconds from the last successful read or from the last seekTo, returned
     * whenever the player cannot be queried.
     */
    private int mCachedPosition = 0;


    /**
     * Create the object using the default implementation of the android MediaPlayer.
     */
    public StatefulAndroidMediaPlayer(@Nonnull final Context context,
                                      @Nullable final QOSCommunicationService qosCommunicationService) {
        // Delegates to the testable constructor, so real and injected dependencies are wired the
        // same way.
        this(context,
             new MediaPlayer(),
             new GenericVideoPlayerStateTracker(),
             qosCommunicationService);
    }

    /**
     * Testable constructor that allows injecting dependencies.
     */
    @VisibleForTesting
    StatefulAndroidMediaPlayer(final Context context,
                               final MediaPlayer mediaPlayer,
                               final GenericVideoPlayerStateTracker stateTracker,
                               @Nullable final QOSCommunicationService qosCommunicationService) {

        mContext = context;
        mStateTracker = stateTracker;
        mMediaPlayer = mediaPlayer;
        mQOSCommunicationService = qosCommunicationService;

        // These registrations are what move mStateTracker; without them states such as PREPARED or
        // COMPLETED would never be reached.
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);

        // Nothing is forwarded until setOnBufferingUpdateListener is called.
        mOnBufferingUpdateListener = null;
    }


    private void tryPostQOSEvent(@Nonnull final Object event) {
        if (mQOSCommunicationService != null) {
            // Callers get no result back and cannot tell whether the event was delivered.
            mQOSCommunicationService.getEventTransport().postEvent(event);
        }
    }

    public int getBufferPercentage() {
        return mBufferedPercentage;
    }

    public int getBufferPosition() {
        // Scales the duration by the buffered fraction, truncating toward zero; e.g. duration
        // 120000 ms at 25% gives 30000. Outside playback states getDuration returns 0, so the
        // result is 0.
        return (int)(getDuration() * (mBufferedPercentage / 100.0));
    }

    public int getCurrentPosition() {
        try {
            // The player is asked only when the tracked state allows it; otherwise the cached
            // position is returned unchanged.
            if (mStateTracker.getState().isPlayback()) {
                // Never report a position beyond the duration of the content, when it is known.
                final int position = mMediaPlayer.getCurrentPosition();
                final int duration = mMediaPlayer.getDuration();
                // A negative duration is treated as unknown and leaves the raw position; e.g.
                // position 61000 with duration 60000 gives 60000, with duration -1 gives 61000.
                mCachedPosition = duration < 0 ? position : Math.min(position, duration);

                if (mCachedPosition < 0) {
                    // The MediaPlayer can return a negative playback position value.
                    DLog.warnf("MediaPlayer returns negative playback position: %s", mCachedPosition);
                    // Clamped so callers never receive a negative position.
                    mCachedPosition = 0;
                }
            }
        } catch (final IllegalStateException ex) {
            // Logged and swallowed; the previously cached position is returned.
            DLog.exceptionf(ex);
        }
        return mCachedPosition;
    }

    public int getDuration() {
        try {
            if (mStateTracker.getState().isPlayback()) {
                // Can be negative when the player does not know the duration, which
                // getCurrentPosition treats as unknown.
                return mMediaPlayer.getDuration();
            }
        } catch (final IllegalStateException excp) {
            DLog.exceptionf(excp);
        }
        // Returned both outside playback states and after an IllegalStateException.
        return 0;
    }

    public PlaybackDataSource getPlaybackStatus() {
        // Reports the source kind picked by the last prepareAsync.
        return mInitialDataSource;
    }

    public GenericVideoPlayerState getState() {
        return mStateTracker.getState();
    }

    public int getVideoHeight() {
        // Not gated on state, unlike the position and duration queries.
        return mMediaPlayer.getVideoHeight();
    }

    public int getVideoWidth() {
        return mMediaPlayer.getVideoWidth();
    }

    public boolean isPlaying() {
        try {
            if (mStateTracker.getState().isPlayback()) {
                return mMediaPlayer.isPlaying();
            }
        } catch (final IllegalStateException ex) {
            DLog.exceptionf(ex);
        }
        // Returned outside playback states and after an IllegalStateException.
        return false;
    }

    /*
     * OnBufferingUpdateListener
     */
    @Override
    public void onBufferingUpdate(final MediaPlayer mediaPlayer, final int percent) {
        DLog.devf("onBufferingUpdate received: %d%%", percent);
        // Stored before forwarding so getBufferPercentage and getBufferPosition see the new value
        // even with no listener set.
        mBufferedPercentage = percent;
        if (mOnBufferingUpdateListener != null) {
           mOnBufferingUpdateListener.onBufferingUpdate(mediaPlayer, percent);
        }
    }

    /*
     * OnCompletionListener
     */
    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        DLog.logf("onCompletion invoked.");
        mStateTracker.changeState(GenericVideoPlayerState.COMPLETED);
    }

    /*
     * OnErrorListener
     */
    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        // Possible values for 'what' and 'extra' are defined in the Javadoc of this interface and this can assist
        // with error debugging.
        DLog.logf("onError invoked: %d,%d", what, extra);

        // The state changes before the event is built, so the position in the event is read under
        // ERRORED and falls back to the cache if that state does not allow querying the player.
        mStateTracker.changeState(GenericVideoPlayerState.ERRORED);

        //  Report the error as retriable.
        tryPostQOSEvent(new RetriablePlaybackErrorEvent(TimeSpan.fromMilliseconds(getCurrentPosition()),
                                                        new ContentException(ContentError.UNKNOWN_ERROR,
                                                                             String.format("onError invoked. what: %d extra: %d", what, extra))));

        //  Returning true indicates we have handled the error and the associated onCompletion method will not be called.
        return true;
    }

    /*
     * OnInfoListener
     */
    @Override
    public boolean onInfo(final MediaPlayer mediaPlayer, final int what, final int extra) {
        DLog.logf("onInfo received: %d,%d", what, extra);

        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            DLog.logf("MediaPlayer beginning buffering");
            // Overrides whatever state came before, including PAUSED.
            mStateTracker.changeState(GenericVideoPlayerState.BUFFERING);

        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            DLog.logf("MediaPlayer ending buffering");

            // A pause requested during buffering was only recorded; calling pause now finds the
            // state is not BUFFERING, so it pauses the player if it is playing and sets PAUSED.
            if (mStateTracker.getState() == GenericVideoPlayerState.PAUSED_DURING_BUFFERING) {
                pause();
            } else {
                // Any other state becomes PLAYING once buffering ends.
                mStateTracker.changeState(GenericVideoPlayerState.PLAYING);
            }
        }

        //  Called indicating information or a warning.  Nothing to do here.
        return false;
    }

    /*
     * OnPreparedListener
     */
    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        DLog.logf("onPrepared invoked.");
        // Arrives asynchronously after prepareAsync; start accepts only states that count as
        // playback.
        mStateTracker.changeState(GenericVideoPlayerState.PREPARED);
    }

    /*
     * OnSeekCompleteListener
     */
    @Override
    public void onSeekComplete(final MediaPlayer mediaPlayer) {
        DLog.logf("onPrepared invoked.");
        // A finished seek always sets PLAYING, whatever the state before seekTo.
        mStateTracker.changeState(GenericVideoPlayerState.PLAYING);
    }

    @SuppressWarnings("checkstyle:innerassignment")
    public void pause() {
        try {
            if (mStateTracker.getState() == GenericVideoPlayerState.BUFFERING) {
                // The player itself is not paused here; only the request is recorded, for onInfo
                // or start to act on later.
                mStateTracker.changeState(GenericVideoPlayerState.PAUSED_DURING_BUFFERING);
            } else if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                // If the player is neither buffering nor playing, the state is left unchanged.
                mStateTracker.changeState(GenericVideoPlayerState.PAUSED);
            }
        } catch (final IllegalStateException excp) {
            DLog.exceptionf(excp);
        }
    }

    @SuppressWarnings("checkstyle:innerassignment")
    public void prepareAsync(final Uri mediaUri) throws MediaException {
        FileInputStream fileInputStream = null;

        try {
            // Set before any player call so a failure below can move it to ERRORED.
            mStateTracker.changeState(GenericVideoPlayerState.PREPARING);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setScreenOnWhilePlaying(true);

            // If the file is local set the datasource with use of its FileDescriptor,
            // otherwise set the datasource with use of the URI.
            if (!UrlUtils.isLocal(mediaUri)) {
                mInitialDataSource = PlaybackDataSource.STREAMING;
                mMediaPlayer.setDataSource(mContext, mediaUri);

            } else {
                mInitialDataSource = PlaybackDataSource.DOWNLOADED;

                // Local content is opened by path and handed to the player as a file descriptor.
                fileInputStream = new FileInputStream(new File(mediaUri.getPath()));
                mMediaPlayer.setDataSource(fileInputStream.getFD());
            }

            // Returns immediately; onPrepared or onError reports the outcome later.
            mMediaPlayer.prepareAsync();

        } catch (final Exception ex) {
            DLog.exceptionf(ex, "Exception calling prepareAsync on android MediaPlayer");

            mStateTracker.changeState(GenericVideoPlayerState.ERRORED);
            // The failure is posted at position zero, since playback has not begun, and also
            // rethrown so the caller sees it.
            MediaException wrappedExcp = GenericMediaException.wrapIfNeeded(ex, StandardErrorCode.ANDROID_MEDIAPLAYER_ERROR);
            tryPostQOSEvent(new RetriablePlaybackErrorEvent(TimeSpan.ZERO, wrappedExcp));
            throw wrappedExcp;

        } finally {
            try {
                // The player does not need the descriptor once setDataSource returns, so the
                // stream is closed on both paths; passing true makes close swallow its own
                // IOException.
                Closeables.close(fileInputStream, true);
            } catch (final IOException e) { /* ignore */ }
        }
    }

    public void seekTo(final int timeMillis) {
        // Captured before the state change so a rejected seek can restore it.
        final GenericVideoPlayerState oldState = mStateTracker.getState();
        try {
            mStateTracker.changeState(GenericVideoPlayerState.SEEKING);
            mCachedPosition = timeMillis; // Put the seeked position into the cache as the seek operation is asynchronous
            mMediaPlayer.seekTo(timeMillis);
        } catch (final IllegalStateException excp) {
            DLog.exceptionf(excp);
            // The cache keeps the requested time even when the seek is rejected; e.g. a failed
            // seek to 5000 from PAUSED leaves PAUSED with a cached position of 5000.
            mStateTracker.changeState(oldState);
        }
    }

    public void setDisplay(final SurfaceHolder holder) {
        try {
            // The exception is swallowed without logging.
            mMediaPlayer.setDisplay(holder);
        } catch (final IllegalStateException e) {
            // ignored
        }
    }

    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener onBufferingUpdateListener) {
        // Replaces any earlier listener; null stops forwarding.
        mOnBufferingUpdateListener = onBufferingUpdateListener;
    }
    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener onVideoSizeChangedListener) {
        // Passed straight to the player; video size is not tracked here.
        mMediaPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
    }

    public void setStateChangeListener(final GenericVideoPlayerStateTracker.StateChangeListener listener) {
        // State changes made by this class are reported through the tracker's listener.
        mStateTracker.setListener(listener);
    }

    public void setSurface(final Surface surface) {
        mMediaPlayer.setSurface(surface);
    }

    public void setVolume(final float leftVolume, final float rightVolume) {
        mMediaPlayer.setVolume(leftVolume, rightVolume);
    }

    public void start() {
        try {
            final GenericVideoPlayerState oldState = mStateTracker.getState();

            if (oldState == GenericVideoPlayerState.PAUSED_DURING_BUFFERING) {
                // The player was never paused during buffering, so resuming only restores
                // BUFFERING, and MEDIA_INFO_BUFFERING_END later moves to PLAYING.
                mStateTracker.changeState(GenericVideoPlayerState.BUFFERING);
            } else if (oldState.isPlayback()) {
                mMediaPlayer.start();
                mStateTracker.changeState(GenericVideoPlayerState.PLAYING);
            } else {
                // Thrown only to reach the shared log path below; callers never see it.
                throw new IllegalStateException("Not able to start from state: " + oldState);
            }
        } catch (final IllegalStateException excp) {
            DLog.exceptionf(excp);
        }
    }

    public void stop() {
        try {
            // The player is stopped only while it reports playing.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
        } catch (final IllegalStateException excp) {
            DLog.exceptionf(excp);
        }
        // Reached even if stopping threw, so the state ends TERMINATED and the player is released;
        // this object cannot play again afterwards.
        mStateTracker.changeState(GenericVideoPlayerState.TERMINATED);
        mMediaPlayer.release();
    }
}
