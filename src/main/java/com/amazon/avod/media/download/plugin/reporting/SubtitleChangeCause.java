package com.amazon.avod.media.download.plugin.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A user-based or automatic action that causes a change in subtitle state.
 */
public enum SubtitleChangeCause {

    /** Changing subtitles by MediaCommand. */
    MEDIA_COMMAND("User:%s:MediaCommand"),

    /** Changing subtitles in the subtitle menu. */
    SUBTITLE_MENU("User:%s:SubtitleMenu"),

    /** Subtitles enabled automatically at playback start. */
    PLAYBACK_START("Automatic:%s:PlaybackStart"),

    /** Subtitles enabled automatically on a change in a system subtitle value. */
    SYSTEM_VALUE_CHANGE("Automatic:%s:SystemValueChange"), ;

    // The format string that may be used to generate and populate the QoS note associated with this reason.
    private final String mReason;

    private SubtitleChangeCause(final String reason) {
        // A null format fails here, when the enum class is first loaded.
        mReason = Preconditions.checkNotNull(reason, "reason");
    }

    /**
     * Returns the QoS note to report for this change in state.
     */
    @Nonnull
    String getQosNote(@Nonnull final SubtitleState resultingState) {
        // The state's QoS name fills the %s, so a state whose QoS name is X gives
        // "User:X:SubtitleMenu" for SUBTITLE_MENU.
        return String.format(mReason, resultingState.getQosName());
    }
}
