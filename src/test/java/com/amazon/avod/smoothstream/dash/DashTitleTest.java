package com.amazon.avod.smoothstream.dash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.Fragment;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.smoothstream.DashNativeLibrary;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The catalog's clear DASH title (stubs/standin/webservice/media/dash), read as the content layer reads it: the
 * manifest through DashManifestJni, the fMP4 segments through Mp4FragmentJni, on the AIVDash library as the media
 * system loads it.
 */
@RunWith(RobolectricTestRunner.class)
public class DashTitleTest {
    private static final Path MEDIA = Paths.get("stubs", "standin", "webservice", "media", "dash");
    private static final String MANIFEST_URL = "http://127.0.0.1:8080/media/dash/manifest.mpd";

    private PlaybackNativeLibrariesLoader mLoader;

    @Before
    public void setUp() {
        final MediaSystemSharedContext sharedContext = new MediaSystemSharedContext() {
            @Override
            public Context getAppContext() {
                return RuntimeEnvironment.getApplication();
            }

            @Override
            public ExecutorService getExecutorService() {
                return MoreExecutors.newDirectExecutorService();
            }
        };
        mLoader = new PlaybackNativeLibrariesLoader(sharedContext);
        mLoader.loadLibrariesAsync(ImmutableSet.<LoadableNativeLibrary>of(new DashNativeLibrary()));
    }

    private static ByteBuffer read(final String name) throws IOException {
        final byte[] bytes = Files.readAllBytes(MEDIA.resolve(name));
        final ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes).flip();
        return buffer;
    }

    @Test
    public void theManifestGivesOneVideoAndAnAudioStreamALanguageWhoseChunksAreTheSegmentFiles() throws Exception {
        final DashManifest manifest = (DashManifest) new DashManifestJni(mLoader).parse(
                ByteBuffer.wrap(Files.readAllBytes(MEDIA.resolve("manifest.mpd"))), DrmScheme.WIDEVINE);

        assertEquals(3, manifest.getNumStreams());
        assertFalse(manifest.isDynamic());
        assertFalse(manifest.isEncrypted());
        final StreamIndex video = manifest.getVideoStream();
        final StreamIndex english = manifest.getStreams().get(1);
        final StreamIndex german = manifest.getStreams().get(2);
        assertEquals(StreamType.AUDIO, english.getType());
        assertEquals("en", english.getLanguage());
        assertEquals("de", german.getLanguage());

        // Three 2 s chunks, as the SegmentTimeline's repeat says; the file names count from the startNumber, 1.
        assertEquals(3, video.getNumChunks());
        assertEquals(TimeUnit.SECONDS.toNanos(4), video.getChunkTimeInNanos(2));
        assertEquals(TimeUnit.SECONDS.toNanos(2), video.getChunkDurationInNanos(1));
        assertTrue(video.isLastPlayableChunk(2));
        assertEquals("http://127.0.0.1:8080/media/dash/chunk-0-00002.m4s",
                video.getUrl(MANIFEST_URL, video.getQualityLevel(1, 0), 1));
        // The manifest carries no codec data: the video's comes from its init segment; AAC needs none.
        assertTrue(video.requiresInitFragments());
        assertFalse(german.requiresInitFragments());
        assertEquals("http://127.0.0.1:8080/media/dash/init-0.mp4",
                video.getInitUrl(MANIFEST_URL, video.getQualityLevel(0, 0), 0));
        assertEquals("http://127.0.0.1:8080/media/dash/chunk-2-00001.m4s",
                german.getUrl(MANIFEST_URL, german.getQualityLevel(0, 0), 0));
        // The audio's chunks follow their own timeline: the first is 95232 samples at 48 kHz.
        assertEquals(TimeUnit.MICROSECONDS.toNanos(1_984_000), german.getChunkTimeInNanos(1));
        manifest.release();
    }

    @Test
    public void aSegmentsSamplesAreReadFromItsBoxesAndTheCodecDataFromTheInitSegment() throws Exception {
        final Mp4FragmentJni fragmentJni = new Mp4FragmentJni(mLoader);

        final Fragment init = fragmentJni.parse(read("init-0.mp4"), false, 0, false);
        // SPS (NAL type 7) and PPS (8) of avcC, each behind a start code.
        final String codecData = init.getCodecPrivateData();
        assertTrue(codecData, codecData.startsWith("0000000167"));
        assertTrue(codecData, codecData.contains("0000000168"));

        final ByteBuffer segment = read("chunk-0-00002.m4s");
        final Fragment fragment = fragmentJni.parse(segment, false, 0, false);
        assertEquals(48, fragment.getSampleCount());
        // tfdt: 2 s at the track's 12288 Hz; sample times count from the fragment's start, 512 a frame at 24 fps.
        assertEquals(24576, fragment.getFragmentPresentationTime());
        assertEquals(512, fragment.getSampleDuration(5));
        assertEquals(5 * 512, fragment.getPresentationTime(5));
        // Each sample's bytes are length-prefixed NAL units filling exactly its trun size.
        long total = 0;
        for (int sample = 0; sample < fragment.getSampleCount(); sample++) {
            final ByteBuffer data = fragment.getSampleData(sample);
            assertEquals(fragment.getSampleSize(sample), data.remaining());
            int nals = 0;
            while (data.remaining() > 4) {
                nals += 4 + data.getInt();
                data.position(nals);
            }
            assertEquals(fragment.getSampleSize(sample), nals);
            total += fragment.getSampleSize(sample);
        }
        // The samples fill the mdat that follows the 24-byte styp, 52-byte sidx and 296-byte moof.
        assertEquals(segment.limit() - 24 - 52 - 296 - 8, total);
    }

    @Test(expected = ContentException.class)
    public void aTruncatedSegmentIsRefused() throws Exception {
        final ByteBuffer segment = read("chunk-1-00001.m4s");
        segment.limit(segment.limit() - 100);
        new Mp4FragmentJni(mLoader).parse(segment.slice(), false, 0, false);
    }
}
