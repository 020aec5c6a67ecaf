/*
 * Stores samples for a MediaCodec feeder by writing their bytes one after another into a
 * fixed-size circular byte buffer and keeping a FIFO queue of SampleMetadata whose sizes match
 * those byte runs. submitSample writes any new codec data and the track-adapted sample bytes, then
 * queues the metadata. A consumer calls hasNext, getSampleTimeUs and readSampleData, which copies
 * the head entry's size in bytes out of the buffer, then advance to drop that entry. The queue and
 * the buffer must stay in the same order, so both are changed only under one mutex. After dispose,
 * both are null and any later call that uses them throws NullPointerException.
 */
package com.amazon.avod.media.playback.source;

import android.media.MediaCodec;

import com.amazon.avod.media.playback.util.CircularByteBuffer;
import com.amazon.avod.media.playback.util.TrackAdapter;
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
 * Buffered sample handler that provides audio/video samples from an internal circular byte buffer.
 * The adapter presents the sample data in the required format required by the MediaCodec.
 */
@ThreadSafe
public class BufferingMediaSourceAdapter implements MediaSource {
    //Invalid Time is set to -1, since presentationTime can never be minus 1.
    private static final long INVALID_TIME = -1;

    /**
     * Guards the queue, the byte buffer, the end-of-stream flag and the last codec data together.
     */
    private final Object mMutex = new Object();
    @Nonnull
    private final TrackAdapter mTrackAdapter;

    //Use a circular byte buffer to copy in samples.
    private CircularByteBuffer mBuffer;


    /** Track if the next sample will be the end of stream. */
    private boolean mHasReadEndOfStream;

    /**
     * Each entry's size is the number of bytes readSampleData will pull from mBuffer for it, in
     * queue order.
     */
    private Queue<SampleMetadata> mSampleQueue = new ArrayDeque<SampleMetadata>();

    /** Presentation time of the last submitted sample. */
    private volatile long mLastSubmittedTimeInNanoseconds = INVALID_TIME;

    /** Stores the last submitted codec data for reference. */
    private SampleCodecData mLastSubmittedCodecData = null;

    /** Indicates maximum bytes that can be submitted in a single call to {@link #submitSample(SampleHolder)}. */
    private final int mMaxSampleSizeBytes;
    private final boolean mSkipSendingAudioTrackHeaderAsStandaloneSample;

    public BufferingMediaSourceAdapter(final int bufferSizeBytes,
                                       final int maxSampleSizeBytes,
                                       final boolean skipSendingAudioTrackHeaderAsStandaloneSample,
                                       @Nonnull final TrackAdapter trackAdapter) {
        // The buffer is allocated once; its capacity never changes afterwards.
        mBuffer = CircularByteBuffer.allocate(bufferSizeBytes);
        mMaxSampleSizeBytes = maxSampleSizeBytes;
        mTrackAdapter = Preconditions.checkNotNull(trackAdapter, "trackAdapter");
        mSkipSendingAudioTrackHeaderAsStandaloneSample = skipSendingAudioTrackHeaderAsStandaloneSample;
    }

    @Override
    public long getSampleTimeUs() {
        synchronized (mMutex) {
            // element throws NoSuchElementException on an empty queue, so callers check hasNext
            // first.
            return mSampleQueue.element().getPresentationTimeUs();
        }
    }

    @Override
    public SampleMetadata readSampleData(@Nonnull final ByteBuffer buffer) {
        synchronized (mMutex) {

            final SampleMetadata nextSample = mSampleQueue.element();
            buffer.clear();

            // The size includes any video codec data written ahead of the sample, so the config
            // bytes and the sample come out in one read.
            mBuffer.get(buffer, nextSample.getSize());

            return nextSample;
        }
    }

    @Override
    public void advance() {
        synchronized (mMutex) {
            // remove throws NoSuchElementException on an empty queue.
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
            // The queue and the buffer are cleared together so that entry sizes and buffered bytes
            // stay aligned.
            mSampleQueue.clear();
            mBuffer.clear();
            mHasReadEndOfStream = false;
            mLastSubmittedTimeInNanoseconds = INVALID_TIME;
            mLastSubmittedCodecData = null;
        }
    }

    @Override
    public void dispose() {
        synchronized (mMutex) {
            mBuffer = null;
            mSampleQueue = null;
        }
    }

    @Override
    public boolean hasCapacityForMoreSamples() {
        synchronized (mMutex) {
            // Accepts more input only while free space is at least one maximum-size sample; for
            // example, with 150,000 bytes remaining and a 200,000-byte maximum, this returns
            // false.
            return mBuffer.remaining() >= mMaxSampleSizeBytes;
        }
    }

