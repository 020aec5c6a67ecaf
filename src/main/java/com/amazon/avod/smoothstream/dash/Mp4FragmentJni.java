package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.EventMessage;
import com.amazon.avod.content.smoothstream.Fragment;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.memory.DirectBuffer;
import com.amazon.avod.playback.drm.EncryptedBufferRegion;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Utility to parse a MP4 file (usually a fragment of a ismv) and provide leaf data on its boxes
 */
@ThreadSafe
public class Mp4FragmentJni {

    /**
     * Bit values that callers combine with | and pass as behaviorFlags.
     */
    public static class BehaviorFlags {
        /**
         * Specifies that nothing unusual should happen during parsing or getter functions
         */
        public static final int FLAGS_NONE = 0;

        /**
         * Specifies that H264 NAL unit transformation should be performed on the output of the
         * {@link com.amazon.avod.smoothstream.dash.Mp4FragmentJni} getters.
         */
        public static final int FLAGS_ADAPT_NALS = 1;

        /**
         * If set, unrecognized Mp4 boxes that are present during parsing cause parsing to fail and
         * therefore parse() will throw an exception.  If not set, any unrecognized boxes will be skipped.
         */
        public static final int FLAGS_FAIL_CLOSED_ON_UNRECOGNIZED_BOXES = 2;
    }

    /**
     * The initialization vector occupies the first 8 bytes of every sample encryption buffer.
     */
    private static final int INITIALIZATION_VECTOR_LENGTH_IN_BYTES = 8;

    /**
     * This must be kept in sync with the versionName of the native libs in the libs folder.
     */
    private static final String EXPECTED_LIBRARY_VERSION = "1.8";

    @Nonnull
    private final PlaybackNativeLibrariesLoader mLibraryLoader;
    /**
     * Guards mInitialized and every native call made through this instance, so getters never run
     * during a parse on the same instance.
     */
    private final Object mSyncObject = new Object();

    /**
     * Read and written only while holding mSyncObject.
     */
    private boolean mInitialized = false;

    /**
     * The loader is not used until the first parse.
     */
    public Mp4FragmentJni(@Nonnull PlaybackNativeLibrariesLoader libraryLoader) {
        mLibraryLoader = Preconditions.checkNotNull(libraryLoader);
    }

    /**
     * @return if the sample sample specified is a random access point: AKA the keyframe that starts
     * a GOP (group of pictures). If it isn't, it's undecodable without his keyframe.
     */
    private static native boolean isSampleRandomAccessPoint(final ByteBuffer fragmentData, final int fragmentLength,
                                                            final int trackIndex, final int sampleIndex);

    /**
     * Parses the data in fragmentData and caches it for later use with the Pssh and CodecPrivateData
     * getters. This must be called before calling the getters or those getters will return null
     * @param fragmentData the data of the fragment to cache
     * @param fragmentLength the length in bytes of the fragment in fragmentData
     * @param failClosedOnUnrecognizedBox the behavior of the getters
     * @param behaviorFlags the behavior of the getters as defined in
     *                      {@link com.amazon.avod.smoothstream.dash.Mp4FragmentJni.BehaviorFlags}.
     * @throws ContentException on any parse error.
     */
    private static native void parse(final ByteBuffer fragmentData,
                              final int fragmentLength,
                              final boolean failClosedOnUnrecognizedBox,
                              final int behaviorFlags) 
                              throws ContentException;

    @Nullable
    private static native String getCodecPrivateData(final ByteBuffer fragmentData,
                                              final int fragmentLength,
                                              final boolean isAudio,
                                              final int behaviorFlags);

    /**
     * @return the PSSH data to be used for verifying or decrypting samples, or null
     */
    @Nullable
    private static native ByteBuffer getPssh(final ByteBuffer fragmentData,
                                           final int fragmentLength,
                                           final boolean isPlayready,
                                           final int behaviorFlags);

    private static native int getSampleCount(final ByteBuffer fragmentData,
                                             final int fragmentLength,
                                             final int behaviorFlags);

    @Nullable
    private static native EventMessage[] getEventMessages(final ByteBuffer fragmentData,
                                                 final int fragmentLength,
                                                 final int behaviorFlags);

    private static native long getFragmentPresentationTime(final ByteBuffer fragmentData,
                                                           final int fragmentLength,
                                                           final int behaviorFlags);
    
    private static native long getPresentationTime(final ByteBuffer fragmentData,
                                                   final int fragmentLength,
                                                   final int sampleIndex,
                                                   final int behaviorFlags);

