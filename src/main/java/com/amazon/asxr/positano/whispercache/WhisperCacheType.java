package com.amazon.asxr.positano.whispercache;

import javax.annotation.Nullable;

/**
 * This is an enum which provides the different allowable caching behaves for a particular
 * WhisperCacheItem. Default is NONE which is a no-op.
 */
public enum WhisperCacheType
{
    /**
     * NONE carries a null PrepareType, so getPrepareType returns null for it and callers must
     * check before using the result.
     */
    NONE( (PrepareType)null ),
    CONTENTCACHE( PrepareType.CONTENT_CACHE ),
    PLAYERSTACK( PrepareType.PLAYER_STACK );

    private final PrepareType mPrepareType;

    WhisperCacheType( final PrepareType prepareType )
    {
        mPrepareType = prepareType;
    }

    /**
     * @return the {@link PrepareType} that is mapped to this {@link WhisperCacheType}. In the case of
     *         {@link WhisperCacheType#NONE}, {@code null} will be returned.
     */
    @Nullable
    public PrepareType getPrepareType()
    {
        return mPrepareType;
    }
}
