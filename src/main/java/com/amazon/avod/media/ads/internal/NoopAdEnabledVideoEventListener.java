package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.AdEnabledVideoEventListener;
import com.amazon.avod.media.ads.AdError;

import javax.annotation.Nonnull;

/**
 * The ad event listener in place while nobody listens: the events are dropped.
 */
final class NoopAdEnabledVideoEventListener implements AdEnabledVideoEventListener {
    static final NoopAdEnabledVideoEventListener INSTANCE = new NoopAdEnabledVideoEventListener();

    private NoopAdEnabledVideoEventListener() {
    }

    @Override
    public void onBeginAdBreak(@Nonnull final AdBreak adBreak) {
        // Nobody listens.
    }

    @Override
    public void onEndAdBreak(@Nonnull final AdBreak adBreak) {
        // Nobody listens.
    }

    @Override
    public void onBeginAdClip(@Nonnull final AdClip adClip) {
        // Nobody listens.
    }

    @Override
    public void onEndAdClip(@Nonnull final AdClip adClip) {
        // Nobody listens.
    }

    @Override
    public void onAdBreakError(@Nonnull final AdBreak adBreak, @Nonnull final AdError adError) {
        // Nobody listens.
    }

    @Override
    public void onAdClipError(@Nonnull final AdClip adClip, @Nonnull final AdError adError) {
        // Nobody listens.
    }
}
