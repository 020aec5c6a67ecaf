package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * JNI bridge to the native memory allocator.
 */
public class NativeMemoryAllocatorJni implements MemoryAllocator {
    /**
     * The loaded native library must report exactly this version string, or begin() fails.
     */
    private static String EXPECTED_LIBRARY_VERSION = "2.5";

    private final PlaybackNativeLibrariesLoader mLibraryLoader;
    // Used by the native code.
    private long mNativeContext;
    
    @Inject
    public NativeMemoryAllocatorJni(@Nonnull final PlaybackNativeLibrariesLoader libraryLoader) {
        mLibraryLoader = Preconditions.checkNotNull(libraryLoader);
    }

    @Override
    public void begin(final int minSizeMB, final float extraPercent, final int maxNumRegions,
                      final int maxHeapBlockSize, final boolean shouldAdaptiveScale)
            throws MediaException {
        // If the playback libraries never finished loading, this fails before any native method is
        // called.
        if (!mLibraryLoader.waitForInitialization()) {
            throw new ContentException(ContentException.ContentError.ERROR_LOADING_NATIVE_LIBRARIES,
                    "Failed to load the playback native libraries!");
        }

        // An initialization failure is only logged, so the version check below is what stops
        // begin() from continuing.
        try {
            initNativeLibrary();
        } catch (MediaException me) {
            DLog.errorf("Native library initialization failed with: %s", me);
        }

        // Check that the loaded native library matches the version this code expects.
        final String nativeLibraryVersion = getNativeLibraryVersion();
        DLog.logf("%s library: version %s, compile time %s", "AIVMemoryAllocator", nativeLibraryVersion, getNativeCodeCompileTime());
        // A mismatch throws IllegalStateException rather than MediaException.
        Preconditions.checkState(nativeLibraryVersion.equals(EXPECTED_LIBRARY_VERSION),
                "FATAL DEPLOYMENT ERROR: This AIV app is built to run with version %s of the lib%s.so library, but version %s was found on this device",
                EXPECTED_LIBRARY_VERSION, "AIVMemoryAllocator", nativeLibraryVersion);

        // The allocator is sized only after the library version has been confirmed.
        initialize(minSizeMB, extraPercent, maxNumRegions, maxHeapBlockSize, shouldAdaptiveScale);
    }

    @Override
    public void end() throws MediaException {
        // The consistency check runs while native state still exists, which is why it must come
        // before release().
        debugCheckAllocator(true);
        release();
    }

    @Override
    public native long allocate(int sizeInBytes) throws MediaException;

    @Override
    public native ByteBuffer map(long pointer) throws MediaException;

    @Override
    public native void unmap(ByteBuffer ptr) throws MediaException;

    @Override
    public native void free(long pointer) throws MediaException;

    @Override
    public native int getAvailableSizeInBytes() throws MediaException;

    @Override
    public native int getHeapAllocatedSizeInBytes() throws MediaException;

    @Override
    public native int getHeapUsedSizeInBytes() throws MediaException;

    /**
     * Load and initialize library code.
     */
    private static native void initNativeLibrary() throws MediaException;

    /**
     * Initialize the allocator with a minimum manual number of MB.
     *
     * @param minSizeMB
     *            the minimum number of mb needed
     * @param extraPercent
     *            the number of extra percent needed to provide a buffer of memory for fluctuations
     * @param maxNumRegions
     *            the max number or regions to allocate
     * @param maxHeapBlockSize
     *            the maximum heap block size
     * @param shouldAdaptiveScale
     *            whether or not we should adaptively scale our allocation
     * @throws MediaException
     */
    private native void initialize(int minSizeMB, float extraPercent, int maxNumRegions,
                                   int maxHeapBlockSize, boolean shouldAdaptiveScale) throws MediaException;

    /**
     * Release all resources
     *
     * @throws MediaException
     */
    private native void release() throws MediaException;

    /**
     * Check the memory allocator that this class represents for validity and consistency.
     *
     * @param drastic
     *            how severely the native code reacts when a check fails
     */
    public native int debugCheckAllocator(boolean drastic);

    private static native String getNativeCodeCompileTime();

    private static native String getNativeLibraryVersion();
}
