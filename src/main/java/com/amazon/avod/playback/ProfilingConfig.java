/*
 * Holds one eagerly created configuration instance exposing a single boolean flag, registered with
 * a default of true and read through getInstance.
 */
package com.amazon.avod.playback;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;

import javax.inject.Singleton;

/**
 * Configuration for profiling and instrumentation.
 */
@Singleton
public class ProfilingConfig extends MediaConfigBase {

    private final ConfigurationValue<Boolean> mAreQosMicroTracesEnabled;

    private static final ProfilingConfig SINGLETON_HOLDER = new ProfilingConfig();

    public static ProfilingConfig getInstance() {
        return SINGLETON_HOLDER;
    }

    private ProfilingConfig() {
        mAreQosMicroTracesEnabled =
                newBooleanConfigValue("playback_LifecycleProfilingQosEnabled", true);
    }

    public boolean areQosMicroTracesEnabled() {
        // Reads the configuration value on every call rather than caching it in this class.
        return mAreQosMicroTracesEnabled.getValue();
    }
}
