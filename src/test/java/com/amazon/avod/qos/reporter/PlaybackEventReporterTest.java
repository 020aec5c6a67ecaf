/*
 * Drives QoS reporting end to end under Robolectric. setUp wires the singletons a running app
 * would set up (device identity, event manager, QoS event model, storage, network, sessions, media
 * context) and builds a QosEventReporterFactory. Each test reports playback events through a
 * reporter from that factory, then polls the event database until the QoS events are stored and
 * indexes them by name and subtype. The stored durations are the differences between the reported
 * TimeSpans in milliseconds. One test checks that a metric sent through
 * DefaultPlaybackEventReporter keeps its last argument as the error message.
 */
package com.amazon.avod.qos.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.amazon.asxr.positano.videoplayer.NoOpSDCardStorageUtils;
import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.acos.PlatformStorageFactory;
import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.events.DBEventPersistance;
import com.amazon.avod.session.SessionManager;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.events.EventQueryRequestBuilder;
import com.amazon.avod.events.EventType;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.capability.BatteryInfoProvider;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.qos.internal.event.QosEventModelMediaComponent;
import com.amazon.avod.qos.internal.service.ReportEventServiceClient;
import com.amazon.avod.qos.listeners.DefaultPlaybackEventReporter;
import com.amazon.avod.qos.model.QosClientContext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A playback's start-up, rebuffer and session summary, reported through the reporter that the QoS
 * factory builds, become QoS events stored in the event queue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaybackEventReporterTest {
    /**
     * The Robolectric application, reused by awaitQosEvents to open the event database.
     */
    private Application mApp;
    /**
     * Built in setUp from the initialized media context; each test takes its reporters from it.
     */
    private QosEventReporterFactory mFactory;

    /** The identity of the device under test. */
    private static final class TestDevice implements DeviceIdentity {
        @Override public String getATVClientVersion() { return "1.0"; }
        @Override public int getAppMajorVersion() { return 1; }
        @Override public String getDeviceId() { return "device-1"; }
        @Override public String getDeviceTypeId() { return "TESTTYPE"; }
        @Override public String getScreenDensityBucket() { return "xhdpi"; }
        @Override public String getScreenWidthBucket() { return "large"; }
        @Override public boolean isCompressedTextureSupported() { return false; }
        @Override public boolean isInitialized() { return true; }
        @Override public boolean isKidsEditionDevice() { return false; }
        @Override public boolean isPositanoClient() { return true; }
        @Override public boolean isThirdParty() { return false; }
        @Override public void waitOnInitialized() { }
    }

    @Before
    public void setUp() throws Exception {
        // The device identity that application start-up hands to the shared service components.
        final Field deviceProperties = ServiceClientSharedComponents.class.getDeclaredField("mDeviceProperties");
        // setAccessible lets the private field be written; if the field does not exist,
        // getDeclaredField throws NoSuchFieldException and every test fails in setUp.
        deviceProperties.setAccessible(true);
        deviceProperties.set(ServiceClientSharedComponents.getInstance(), new TestDevice());

        mApp = RuntimeEnvironment.getApplication();
        // Resets the singleton so each test gets a freshly initialized event manager; the
        // application is handed over before initialize is called.
        EventManager.resetInstance();
        final EventManager eventManager = EventManager.getInstance();
        eventManager.setInitializationDependencies(mApp);
        eventManager.initialize();
        // Done before any reporter is built below.
        new QosEventModelMediaComponent(new ReportEventServiceClient()).initialize();

        // Application start-up initializes these once per process; another test may have done so.
        initializeOnce(() -> StorageHelper.getInstance().initialize(mApp,
                PlatformStorageFactory.createNonSharedStorage(mApp), new NoOpSDCardStorageUtils()));
        initializeOnce(() -> NetworkConnectionManager.getInstance().initialize(mApp));
        initializeOnce(() -> SessionManager.getInstance().initialize(mApp));
        // The media context gets the same TestDevice identity that the shared components hold; the
        // factory also takes an empty-list supplier and a battery provider.
        final MediaSystemSharedContext context = new MediaSystemSharedContext();
        context.initialize(mApp, new TestDevice());
        mFactory = new QosEventReporterFactory(context, Collections::emptyList, new BatteryInfoProvider(mApp));
    }

    /**
     * Swallows only IllegalStateException, the sign of an earlier initialization; any other
     * exception still fails setUp.
     */
    private static void initializeOnce(final Runnable initialization) {
        try {
            initialization.run();
        } catch (final IllegalStateException alreadyInitialized) {
            // initialized earlier in this process
        }
    }

    /**
     * Polls every 50 ms for up to 10 seconds until at least count QOS and QOS_IMMEDIATE events are
     * stored, then keys them by name and eventSubtype. optString gives an empty string for a
     * missing subtype, hence keys like "StartPlayback/". Reaching the deadline returns whatever
     * arrived, so a short count shows up in the callers' assertions, not here.
     */
    private Map<String, JSONObject> awaitQosEvents(final int count) throws Exception {
        final DBEventPersistance persistence = new DBEventPersistance(mApp);
        final long deadline = System.currentTimeMillis() + 10_000L;
        final List<EventData> events = new ArrayList<>();
        do {
            Thread.sleep(50);
            // Cleared each round because every query returns the full stored set, and appending
            // would count events twice.
            events.clear();
            events.addAll(persistence.getEvents(EventQueryRequestBuilder.start().addTypeMatch(EventType.QOS).build()));
            events.addAll(persistence.getEvents(
                    EventQueryRequestBuilder.start().addTypeMatch(EventType.QOS_IMMEDIATE).build()));
        } while (events.size() < count && System.currentTimeMillis() < deadline);
        // A later event with the same name and subtype overwrites an earlier one in this map.
        final Map<String, JSONObject> byName = new HashMap<>();
        for (final EventData event : events) {
            final JSONObject body = new JSONObject(event.getBody());
            byName.put(event.getName() + "/" + body.optString("eventSubtype"), body);
        }
        return byName;
    }

    @Test
    public void startRebufferAndSessionSummaryAreQueuedAsQosEvents() throws Exception {
        final VideoSpecification spec = VideoSpecification.newBuilder()
                .setTitleId("title-1")
                .setAudioFormat(AudioFormat.STEREO)
                .setMediaQuality(MediaQuality.HIGHEST)
                .setContentType(ContentType.Feature)
                .build();
        final PlaybackEventReporter reporter =
                mFactory.newSimpleQosEventReporter(QosClientContext.forPlayback("watch-1", spec));

        // The second TimeSpan of each call is written as milliseconds over 1000.0: the player
        // starts at 1 s and playback at 3.5 s.
        reporter.onMediaPlayerStart(TimeSpan.fromSeconds(30), TimeSpan.fromSeconds(1_000 / 1000.0));
        reporter.onPlaybackStart(TimeSpan.fromSeconds(30), TimeSpan.fromSeconds(3_500 / 1000.0),
                "tag", null, null, null, null, "settings-1", null);
        // Buffering starts at 13.5 s and ends at 14.7 s, one rebuffer of 1.2 s.
        reporter.reportBufferStart(TimeSpan.fromSeconds(40), TimeSpan.fromSeconds(13_500 / 1000.0), "network");
        reporter.reportBufferEnd(TimeSpan.fromSeconds(40), TimeSpan.fromSeconds(14_700 / 1000.0));
        // The session report closes at 20 s.
        reporter.reportSession(TimeSpan.fromSeconds(20_000 / 1000.0));

        final Map<String, JSONObject> events = awaitQosEvents(3);
        // Polling stops once three are stored, yet exactly four keys are required; on failure the
        // message lists the keys that were found.
        assertEquals(events.keySet().toString(), 4, events.size());

        // Start-up time runs from the media player start to the playback start.
        final JSONObject start = events.get("StartPlayback/");
        // Worked example: 3500 ms playback start minus 1000 ms player start gives 2500 ms.
        assertEquals(2_500L, start.getLong("eventDuration"));
        assertEquals("title-1", start.getString("titleId"));
        assertEquals("watch-1", start.getString("userWatchSessionId"));
        assertEquals("settings-1", start.getString("playbackSettingsId"));

        final JSONObject rebuffer = events.get("Information/Rebuffer");
        // 14700 minus 13500 gives the 1200 ms between buffer start and end.
        assertEquals(1_200L, rebuffer.getLong("eventDuration"));
        assertEquals("network", rebuffer.getString("note"));

        // The summary carries the buffering time and the one rebuffer.
        final JSONObject session = events.get("PlaybackSession/");
        // The single rebuffer's 1200 ms is the whole buffering time.
        assertEquals(1_200L, session.getLong("timeSpentBuffering"));
        assertEquals(1, session.getInt("bufferCount"));
        // The start event and the summary share one primitive session id, which ties them to the
        // same playback.
        assertEquals(start.getString("primitiveSessionId"), session.getString("primitiveSessionId"));
    }

    @Test
    public void exceptionMetricThroughThePlaybackViewKeepsItsLastValue() throws Exception {
        final QosClientContext context = QosClientContext.forPlayback("watch-2", VideoSpecification.newBuilder()
                .setTitleId("title-2")
                .setAudioFormat(AudioFormat.STEREO)
                .setMediaQuality(MediaQuality.HIGHEST)
                .setContentType(ContentType.Feature)
                .build());
        // Wraps a simple QoS reporter and a standalone reporter for the same watch session in the
        // reporter that the playback view uses.
        final DefaultPlaybackEventReporter view = new DefaultPlaybackEventReporter(context,
                mFactory.newSimpleQosEventReporter(context), mFactory.newStandaloneEventReporter("watch-2"));

        // The expected event is Information/Skipped, and its errorMessage is the last argument,
        // "impact", not the "message" argument before it.
        view.reportMetric("Information", "Skipped", "Exception", "12", "Retry", "true", "message", "impact");

        // Only one event is awaited, and the key joins name and subtype.
        final JSONObject event = awaitQosEvents(1).get("Information/Skipped");
        assertEquals("impact", event.getString("errorMessage"));
    }
}
