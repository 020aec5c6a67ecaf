package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;

import dagger.Provides;
import dagger.multibindings.IntoSet;

/**
 * Wires the Smooth Streaming parts of streaming: contributes the native Smooth Streaming library to the set
 * of libraries the playback loads.
 */
@dagger.Module
public class SmoothStreamModule_Dagger {
    @Provides @IntoSet LoadableNativeLibrary provideSmoothStreamNativeLibrary() {
        return new SmoothStreamNativeLibrary();
    }
}
