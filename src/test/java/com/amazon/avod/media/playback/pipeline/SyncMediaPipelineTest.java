/*
 * Drives SyncMediaPipeline by hand under Robolectric rather than on a pipeline thread. A shadow
 * decoder copies each input buffer to its output unchanged, and Samples supplies fixed
 * presentation times followed by end of stream. Each test starts the MediaClock at a chosen time,
 * then calls executePipelineTask with FEED and DRAIN a fixed number of times, so drop decisions
 * depend only on those numbers. The tests check the dropped-frame count, end-of-stream rendering,
 * the last decoded bitrate and the next buffered presentation time.
 */
package com.amazon.avod.media.playback.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.android.AndroidVideoSurface;
import com.amazon.avod.media.playback.avsync.MediaClock;
import com.amazon.avod.media.playback.source.MediaSource;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.playback.renderer.shared.SampleMetadata;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.Nonnull;

/** Video samples go through the decoder and are rendered or dropped against the media clock. */
@RunWith(RobolectricTestRunner.class)
public class SyncMediaPipelineTest {
    /**
     * The same MIME type is used for the registered decoder's capabilities and for the format the
     * pipeline is configured with, so codec lookup finds the test decoder.
     */
    private static final String MIME = "video/avc";

    /** Samples of four bytes at the given presentation times, then the end of the stream. */
    private static final class Samples implements MediaSource {
        /**
         * The head of the queue is the current sample. Reads only peek at it with element(), and
         * only advance() removes it, so callers must check hasNext() first or element() throws.
         */
        private final Queue<Long> mTimesUs = new ArrayDeque<>();

        Samples(final long... timesUs) {
            for (final long timeUs : timesUs) {
                mTimesUs.add(timeUs);
            }
        }

        @Override public long getSampleTimeUs() { return mTimesUs.element(); }
        @Override public SampleMetadata readSampleData(@Nonnull final ByteBuffer buffer) {
            buffer.clear();
            // Four bytes are written, matching the size 4 passed to newSampleMetaData. The 2000
            // here is the value the first test expects back from getLastDecodedSampleBitrate.
            buffer.put(new byte[] {0, 0, 0, 1});
            return SampleMetadata.newSampleMetaData(4, mTimesUs.element(), 0, SampleType.VIDEO_SAMPLE, 2000, null);
        }
        @Override public void advance() { mTimesUs.remove(); }
        @Override public boolean hasNext() { return !mTimesUs.isEmpty(); }
        /**
         * This always returns true, so once the queue is empty the pipeline treats the stream as
         * ended.
         */
        @Override public boolean hasReadEndOfStream() { return true; }
        @Override public void flush() { mTimesUs.clear(); }
        @Override public void dispose() { }
        /**
         * The source never accepts new samples and submitSample ignores its argument, so the
         * samples are fixed at construction.
         */
        @Override public boolean hasCapacityForMoreSamples() { return false; }
        @Override public void submitSample(@Nonnull final SampleHolder sampleHolder) { }
        @Override public long getBufferedTimeUs() { return 0; }
        @Override public long getCapacityUs() { return 0; }
        @Override public long getBufferedBytes() { return 0; }
        @Override public long getCapacityBytes() { return 0; }
        @Override public long getLastSubmittedTimeInNanos() { return 0; }
    }

    /**
     * A new clock is made for each test method. The pipeline reads it, and only the test starts
     * it.
     */
    private final MediaClock mClock = new MediaClock();

    @Before
    public void addDecoder() {
        // Registers a decoder that claims video/avc up to 1920x1080 in flexible YUV420, so codec
        // selection for the 640x360 stream has a match.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MIME, 1920, 1080))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        // The two 1024 values are the shadow codec's input and output buffer sizes, large enough
        // for the 4-byte samples.
        final ShadowMediaCodec.CodecConfig passThrough =
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in));
        // Registering the decoder under both the MIME type and the codec name lets creation
        // succeed whichever key the pipeline asks for.
        ShadowMediaCodec.addDecoder(MIME, passThrough);
        ShadowMediaCodec.addDecoder("test.avc.decoder", passThrough);
    }

    private SyncMediaPipeline newPipeline(@Nonnull final MediaSource samples) throws Exception {
        final VideoResolution resolution = new VideoResolution(640, 360);
        final SyncMediaPipeline pipeline = new SyncMediaPipeline(samples, new MediaSystemSharedContext(), mClock,
                new MediaPipelineContext(), new AndroidVideoSurface(RuntimeEnvironment.getApplication()), false,
                new VideoConfig("avc1", resolution, resolution, null, false, false, 16 / 9.0), null);
        // The pipeline is configured before it is returned, so each test only needs to start the
        // clock and the pipeline.
        pipeline.configure(MediaFormat.createVideoFormat(MIME, 640, 360), null, null);
        return pipeline;
    }

    /**
     * Runs the task synchronously on the test thread, once per iteration, so every step finishes
     * before the next one starts.
     */
    private static void run(@Nonnull final MediaPipeline pipeline, @Nonnull final PipelineTaskType type, final int times)
            throws Exception {
        for (int i = 0; i < times; i++) {
            pipeline.executePipelineTask(type);
        }
    }

    @Test
    public void aFrameLaterThanTheSyncThresholdIsDroppedAndTheOthersReachTheEnd() throws Exception {
        // The clock stands at 300 ms; the sync threshold is 100 ms, so only the frame at 0 is too late.
        final SyncMediaPipeline pipeline = newPipeline(new Samples(0, 250_000, 330_000));
        // Against a clock at 300,000 µs, the frame at 0 is 300 ms late, the one at 250,000 is 50
        // ms late and the one at 330,000 is 30 ms early.
        mClock.start(300_000);
        pipeline.start();

        // Five feeds cover the three samples plus end of stream, with one to spare. Ten drains
        // empty the decoder's output.
        run(pipeline, PipelineTaskType.FEED, 5);
        run(pipeline, PipelineTaskType.DRAIN, 10);

        // Only the frame at 0 exceeds the 100 ms threshold. The frame at 250,000, 50 ms late, is
        // still rendered.
        assertEquals(1, pipeline.getTotalDroppedFrames());
        assertTrue(pipeline.hasRenderedEndOfStream());
        assertEquals(2000, pipeline.getLastDecodedSampleBitrate());
        pipeline.release();
    }

    @Test
    public void theNextBufferedTimeIsTheEarliestSampleNotYetRendered() throws Exception {
        final SyncMediaPipeline pipeline = newPipeline(new Samples(40_000, 80_000));
        // Even before anything is fed, the value is the source's first sample time, 40,000.
        assertEquals(40_000, pipeline.getNextBufferedPresentationTimeUs());
        // The clock starts exactly at the first frame's time, so no frame is late and none is
        // dropped.
        mClock.start(40_000);
        pipeline.start();

        run(pipeline, PipelineTaskType.FEED, 3);
        // Three feeds take both samples and end of stream, but nothing has been drained, so 40,000
        // is still unrendered.
        assertEquals(40_000, pipeline.getNextBufferedPresentationTimeUs());
        assertFalse(pipeline.hasRenderedEndOfStream());

        run(pipeline, PipelineTaskType.DRAIN, 10);
        // Once every frame is drained and rendered, Long.MAX_VALUE shows that nothing is left to
        // render.
        assertEquals(Long.MAX_VALUE, pipeline.getNextBufferedPresentationTimeUs());
        pipeline.release();
    }
}
