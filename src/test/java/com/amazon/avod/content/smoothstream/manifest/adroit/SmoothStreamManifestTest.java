/*
 * Reads the WrittenManifest of ten two-second chunks through SmoothStreamManifest and checks the
 * results. The tests cover which stream is video, how quality levels sort, how chunk times convert
 * from 100 ns units to nanoseconds, and how a time maps to a chunk. They also cover how a fragment
 * URL is filled in and how a resolution cap limits the closest bitrate.
 */
package com.amazon.avod.content.smoothstream.manifest.adroit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.media.VideoResolution;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A written smooth streaming manifest, read as the content layer reads it: its stream indexes,
 * their quality levels, chunk times and fragment URLs.
 */
public class SmoothStreamManifestTest {
    /**
     * Ten chunks of 2 s each, so the stream lasts 20 s.
     */
    private final SmoothStreamManifest mManifest = WrittenManifest.newSmoothStreamManifest(10);

    @Test
    public void streamIndexesAreFoundAndTheirQualityLevelsSortAscendingByBitrate() {
        final StreamIndex video = mManifest.getVideoStream();

        assertEquals(2, mManifest.getNumStreams());
        assertEquals(1, video.getIndex());
        assertEquals(StreamType.VIDEO, video.getType());
        // The highest video level is the 3 Mbps level at 1920 by 1080.
        final QualityLevel highest = mManifest.getHighestVideoQualityLevel();
        assertEquals(3_000_000, highest.getBitrate());
        assertEquals(1920, ((VideoQualityLevel) highest).getMaxWidth());

        // The audio levels are listed 128 then 64 kbps: sorted ascending, while lookups by index
        // keep the manifest's order.
        final StreamIndex audio = mManifest.getStreams().get(0);
        assertTrue(audio.isAudio());
        final QualityLevel[] sorted = audio.getSortedQualityLevels(0);
        assertArrayEquals(new int[] {64_000, 128_000}, new int[] {sorted[0].getBitrate(), sorted[1].getBitrate()});
        assertEquals(128_000, audio.getQualityLevel(0, 0).getBitrate());
    }

    @Test
    public void chunkTimesAreReadInNanosecondsAndFragmentUrlsFilledIn() {
        final StreamIndex video = mManifest.getVideoStream();

        assertEquals(10, video.getNumChunks());
        // Chunk 3 starts at 3 × 2 s = 6 s.
        assertEquals(TimeUnit.SECONDS.toNanos(6), video.getChunkTimeInNanos(3));
        assertEquals(TimeUnit.SECONDS.toNanos(2), video.getChunkDurationInNanos(3));
        // Ten chunks × 2 s = 20 s.
        assertEquals(TimeUnit.SECONDS.toNanos(20), video.getStreamDurationInNanos());
        // 5.5 s lies in the third chunk, [4 s, 6 s); a time on a boundary belongs to the later chunk.
        assertEquals(2, video.getChunkIndexFromNanos(TimeUnit.MILLISECONDS.toNanos(5_500)));
        assertEquals(3, video.getChunkIndexFromNanos(TimeUnit.SECONDS.toNanos(6)));

        // Quality index 1 of the video stream is 1.5 Mbps. Chunk 2 starts at 4 s, which is
        // 40,000,000 in 100 ns units, and that value fills {start time}. The query string after
        // Manifest is dropped from the base URL.
        final QualityLevel level = video.getQualityLevel(0, 1);
        assertEquals("http://cdn.test/title.ism/QualityLevels(1500000)/Fragments(video=40000000)",
                video.getUrl("http://cdn.test/title.ism/Manifest?token=1", level, 2));
    }

    @Test
    public void theClosestQualityLevelStaysWithinAResolutionCap() {
        final StreamIndex video = mManifest.getVideoStream();

        // With no cap, 2.6 Mbps is closest to 3 Mbps (0.4 Mbps away against 1.1 Mbps). A 1280 by
        // 720 cap rules out 1920 by 1080 and leaves 1.5 Mbps; at 854 by 480 only 640 by 360 fits,
        // which gives 500 kbps.
        assertEquals(3_000_000, video.getClosestQualityLevel(0, 2_600_000).getBitrate());
        assertEquals(1_500_000, video.getClosestQualityLevelWithResolutionCap(0, 2_600_000,
                new VideoResolution(1280, 720)).getBitrate());
        assertEquals(500_000, video.getClosestQualityLevelWithResolutionCap(0, 2_600_000,
                new VideoResolution(854, 480)).getBitrate());
    }

    @Test
    public void theResolutionCapStepsDownInBitrateWhenTheManifestListsTheHighestLevelFirst() {
        // The same levels, listed highest first. The capped result is still 1.5 Mbps, so it must
        // not depend on the order in the manifest.
        final StreamIndex video = WrittenManifest.newSmoothStreamManifestWithVideoLevelsDescending(10).getVideoStream();

        assertEquals(1_500_000, video.getClosestQualityLevelWithResolutionCap(0, 2_600_000,
                new VideoResolution(1280, 720)).getBitrate());
    }
}
