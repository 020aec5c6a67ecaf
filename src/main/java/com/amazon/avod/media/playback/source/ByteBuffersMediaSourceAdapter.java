package com.amazon.avod.media.playback.source;

import android.media.MediaCodec;

import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.util.TrackAdapter;
import com.amazon.avod.media.playback.util.TrackAdaptionStatus;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.renderer.shared.SampleMetadata;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * <p>
 * Buffered sample provider that adds {@link ByteBuffer} sample data. Samples are queued into an internal queue which is
 * accessible through the media source interface.
 * </p>
 *
 * This class is thread safe.
 */
@ThreadSafe
public class ByteBuffersMediaSourceAdapter implements MediaSource {

    //Invalid Time is set to -1, since presentationTime can never be minus 1.
    private static final long INVALID_TIME = -1;

    private final Object mMutex = new Object();

    @Nonnull
    private final TrackAdapter mTrackAdapter;
    /**
     * One status object is reused for every read; it is only read and written under mMutex.
     */
    private final TrackAdaptionStatus mTrackAdaptionStatus = new TrackAdaptionStatus();

    /**
     * Queue of submitted sample metadata.
     */
    private Queue<SampleMetadata> mSampleQueue = new ArrayDeque<SampleMetadata>();


    private final MediaDefaultConfiguration mConfig;

    /**
     * Track if the next sample will be the end of stream.
     */
    private boolean mHasReadEndOfStream;

    /**
     * Read from the configuration once; later configuration changes do not affect this instance.
     */
    private final long mBufferedTimeThrottleMicros;

    /** Presentation time of the last submitted sample. */
    private volatile long mLastSubmittedTimeInNanoseconds = INVALID_TIME;

    /** Indicate whether skip sending audio track header as standalone sample. */
    private final boolean mSkipSendingAudioTrackHeaderAsStandaloneSample;

    /**
     * Stores the last submitted codec data for reference.
     */
    private SampleCodecData mLastSubmittedCodecData = null;



    /**
     * Constructor with default {@link MediaDefaultConfiguration} values for the required configuration
     * parameters.
     *
     * @param skipSendingAudioTrackHeaderAsStandaloneSample If set to true, will skip queuing audio header as standalone sample
     * @param trackAdapter Track adapter to use for writing the samples into.
     */
    public ByteBuffersMediaSourceAdapter(final boolean skipSendingAudioTrackHeaderAsStandaloneSample,
                                         @Nonnull final TrackAdapter trackAdapter) {
        this(skipSendingAudioTrackHeaderAsStandaloneSample,
             trackAdapter,
             MediaDefaultConfiguration.getInstance());
    }

    /**
     * Constructs the media source adapter.
     * @param skipSendingAudioTrackHeaderAsStandaloneSample If set to true, will skip queuing audio header as standalone sample
     * @param trackAdapter Track adapter to use for writing the samples into.
     * @param config configuration parameters for this class.
     */
    public ByteBuffersMediaSourceAdapter(final boolean skipSendingAudioTrackHeaderAsStandaloneSample,
                                         @Nonnull final TrackAdapter trackAdapter,
                                         @Nonnull final MediaDefaultConfiguration config) {
        mSkipSendingAudioTrackHeaderAsStandaloneSample = skipSendingAudioTrackHeaderAsStandaloneSample;
        mTrackAdapter = Preconditions.checkNotNull(trackAdapter, "trackAdapter");
        mConfig = Preconditions.checkNotNull(config, "config");
        mBufferedTimeThrottleMicros = mConfig.getBufferedTimeMicroSecsThrottle().getTotalMicroseconds();
    }


    /**
     * The returned buffer is kept in the queued metadata until the sample is read.
     */
    private ByteBuffer getSampleByteBuffer(final SampleHolder sample) {
        final ByteBuffer returnBuffer;
        final ByteBuffer sampleBuffer = sample.getData();

        // Copies the source from index 0 up to its limit into a new heap buffer of the same
        // capacity, then flips it so its limit ends at the copied data. The source's position is also reset.
        if (sample.getNeedsBacking()) {
            returnBuffer = ByteBuffer.allocate(sampleBuffer.capacity());
            sampleBuffer.rewind();
            returnBuffer.put(sampleBuffer);
            returnBuffer.flip();
        } else {
            // Shared, not copied, so the source's contents at read time are what get written.
            returnBuffer = sampleBuffer;
        }

        return returnBuffer;
    }


