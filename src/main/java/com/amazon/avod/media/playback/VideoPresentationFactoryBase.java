package com.amazon.avod.media.playback;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base of the factories that play a fixed list of mime types.
 */
public abstract class VideoPresentationFactoryBase implements VideoPresentationFactory {
    private final ImmutableList<String> mSupportedMimeTypes;

    /**
     * @param supportedMimeTypes the mime types this factory plays
     */
    protected VideoPresentationFactoryBase(@Nonnull final List<String> supportedMimeTypes) {
        mSupportedMimeTypes = ImmutableList.copyOf(Preconditions.checkNotNull(supportedMimeTypes, "supportedMimeTypes"));
    }

    /**
     * @return whether this factory plays the given mime type; false for null
     */
    protected boolean supportsMimeType(@Nullable final String mimeType) {
        return mimeType != null && mSupportedMimeTypes.contains(mimeType);
    }

    /**
     * @return a new handler that passes the events of one player on to its presentation's listeners
     */
    @Nonnull
    protected VideoPlayerLifecyleEventHandler newLifecycleEventHandler() {
        return new VideoPlayerLifecyleEventHandler();
    }
}
