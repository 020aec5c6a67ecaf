package com.amazon.avod.media.ads;

import javax.annotation.Nonnull;

/**
 * Told of the ad breaks and clips of an ad-enabled playback as they begin, end or fail.
 */
public interface AdEnabledVideoEventListener {
    void onBeginAdBreak(@Nonnull AdBreak adBreak);

    void onEndAdBreak(@Nonnull AdBreak adBreak);

    void onBeginAdClip(@Nonnull AdClip adClip);

    void onEndAdClip(@Nonnull AdClip adClip);

    void onAdBreakError(@Nonnull AdBreak adBreak, @Nonnull AdError adError);

    void onAdClipError(@Nonnull AdClip adClip, @Nonnull AdError adError);
}
