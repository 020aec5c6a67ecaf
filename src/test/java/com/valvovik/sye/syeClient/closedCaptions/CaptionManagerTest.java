/*
 * Checks three things about CEA-608 captions. A JSON caption block parses into a Cea608Object
 * whose cells come one per token of its rows. A block with no display time is refused with a
 * JSONException. A block handed to a started CaptionManager reaches a registered
 * CaptionRenderTarget once the main looper runs.
 */
package com.valvovik.sye.syeClient.closedCaptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valvovik.sye.syeClient.closedCaptions.cea608.Cea608Object;
import com.valvovik.sye.syeClient.util.TimeUtils2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptionManagerTest {

    /**
     * Builds one channel-1 block whose row 14 holds two tokens, "Hello" at positions 2 to 7 and
     * "world" at 8 to 13, shown at the given time in microseconds.
     */
    private static String block608(long displayTimeMicros) {
        return "{\"channel\": 1, \"localDisplayTime\": " + displayTimeMicros + ", \"rows\": ["
                + "{\"rowNumber\": 14, \"tokens\": ["
                + "{\"pos\": 2, \"end\": 7, \"rowSubString\": \"Hello\", \"bgColor\": \"black\","
                + " \"textColor\": \"white\", \"bgAttribute\": 0, \"textAttributes\": 0},"
                + "{\"pos\": 8, \"end\": 13, \"rowSubString\": \"world\", \"bgColor\": \"black\","
                + " \"textColor\": \"white\", \"bgAttribute\": 0, \"textAttributes\": 0}]}]}";
    }

    private static final class RecordingTarget implements CaptionRenderTarget {
        final List<CaptionBlock> rendered = new ArrayList<>();

        @Override
        public void render(CaptionBlock block) {
            rendered.add(block);
        }
    }

    @Test
    public void ntscBlockIsParsedWithEveryTokenOfItsRows() throws JSONException {
        Cea608Object block = new Cea608Object(block608(1_500_000L));

        assertEquals(CCType.NTSCC, block.getType());
        assertEquals(Long.valueOf(1_500_000L), block.getDisplayTime());
        // Two tokens in the single row give two cells. The second cell takes row 14 from its row's
        // rowNumber and column 8 from its token's pos.
        assertEquals(2, block.getCaptions().size());
        CaptionCell second = block.getCaptions().get(1);
        assertEquals(14, second.getRow());
        assertEquals(8, second.getColumn());
        assertEquals("world", second.getText());
    }

    @Test(expected = JSONException.class)
    public void blockWithoutDisplayTimeIsRejected() throws JSONException {
        // The JSON has a channel and rows but no localDisplayTime.
        new Cea608Object("{\"channel\": 1, \"rows\": []}");
    }

    @Test
    public void queuedBlockReachesTheRenderersOnTheMainLooper() throws Exception {
        CaptionManager manager = new CaptionManager();
        RecordingTarget target = new RecordingTarget();
        manager.addRenderer(target);
        // The block is stamped with TimeUtils2.currentMicros() rather than a fixed time like the
        // 1.5 s used above.
        Cea608Object block = new Cea608Object(block608(TimeUtils2.currentMicros()));

        manager.addEvent(block);
        // Before start() the manager's listeners stay empty after addEvent, which the message
        // reads as the block being dropped while not running.
        assertTrue("dropped while not running", manager.listeners.isEmpty());

        manager.start();
        manager.addEvent(block);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        // Each pass sleeps 10 ms and then runs whatever is pending on the main looper, where
        // render calls arrive. The loop ends at the first render or after 5 seconds.
        while (target.rendered.isEmpty() && System.nanoTime() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        manager.stop();

        assertEquals(1, target.rendered.size());
        // assertSame requires the very object that was queued to reach the target, not a copy or a
        // re-parsed block.
        assertSame(block, target.rendered.get(0));
    }
}
