// Stands in for the native memory allocator library (libAIVMemoryAllocator.so, served by no registry) behind
// NativeMemoryAllocatorJni, in Robolectric runs. A small working allocator: begin() sets the heap's size (the size the
// store asks for plus its fragmentation headroom), allocate() hands out a direct ByteBuffer for each block while the
// heap has room (0 when it has none), map() returns a view of the block, free() gives the room back; the sizes the
// store reads are counted from the live blocks. Named in src/test/resources/robolectric.properties.
package standin.natives;

import com.amazon.avod.content.smoothstream.storage.NativeMemoryAllocatorJni;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

@Implements(value = NativeMemoryAllocatorJni.class, isInAndroidSdk = false)
public class ShadowNativeMemoryAllocatorJni {
    static final String LIBRARY_VERSION = "2.5";

    private final Object mLock = new Object();
    /** Live blocks by their handle. */
    private final Map<Long, ByteBuffer> mBlocks = new HashMap<>();
    private long mNextHandle = 1;
    private int mHeapSize;
    private int mUsed;
    private boolean mInitialized;

    @Implementation
    protected static void initNativeLibrary() {
        // Nothing to load: the blocks live on the JVM's direct memory.
    }

    @Implementation
    protected static String getNativeLibraryVersion() {
        return LIBRARY_VERSION;
    }

    @Implementation
    protected static String getNativeCodeCompileTime() {
        return "stand-in";
    }

    /**
     * Sizes the heap: {@code size} bytes, as MemoryBackedContentStore passes it, plus {@code headroom} (a fraction)
     * for fragmentation.
     */
    @Implementation
    protected void initialize(final int size, final float headroom, final int maxNumRegions, final int flags,
            final boolean adaptive) throws MediaException {
        Preconditions.checkArgument(size > 0, "size");
        synchronized (mLock) {
            mHeapSize = (int) Math.min(Integer.MAX_VALUE, (long) size + (long) (size * Math.max(0f, headroom)));
            mBlocks.clear();
            mUsed = 0;
            mInitialized = true;
        }
        DLog.logf("Native memory allocator stand-in: heap of %d bytes", mHeapSize);
    }

    @Implementation
    protected void release() {
        synchronized (mLock) {
            mBlocks.clear();
            mUsed = 0;
            mInitialized = false;
        }
    }

    @Implementation
    protected long allocate(final int sizeInBytes) throws MediaException {
        synchronized (mLock) {
            if (!mInitialized || sizeInBytes < 0 || sizeInBytes > mHeapSize - mUsed) {
                return 0;
            }
            final long handle = mNextHandle++;
            mBlocks.put(handle, ByteBuffer.allocateDirect(sizeInBytes));
            mUsed += sizeInBytes;
            return handle;
        }
    }

    /** A view of the whole block, positioned at its start; null for a handle that is not live. */
    @Implementation
    protected ByteBuffer map(final long pointer) throws MediaException {
        synchronized (mLock) {
            final ByteBuffer block = mBlocks.get(pointer);
            return block == null ? null : block.duplicate();
        }
    }

    @Implementation
    protected void unmap(final ByteBuffer buffer) throws MediaException {
        // A view holds no resources of its own; the block lives until free().
    }

    @Implementation
    protected void free(final long pointer) throws MediaException {
        synchronized (mLock) {
            final ByteBuffer block = mBlocks.remove(pointer);
            if (block != null) {
                mUsed -= block.capacity();
            }
        }
    }

    @Implementation
    protected int getAvailableSizeInBytes() throws MediaException {
        synchronized (mLock) {
            return mHeapSize - mUsed;
        }
    }

    @Implementation
    protected int getHeapAllocatedSizeInBytes() throws MediaException {
        synchronized (mLock) {
            return mHeapSize;
        }
    }

    @Implementation
    protected int getHeapUsedSizeInBytes() throws MediaException {
        synchronized (mLock) {
            return mUsed;
        }
    }

    /** Checks that the live blocks add up to the used size; 0 when they do, -1 (or a throw when drastic) if not. */
    @Implementation
    protected int debugCheckAllocator(final boolean drastic) {
        synchronized (mLock) {
            int sum = 0;
            for (final ByteBuffer block : mBlocks.values()) {
                sum += block.capacity();
            }
            if (sum == mUsed) {
                return 0;
            }
            Preconditions.checkState(!drastic, "Allocator inconsistent: blocks %s, used %s", sum, mUsed);
            return -1;
        }
    }
}
