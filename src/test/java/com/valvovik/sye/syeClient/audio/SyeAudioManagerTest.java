package com.valvovik.sye.syeClient.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.Looper;

import com.valvovik.sye.syeClient.generated.AudioFrame;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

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
    private static final long TRACK_ID = 7;

    private final CountDownLatch mWritten = new CountDownLatch(1);
    private final AtomicReference<byte[]> mWrittenData = new AtomicReference<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener mAudioListener =
            (track, audioData, format) -> {
                if (mWrittenData.compareAndSet(null, audioData.clone())) {
                    mWritten.countDown();
                }
            };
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

    private static ISyeAudioTrack aacStereoTrack() {
        return new ISyeAudioTrack() {
            @Override public int getTsStreamType() { return 15; }
            @Override public String getMimeType() { return MediaFormat.MIMETYPE_AUDIO_AAC; }
            @Override public String getCodecName() { return "AAC"; }
            @Override public int getNumChannels() { return 2; }
            @Override public int getBitrate() { return 128_000; }
            @Override public int getSampleRate() { return 48_000; }
            @Override public String getLanguage() { return "en"; }
            @Override public long getTrackId() { return TRACK_ID; }
        };
    }

    private static AudioFrame aacFrame(final long localTimeMicros) {
        return AudioFrame.parse("{\"codec\": 1, \"trackId\": " + TRACK_ID + ", \"localTimeMicros\": " + localTimeMicros
                + ", \"presentationDelayMicros\": 0, \"data\": 0}", new byte[][] {samplePayload()});
    }

    private static byte[] samplePayload() {
        // 20 ms of 48 kHz 16-bit stereo.
        final byte[] data = new byte[3840];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        return data;
    }

    @Test
    public void sampleQueuedBeforeTheTrackStartsIsDecodedAndPlayedOnItsTrack() throws Exception {
        // The sample arrives before any decoder exists, due 3 s from now on the local clock (samples
        // whose time has passed when they come out of the decoder are dropped).
        mManager.queueSample(aacFrame(System.nanoTime() / 1000 + 3_000_000));

        // The track change starts the decoder on the main looper; it takes over the held sample.
        mManager.onAudioTrackChange(null, aacStereoTrack());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue("the held sample never reached the audio track", mWritten.await(15, TimeUnit.SECONDS));
        assertArrayEquals(samplePayload(), mWrittenData.get());
    }
}