    @Override
    public void submitSample(@Nonnull final SampleHolder sampleHolder) throws PlaybackException {
        synchronized (mMutex) {
            // Truncating conversion: for example, 33,366,666 ns becomes 33,366 µs.
            final long presentationTimeUs = TimeUnit.NANOSECONDS.toMicros(sampleHolder.getPresentationTime());
            int codecDataSize = 0;
            final SampleCodecData codecData = sampleHolder.getCodecData();
            // Codec data is compared by reference, so the same object repeated across samples is
            // written only once until it changes or a flush resets it.
            if (codecData != null && codecData != mLastSubmittedCodecData) {
                final byte[] buf = codecData.getRawBytes();
                switch (sampleHolder.getType()) {
                    // Audio config is queued as its own entry, flagged BUFFER_FLAG_CODEC_CONFIG,
                    // unless the skip flag is set.
                    case AUDIO_SAMPLE:
                        if (mSkipSendingAudioTrackHeaderAsStandaloneSample) {
                            DLog.logf("skip sending standalone sample with audio track header");
                        } else {
                            final SampleMetadata sampleMetaData =
                                    SampleMetadata.newSampleMetaData(buf.length,
                                            presentationTimeUs,
                                            MediaCodec.BUFFER_FLAG_CODEC_CONFIG,
                                            sampleHolder.getType(), sampleHolder.getBitrate(),
                                            sampleHolder.getFragmentUrl());
                            mSampleQueue.add(sampleMetaData);
                            mBuffer.put(buf, 0, buf.length);
                        }
                        break;
                    // Video config bytes go directly ahead of the sample, and their length is
                    // counted in the sample's entry.
                    case VIDEO_SAMPLE:
                        codecDataSize = buf.length;
                        mBuffer.put(buf, 0, codecDataSize);
                        break;
                    default:
                        // NO-OP
                }
            }

            final long adaptedSize = mTrackAdapter.writeAdaptedSample(sampleHolder.getData(), mBuffer, sampleHolder.getSize());
            // A zero or negative count from the adapter means no sample bytes were written.
            if (adaptedSize <= 0) {
                throw new PlaybackException(PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE,
                        String.format("Failed to adapt sample, bytes copied=%d, FragmentUrl: %s", (int) adaptedSize, sampleHolder.getFragmentUrl()));
            }

            SampleMetadata sampleMetaData;
            final SampleEncryptionInfo sampleEncryptionInfo = sampleHolder.getEncryptionInfo();
            // For example, 40 bytes of video codec data plus 5,000 adapted bytes gives an entry
            // size of 5,040.
            if (sampleEncryptionInfo != null && sampleEncryptionInfo.getEncryptedRegions().length > 0) {
                sampleMetaData = SampleMetadata.newSampleMetaDataWithEncryptionInfo(
                        (int) adaptedSize + codecDataSize,
                        presentationTimeUs,
                        0,
                        sampleHolder.getType(),
                        codecDataSize,
                        sampleEncryptionInfo,
                        sampleHolder.getBitrate(),
                        sampleHolder.getFragmentUrl());
            } else {
                sampleMetaData = SampleMetadata.newSampleMetaData(
                        codecDataSize + (int) adaptedSize,
                        presentationTimeUs,
                        0,
                        sampleHolder.getType(),
                        sampleHolder.getBitrate(),
                        sampleHolder.getFragmentUrl());
            }
            // The entry is queued only after its bytes are in the buffer.
            mSampleQueue.add(sampleMetaData);

            mLastSubmittedTimeInNanoseconds = sampleHolder.getPresentationTime();
            // Kept so the identity check above can skip codec data that is unchanged.
            mLastSubmittedCodecData = sampleHolder.getCodecData();
            mHasReadEndOfStream = sampleHolder.getIsLastInStream();
        }
    }

    @Override
    public long getBufferedTimeUs() {
        synchronized (mMutex) {
            // Computes the span from the head sample to the newest one: with a last time of
            // 10,000,000 ns and a head at 4,000 µs, the result is 6,000 µs. The nested hasNext
            // call reacquires mMutex, which Java monitors allow.
            return hasNext() ?
                    TimeUnit.NANOSECONDS.toMicros(mLastSubmittedTimeInNanoseconds) - mSampleQueue.peek().getPresentationTimeUs() :
                    0;
        }
    }

    @Override
    public long getCapacityUs() {
        // This adapter limits input by bytes, not by time.
        return 0;
    }

    @Override
    public long getBufferedBytes() {
        synchronized (mMutex) {
            // The buffer's position is reported as the buffered byte count.
            return mBuffer.position();
        }
    }

    @Override
    public long getCapacityBytes() {
        return mBuffer.capacity();
    }

    @Override
    public long getLastSubmittedTimeInNanos() {
        // Read without the mutex; the field is volatile, so the latest written value is seen.
        return mLastSubmittedTimeInNanoseconds;
    }
}