    @Nullable
    private static native ByteBuffer getSampleData(final ByteBuffer fragmentData,
                                             final int fragmentLength,
                                             final int sampleIndex,
                                             final int behaviorFlags);

    @Nullable
    private static native ByteBuffer getSampleEncryptionInfo(final ByteBuffer fragmentData,
                                                      final int fragmentLength,
                                                      final int sampleIndex,
                                                      final int behaviorFlags);

    private static native int getSampleSize(final ByteBuffer fragmentData,
                                            final int fragmentLength,
                                            final int sampleIndex,
                                            final int behaviorFlags);

    private static native long getSampleDuration(final ByteBuffer fragmentData,
                                       final int fragmentLength,
                                       final int sampleIndex,
                                       final int behaviorFlags);

    private static native String getNativeLibraryVersion();

    private static native String getNativeCodeCompileTime();

    /**
     * Reads the native sample encryption layout: an 8-byte initialization vector, then, only if
     * the buffer is longer, a 2-byte region count followed by that many pairs of a 2-byte clear
     * byte count and a 4-byte encrypted byte count. Offsets are cumulative within the sample; for
     * example pairs (5 clear, 16 encrypted) and (3 clear, 32 encrypted) give regions at offset 5
     * length 16 and offset 24 length 32.
     */
    private static SampleEncryptionInfo createSampleEncryptionInfo(final ByteBuffer sampleEncryptionInfoByteBuffer) {
        // Manipulation of sample encryption _data_: initialization vector followed by optional
        // subsample regions (clear bytes, encrypted bytes).
        sampleEncryptionInfoByteBuffer.rewind();
        // Capacity, not limit, decides whether subsample data follows. A buffer of exactly 8 bytes
        // yields an empty region array.
        final int sampleEncryptionInfoSize = sampleEncryptionInfoByteBuffer.capacity();

        final byte[] initializationVector = new byte[INITIALIZATION_VECTOR_LENGTH_IN_BYTES];
        EncryptedBufferRegion[] encryptedBufferRegions = new EncryptedBufferRegion[0];

        // Throws BufferUnderflowException if fewer than 8 bytes remain after the rewind.
        sampleEncryptionInfoByteBuffer.get(initializationVector);

        // Reverse the byte order of the initialization vector
        for (int i = 0; i < initializationVector.length / 2; i++) {
            final byte temp = initializationVector[i];
            initializationVector[i] = initializationVector[initializationVector.length - i - 1];
            initializationVector[initializationVector.length - i - 1] = temp;
        }
        if (sampleEncryptionInfoSize > initializationVector.length) {
            final int numEncryptedRegions = sampleEncryptionInfoByteBuffer.getShort() & 0xffff;
            encryptedBufferRegions = new EncryptedBufferRegion[numEncryptedRegions];
            int regionOffset = 0;
            for (int i = 0; i < numEncryptedRegions; ++i) {
                // getShort sign-extends, so the mask keeps the clear byte count in 0..65535.
                final int clearBytes = sampleEncryptionInfoByteBuffer.getShort() & 0xffff;
                final int encryptedBytes = sampleEncryptionInfoByteBuffer.getInt();
                // The region offset counts clear bytes before each encrypted run, so it points at
                // the first encrypted byte, not at the start of the clear run.
                regionOffset += clearBytes;
                encryptedBufferRegions[i] = new EncryptedBufferRegion(regionOffset, encryptedBytes);
                regionOffset += encryptedBytes;
            }
        }

        // The IV length passed on is always 8.
        return new SampleEncryptionInfo(encryptedBufferRegions, initializationVector, initializationVector.length);
    }

    private void initialize() throws ContentException {
        // Blocks until the loader finishes. A failed load becomes ContentException and leaves the
        // instance uninitialized.
        if (!mLibraryLoader.waitForInitialization())
        {
            throw new ContentException(ContentException.ContentError.ERROR_LOADING_NATIVE_LIBRARIES,
                    "Failed to load the playback native libraries!");
        }

        // A mismatch makes checkState throw IllegalStateException rather than ContentException, so
        // callers catching only ContentException will not see it.
        String libVersion = getNativeLibraryVersion();
        DLog.logf("%s library: version %s, compile time %s",
                "AIVDash",
                libVersion,
                getNativeCodeCompileTime());

        // This is a deployment sanity check, we want to ensure that the lib that we have put in the
        // libs folder is the from the version what is expected in this code.
        Preconditions.checkState(
                libVersion.equals(EXPECTED_LIBRARY_VERSION),
                "FATAL DEPLOYMENT ERROR: This AIV app is built to run with version %s of the lib%s.so " +
                        "library, but version %s was found on this device",
                EXPECTED_LIBRARY_VERSION,
                "AIVDash",
                libVersion);
        // Set only after the loader wait and the version check both pass. If either throws, the
        // next parse runs the whole check again.
        mInitialized = true;
    }

