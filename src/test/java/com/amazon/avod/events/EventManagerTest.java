/*
 * Runs the event manager against a local HTTP server. Events queued for the CRASH type are stored
 * in the events database, and each run() sends every stored event through UploadEvent.
 * DefaultEventPolicy then deletes an event whose send succeeded, or keeps it with one more retry
 * counted. Each test sets the server's answer through mStatus, and stored() reads the database
 * through a separate persistence to see what is kept. Executors that run on the calling thread
 * make queueing and sending finish before each assertion.
 */
package com.amazon.avod.events;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.amazon.asxr.positano.videoplayer.NoOpSDCardStorageUtils;
import com.amazon.avod.acos.PlatformStorageFactory;
import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.events.data.BaseEventData;
import com.amazon.avod.events.perf.EventManagerProfiler;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.MoreExecutors;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The event queue: queued events are stored in the events database, a processing round sends them,
 * and the default policy keeps a failed send for a retry and deletes a sent event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class EventManagerTest {
    private HttpServer mServer;
    /**
     * Written by the server's handler thread and read by the test thread, hence a thread-safe
     * list.
     */
    private final List<String> mReceived = new CopyOnWriteArrayList<>();
    /**
     * The status the handler answers with; volatile because the handler thread reads what the test
     * thread writes.
     */
    private volatile int mStatus;
    private EventManager mEventManager;
    /**
     * A second view of the events database, used only to read stored events.
     */
    private DBEventPersistance mPersistence;

    /** Posts its body to the local report server; a non-200 answer is a retriable failure. */
    private final class UploadEvent extends AbstractEvent {
        UploadEvent(final EventData data) {
            // The default policy decides from the response whether the event is deleted, kept for
            // a retry or dropped.
            super(data, new DefaultEventPolicy());
        }

        @Override
        public EventResponse process(final EventPersistance persistence) {
            try {
                // The server binds to a port picked at start, so the URL is built from its actual
                // address on each send.
                final HttpURLConnection connection = (HttpURLConnection) new URL(
                        "http://127.0.0.1:" + mServer.getAddress().getPort() + "/report").openConnection();
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(getBody().getBytes(StandardCharsets.UTF_8));
                }
                // Only 200 counts as success; any other status, such as the 500 and 503 used here,
                // is a retriable failure.
                return connection.getResponseCode() == 200
                        ? EventResponse.forSuccess()
                        : EventResponse.forFailure(EventResponse.FailureType.RETRIABLE, "ServiceCall");
            } catch (final java.io.IOException e) {
                // An I/O failure is also retriable, so a send never throws out of a processing
                // round.
                return EventResponse.forFailure(EventResponse.FailureType.RETRIABLE, "ServiceCall");
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext("/report", exchange -> {
            mReceived.add(new String(ByteStreams.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8));
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(mStatus, -1);
            exchange.close();
        });
        mServer.start();

        final Application app = RuntimeEnvironment.getApplication();
        try {
            StorageHelper.getInstance().initialize(app, PlatformStorageFactory.createNonSharedStorage(app),
                    new NoOpSDCardStorageUtils());
        } catch (final IllegalStateException alreadyInitialized) {
            // initialized earlier in this process
        }
        // Queueing and processing run on the calling thread, so each call finishes its work.
        mEventManager = new EventManager(new CompositeEventModelFactory(),
                MoreExecutors.newDirectExecutorService(), MoreExecutors.newDirectExecutorService(),
                new EventManager.PersistenceFactory(), EventManagerProfiler.getInstance());
        mEventManager.setInitializationDependencies(app);
        mEventManager.initialize();
        // CRASH events are built as UploadEvent, so processing them posts to the local server.
        mEventManager.registerEventType(EventType.CRASH, UploadEvent::new);
        mEventManager.cleanUpEvents();
        mPersistence = new DBEventPersistance(app);
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private List<EventData> stored() {
        // Every stored CRASH event, whatever its retry count.
        return mPersistence.getEvents(EventQueryRequestBuilder.start().addTypeMatch(EventType.CRASH).build());
    }

    @Test
    public void aFailedSendKeepsTheEventsForRetryAndASentEventIsDeleted() {
        mEventManager.queueEventAsync(new BaseEventData(EventType.CRASH, "crash", "s", EventPriority.High, null, "{\"n\":1}"));
        mEventManager.queueEventAsync(new BaseEventData(EventType.CRASH, "crash", "s", EventPriority.MediumLow, null, "{\"n\":2}"));
        // Queueing stores each event without sending it; sending waits for run().
        assertEquals(2, stored().size());
        assertEquals(0, mReceived.size());

        mStatus = 500;
        mEventManager.run();
        // Both were sent, higher priority first, and both are kept with one retry counted.
        assertEquals(List.of("{\"n\":1}", "{\"n\":2}"), mReceived);
        final List<EventData> kept = stored();
        // Neither event was deleted, since a 500 is a retriable failure.
        assertEquals(2, kept.size());
        for (final EventData event : kept) {
            assertEquals(1, event.getRetryCount());
        }

        mReceived.clear();
        mStatus = 200;
        // The same events are sent again, and success deletes both.
        mEventManager.run();
        assertEquals(2, mReceived.size());
        assertEquals(0, stored().size());
    }

    @Test
    public void anEventThatKeepsFailingIsDroppedOnceItsRetriesAreUsedUp() {
        mEventManager.queueEventAsync(new BaseEventData(EventType.CRASH, "crash", "s", EventPriority.High, null, "{}"));
        mStatus = 503;
        // Each failed round adds one retry and keeps the event, up to NUM_RETRIES.
        for (int round = 1; round <= DefaultEventPolicy.NUM_RETRIES; round++) {
            mEventManager.run();
            assertEquals(round, stored().get(0).getRetryCount());
        }

        // One more failure past NUM_RETRIES drops the event instead of keeping it, after
        // NUM_RETRIES + 1 sends in all.
        mEventManager.run();
        assertEquals(DefaultEventPolicy.NUM_RETRIES + 1, mReceived.size());
        assertEquals(0, stored().size());
    }
}
