package com.amazon.avod.media.download.plugin.reporting;

import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Describes a change in subtitle state.
 */
public class SubtitleChangeEvent {

    private final SubtitleChangeCause mCause;
    private final SubtitleState mResultingState;
    private final Optional<String> mLanguage;

    /**
     * @param resultingState The state of subtitles after the change.
     * @param language The language code of subtitles. Expected unless state is DISABLED.
     */
    public SubtitleChangeEvent(@Nonnull final SubtitleChangeCause cause,
                               @Nonnull final SubtitleState resultingState,
                               @Nonnull final Optional<String> language) {
        this.mCause = Preconditions.checkNotNull(cause, "cause");
        this.mResultingState = Preconditions.checkNotNull(resultingState, "resultingState");
        this.mLanguage = Preconditions.checkNotNull(language, "language");
        
        // Every state except DISABLED must come with a language, while DISABLED may have one or
        // not. Unlike the strict null checks above, this rule goes through checkStateWeakly.
        Preconditions2.checkStateWeakly(language.isPresent() || resultingState == SubtitleState.DISABLED,
                "Language should be provided when reporting that subtitles were enabled or changed language.");
    }

    /**
     * Returns the subtype describing the state of subtitles after the change.
     */
    @Nonnull
    public String getEventSubtype() {
        return mResultingState.getEventSubtype();
    }

    /**
     * Returns the language code for subtitles after the change, or empty if they were disabled.
     */
    @Nonnull
    public Optional<String> getLanguage() {
        return mLanguage;
    }

    /**
     * Returns a note that explains how a change in subtitle state occurred.
     */
    @Nonnull
    public String getQosNote() {
        // The note joins the cause and the resulting state, using the cause's format.
        return mCause.getQosNote(mResultingState);
    }

    /**
     * Returns true if subtitles were enabled, false otherwise.
     */
    public boolean isEnabled() {
        // Any state other than DISABLED counts as enabled, including a change of language.
        return mResultingState != SubtitleState.DISABLED;
    }
}
