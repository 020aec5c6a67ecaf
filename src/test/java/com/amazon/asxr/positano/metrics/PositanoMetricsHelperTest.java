/*
 * Builds a PositanoMetricsHelper on the Android metrics factory for one marketplace id, records
 * one counter and one high-priority timer, then reads the two records the factory wrote under the
 * log tag DeviceMetrics, in the order they were recorded.
 */
package com.amazon.asxr.positano.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.client.metrics.common.AndroidMetricsFactoryImpl;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Unity's counters and timers are recorded under the app's program for the marketplace, with their priority. */
@RunWith(RobolectricTestRunner.class)
public class PositanoMetricsHelperTest {
    @Test
    public void countersAndTimersAreRecordedPerMarketplaceWithTheirPriority() {
        final PositanoMetricsHelper helper = PositanoMetricsHelper.create(
                AndroidMetricsFactoryImpl.getInstance(RuntimeEnvironment.getApplication()), "A1PA6795UKMFR9");

        helper.recordCounter("Browse", "TitlesShown", 3);
        helper.recordTimerHighPriority("Playback", "LoadMillis", 1250);

        // Robolectric's ShadowLog keeps these records, so index 0 is the counter and index 1 is
        // the timer.
        final List<ShadowLog.LogItem> records = ShadowLog.getLogsForTag("DeviceMetrics");
        assertEquals(2, records.size());
        final String counter = records.get(0).msg;
        final String timer = records.get(1).msg;
        // A counter recorded without the high-priority call gets NORMAL; the program is
        // PositanoAndroidClient_ plus the marketplace id, and the component follows after a slash.
        assertTrue(counter, counter.startsWith("[NORMAL ANONYMOUS "));
        assertTrue(counter, counter.contains("PositanoAndroidClient_A1PA6795UKMFR9/Browse counters={TitlesShown=3.0}"));
        assertTrue(timer, timer.startsWith("[HIGH ANONYMOUS "));
        assertTrue(timer, timer.contains("PositanoAndroidClient_A1PA6795UKMFR9/Playback counters={} timers={LoadMillis=1250.0}"));
    }
}