    @Override
    public long getSampleTimeUs() {
        synchronized (mMutex) {
            return mSampleQueue.element().getPresentationTimeUs();
        }
    }

    @Override
    public SampleMetadata readSampleData(@Nonnull final ByteBuffer buffer)
            throws PlaybackException {
        synchronized (mMutex) {

            final SampleMetadata nextSample = mSampleQueue.element();

            // Output layout is codec data first, then the adapted sample.
            buffer.clear();


            final byte [] codecData = nextSample.getCodecData();
            if (codecData != null) {
                buffer.put(codecData);
            }

            final long presentationTimeUs = nextSample.getPresentationTimeUs();
            final ByteBuffer sampleByteBuffer = nextSample.getSampleData();
            if (sampleByteBuffer != null) {
                // Rewound so the adapter always reads the sample from its first byte.
                sampleByteBuffer.rewind();
                mTrackAdapter.writeAdaptedSample(sampleByteBuffer, buffer, sampleByteBuffer.limit(), mTrackAdaptionStatus);
                // A failed adaptation throws before the sample data is cleared, leaving the sample
                // at the queue head.
                if (mTrackAdaptionStatus.getError() != null) {
                    throw new PlaybackException(mTrackAdaptionStatus.getError(),
                            String.format("Failed to adapt sample @ %d, Error: %d %d %d %d %d, FragmentUrl: %s", presentationTimeUs,
                            mTrackAdaptionStatus.getFragmentBufferSize(),
                            mTrackAdaptionStatus.getSrcBufferRemaining(),
                            mTrackAdaptionStatus.getDstBufferRemaining(),
                            mTrackAdaptionStatus.getBytesWritten(),
                            mTrackAdaptionStatus.getNALSampleSize(),
                            nextSample.getFragmentUrl()));
                }
            }

            // The bytes written must equal the size recorded at submit time. For example, a
            // 30-byte header and a 1000-byte sample must leave position 1030.
            if (buffer.position() != nextSample.getSize()) {
                throw new PlaybackException(PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE,
                        String.format("Failed to adapt sample completely, FragmentUrl: %s", nextSample.getFragmentUrl()));
            }

            // ByteBuffer data not needed anymore, free it up.
            nextSample.clearSampledata();
            return nextSample;
        }
    }

    @Override
    public void advance() {
        synchronized (mMutex) {
            // Removes the head entry whether or not it was read.
            mSampleQueue.remove();
        }
    }

    @Override
    public boolean hasNext() {
        synchronized (mMutex) {
            return !mSampleQueue.isEmpty();
        }
    }

    @Override
    public boolean hasReadEndOfStream() {
        synchronized (mMutex) {
            return mHasReadEndOfStream;
        }
    }

    @Override
    public void flush() {
        synchronized (mMutex) {
            // There is no byte buffer to clear; sample data lives inside the queued metadata.
            mSampleQueue.clear();
            mHasReadEndOfStream = false;
            mLastSubmittedTimeInNanoseconds = INVALID_TIME;
            mLastSubmittedCodecData = null;
        }
    }

    @Override
    public void dispose() {
        synchronized (mMutex) {
            mSampleQueue = null;
        }
    }

    /**
     * Determine whether this adapter has capacity for more samples.
     *
     * @return {@link #getBufferedTimeUs} <= {@link MediaDefaultConfiguration#getBufferedTimeMicroSecsThrottle}
     */
    @Override
    public boolean hasCapacityForMoreSamples() {
        synchronized (mMutex) {
            // Throttles by time, not bytes; a buffer exactly at the limit still accepts one more
            // sample. hasNext re-enters mMutex, which is reentrant.
            return getBufferedTimeUs() <= mBufferedTimeThrottleMicros;
        }
    }

