package com.amazon.avod.playback.renderer.tate;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibraryBase;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * The native secure renderer library behind {@link OMXILRendererJni}.
 */
public class OMXILNativeLibrary extends LoadableNativeLibraryBase {
    private static final String SECURE_RENDERER_LIBRARY = "AIVSecureRenderer";

    @Override
    public List<String> getLibraryNames() {
        return Lists.newArrayList(SECURE_RENDERER_LIBRARY);
    }

    @Override
    public void initialize() {
        // Nothing to prepare: OMXILRendererJni checks the library version when it initializes.
    }
}
