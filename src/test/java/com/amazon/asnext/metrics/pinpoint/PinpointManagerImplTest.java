/*
 * Drives PinpointManagerImpl's static calls in the order Unity makes them: init, startSession,
 * recordEvent, stopSession. What was kept is read back from Robolectric's captured log under the
 * AnalyticsClient tag. The session's start and stop appear as events of their own, _session.start
 * and _session.stop, around the recorded event, each logged with its attribute and metric maps.
 */
package com.amazon.asnext.metrics.pinpoint;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Unity's analytics: once initialized, a session and the events recorded in it are kept on the device. */
@RunWith(RobolectricTestRunner.class)
public class PinpointManagerImplTest {
    @Test
    public void aSessionAndItsEventAreKeptWithTheirAttributesAndMetrics() {
        // init comes before any session or event call.
        PinpointManagerImpl.init(RuntimeEnvironment.getApplication(), "positano-test", "us-east-1:pool");

        PinpointManagerImpl.startSession();
        PinpointManagerImpl.recordEvent("TitleSelected", ImmutableMap.of("titleId", "B0EXAMPLE1"),
                ImmutableMap.of("row", 2.0));
        PinpointManagerImpl.stopSession();

        final List<String> kept = new ArrayList<>();
        for (final ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsClient")) {
            kept.add(item.msg);
        }
        // Exactly three entries: the tag logged nothing beyond the session's start, the event and
        // the session's stop.
        assertEquals(3, kept.size());
        assertEquals("Kept on the device: _session.start attributes={} metrics={}", kept.get(0));
        assertEquals("Kept on the device: TitleSelected attributes={titleId=B0EXAMPLE1} metrics={row=2.0}", kept.get(1));
        assertEquals("Kept on the device: _session.stop attributes={} metrics={}", kept.get(2));
    }
}
