/*
 * Bridges Java playback code to a native OpenMax IL renderer through JNI, with most lifecycle,
 * buffer and submission methods implemented natively. Samples reach the decoder in one of two
 * ways. In the direct way, queueSample passes buffer offsets and sizes to submitSample. When
 * behavior flag mask 4 is set, queueToSampleMetaDataList instead parks each SampleMetadata in a
 * per-track deque, and copyToDecoderBuffer later drains one entry under mMutex into a caller's
 * buffer. initialize must run before any native call, because it loads the native library and
 * records the behavior flags that flushRenderer and terminateRenderer consult.
 */
package com.amazon.avod.playback.renderer.tate;

import com.amazon.avod.media.playback.util.AudioTrackAdapter;
import com.amazon.avod.media.playback.util.TrackAdapter;
import com.amazon.avod.media.playback.util.TrackAdaptionStatus;
import com.amazon.avod.media.playback.util.VideoTrackAdapter;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.renderer.shared.NativeRendererJniBase;
import com.amazon.avod.playback.renderer.shared.SampleMetadata;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Java representation of the native OpenMax IL renderer.
 */
class OMXILRendererJni extends NativeRendererJniBase {

    /**
     * Only bit 0 of a sample's flags is tested; for example, flags 3 have that bit set, so
     * queueSample and queueToSampleMetaDataList drop the sample without submitting it.
     */
    private static final int END_OF_STREAM_FLAG = 1;

    /**
     * Codec data and encryption metadata are zero-padded to a multiple of this many bytes inside
     * the decoder buffer.
     */
    private static final int BUFFER_ALIGNMENT = 4;

    private static final int FLAGS_NONE = 0;

    /* TODO : Acquire this lock in every code path that involves reading/writing video/audio queue */
    private static final Object mMutex = new Object();

    /**
     * Both deques are static, so every instance of this class shares them and the one mMutex;
     * entries are consumed first in, first out by copyToDecoderBuffer.
     */
    private static final LinkedBlockingDeque<SampleMetadata> mAudioSampleMetaDataQueue = new LinkedBlockingDeque<>();
    private static final LinkedBlockingDeque<SampleMetadata> mVideoSampleMetaDataQueue = new LinkedBlockingDeque<>();

    private VideoTrackAdapter mVideoTrackAdapter;
    private AudioTrackAdapter mAudioTrackAdapater;
    /**
     * A single status object is reused for every adapted sample, and its error is inspected right
     * after each write.
     */
    private final TrackAdaptionStatus mTrackAdaptionStatus = new TrackAdaptionStatus();

    private int mVideoBufferRef;

    private int mAudioBufferRef;

    private int mStatisticsBufferRef;

    private int mNativeContext;

    private int mBehaviorFlags;

    @Override
    public native int createRenderer(long parentWindow, long parentSurfaceHal,
            int decryptionDevice, int appAPILevel, boolean ignoreShowWindow) throws OMXILPlaybackException;

    public native int configureRenderer(int videoStreamtype, int audioStreamtype,
            final int audioRate, int audioChannel, int audioBitsPerSample, boolean enableEOS, int bitstreamFlavor)
            throws OMXILPlaybackException;

    @Override
    public native void setVideoRegion(int x, int y, int width, int height) throws OMXILPlaybackException;

    /**
     * {@inheritDoc}
     */
    @Override
    public void flushRenderer() throws OMXILPlaybackException {
        // The Java-side metadata queues are emptied before the native flush, so no sample queued
        // before the flush is copied out afterwards.
        if (isUseSampleMetadaListEnabled(mBehaviorFlags)) {
            flushSampleMetaDataQueue();
        }
        flushOMXRenderer();
    }

    public native void flushOMXRenderer() throws OMXILPlaybackException;

    @Override
    public native void pauseRenderer() throws OMXILPlaybackException;

    @Override
    public native void waitForSetDrmHeader() throws OMXILPlaybackException;

    @Override
    public native void setDrmHeader(
            final byte[] drmHeader
    ) throws OMXILPlaybackException;

    @Override
    public native void resumeRenderer() throws OMXILPlaybackException;

    public native void terminateOMXRenderer();

    @Override
    public void terminateRenderer() {
        // Mirrors flushRenderer: pending metadata is dropped before native teardown when list mode
        // is on.
        if (isUseSampleMetadaListEnabled(mBehaviorFlags)) {
            flushSampleMetaDataQueue();
        }
        terminateOMXRenderer();
    }

