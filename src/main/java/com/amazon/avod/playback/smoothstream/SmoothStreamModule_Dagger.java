package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.amazon.avod.playback.smoothstream.rubymanifestparser.SmoothStreamNativeLibrary;

import dagger.Provides;
import dagger.multibindings.IntoSet;

/**
 * Wires the smooth streaming parts of playback: contributes the native smooth streaming library
 * (the Ruby manifest parser) to the set of libraries the playback loads.
 */
@dagger.Module
public class SmoothStreamModule_Dagger {
    @Provides @IntoSet LoadableNativeLibrary provideSmoothStreamNativeLibrary() {
        return new SmoothStreamNativeLibrary();
    }
}
