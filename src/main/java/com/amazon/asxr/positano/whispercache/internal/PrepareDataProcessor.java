package com.amazon.asxr.positano.whispercache.internal;

import com.amazon.asxr.positano.whispercache.WhisperCacheItem;
import com.amazon.avod.media.AudioFormat;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * ContentPrepareDataProcessor and TrailerPrepareDataProcessor never return null; they throw on
 * null arguments or a wrong UrlType.
 */
public interface PrepareDataProcessor
{
    /**
     * @return A {@link PrepareData} container can be used to prepare the content, or {@code null} if it
     *         cannot be prepared.
     */
    @Nullable PrepareData process(@Nonnull final WhisperCacheItem whisperCacheItem,
            @Nonnull final AudioFormat audioFormat);
}
