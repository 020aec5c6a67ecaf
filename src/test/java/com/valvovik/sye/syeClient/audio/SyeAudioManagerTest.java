package com.valvovik.sye.syeClient.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.Looper;

import com.valvovik.sye.syeClient.generated.AudioFrame;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class SyeAudioManagerTest {
    /**
     * Samples whose time has passed when they come out of the decoder are dropped, so the samples
     * here are due well after the decoders can have started.
     */
    private static final long LEAD_MICROS = 3_000_000;

    private final BlockingQueue<byte[]> mWritten = new LinkedBlockingQueue<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener mAudioListener =
            (track, audioData, format) -> mWritten.add(audioData.clone());
    private SyeAudioManager mManager;

    @Before
    public void setUp() {
        // A decoder that hands its input on unchanged, standing in for the device's AAC decoder.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        ShadowAudioTrack.addAudioDataListener(mAudioListener);
        final Context context = RuntimeEnvironment.getApplication();
        mManager = new SyeAudioManager((AudioManager) context.getSystemService(Context.AUDIO_SERVICE), 1);
    }

    @After
    public void tearDown() {
        mManager.stopAudio();
        ShadowAudioTrack.removeAudioDataListener(mAudioListener);
        ShadowMediaCodec.clearCodecs();
    }

    private static ISyeAudioTrack aacStereoTrack(final long trackId) {
        return stereoTrack(trackId, "AAC");
    }

    private static ISyeAudioTrack stereoTrack(final long trackId, final String codecName) {
        return new ISyeAudioTrack() {
            @Override public int getTsStreamType() { return 15; }
            @Override public String getMimeType() { return MediaFormat.MIMETYPE_AUDIO_AAC; }
            @Override public String getCodecName() { return codecName; }
            @Override public int getNumChannels() { return 2; }
            @Override public int getBitrate() { return 128_000; }
            @Override public int getSampleRate() { return 48_000; }
            @Override public String getLanguage() { return "en"; }
            @Override public long getTrackId() { return trackId; }
        };
    }

    private static AudioFrame aacFrame(final long trackId, final byte[] payload) {
        final long dueMicros = System.nanoTime() / 1000 + LEAD_MICROS;
        return AudioFrame.parse("{\"codec\": 1, \"trackId\": " + trackId + ", \"localTimeMicros\": " + dueMicros
                + ", \"presentationDelayMicros\": 0, \"data\": 0}", new byte[][] {payload});
    }

    /**
     * 20 ms of 48 kHz 16-bit stereo.
     */
    private static byte[] payload(final int seed) {
        final byte[] data = new byte[3840];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i + seed);
        }
        return data;
    }

    /**
     * Runs the main looper, where decoders are started, until the next buffer reaches an audio
     * track.
     */
    private byte[] nextWrittenBuffer() throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 15_000;
        byte[] written = null;
        while (written == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            written = mWritten.poll(50, TimeUnit.MILLISECONDS);
        }
        assertNotNull("no audio reached an audio track", written);
        return written;
    }

    @Test
    public void sampleQueuedBeforeTheTrackStartsIsDecodedAndPlayedOnItsTrack() throws Exception {
        // The sample arrives before any decoder exists; the track change starts the decoder, which
        // takes over the held sample.
        mManager.queueSample(aacFrame(7, payload(0)));
        mManager.onAudioTrackChange(null, aacStereoTrack(7));

        assertArrayEquals(payload(0), nextWrittenBuffer());
    }

    @Test
    public void trackChangeFinishesTheRunningTrackThenPlaysTheNewOne() throws Exception {
        mManager.onAudioTrackChange(null, aacStereoTrack(7));
        mManager.queueSample(aacFrame(7, payload(0)));
        assertArrayEquals(payload(0), nextWrittenBuffer());

        // The new track's sample has no decoder yet and is held until the old track has ended.
        mManager.queueSample(aacFrame(8, payload(1)));
        mManager.onAudioTrackChange(aacStereoTrack(7), aacStereoTrack(8));

        assertArrayEquals(payload(1), nextWrittenBuffer());
    }

    @Test
    public void aTrackWhoseAudioCannotStartLeavesTheMainThreadRunning() {
        // No decoder is registered for AC-3's pass-through format, so starting the track fails.
        mManager.onAudioTrackChange(null, stereoTrack(7, "AC3"));

        shadowOf(Looper.getMainLooper()).idle();
    }
}
