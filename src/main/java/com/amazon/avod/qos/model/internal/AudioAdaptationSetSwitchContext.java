package com.amazon.avod.qos.model.internal;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The audio adaptation set in use before an audio switch, and why the switch happens; reported as
 * the "from" side of the switch event.
 */
public class AudioAdaptationSetSwitchContext {
    private final String mAdaptationSetName;
    private final int mBitrate;
    private final String mCause;
    private final String mStreamSelectionParams;

    /**
     * @param adaptationSetName the adaptation set (e.g. its codec) in use
     * @param bitrate its bitrate
     * @param cause the event subtype naming the cause of the switch
     * @param streamSelectionParams the parameters the stream was selected with
     */
    public AudioAdaptationSetSwitchContext(@Nonnull final String adaptationSetName, final int bitrate,
            @Nonnull final String cause, @Nonnull final String streamSelectionParams) {
        mAdaptationSetName = Preconditions.checkNotNull(adaptationSetName, "adaptationSetName");
        mBitrate = bitrate;
        mCause = Preconditions.checkNotNull(cause, "cause");
        mStreamSelectionParams = Preconditions.checkNotNull(streamSelectionParams, "streamSelectionParams");
    }

    @Nonnull
    public String getAdaptationSetName() {
        return mAdaptationSetName;
    }

    public int getBitrate() {
        return mBitrate;
    }

    @Nonnull
    public String getCause() {
        return mCause;
    }

    @Nonnull
    public String getStreamSelectionParams() {
        return mStreamSelectionParams;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("adaptationSet", mAdaptationSetName)
                .add("bitrate", mBitrate)
                .add("cause", mCause)
                .add("selectionParams", mStreamSelectionParams)
                .toString();
    }
}