    /**
     * @return the subsample encryption info as a parsed object
     */
    @Nullable
    public SampleEncryptionInfo getEncryptionInfo(@Nonnull final ByteBuffer fragmentData,
                                                  final int sampleIndex,
                                                  final int behaviorFlags){
        synchronized (mSyncObject) {
            Preconditions.checkNotNull(fragmentData, "Need to call parse function first.");
            ByteBuffer sampleEncryptionInfoByteBuffer =
                    getSampleEncryptionInfo(fragmentData, fragmentData.limit(), sampleIndex, behaviorFlags);
            if (sampleEncryptionInfoByteBuffer == null) {
                return null;
            }

            return createSampleEncryptionInfo(sampleEncryptionInfoByteBuffer);
        }
    }

    @Nonnull
    public Collection<EventMessage> getEventMessages(@Nonnull final ByteBuffer fragmentData, final int behaviorFlags) {
        synchronized (mSyncObject) {
            Preconditions.checkNotNull(fragmentData, "Need to call parse function first.");

            final EventMessage[] eventMessages = getEventMessages(fragmentData, fragmentData.limit(), behaviorFlags);
            // A null native result becomes an empty list. Otherwise the list is a fixed-size view
            // over the returned array.
            return eventMessages == null ? Collections.<EventMessage>emptyList() : Arrays.asList(eventMessages);
        }
    }

    public long getFragmentPresentationTime(@Nonnull final ByteBuffer fragmentData, final int behaviorFlags) {
        synchronized (mSyncObject) {
            Preconditions.checkNotNull(fragmentData, "Need to call parse function first.");
            return getFragmentPresentationTime(fragmentData, fragmentData.limit(), behaviorFlags);
        }
    }

    public long getPresentationTime(@Nonnull final ByteBuffer fragmentData, final int sampleIndex, final int behaviorFlags) {
        synchronized (mSyncObject) {
            Preconditions.checkNotNull(fragmentData, "Need to call parse function first.");
            return getPresentationTime(fragmentData, fragmentData.limit(), sampleIndex, behaviorFlags);
        }
    }

    @Nullable
    public ByteBuffer getSampleData(@Nonnull final ByteBuffer fragmentData,
                                    final int sampleIndex,
                                    final int behaviorFlags){
        synchronized(mSyncObject) {
            Preconditions.checkNotNull(fragmentData, "Need to call parse function first.");
            return getSampleData(fragmentData, fragmentData.limit(), sampleIndex, behaviorFlags);
        }
    }

    public long getSampleDuration(@Nonnull final ByteBuffer fragmentData, final int sampleIndex, final int behaviorFlags) {
        synchronized (mSyncObject) {
            Preconditions.checkNotNull(fragmentData, "Need to call parse function first.");
            return getSampleDuration(fragmentData, fragmentData.limit(), sampleIndex, behaviorFlags);
        }
    }

    @Nullable
    public String getCodecPrivateData(@Nonnull final ByteBuffer fragmentData, 
                                      boolean isAudio,
                                      int behaviors) {
        synchronized (mSyncObject) {
            Preconditions.checkNotNull(fragmentData, "Need to call parse function first.");
            return getCodecPrivateData(
                          fragmentData,
                          fragmentData.limit(),
                          isAudio,
                          behaviors | BehaviorFlags.FLAGS_ADAPT_NALS);
        }
    }

    @Nullable
    public ByteBuffer getPssh(@Nonnull final ByteBuffer fragmentData,
                         boolean isPlayready,
                         int behaviors) {
        synchronized(mSyncObject) {
            Preconditions.checkNotNull(fragmentData, "Need to call parse function first.");
            return getPssh(
                    fragmentData,
                    fragmentData.limit(),
                    isPlayready,
                    behaviors);
        }
    }