    @Override
    public native void setEndOfStream();

    @Override
    public native ByteBuffer allocateCyclicAudioBuffer(int bufferLength);

    @Override
    public native ByteBuffer allocateCyclicVideoBuffer(int bufferLength);

    @Override
    public native ByteBuffer getStatisticsBuffer();

    @Override
    public native int getWritableAudioRegion(int writeSize) throws OMXILPlaybackException;

    @Override
    public native int getWritableVideoRegion(int writeSize) throws OMXILPlaybackException;

    public native void submitSample(
            boolean isVideo,
            int cryptoInfoFlags,
            int offset,
            int size,
            int flags,
            long presentationTimeUs,
            long timeUs,
            int instanceId
    ) throws OMXILPlaybackException;

    public native void submitToSampleMetaDataList(
            boolean isVideo,
            int cryptoInfoFlags,
            int offset,
            int flags,
            long presentationTimeUs,
            long timeUs,
            int instanceId
    ) throws OMXILPlaybackException;

    @Override
    protected String getExpectedLibraryVersion() {
        return "20";
    }

    @Override
    protected native String getNativeLibraryVersion();

    @Override
    protected native String getNativeCodeCompileTime();

    private static native void initNativeLibrary();

    public void initialize(
            final int behaviorFlags,
            @Nonnull final VideoTrackAdapter videoTrackAdapter,
            @Nonnull final AudioTrackAdapter audioTrackAdapter) throws PlaybackException {
        try {
            // This must succeed before any other native method is used; a missing or mismatched
            // library surfaces here as UnsatisfiedLinkError and is rethrown as a
            // PlaybackException.
            initNativeLibrary();

            // Set only after the native library loads, so a failed load leaves the earlier flags
            // unchanged.
            mBehaviorFlags = behaviorFlags;
        } catch (final UnsatisfiedLinkError e) {
            throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED,
                    "The native playback library (libAIVSecureRenderer.so) is missing or out of date. "
                            + "This is likely due to a build issue.", e);
        }
        // The version check runs only after a successful load, since it relies on native methods.
        checkNativeLibraryVersion("AIVSecureRenderer");

