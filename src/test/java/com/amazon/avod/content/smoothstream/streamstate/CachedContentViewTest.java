/*
 * Tests CachedContentView, which holds stored chunk indexes and hands them back as closed ranges,
 * each belonging to one quality level. Chunks of one quality that touch merge into a single range,
 * and removing a chunk splits its range in two. restrictToQuality drops everything above the given
 * quality from a given chunk on and returns what it dropped.
 */
package com.amazon.avod.content.smoothstream.streamstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;

import org.junit.Test;

/**
 * The view of the fragments a stream has stored: adding fragments, evicting one, and evicting
 * those above a quality once the quality is restricted.
 */
public class CachedContentViewTest {
    private static final QualityLevel LOW = new TestQualityLevel(500_000);
    private static final QualityLevel HIGH = new TestQualityLevel(3_000_000);

    @Test
    public void adjacentFragmentsOfOneQualityFormOneRange() {
        final CachedContentView view = new CachedContentView();
        // Chunk 5 is added before chunk 4; adding 4 fills the gap, so 3 to 5 becomes one range.
        view.add(3, LOW);
        view.add(5, LOW);
        view.add(4, LOW);

        assertEquals(Range.closed(3, 5), view.findContainingRange(4).getValue());
        assertEquals(3, view.getMin());
        assertEquals(5, view.getMax());
    }

    @Test
    public void evictingAFragmentSplitsItsRange() {
        final CachedContentView view = new CachedContentView();
        for (int chunk = 3; chunk <= 8; chunk++) {
            view.add(chunk, LOW);
        }

        // Removing chunk 5 from 3 to 8 leaves the ranges 3 to 4 and 6 to 8.
        view.remove(5);

        assertFalse(view.contains(5));
        assertEquals(Range.closed(3, 4), view.findContainingRange(4).getValue());
        assertEquals(Range.closed(6, 8), view.findContainingRange(6).getValue());
    }

    @Test
    public void restrictingTheQualityEvictsHigherFragmentsFromTheGivenChunkOn() {
        final CachedContentView view = new CachedContentView();
        view.add(0, LOW);
        view.add(1, LOW);
        for (int chunk = 2; chunk <= 9; chunk++) {
            view.add(chunk, HIGH);
        }

        // The HIGH chunks 2 to 9 are above LOW. From chunk 5 on they are evicted as the single
        // range 5 to 9, while chunks 2 to 4 stay, though they are HIGH, because they come before
        // chunk 5.
        final ImmutableList<CachedContentView.EntryTuple> evicted = view.restrictToQuality(LOW, 5);

        assertEquals(1, evicted.size());
        assertEquals(Range.closed(5, 9), evicted.get(0).getValue());
        assertTrue(view.contains(1));
        assertTrue(view.contains(4));
        assertFalse(view.contains(5));
        // After the eviction, the highest chunk left is 4.
        assertEquals(4, view.getMax());
    }

    /**
     * A quality level of the given bitrate; the view compares levels by bitrate only.
     */
    private static final class TestQualityLevel implements QualityLevel {
        private final int mBitrate;

        TestQualityLevel(final int bitrate) {
            mBitrate = bitrate;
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
            return 0;
        }

        @Override
        public int getNalUnitlengthField() {
            return 4;
        }

        @Override
        public long getTimeScale() {
            return 10_000_000L;
        }
    }
}