    @Override
    public void submitSample(@Nonnull final SampleHolder sample)
            throws PlaybackException {
        synchronized (mMutex) {
            final long presentationTimeUs = TimeUnit.NANOSECONDS.toMicros(sample.getPresentationTime());
            int codecDataSize = 0;
            final SampleCodecData codecData = sample.getCodecData();
            // Made for every sample before the codec data check, so a backed copy always exists.
            ByteBuffer dataBuffer = getSampleByteBuffer(sample);
            // Identity comparison: the same codec data object on consecutive samples is attached
            // only once.
            if (codecData != null && codecData != mLastSubmittedCodecData) {
                final byte[] buf = codecData.getRawBytes();
                switch (sample.getType()) {
                    case AUDIO_SAMPLE:
                        if (mSkipSendingAudioTrackHeaderAsStandaloneSample) {
                            DLog.logf("skip sending standalone sample with audio track header");
                        } else {
                            // Queued with the header as its codec data and no sample buffer, so
                            // readSampleData writes exactly the header length, matching this size.
                            final SampleMetadata sampleMetaData =
                                    SampleMetadata.newSampleMetaData(buf.length,
                                            presentationTimeUs,
                                            MediaCodec.BUFFER_FLAG_CODEC_CONFIG,
                                            sample.getType(), sample.getBitrate(), buf,
                                            null,
                                            sample.getFragmentUrl());
                            mSampleQueue.add(sampleMetaData);
                        }
                        break;
                    case VIDEO_SAMPLE:
                        // Nothing is written now; the header bytes ride in the sample's metadata
                        // and are prepended in readSampleData.
                        codecDataSize = buf.length;
                        break;
                    default:
                        // NO-OP
                }
            }

            SampleMetadata sampleMetaData;
            final SampleEncryptionInfo sampleEncryptionInfo = sample.getEncryptionInfo();
            if (sampleEncryptionInfo != null && sampleEncryptionInfo.getEncryptedRegions().length > 0) {
                // Size counts header plus sample, matching what readSampleData must write. When
                // codecDataSize is 0 no header is attached, which is always the case for audio.
                sampleMetaData = SampleMetadata.newSampleMetaDataWithEncryptionInfo(
                        sample.getSize() + codecDataSize,
                        presentationTimeUs,
                        0,
                        sample.getType(),
                        codecDataSize,
                        sampleEncryptionInfo,
                        sample.getBitrate(),
                        codecDataSize == 0 ? null : codecData.getRawBytes(),
                        dataBuffer,
                        sample.getFragmentUrl());
            } else {
                sampleMetaData = SampleMetadata.newSampleMetaData(
                        sample.getSize() + codecDataSize,
                        presentationTimeUs,
                        0,
                        sample.getType(),
                        sample.getBitrate(),
                        codecDataSize == 0 ? null : codecData.getRawBytes(),
                        dataBuffer,
                        sample.getFragmentUrl());
            }
            // Added after any standalone audio header, so the header is read before this sample.
            mSampleQueue.add(sampleMetaData);

            mLastSubmittedTimeInNanoseconds = sample.getPresentationTime();
            mLastSubmittedCodecData = sample.getCodecData();
            // The end-of-stream flag comes from the latest sample only; a later submit can clear
            // it.
            mHasReadEndOfStream = sample.getIsLastInStream();
        }

    }

    @Override
    public long getCapacityUs() {
        // Reports the throttle, which is the same limit hasCapacityForMoreSamples checks against.
        return mBufferedTimeThrottleMicros;
    }

    /**
     * This implementation does not provide {@link #getBufferedBytes()} or
     * {@link #getCapacityBytes()}, both return 0.
     */
    @Override
    public long getBufferedBytes() {
        return 0;
    }

    /**
     * This implementation does not provide {@link #getBufferedBytes()} or
     * {@link #getCapacityBytes()}, both return 0.
     */
    @Override
    public long getCapacityBytes() {
        return 0;
    }

    @Override
    public long getBufferedTimeUs() {
        synchronized (mMutex) {
            // Last submitted time minus head time. For example, 8,000,000 ns is 8000 us; minus a
            // head at 3000 us gives 5000 us buffered.
            return hasNext() ?
                    TimeUnit.NANOSECONDS.toMicros(mLastSubmittedTimeInNanoseconds) - mSampleQueue.peek().getPresentationTimeUs() :
                    0;
        }
    }

    @Override
    public long getLastSubmittedTimeInNanos() {
        // Read without mMutex; the field is volatile, so the latest write is visible.
        return mLastSubmittedTimeInNanoseconds;
    }


}