    public int getSampleCount(@Nonnull final ByteBuffer fragmentData, final int behaviorFlags) {
        synchronized(mSyncObject) {
            Preconditions.checkNotNull(fragmentData, "Need to call parse function first.");
            return getSampleCount(fragmentData, fragmentData.limit(), behaviorFlags);
        }
    }

    public int getSampleSize(@Nonnull final ByteBuffer fragmentData,
                             final int sampleIndex,
                             final int behaviorFlags){
        synchronized(mSyncObject) {
            Preconditions.checkNotNull(fragmentData, "Need to call parse function first.");
            return getSampleSize(fragmentData, fragmentData.limit(), sampleIndex, behaviorFlags);
        }
    }

    public boolean isSampleRandomAccessPoint(@Nonnull final ByteBuffer fragmentData,
                                             final int streamIndex,
                                             final int sampleIndex) {
        synchronized(mSyncObject) {
            Preconditions.checkNotNull(fragmentData, "Need to call parse function first.");

            return isSampleRandomAccessPoint(fragmentData, fragmentData.limit(), streamIndex, sampleIndex);
        }
    }

    /**
     * Call into the native Mp4 library to parse the data in fragmentData, referenced by fragmentData.
     * This must be called before calling the getters or those getters will return null
     * @param fragmentData the data of the fragment to cache
     * @param failClosedOnUnrecognizedBox the behavior of the getters
     * @param behaviorFlags the behavior of the getters
     * @throws ContentException on any parse error.
     */
    public Fragment parse(@Nonnull final DirectBuffer fragmentData,
                          final boolean failClosedOnUnrecognizedBox,
                          final int behaviorFlags,
                          final boolean releaseMetaData) throws ContentException {
        // The null check happens before taking the lock, so a null buffer fails without blocking
        // on a running parse.
        Preconditions.checkNotNull(fragmentData, "DirectBuffer can not be null");
        synchronized(mSyncObject) {
            // Library loading and the version check run lazily on the first parse through this
            // instance.
            if (!mInitialized) {
                initialize();
            }
            ByteBuffer fragmentDataByteBuffer = fragmentData.getByteBufferForReading();
            // The length is read from the reading buffer's limit, so bytes beyond the limit are
            // not parsed.
            int fragmentLength = fragmentDataByteBuffer.limit();
            // If the native parse throws ContentException, no fragment is created.
            parse(fragmentDataByteBuffer, fragmentLength, failClosedOnUnrecognizedBox, behaviorFlags);
            // The DirectBuffer is handed to the fragment along with its ByteBuffer. The ByteBuffer
            // overload passes null here instead.
            return new DashFragment(this, fragmentDataByteBuffer, failClosedOnUnrecognizedBox, behaviorFlags, fragmentData, releaseMetaData).initialize();
        }
    }

    /**
     * Null and direct buffers are returned as the same object. A heap buffer is copied from its
     * position to its limit, which leaves the source position at its limit. The new buffer's
     * position is left after the copied bytes, not flipped. For example, a 100-byte heap buffer at
     * position 0 gives a direct buffer with position 100 and limit 100.
     */
    public static ByteBuffer getDirectByteBuffer(final ByteBuffer fragmentData) {
        if (fragmentData != null && !fragmentData.isDirect()) {
            final ByteBuffer newByteBuf = ByteBuffer.allocateDirect(fragmentData.capacity());
            newByteBuf.put(fragmentData);
            return newByteBuf;
        }
        return fragmentData;
    }

    /**
     * Call into the native Mp4 library to parse the data in fragmentData
     * This must be called before calling the getters or those getters will return null
     * @param fragmentData the data of the fragment to cache
     * @param failClosedOnUnrecognizedBox whether unrecognized boxes cause playback error
     * @param behaviorFlags the behavior of the getters
     * @throws ContentException on any parse error.
     */
    public Fragment parse(@Nonnull final ByteBuffer fragmentData,
                          final boolean failClosedOnUnrecognizedBox,
                          final int behaviorFlags,
                          final boolean releaseMetaData) throws ContentException {
        Preconditions.checkNotNull(fragmentData, "ByteBuffer can not be null");
        synchronized(mSyncObject) {
            if (!mInitialized) {
                initialize();
            }
            int fragmentLength = fragmentData.limit();
            parse(fragmentData, fragmentLength, failClosedOnUnrecognizedBox, behaviorFlags);
            return new DashFragment(this, fragmentData, failClosedOnUnrecognizedBox, behaviorFlags, null, releaseMetaData).initialize();
        }
    }

    public void release() {

    }

    public void releaseFragment() {

    }

}
