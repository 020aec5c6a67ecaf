package com.amazon.avod.media.playback.pipeline;

import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;

import com.amazon.avod.media.playback.MediaDefaultConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.ByteBuffer;
import java.time.Duration;

/** The audio sink tells how much audio has played, as the media clock follows it. */
@RunWith(RobolectricTestRunner.class)
public class AudioTrackSinkTest {
    @Test
    public void aFlushKeepsTheAudioPlayedBeforeIt() throws Exception {
        final AudioTrackSink sink = new AudioTrackSink(MediaDefaultConfiguration.getInstance(), null);
        sink.configure(MediaFormat.createAudioFormat("audio/raw", 48_000, 2));
        sink.play();
        // One second of 16-bit stereo audio, of which half a second plays before the flush.
        sink.write(ByteBuffer.allocateDirect(48_000 * 4), 0);
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));

        sink.flush();

        assertEquals(500_000, sink.getElapsedTimeUs());
        sink.release();
    }
}
