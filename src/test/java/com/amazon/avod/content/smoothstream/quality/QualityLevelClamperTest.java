/*
 * Tests QualityLevelClamper and VideoResolutionFilter over a manifest proxy whose only answer is a
 * 16:9 video stream with four levels, from 300 kbps to 6 Mbps. Each clamper allows 500 kbps to 3
 * Mbps and at most 720 lines, so only SD (900 kbps, 540 lines) and HD (2.5 Mbps, 720 lines) are
 * playable. Both proxies throw UnsupportedOperationException for any method they do not list.
 */
package com.amazon.avod.content.smoothstream.quality;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.media.VideoResolution;
import com.google.common.collect.Range;

import org.junit.Test;

import java.lang.reflect.Proxy;

/**
 * Bitrate selection within the ranges the device and the server allow: a proposed video quality
 * above the ranges is lowered to the highest playable one, one below raised to the lowest, and
 * only the resolutions of playable qualities are offered.
 */
public class QualityLevelClamperTest {
    private static final VideoQualityLevel SD_LOW = new TestVideoQualityLevel(300_000, 480, 270);
    private static final VideoQualityLevel SD = new TestVideoQualityLevel(900_000, 960, 540);
    private static final VideoQualityLevel HD = new TestVideoQualityLevel(2_500_000, 1280, 720);
    private static final VideoQualityLevel FULL_HD = new TestVideoQualityLevel(6_000_000, 1920, 1080);
    /**
     * In ascending order of bitrate, which is what the stream proxy returns from
     * getSortedQualityLevels.
     */
    private static final QualityLevel[] SORTED_LEVELS = {SD_LOW, SD, HD, FULL_HD};

    /** A 16:9 video stream whose chunks all come at the four levels above. */
    private static final StreamIndex VIDEO_STREAM = (StreamIndex) Proxy.newProxyInstance(
            StreamIndex.class.getClassLoader(), new Class<?>[] {StreamIndex.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getSortedQualityLevels": return SORTED_LEVELS;
                    case "getDisplayAspectRatio": return 16.0 / 9.0;
                    case "isVideo": return true;
                    default: throw new UnsupportedOperationException(method.getName());
                }
            });

    private static final Manifest MANIFEST = (Manifest) Proxy.newProxyInstance(
            Manifest.class.getClassLoader(), new Class<?>[] {Manifest.class}, (proxy, method, args) -> {
                if (method.getName().equals("getVideoStream")) {
                    return VIDEO_STREAM;
                }
                throw new UnsupportedOperationException(method.getName());
            });

    /**
     * SD_LOW falls below the bitrate range, and FULL_HD lies above both the bitrate range and the
     * 720-line limit.
     */
    private static QualityLevelClamper newClamper() {
        // From 500 kbps to 3 Mbps, any width, at most 720 lines.
        return new QualityLevelClamper(MANIFEST, Range.closed(500_000, 3_000_000),
                Range.closed(0, Integer.MAX_VALUE), Range.closed(0, 720));
    }

    @Test
    public void proposedQualitiesOutsideTheRangesAreClampedToThePlayableOnes() {
        final QualityLevelClamper clamper = newClamper();

        // FULL_HD is lowered to HD, the highest playable level, and SD_LOW is raised to SD, the
        // lowest. A level that is already playable comes back as the same object.
        assertSame(HD, clamper.clampQualityLevel(FULL_HD));
        assertSame(SD, clamper.clampQualityLevel(SD_LOW));
        assertSame(SD, clamper.clampQualityLevel(SD));
        assertSame(HD, clamper.getHighestPlayableQuality());
        assertSame(SD, clamper.getLowestPlayableQuality());
    }

    @Test
    public void onlyTheResolutionsOfPlayableQualitiesAreOffered() {
        // The filter gets the same clamper and stream and is asked for its resolutions at 0.
        final VideoResolution[] resolutions = new VideoResolutionFilter(newClamper(), VIDEO_STREAM).getResolutions(0);

        // Only SD and HD pass, in ascending order: 960 wide and then 1280 wide.
        assertEquals(2, resolutions.length);
        assertArrayEquals(new int[] {960, 1280}, new int[] {resolutions[0].getWidth(), resolutions[1].getWidth()});
        assertEquals(720, resolutions[1].getHeight());
    }

    /**
     * A fixed H264 level at 30 fps with a time scale of 100 ns ticks. isHD is true from 720 lines
     * up, so it is true for HD and FULL_HD.
     */
    private static final class TestVideoQualityLevel implements VideoQualityLevel {
        private final int mBitrate;
        private final int mMaxWidth;
        private final int mMaxHeight;

        TestVideoQualityLevel(final int bitrate, final int maxWidth, final int maxHeight) {
            mBitrate = bitrate;
            mMaxWidth = maxWidth;
            mMaxHeight = maxHeight;
        }

        @Override
        public int getBitrate() {
            return mBitrate;
        }

        @Override
        public String getCodecData() {
            return "";
        }

        @Override
        public String getFourCC() {
            return "H264";
        }

        @Override
        public float getFrameRate() {
            return 30;
        }

        @Override
        public int getNalUnitlengthField() {
            return 4;
        }

        @Override
        public long getTimeScale() {
            return 10_000_000L;
        }

        @Override
        public int getMaxHeight() {
            return mMaxHeight;
        }

        @Override
        public int getMaxWidth() {
            return mMaxWidth;
        }

        @Override
        public boolean isHD() {
            return mMaxHeight >= 720;
        }
    }
}
