package com.amazon.avod.playback.player.actions;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.player.states.PlaybackState;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * An {@link Action} to indicate an intent to seek the current playback to a new time.
 */
public class SeekAction extends Action {

    /** The time to seek to. */
    private final TimeSpan mToTime;

    /** The state to wind up in after this seek has been serviced. */
    private PlaybackState mOutgoingState;

    /** Cause reasons that can lead to performing a seek operation **/
    public enum SeekCause {
        /** Manual seek operations **/
        MANUAL,
        /** Live seek when time outside of live window **/
        LIVE_OUT_OF_WINDOW,
        /** Live seek when buffer outside of live window **/
        LIVE_OUT_OF_WINDOW_BUFFER,
        /** Seekover for single/multiple stream(s) **/
        STREAM_SEEK_OVER,
        /** Audio track recreation **/
        AUDIO_TRACK_RECREATION,
    }

    /** The cause of this seek. */
    private final SeekCause mSeekCause;

    /**
     * @param toTime     The time to issue the seek to.
     * @param outgoingState the state to settle into after this seek has been serviced.
     * @param seekCause  the cause for seeking.
     */
    public SeekAction(final TimeSpan toTime,
            final PlaybackState outgoingState,
            @Nonnull final SeekCause seekCause) {
        // Neither the target time nor the outgoing state is null-checked; only the seek cause is
        // required.
        mToTime = toTime;
        // Can change after construction: BufferingState overwrites it with Playing or Paused,
        // depending on the action it is holding.
        mOutgoingState = outgoingState;
        mSeekCause = Preconditions.checkNotNull(seekCause, "seekCause");
    }

    @Override
    public ActionType getActionType() {
        return ActionType.Seek;
    }

    /**
     * @return the state to settle into after this seek has been serviced.
     */
    public PlaybackState getOutgoingState() {
        return mOutgoingState;
    }

    /**
     * @return the cause for seeking.
     */
    @Nonnull
    public SeekCause getSeekCause() {
        return mSeekCause;
    }

    /**
     *
     * @return the time we're issuing a seek to.
     */
    public TimeSpan getToTime() {
        return mToTime;
    }

    /**
     * Updates the state to settle into after this seek has been serviced.
     *
     * @param outgoingState the state we now desire.
     */
    public void setOutgoingState(PlaybackState outgoingState) {
        // Lets a buffering state change where the seek settles without creating a new action.
        // Later calls to getOutgoingState return this value.
        this.mOutgoingState = outgoingState;
    }
}