        // The adapters are null-checked after native initialization, so a null adapter throws
        // NullPointerException with the library already initialized.
        mVideoTrackAdapter = Preconditions.checkNotNull(videoTrackAdapter, "videoTrackAdapter");
        mAudioTrackAdapater = Preconditions.checkNotNull(audioTrackAdapter, "audioTrackAdapter");
    }

    public void setBehaviorFlags(final int behaviorFlags) {
        mBehaviorFlags = behaviorFlags;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void queueSample(
            final boolean isVideo,
            final int cryptoInfoFlags,
            final int offset,
            final int size,
            final int flags,
            final long presentationTimeUs,
            final long timeUs,
            final int instanceId
    ) throws PlaybackException {
        // Only samples whose end-of-stream bit is clear reach the native submit; flags 0 or 2
        // pass, flags 1 or 3 do not.
        if ((flags & END_OF_STREAM_FLAG) == FLAGS_NONE) {
            submitSample(isVideo, cryptoInfoFlags, offset, size, flags, presentationTimeUs, timeUs, instanceId);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void queueToSampleMetaDataList(
            @Nullable final SampleMetadata sampleMetaData,
            final boolean isVideo,
            final int cryptoInfoFlags,
            final int offset,
            final int flags,
            final long presentationTimeUs,
            final long timeUs,
            final int instanceId
    ) throws PlaybackException {
        if ((flags & END_OF_STREAM_FLAG) == FLAGS_NONE) {
            // With null metadata nothing is queued and nothing is sent to native code, so the
            // native list and the Java deque stay in step.
            if (sampleMetaData != null) {
                if (isVideo) {
                    mVideoSampleMetaDataQueue.add(sampleMetaData);
                } else {
                    mAudioSampleMetaDataQueue.add(sampleMetaData);
                }
                // The metadata is enqueued before the native call, so an entry is already waiting
                // in the deque when the native side is told about it.
                submitToSampleMetaDataList(isVideo, cryptoInfoFlags, offset, flags, presentationTimeUs, timeUs,
                        instanceId);
            }
        }
    }

    /**
     * Copies the sample data to the native side. The data is from the sampleMetadata queue.
     *
     * @param containingBuffer Buffer where the sample data is copied.
     * @param isVideo mentions whether the data is video or audio.
     * @return total number of bytes submitted to the Decoder.
     */
    private int copyToDecoderBuffer(@Nonnull final ByteBuffer containingBuffer, final boolean isVideo) {

        // The lock makes polling the deque and filling the shared decoder buffer a single step
        // with respect to flushSampleMetaDataQueue.
        synchronized (mMutex) {

            final SampleMetadata sampleMetadata;

            if (isVideo) {
                sampleMetadata = mVideoSampleMetaDataQueue.poll();
            } else {
                sampleMetadata = mAudioSampleMetaDataQueue.poll();
            }
            if (sampleMetadata == null) {
                DLog.logf("%s sampleMetadata queue is empty",
                        isVideo ? String.format("video") : String.format("audio"));
                // An empty queue yields 0 bytes and leaves containingBuffer untouched.
                return 0;
            }

            // Writing starts at position 0, and the returned size is measured from there.
            containingBuffer.clear();

            final byte[] codecData = sampleMetadata.getCodecData();
            if (codecData != null) {
                containingBuffer.put(codecData);
                // Padding uses the codec data length; for example, 6 bytes of codec data get 2
                // zero bytes, putting the sample at offset 8.
                padBufferForAlignment(containingBuffer, codecData.length, BUFFER_ALIGNMENT);
            }

            // Copy sample data
            final TrackAdapter trackAdapater = isVideo ? mVideoTrackAdapter : mAudioTrackAdapater;

            // While fragments did not define encryption information on their initialization segment
            // and the metadata.sampleData will be null, the encryption information may be defined
            // per fragment even without an initialization segment. If the metadata.encryptionInfo
            // is not null, we should not return early.
            final ByteBuffer sampleData = sampleMetadata.getSampleData();
            if (sampleData != null) {
                // Rewinding makes the adapter read the sample from its first byte even if it was
                // read before.
                sampleData.rewind();
                trackAdapater.writeAdaptedSample(sampleData, containingBuffer, sampleMetadata.getSize(),
                        mTrackAdaptionStatus);
                if (mTrackAdaptionStatus.getError() != null) {
                    // The metadata has already been removed from the queue, so a sample that fails
                    // adaptation is dropped and 0 is reported.
                    return 0;
                }
            }

            // copy encrypted info
            final ByteBuffer rawEncryptionMetaData = sampleMetadata.getRawEncryptionMetaData();
            if (rawEncryptionMetaData != null) {
                // The pad here is computed from the sample's declared size, not from the buffer
                // position; a size of 10 adds 2 zero bytes before the encryption metadata.
                padBufferForAlignment(containingBuffer, sampleMetadata.getSize(), BUFFER_ALIGNMENT);
                containingBuffer.put(rawEncryptionMetaData.array(), 0, sampleMetadata.getRawEncryptionMetaDataLength());
            }

            // The sample payload is released once it has been copied; the metadata object itself
            // is no longer referenced by the queue.
            sampleMetadata.clearSampledata();

            // Instruct the decoder to process 'containingBuffer' starting from clear()
            final int totalSubmittedDataSize = containingBuffer.position();
            // clear() only resets position and limit; the bytes stay in place, so the decoder
            // reads from index 0 for the returned length.
            containingBuffer.clear();
            return totalSubmittedDataSize;
        }
    }

    public void flushSampleMetaDataQueue() {

        synchronized (mMutex) {
            mVideoSampleMetaDataQueue.clear();
            mAudioSampleMetaDataQueue.clear();
        }

    }

    /* Used to determine whether to use SampleMetaDataQueue based decoding (behavior flag bit 4) */
    private boolean isUseSampleMetadaListEnabled(final int behaviorFlags) {
        // Tests the mask 4; for example, flags 5 (binary 101) enable list mode, while flags 3
        // (binary 011) do not.
        return (behaviorFlags & 4) == 4;

    }

    /**
     * Pads the given buffer until it has a size that is a multiple of the provided align value,
     * ensuring that extra bytes are no written on the current buffer and we don't have to perform a
     * compact operation.
     * @param buffer buffer where the padding will be added
     * @param size number of bytes already written that need alignment
     * @param alignValue value which size is multiple of
     */
    private void padBufferForAlignment(@Nonnull final ByteBuffer buffer, final int size, final int alignValue) {
        int remaining = size;
        // Zero bytes are appended until the count is a multiple of alignValue; a size of 10 with
        // alignment 4 writes 2 bytes, and a size of 8 writes none.
        while (remaining % alignValue != 0) {
            buffer.put((byte) 0);
            remaining++;
        }
    }
}
