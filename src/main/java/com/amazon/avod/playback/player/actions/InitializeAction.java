package com.amazon.avod.playback.player.actions;

import com.amazon.avod.media.AudioFormat;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * An {@link Action} to initialize the renderer for the given audio format.
 */
public class InitializeAction extends Action {

    /** Format of the audio to be played back. */
    private final AudioFormat mAudioFormat;

    /**
     * @param audioFormat The format of the audio to be played to the speakers.
     */
    public InitializeAction(@Nonnull final AudioFormat audioFormat) {
        // Null is rejected here with a NullPointerException, so getAudioFormat never returns null.
        mAudioFormat = Preconditions.checkNotNull(audioFormat);
    }

    @Override
    public ActionType getActionType() {
        // Reported as Initialize; InitializingState.onEnter accepts only this action class.
        return ActionType.Initialize;
    }

    /**
     *
     * @return The format of the audio to be decoded.
     */
    @Nonnull
    public AudioFormat getAudioFormat() {
        return mAudioFormat;
    }
}
