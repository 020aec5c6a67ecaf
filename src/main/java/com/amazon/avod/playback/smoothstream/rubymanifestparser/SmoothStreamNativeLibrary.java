package com.amazon.avod.playback.smoothstream.rubymanifestparser;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibraryBase;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * The native smooth streaming library behind {@link RubyManifestParserJni}.
 */
public class SmoothStreamNativeLibrary extends LoadableNativeLibraryBase {
    private static final String SMOOTH_STREAM_LIBRARY = "AIVSmoothStream";

    @Override
    public List<String> getLibraryNames() {
        return Lists.newArrayList(SMOOTH_STREAM_LIBRARY);
    }

    @Override
    public void initialize() {
        // Nothing to prepare: RubyManifestParser checks the library version on its first parse.
    }
}
