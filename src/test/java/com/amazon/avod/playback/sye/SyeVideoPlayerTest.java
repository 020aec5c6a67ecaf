/*
 * Checks how SyeVideoPlayer turns a UTC seek on a live channel with a DVR window into a request to
 * the player. setUp gives the timeline holder a live timeline whose live edge is LIVE_UTC_MILLIS.
 * It also sets up a CDN whose sixth constructor argument is DVR_MILLIS and a proxy player that
 * records playFromUtcTime and playFromLive calls as strings. One test seeks before the window and
 * expects a clamped UTC start. The other seeks just inside the live range and expects a jump to
 * live. Both then check the position the player reports.
 */
package com.amazon.avod.playback.sye;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.sye.listeners.SyeTimelineHolder;
import com.amazon.avod.playback.sye.resources.SyeCdn;
import com.amazon.avod.playback.sye.resources.SyeCdnSelector;
import com.amazon.avod.util.SyeConfig;
import com.google.common.collect.ImmutableList;
import com.valvovik.sye.syeClient.ISyePlayer;
import com.valvovik.sye.syeClient.generated.enums.PlaybackType;
import com.valvovik.sye.syeClient.timeshift.ISyeTimelineInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Seeking in the DVR window of a live Sye channel.
 */
@RunWith(RobolectricTestRunner.class)
public class SyeVideoPlayerTest {
    /**
     * Live edge used by the timeline below; the expected positions in both tests are computed from
     * it.
     */
    private static final long LIVE_UTC_MILLIS = 1_000_000L;
    /**
     * DVR window length passed to the CDN, so the window's oldest point is LIVE_UTC_MILLIS -
     * DVR_MILLIS = 400,000 ms.
     */
    private static final int DVR_MILLIS = 600_000;

    /** What the player was asked to play, e.g. "utc channel 405000" or "live channel". */
    private final List<String> mPlayRequests = new ArrayList<>();
    private final SyeTimelineHolder mTimelineHolder = new SyeTimelineHolder();
    /**
     * The tests read padding and live range from the same config singleton the player gets, so the
     * expectations follow whatever values it holds.
     */
    private final SyeConfig mConfig = SyeConfig.getInstance();
    private SyeVideoPlayer mPlayer;

    @Before
    public void setUp() {
        final ISyePlayer syePlayer = (ISyePlayer) Proxy.newProxyInstance(ISyePlayer.class.getClassLoader(),
                new Class<?>[] {ISyePlayer.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "playFromUtcTime":
                            // Recorded as "utc <channel> <time>"; the channel is the fourth SyeCdn
                            // argument, "channel".
                            mPlayRequests.add("utc " + args[0] + " " + args[1]);
                            return null;
                        case "playFromLive":
                            mPlayRequests.add("live " + args[0]);
                            return null;
                        default:
                            // Any other player method throws, so a seek that called something else
                            // would surface as an exception.
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
        // LIVE_UTC_MILLIS reaches the player only through this holder, so the expected positions
        // depend on getLivePosUtcMillis. The current position, 900,000, sits 100,000 ms behind
        // live.
        mTimelineHolder.onTimelineUpdate(new ISyeTimelineInfo() {
            @Override public boolean getShowTimeline() { return true; }
            @Override public PlaybackType getPlaybackType() { return PlaybackType.Live; }
            @Override public long getCurrentPosUtcMillis() { return LIVE_UTC_MILLIS - 100_000L; }
            @Override public long getLivePosUtcMillis() { return LIVE_UTC_MILLIS; }
        });
        final SyeCdnSelector cdnSelector = new SyeCdnSelector(ImmutableList.of(
                new SyeCdn("http://127.0.0.1:1/sye", "credential", "cdn", "channel", "urlSet", DVR_MILLIS, 0, 0)));
        // Every controller method throws, so the seeks must not touch the controller.
        final PlaybackExperienceController controller = (PlaybackExperienceController) Proxy.newProxyInstance(
                PlaybackExperienceController.class.getClassLoader(), new Class<?>[] {PlaybackExperienceController.class},
                (proxy, method, args) -> {
                    throw new UnsupportedOperationException(method.getName());
                });
        mPlayer = new SyeVideoPlayer(new PlaybackListenerProxy(), Robolectric.buildActivity(Activity.class).get(),
                syePlayer, mTimelineHolder, new SyeViewHolder(), controller, new AloysiusReporterHolder(),
                cdnSelector, mConfig);
    }

    @Test
    public void aSeekBeforeTheWindowPlaysFromItsOldestPointAndReportsThatPosition() {
        // 300,000 is 100,000 ms older than the window's oldest point of 400,000.
        mPlayer.seekToUTC(300_000L);

        // 1,000,000 - 600,000 = 400,000, plus the configured seek padding; this point replaces the
        // requested 300,000.
        final long oldest = LIVE_UTC_MILLIS - DVR_MILLIS + mConfig.getSeekPaddingMillis();
        assertEquals(ImmutableList.of("utc channel " + oldest), mPlayRequests);
        // The reported position is the clamped start, not the time that was asked for.
        assertEquals(oldest, mPlayer.getCurrentPositionUTC());
    }

    @Test
    public void aSeekWithinTheLiveRangePlaysFromLive() {
        // One millisecond newer than the live-range boundary behind the live edge, so the seek
        // counts as live.
        mPlayer.seekToUTC(LIVE_UTC_MILLIS - mConfig.getLiveRangeMillis() + 1);

        assertEquals(ImmutableList.of("live channel"), mPlayRequests);
        // After a live jump the reported position is the live edge itself, not the requested time.
        assertEquals(LIVE_UTC_MILLIS, mPlayer.getCurrentPositionUTC());
    }
}
