package com.amazon.avod.smoothstream;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibraryBase;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * The native DASH library: the manifest and MP4 fragment parsers and the heuristics engine.
 */
public class DashNativeLibrary extends LoadableNativeLibraryBase {
    private static final String DASH_LIBRARY = "AIVDash";

    @Override
    public List<String> getLibraryNames() {
        return Lists.newArrayList(DASH_LIBRARY);
    }

    @Override
    public void initialize() {
        // Nothing to prepare: each JNI wrapper checks the library version when it is first used.
    }
}
