package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Event posted whenever the player is in the process of restarting.
 */
public class RestartBeginEvent {

    /**
     * The specs and old language are readable as public final fields as well as through getters;
     * all three are non-null after construction.
     */
    public final VideoSpecification mOldSpec, mNewSpec;
    public final String mOldLanguage;

    private final String mAudioAdaptationSetName;

    private final int mAudioAdaptationSetBitrate;
    private final String mStreamSelectionParams;
    private final PlaybackRestartEvent mCause;

    /**
     * Creates a {@link RestartBeginEvent} for the given old and new specs as well as old audio language.
     * @param oldSpec    The old video specification to use.
     * @param newSpec    The new video specification to use.
     * @param oldLanguage   The audio language of the previous video specification.
     * @param adaptationSetName  The name of the adaptation set
     * @param adaptationSetBitrate  The bitrate of the new adaptation set
     * @param streamSelectionParams  The stream selection parameters that caused the switch
     * @param cause         The reason for the restart.
     */
    public RestartBeginEvent(@Nonnull final VideoSpecification oldSpec, @Nonnull final VideoSpecification newSpec, @Nonnull final String oldLanguage,
            @Nonnull final String adaptationSetName, final int adaptationSetBitrate, @Nonnull final String streamSelectionParams,
            @Nonnull final PlaybackRestartEvent cause) {
        mOldSpec = Preconditions.checkNotNull(oldSpec, "oldSpec");
        mNewSpec = Preconditions.checkNotNull(newSpec, "newSpec");
        mOldLanguage = Preconditions.checkNotNull(oldLanguage, "language");

        mAudioAdaptationSetName = Preconditions.checkNotNull(adaptationSetName, "audioAdaptationSetName");
        // The bitrate is stored as given, with no range check.
        mAudioAdaptationSetBitrate = adaptationSetBitrate;
        mStreamSelectionParams = Preconditions.checkNotNull(streamSelectionParams, "streamSelectionParams");

        // EventAdapter dispatches on this cause's type, so it is required to be non-null.
        mCause = Preconditions.checkNotNull(cause, "cause");
    }

    public final int getAudioAdaptationSetBitrate() {
        return mAudioAdaptationSetBitrate;
    }
    @Nonnull
    public final String getAudioAdaptationSetName() {
        return mAudioAdaptationSetName;
    }

    @Nonnull
    public PlaybackRestartEvent getCause() {
        return mCause;
    }

    /**
     * @return the new language.
     */
    @Nonnull
    public final String getNewLanguage() {
        // Live streams take the language from the new spec, others from the restart cause; a null
        // in either becomes "unknown". The old language needs no fallback because the constructor
        // rejects null.
        return mNewSpec.isLiveStream() ? MoreObjects.firstNonNull(mNewSpec.getAudioLanguage(), "unknown") : MoreObjects.firstNonNull(mCause.getLanguageCode(), "unknown");
    }

    /**
     * @return the new video specification.
     */
    @Nonnull
    public final VideoSpecification getNewSpec() {
        return mNewSpec;
    }

    /**
     * @return the old language.
     */
    @Nonnull
    public final String getOldLanguage() {
        return mOldLanguage;
    }

    /**
     * @return the old video specification.
     */
    @Nonnull
    public final VideoSpecification getOldSpec() {
        return mOldSpec;
    }

    /**
     * @return Stream selection parameters that caused the event
     */
    @Nonnull
    public String getStreamSelectionParams() {
        return mStreamSelectionParams;
    }
}
