/*
 * Checks the bitrate ceiling SyePlaybackExperienceController sends to the Sye player after a
 * resolution cap or a quality cap is applied. A proxy player records each
 * setPreferredBitrateFiltering call as "min-max" and throws on any other method, so the recorded
 * list holds every player call made. setUp passes one VideoTracksHolder to both the controller and
 * its BitrateFilter, then feeds that holder four tracks. Each test applies a single cap and
 * compares the whole recorded list.
 */
package com.amazon.avod.playback.sye;

import static org.junit.Assert.assertEquals;

import com.amazon.avod.content.urlvending.TimeShiftPolicy;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.playback.sye.listeners.AudioTracksHolder;
import com.amazon.avod.playback.sye.listeners.SubtitleTracksHolder;
import com.amazon.avod.playback.sye.listeners.SyeTimelineHolder;
import com.amazon.avod.playback.sye.listeners.VideoTracksHolder;
import com.amazon.avod.playback.sye.resources.SyeCdn;
import com.amazon.avod.playback.sye.resources.SyeCdnSelector;
import com.amazon.avod.util.SyeConfig;
import com.google.common.collect.ImmutableList;
import com.valvovik.sye.syeClient.ISyePlayer;
import com.valvovik.sye.syeClient.video.ISyeVideoTrack;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The bitrate range the controller asks the Sye player for, from the track list the player
 * reported and the caps the playback sets.
 */
@RunWith(RobolectricTestRunner.class)
public class SyePlaybackExperienceControllerTest {
    /** The bitrate ranges given to the player, as "min-max". */
    private final List<String> mBitrateRanges = new ArrayList<>();
    /**
     * The same instance goes to the controller and to the BitrateFilter, so the track list fed in
     * setUp is the one both of them read.
     */
    private final VideoTracksHolder mVideoTracksHolder = new VideoTracksHolder();
    private SyePlaybackExperienceController mController;

    @Before
    public void setUp() {
        // Any method other than setPreferredBitrateFiltering throws UnsupportedOperationException,
        // so an unexpected player call during construction or a cap change surfaces as an
        // exception.
        final ISyePlayer player = (ISyePlayer) Proxy.newProxyInstance(ISyePlayer.class.getClassLoader(),
                new Class<?>[] {ISyePlayer.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setPreferredBitrateFiltering")) {
                        // The first two arguments are recorded as the lower and upper bitrate
                        // bounds.
                        mBitrateRanges.add(args[0] + "-" + args[1]);
                        return null;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        final SyeCdnSelector cdnSelector = new SyeCdnSelector(ImmutableList.of(
                new SyeCdn("http://127.0.0.1:1/sye", "credential", "cdn", "channel", "urlSet", -1, 0, 0)));
        // The tracks are fed only after construction, so the caps in the tests act on a list that
        // already exists.
        mController = new SyePlaybackExperienceController(player, cdnSelector, new AloysiusReporterHolder(),
                new AudioTracksHolder(), mVideoTracksHolder, new SubtitleTracksHolder(), new SyeViewHolder(),
                new SyeTimelineHolder(), new TimeShiftPolicy(false, false, false, false),
                new BitrateFilter(mVideoTracksHolder), SyeConfig.getInstance(), RuntimeEnvironment.getApplication());
        // Reported by the player in its own order, not by bitrate.
        mVideoTracksHolder.onVideoTracks(ImmutableList.of(track(1920, 1080, 6_000_000), track(640, 360, 800_000),
                track(1280, 720, 3_000_000), track(854, 480, 1_200_000)));
    }

    @Test
    public void aResolutionCapLimitsThePlayerToTheBestTrackThatFits() {
        // Of the four tracks, the 1280x720 one is the largest that fits the HD band, so its
        // 3,000,000 becomes the upper bound and the 1080p track's 6,000,000 is left out.
        mController.changeMaxResolution(VideoResolution.ResolutionBand.HD);

        assertEquals(ImmutableList.of("0-3000000"), mBitrateRanges);
    }

    @Test
    public void aQualityCapBelowEveryFittingTrackWins() {
        mController.changeMediaQuality(MediaQuality.LOWEST);

        // The expected ceiling of 600,000 is below the lowest reported track (800,000), so here
        // the quality cap sets the bound rather than any track bitrate.
        assertEquals(ImmutableList.of("0-" + 600_000), mBitrateRanges);
    }

    /**
     * The track id is the bitrate, so each test track has a distinct id as long as the bitrates
     * differ.
     */
    private static ISyeVideoTrack track(final int width, final int height, final int bitrate) {
        return new ISyeVideoTrack() {
            @Override public int getBitrate() { return bitrate; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTrackId() { return bitrate; }
            @Override public int getTsStreamType() { return 27; }
            @Override public String getCodecName() { return "h264"; }
            @Override public String getMimeType() { return "video/avc"; }
        };
    }
}
