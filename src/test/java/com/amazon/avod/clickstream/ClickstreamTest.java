/*
 * Checks the clickstream reporting path: a reported page hit must become one CLSM event in the
 * event database. That event carries the session id, ref marker, hit type and page type. A second
 * test checks that a page reporter keeps a sub-page it moved to across a pause and resume. Setup
 * initializes the storage and session singletons once per process. It resets the event manager and
 * clickstream before each test, so each test starts from an empty queue.
 */
package com.amazon.avod.clickstream;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import com.amazon.asxr.positano.videoplayer.NoOpSDCardStorageUtils;
import com.amazon.avod.acos.PlatformStorageFactory;
import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.client.activity.clickstream.ActivityPageHitReporter;
import com.amazon.avod.clickstream.page.PageInfo;
import com.amazon.avod.clickstream.page.PageInfoBuilder;
import com.amazon.avod.clickstream.page.PageType;
import com.amazon.avod.clickstream.page.SubPageType;
import com.amazon.avod.events.DBEventPersistance;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.events.EventQueryRequestBuilder;
import com.amazon.avod.events.EventType;
import com.amazon.avod.session.SessionManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A page hit reported through clickstream becomes a clickstream event in the event queue, carrying
 * its page and its ref marker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ClickstreamTest {
    /**
     * Passed to each singleton and to the event database read in the first test.
     */
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // These singletons live for the whole process; a repeat initialize throws
        // IllegalStateException, which is ignored.
        try {
            StorageHelper.getInstance().initialize(mApp, PlatformStorageFactory.createNonSharedStorage(mApp),
                    new NoOpSDCardStorageUtils());
        } catch (final IllegalStateException alreadyInitialized) {
            // initialized earlier in this process
        }
        try {
            SessionManager.getInstance().initialize(mApp);
        } catch (final IllegalStateException alreadyInitialized) {
            // initialized earlier in this process
        }
        // The event manager is reset, given its dependencies, initialized and then emptied, so the
        // later check for exactly one event isn't inflated by earlier tests.
        EventManager.resetInstance();
        EventManager.getInstance().setInitializationDependencies(mApp);
        EventManager.getInstance().initialize();
        EventManager.getInstance().cleanUpEvents();
        // Clickstream is rebuilt after the event manager is ready.
        Clickstream.resetInstance();
        Clickstream.getInstance().initialize(mApp);
    }

    @Test
    public void aPageHitIsQueuedAsAClickstreamEventWithItsRefMarker() throws Exception {
        Clickstream.newEvent()
                .withPageInfo(PageInfoBuilder.newBuilder(PageType.DETAIL).build())
                .withRefMarker("atv_dp_play")
                .withHitType(HitType.PAGE_HIT)
                .withDeviceOrientation(DeviceOrientation.HORIZONTAL)
                .withSessionId("session-1")
                .report();

        // The event is read straight from the database with a query for CLSM events only.
        final DBEventPersistance persistence = new DBEventPersistance(mApp);
        final long deadline = System.currentTimeMillis() + 10_000L;
        List<EventData> events;
        // The event appears only after report() returns, so the database is polled every 50 ms for
        // at most 10 s.
        do {
            Thread.sleep(50);
            events = persistence.getEvents(EventQueryRequestBuilder.start().addTypeMatch(EventType.CLSM).build());
        } while (events.isEmpty() && System.currentTimeMillis() < deadline);

        // If the deadline passes with nothing stored, the empty list fails here.
        assertEquals(1, events.size());
        final EventData event = events.get(0);
        assertEquals("session-1", event.getSessionId());
        final JSONObject body = new JSONObject(event.getBody());
        assertEquals("atv_dp_play", body.getString("refMarker"));
        assertEquals("pageHit", body.getString("hitType"));
        // A DETAIL page shows up as "ATVDetail" in the event body.
        assertEquals("ATVDetail", body.getString("pageType"));
    }

    @Test
    public void anActivityResumesOnThePageItLastReported() {
        // The reporter starts on the plain detail page.
        final ActivityPageHitReporter reporter =
                new ActivityPageHitReporter(PageInfoBuilder.newBuilder(PageType.DETAIL).build());
        final PageInfo subPage = PageInfoBuilder.newBuilder(PageType.DETAIL)
                .withSubPageType(new SubPageType("Episodes")).build();
        final Activity activity = Robolectric.buildActivity(Activity.class).get();

        reporter.onResume(activity);
        // The transition happens while resumed and moves the reporter to the Episodes sub-page.
        reporter.transition(RefData.fromRefMarker("atv_dp_episodes"), subPage);
        reporter.onPause(activity);
        // After the pause and resume, the reporter must still hold the sub-page, not fall back to
        // the page it was built with.
        reporter.onResume(activity);

        assertEquals(subPage, reporter.getPageInfo());
    }
}
