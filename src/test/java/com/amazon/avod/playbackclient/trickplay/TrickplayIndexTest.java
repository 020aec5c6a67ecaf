/*
 * Checks that TrickplayIndex, built from a TrickplayManifest of timecode-to-file entries, answers
 * a playback position with the tile whose timecode is the greatest one at or before it, and
 * reports the size of the tile images. Real PNG tiles are written into a temporary folder so the
 * index has files to open. The first test puts timecodes out of order, so its lookups only pass if
 * the index orders entries by timecode. The second test shows that a negative timecode is dropped
 * rather than covering early positions.
 */
package com.amazon.avod.playbackclient.trickplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.amazon.avod.playbackclient.trickplay.download.TrickplayManifest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Reading a trickplay index: tiles on disk, keyed by timecode, looked up by playback position.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TrickplayIndexTest {
    @Rule
    public final TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Writes a blank 64 by 36 RGB PNG under the given name in the per-test folder and returns its
     * absolute path, which is the value the index is expected to hand back; TemporaryFolder
     * deletes it after the test.
     */
    private String writeTile(final String name) throws IOException {
        final File tile = mFolder.newFile(name);
        ImageIO.write(new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), "png", tile);
        return tile.getAbsolutePath();
    }

    @Test
    public void imageShownIsTheLastTileAtOrBeforeThePosition() throws IOException {
        final String tile0 = writeTile("0.png");
        final String tile10 = writeTile("10000.png");
        final String tile20 = writeTile("20000.png");
        // Entries go in as 20000, 0, 10000, so the expected answers below only hold if the index
        // orders by timecode and not by insertion.
        final TrickplayManifest manifest = new TrickplayManifest.Builder()
                .putFileAtTimecode(20000, tile20)
                .putFileAtTimecode(0, tile0)
                .putFileAtTimecode(10000, tile10)
                .build();

        final TrickplayIndex index = new TrickplayIndex(manifest);

        assertEquals(tile0, index.getImageFileForTimecode(0));
        // Worked example: 9999 is below 10000, so the last tile at or before it is the one at 0.
        assertEquals(tile0, index.getImageFileForTimecode(9999));
        assertEquals(tile10, index.getImageFileForTimecode(10000));
        assertEquals(tile10, index.getImageFileForTimecode(15000));
        // A position far past the last tile (3600000) still maps to the final tile; there is no
        // upper cutoff.
        assertEquals(tile20, index.getImageFileForTimecode(3600000));
        // Before the first timecode there is no tile, and the lookup answers null rather than
        // throwing.
        assertNull(index.getImageFileForTimecode(-1));
        assertEquals(64, index.getImageDimensions().getWidth());
        assertEquals(36, index.getImageDimensions().getHeight());
    }

    @Test
    public void tilesWithNegativeTimecodesAreLeftOutOfTheIndex() throws IOException {
        final String early = writeTile("early.png");
        final String first = writeTile("first.png");
        final TrickplayManifest manifest = new TrickplayManifest.Builder()
                .putFileAtTimecode(-5000, early)
                .putFileAtTimecode(5000, first)
                .build();

        final TrickplayIndex index = new TrickplayIndex(manifest);

        // With the -5000 entry left out, position 0 comes before the first kept timecode of 5000
        // and gets null; had the entry been kept, 0 would have returned the early tile.
        assertNull(index.getImageFileForTimecode(0));
        assertEquals(first, index.getImageFileForTimecode(6000));
    }
}
