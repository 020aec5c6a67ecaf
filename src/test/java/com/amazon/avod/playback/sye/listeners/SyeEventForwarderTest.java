/*
 * Checks how SyeEventForwarder turns Sye player callbacks into calls on a PlaybackListenerProxy
 * and events on a PlaybackEventTransport. The proxy subclass records each call as a string. For
 * callbacks that carry a PlaybackEventContext, it also asserts the play head equals the seeking
 * position set on the timeline holder. A bus subscriber records the simple class name of each
 * posted event. The executor subclass captures scheduled tasks and their delays and pushes the
 * real run an hour out, so a test runs the timeout check itself.
 */
package com.amazon.avod.playback.sye.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.sye.resources.SyeCdn;
import com.amazon.avod.playback.sye.resources.SyeCdnSelector;
import com.amazon.avod.util.SyeConfig;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.Subscribe;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState;
import com.valvovik.sye.syeClient.video.ISyeVideoTrack;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyeEventForwarderTest {
    /**
     * Set as the timeline's seeking position in setUp; each context-carrying callback must report
     * it as the play head.
     */
    private static final long POSITION_MILLIS = 42_000L;

    /** What the forwarder told the player, in order. */
    private final List<String> mPlayerCalls = new ArrayList<>();
    /** The events the forwarder posted on the playback bus, by class name, in order. */
    private final List<String> mBusEvents = new ArrayList<>();
    /**
     * Filled by the last onVideoQualityChanged; it stays null if that callback never comes.
     */
    private VideoResolution[] mPossibleResolutions;

    /**
     * Only callbacks the tests expect are overridden; any other call goes to
     * PlaybackListenerProxy's own implementation and is not recorded.
     */
    private final PlaybackListenerProxy mProxy = new PlaybackListenerProxy() {
        @Override
        public void onBufferStart(final PlaybackBufferEventType eventType, final PlaybackEventContext context,
                                  final String subEventName) {
            record("bufferStart " + eventType, context);
        }

        @Override
        public void onBufferEnd(final PlaybackBufferEventType eventType, final PlaybackEventContext context) {
            record("bufferEnd " + eventType, context);
        }

        @Override
        public void onPrepared(final PlaybackDataSource dataSource) {
            // The data source prints as STREAMING in the expected calls.
            mPlayerCalls.add("prepared " + dataSource);
        }

        @Override
        public void onStart(final PlaybackEventContext context) {
            record("start", context);
        }

        @Override
        public void onStarted(final PlaybackDataSource dataSource) {
            mPlayerCalls.add("started " + dataSource);
        }

        @Override
        public void onResume(final PlaybackEventContext context) {
            record("resume", context);
        }

        @Override
        public void onError(final MediaErrorCode errorCode) {
            mPlayerCalls.add("error " + errorCode.getName());
        }

        @Override
        public void onVideoQualityChanged(final int constraintQuality, final VideoResolution actualResolution,
                                          final VideoResolution[] possibleResolutions,
                                          final PlaybackEventContext context) {
            // Kept so the track-list test can compare the resolutions as a set.
            mPossibleResolutions = possibleResolutions;
            // Recorded as "videoQuality <constraint> <width>x<height>"; the constraint is the new
            // track's bitrate in the test below.
            record("videoQuality " + constraintQuality + " " + actualResolution.getWidth() + "x"
                    + actualResolution.getHeight(), context);
        }
    };

    private final PlaybackEventTransport mBus = new PlaybackEventTransport();
    /** Holds back what the forwarder schedules, so the test decides when it runs. */
    private final List<Runnable> mScheduled = new ArrayList<>();
    private final List<Long> mScheduledDelaysMillis = new ArrayList<>();
    /**
     * Records the task and its delay in milliseconds, then schedules the real run one hour out so
     * it never fires during a test; tearDown's shutdownNow discards it.
     */
    private final ScheduledThreadPoolExecutor mExecutor = new ScheduledThreadPoolExecutor(1) {
        @Override
        public ScheduledFuture<?> schedule(final Runnable command, final long delay, final TimeUnit unit) {
            mScheduled.add(command);
            mScheduledDelaysMillis.add(unit.toMillis(delay));
            // Returns a real future, so the forwarder still gets something it can cancel.
            return super.schedule(command, 1, TimeUnit.HOURS);
        }
    };

    private SyeEventForwarder mForwarder;

    /**
     * The call name is the assertion message, so a wrong play head names the callback that carried
     * it.
     */
    private void record(final String call, final PlaybackEventContext context) {
        assertEquals(call, POSITION_MILLIS, context.getPlayHeadPositionInMillis());
        mPlayerCalls.add(call);
    }

    @Before
    public void setUp() throws Exception {
        // With an Object parameter the handler matches every event type, so each posted event is
        // recorded.
        mBus.registerEventBusHandler(new Object() {
            @Subscribe
            public void onEvent(final Object event) {
                mBusEvents.add(event.getClass().getSimpleName());
            }
        });
        final SyeTimelineHolder timelineHolder = new SyeTimelineHolder();
        // The forwarder takes this value as the play head of every context it builds, as record
        // asserts.
        timelineHolder.setSeekingPosUtcMillis(POSITION_MILLIS);
        final SyeCdnSelector cdnSelector = new SyeCdnSelector(ImmutableList.of(
                new SyeCdn("http://127.0.0.1:1/sye", "credential", "cdn", "channel", "urlSet", -1, 0, 0)));
        mForwarder = new SyeEventForwarder(mProxy, mBus, timelineHolder, cdnSelector, mExecutor,
                SyeConfig.getInstance(), unusedReporters());
    }

    @After
    public void tearDown() {
        mExecutor.shutdownNow();
    }

    /**
     * The reporters are reached only on an audio track change, which no test here makes; an
     * instance is made without running its constructor, which needs the whole reporting stack.
     */
    private static PlaybackMediaEventReporters unusedReporters() throws Exception {
        // Looked up by name, so the test has no compile-time reference to sun.misc.Unsafe.
        final Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        final Object unsafe = unsafeField.get(null);
        // allocateInstance makes the object without running any constructor, so all its fields
        // keep default values.
        return (PlaybackMediaEventReporters) unsafe.getClass()
                .getMethod("allocateInstance", Class.class)
                .invoke(unsafe, PlaybackMediaEventReporters.class);
    }

    @Test
    public void startThenStallsAndResumeReachThePlayerAndTheBus() {
        mForwarder.onStateChange(SyePlayerState.Stopped, SyePlayerState.Loading);
        // Egress contact comes before the later Error state; because of it, that state is not
        // reported as UDP_BLOCKED, unlike the last test in this class.
        mForwarder.onEgressContact(7);
        mForwarder.onStateChange(SyePlayerState.Loading, SyePlayerState.Playing);
        mForwarder.onTimeToFirstFrame(1, 0);
        // Playing to Stalled opens one UNEXPECTED buffer period.
        mForwarder.onStateChange(SyePlayerState.Playing, SyePlayerState.Stalled);
        // The stall passes through Error and back to Stalled. Since egress was contacted, neither
        // step adds a player call or a bus event.
        mForwarder.onStateChange(SyePlayerState.Stalled, SyePlayerState.Error);
        mForwarder.onStateChange(SyePlayerState.Error, SyePlayerState.Stalled);
        // Stalled to Playing closes the interruption with resume and a single bufferEnd.
        mForwarder.onStateChange(SyePlayerState.Stalled, SyePlayerState.Playing);
        // Teardown adds only PlaybackStopEvent on the bus and no player call.
        mForwarder.onTeardown();

        assertEquals(ImmutableList.of(
                "bufferStart INITIAL_LOADING",
                "prepared STREAMING", "start", "bufferEnd INITIAL_LOADING", "started STREAMING",
                // one interruption, however many stall and error states it has
                "bufferStart UNEXPECTED",
                "resume", "bufferEnd UNEXPECTED"), mPlayerCalls);
        assertEquals(ImmutableList.of("PlaybackLoadedEvent", "SyePlaybackStartEvent", "BufferStartEvent",
                "ResumeEvent", "PlaybackStopEvent"), mBusEvents);
    }

    @Test
    public void videoTrackChangeCarriesTheDistinctResolutionsOfTheTrackList() {
        // Two 720p tracks differ only in bitrate, so this list holds two distinct resolutions.
        mForwarder.onVideoTracks(ImmutableList.of(track(1280, 720, 3_000_000), track(1280, 720, 2_000_000),
                track(1920, 1080, 6_000_000)));
        // The empty list that follows does not clear the earlier one; the resolutions checked
        // below still come from the first list.
        mForwarder.onVideoTracks(ImmutableList.<ISyeVideoTrack>of());

        // Moving from the 2,000,000 720p track to the 6,000,000 1080p track reports the new
        // track's bitrate and size.
        mForwarder.onVideoTrackChange(track(1280, 720, 2_000_000), track(1920, 1080, 6_000_000));

        assertEquals(ImmutableList.of("videoQuality 6000000 1920x1080"), mPlayerCalls);
        // Compared as a set, because only the distinct values are checked, not their order.
        assertEquals(ImmutableSet.of(new VideoResolution(1280, 720), new VideoResolution(1920, 1080)),
                new HashSet<>(ImmutableList.copyOf(mPossibleResolutions)));
    }

    @Test(expected = IllegalStateException.class)
    public void videoTrackChangeBeforeAnyTrackListIsRefused() {
        // Only an empty list has been seen, so the forwarder has no resolutions to report and
        // refuses the change with IllegalStateException.
        mForwarder.onVideoTracks(ImmutableList.<ISyeVideoTrack>of());
        mForwarder.onVideoTrackChange(null, track(1920, 1080, 6_000_000));
    }

    @Test
    public void egressNeverContactedAfterAllocationIsReportedAsUdpBlocked() {
        // A second allocation before any contact schedules no second check.
        mForwarder.onEgressAllocated(1);
        mForwarder.onEgressAllocated(2);

        assertEquals(1, mScheduled.size());
        // The check waits for the configured egress contact threshold.
        assertEquals(Long.valueOf(SyeConfig.getInstance().getEgressContactTimeThresholdMillis()),
                mScheduledDelaysMillis.get(0));
        // Nothing is reported until the check runs.
        assertTrue(mPlayerCalls.isEmpty());
        // Running the check with no egress contact since allocation reports UDP_BLOCKED and posts
        // SyeUDPBlockEvent.
        mScheduled.get(0).run();

        assertEquals(ImmutableList.of("error UDP_BLOCKED"), mPlayerCalls);
        assertEquals(ImmutableList.of("SyeUDPBlockEvent"), mBusEvents);
    }

    @Test
    public void errorStateBeforeAnyEgressContactIsReportedAsUdpBlocked() {
        // Entering Error before any egress contact reports UDP_BLOCKED at once, with no scheduled
        // check.
        mForwarder.onStateChange(SyePlayerState.Loading, SyePlayerState.Error);

        assertEquals(ImmutableList.of("error UDP_BLOCKED"), mPlayerCalls);
        assertEquals(ImmutableList.of("SyeUDPBlockEvent"), mBusEvents);
    }

    private static ISyeVideoTrack track(final int width, final int height, final int bitrate) {
        return new ISyeVideoTrack() {
            @Override public int getBitrate() { return bitrate; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            // The track id is the bitrate, so tracks that differ only in bitrate still have
            // distinct ids.
            @Override public long getTrackId() { return bitrate; }
            @Override public int getTsStreamType() { return 27; }
            @Override public String getCodecName() { return "h264"; }
            @Override public String getMimeType() { return "video/avc"; }
        };
    }
}
