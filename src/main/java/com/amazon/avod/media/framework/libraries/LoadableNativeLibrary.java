package com.amazon.avod.media.framework.libraries;

import java.util.List;

/**
 * A group of native libraries that the {@link PlaybackNativeLibrariesLoader} loads together.
 */
public interface LoadableNativeLibrary {
    /**
     * @return the names of the libraries, in the order they must be loaded
     */
    List<String> getLibraryNames();

    /**
     * Prepares the libraries before any of them is loaded, such as by copying files they need.
     */
    void initialize();
}
