/*
 * Holds two live-playback boolean switches, both off by default, on one lazily created instance.
 * Each getter unboxes the current configured value of its key.
 */
package com.amazon.avod.playback.config;

import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * Configuration for event adapters.
 */
public class EventAdapterConfig extends MediaConfigBase {

    private final amazon.android.config.ConfigurationValue<Boolean> mShouldJitterClosePlayerSignal
        = newBooleanConfigValue("live_shouldJitterClosePlayerSignal", false);

    private final amazon.android.config.ConfigurationValue<Boolean> mShouldJitterStaticManifestEnd
        = newBooleanConfigValue("live_shouldJitterStaticManifestEnd", false);

    public static final EventAdapterConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public boolean shouldJitterClosePlayerSignal() {
        return mShouldJitterClosePlayerSignal.getValue();
    }

    public boolean shouldJitterStaticManifestEnd() {
        return mShouldJitterStaticManifestEnd.getValue();
    }

    private EventAdapterConfig() {
    }

    /**
     * The JVM runs this holder's initialization once, on the first getInstance call. Because the
     * constructor is private, that creates the only instance.
     */
    private static final class SingletonHolder {
        private static final EventAdapterConfig INSTANCE = new EventAdapterConfig();

        private SingletonHolder() { }
    }
}
