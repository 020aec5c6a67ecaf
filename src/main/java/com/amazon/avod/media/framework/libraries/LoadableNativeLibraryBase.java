package com.amazon.avod.media.framework.libraries;

/**
 * Base for native libraries that need no preparation before they are loaded; subclasses that do
 * override {@link #initialize()}.
 */
public abstract class LoadableNativeLibraryBase implements LoadableNativeLibrary {
    @Override
    public void initialize() {
        // These libraries are loaded as they are; there is nothing to prepare.
    }
}
