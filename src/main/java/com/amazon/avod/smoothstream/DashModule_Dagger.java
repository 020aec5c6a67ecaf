package com.amazon.avod.smoothstream;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;

import dagger.Provides;
import dagger.multibindings.IntoSet;

/**
 * Wires the DASH parts of streaming: contributes the native DASH library (manifest and MP4
 * fragment parsing, heuristics) to the set of libraries the playback loads.
 */
@dagger.Module
public class DashModule_Dagger {
    @Provides @IntoSet LoadableNativeLibrary provideDashNativeLibrary() {
        return new DashNativeLibrary();
    }
}
