package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibraryBase;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * The native memory allocator library, behind {@link NativeMemoryAllocatorJni}.
 */
public class AllocatorNativeLibrary extends LoadableNativeLibraryBase {
    private static final String ALLOCATOR_LIBRARY = "AIVMemoryAllocator";

    @Override
    public List<String> getLibraryNames() {
        return Lists.newArrayList(ALLOCATOR_LIBRARY);
    }

    @Override
    public void initialize() {
        // Nothing to prepare: the allocator checks the library version in begin().
    }
}
