package com.amazon.avod.drm;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibraryBase;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * The native library of software PlayReady licensing, loaded for the renderers that decrypt with
 * it.
 */
public class SoftwarePlayReadyNativeLibrary extends LoadableNativeLibraryBase {
    private static final String PLAY_READY_LIBRARY = "AIVPlayReadyLicensing";

    @Override
    public List<String> getLibraryNames() {
        return Lists.newArrayList(PLAY_READY_LIBRARY);
    }

    @Override
    public void initialize() {
        // Nothing to prepare before loading: the license store directories are set up by
        // SoftwarePlayReadyInitialization when the first DRM session starts.
    }
}
