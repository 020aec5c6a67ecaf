package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.AdError;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdClip;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Trigger raised when an ad clip reports an error.
 */
@Immutable
public class ClipErrorTrigger implements Trigger<PlayerTriggerType> {

    private final AdManagerBasedAdClip mClip;
    private final AdError mError;
    private final String mMessage;
    
    public ClipErrorTrigger(final AdManagerBasedAdClip clip, final AdError error, final String message) {
        mClip = Preconditions.checkNotNull(clip);
        mError = Preconditions.checkNotNull(error);
        mMessage = Preconditions.checkNotNull(message);
    }
    
    /**
     * Gets the clip associated with this error
     * @return the clip
     */
    @Nonnull
    public AdManagerBasedAdClip getClip() {
        return mClip;
    }
    
    /**
     * Gets the AdError associated with this error
     * @return the AdError
     */
    @Nonnull
    public AdError getError() {
        return mError;
    }
    
    /**
     * Gets the error message
     * @return the error message
     */
    @Nonnull
    public String getMessage() {
        return mMessage;
    }

    @Override
    public PlayerTriggerType getType() {
        // States handling this trigger recognise it by AD_CLIP_ERROR and read the clip, error and
        // message through the getters.
        return AdEnabledPlayerTriggerType.AD_CLIP_ERROR;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this.getClass())
                .add("error", getError())
                .add("clip", getClip())
                .add("message", getMessage())
                .toString();

    }
}
