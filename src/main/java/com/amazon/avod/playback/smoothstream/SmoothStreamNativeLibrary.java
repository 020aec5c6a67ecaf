/*
 * Reports one native library name to its loadable-library base class through getLibraryNames.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibraryBase;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * The native Smooth Streaming library: the manifest parser behind
 * {@link com.amazon.avod.playback.smoothstream.rubymanifestparser.RubyManifestParser}.
 */
public class SmoothStreamNativeLibrary extends LoadableNativeLibraryBase {
    private static final String SMOOTH_STREAM_LIBRARY = "AIVSmoothStream";

    @Override
    public List<String> getLibraryNames() {
        // Builds a new mutable list on each call, so a caller that changes it never alters later
        // results.
        return Lists.newArrayList(SMOOTH_STREAM_LIBRARY);
    }
}
