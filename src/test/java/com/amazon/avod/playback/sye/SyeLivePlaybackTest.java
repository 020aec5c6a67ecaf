package com.amazon.avod.playback.sye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;

import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.sye.listeners.AudioTracksHolder;
import com.amazon.avod.playback.sye.listeners.SyeTimelineHolder;
import com.amazon.avod.playback.sye.resources.SyeCdn;
import com.amazon.avod.playback.sye.resources.SyeCdnSelector;
import com.amazon.avod.util.SyeConfig;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.sun.net.httpserver.HttpServer;
import com.valvovik.sye.syeClient.ISyePlayer;
import com.valvovik.sye.syeClient.SyeAPI;
import com.valvovik.sye.syeClient.SyeAPIConfig;
import com.valvovik.sye.syeClient.SyeFrontend;
import com.valvovik.sye.syeClient.SyePlayerConfig;
import com.valvovik.sye.syeClient.SyeSystem;
import com.valvovik.sye.syeClient.audio.ISyeAudioTrack;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState;
import com.valvovik.sye.syeClient.playerListeners.IErrorListener;
import com.valvovik.sye.syeClient.playerListeners.IStateChangeListener;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.sye.SyeFrontendStandIn;

/**
 * A live channel played by SyePlayer as SyeVideoPlayer drives it, on the Sye engine's stand-in, against the Sye
 * frontend's stand-in on this machine: the engine's requests go through the client's own HTTP transport.
 */
@RunWith(RobolectricTestRunner.class)
public class SyeLivePlaybackTest {
    private static final String CHANNEL = "standin-channel-1";

    private final BlockingQueue<SyePlayerState> mStates = new LinkedBlockingQueue<>();
    private final BlockingQueue<SyePlayerError> mErrors = new LinkedBlockingQueue<>();
    private HttpServer mFrontend;
    private String mFrontendUrl;
    private Activity mActivity;

    @Before
    public void setUp() throws IOException {
        mFrontend = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mFrontend.createContext("/sye/frontend", SyeFrontendStandIn.create());
        mFrontend.start();
        mFrontendUrl = "http://127.0.0.1:" + mFrontend.getAddress().getPort() + "/sye/frontend";

        final Application application = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "5c2d1e0f9a8b7c6d");
        SyeInitializer.setup(application, new SyeAPIConfig());
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        mFrontend.stop(0);
    }

    @Nonnull
    private ISyePlayer newPlayer() {
        final IErrorListener errors = new IErrorListener() {
            @Override
            public void onError(final SyePlayerError error, final String message) {
                mErrors.add(error);
            }

            @Override
            public void onErrorRetry(final SyePlayerError error, final String message, final int retryAfterMillis) {
            }
        };
        final ISyePlayer player = SyeAPI.createPlayer(new SyeSystem(new SyeFrontend(mFrontendUrl, "token")),
                new SyePlayerConfig(), mActivity, errors);
        player.addListener((IStateChangeListener) (from, to) -> mStates.add(to));
        return player;
    }

    private void awaitState(final SyePlayerState state) throws InterruptedException {
        SyePlayerState reached;
        do {
            reached = mStates.poll(10, TimeUnit.SECONDS);
            assertNotNull("no state " + state, reached);
        } while (reached != state);
    }

    @Test
    public void theLiveChannelPlaysItsPositionMovesItsAudioTracksAreKnownAndItStops() throws Exception {
        final ISyePlayer syePlayer = newPlayer();
        final SyeTimelineHolder timeline = new SyeTimelineHolder();
        syePlayer.addListener(timeline);
        final AudioTracksHolder audioTracks = new AudioTracksHolder();
        syePlayer.addListener(audioTracks);
        final SyeCdnSelector cdns = new SyeCdnSelector(ImmutableList.of(new SyeCdn(mFrontendUrl, "token", "local",
                CHANNEL, CHANNEL + "-sye", SyeCdn.INVALID_DVR_DURATION, -1L, 3_600_000L)));
        final PlaybackExperienceController controller = (PlaybackExperienceController) Proxy.newProxyInstance(
                PlaybackExperienceController.class.getClassLoader(), new Class<?>[] {PlaybackExperienceController.class},
                (proxy, method, args) -> {
                    throw new UnsupportedOperationException(method.getName());
                });
        final SyeVideoPlayer videoPlayer = new SyeVideoPlayer(new PlaybackListenerProxy(), mActivity, syePlayer,
                timeline, new SyeViewHolder(), controller, new AloysiusReporterHolder(), cdns, SyeConfig.getInstance());

        videoPlayer.prepareAsync(VideoSpecification.newBuilder().setTitleId("B0LIVE0001")
                .setContentType(ContentType.LiveStreaming).setAudioFormat(AudioFormat.STEREO)
                .setMediaQuality(MediaQuality.HIGH).setStartTime(TimeSpan.ZERO).build(), null);
        awaitState(SyePlayerState.Loading);
        awaitState(SyePlayerState.Playing);

        assertEquals(CHANNEL, syePlayer.getCurrentChannelId());
        assertEquals(ImmutableSet.of("en", "de"), audioTracks.getAudioLanguages());
        final Set<String> trackLanguages = new HashSet<>();
        for (final ISyeAudioTrack track : syePlayer.getAudioTracks()) {
            trackLanguages.add(track.getLanguage());
        }
        assertEquals(ImmutableSet.of("en", "de"), trackLanguages);
        final long firstPosition = videoPlayer.getCurrentPositionUTC();
        assertTrue("a live position near now", Math.abs(System.currentTimeMillis() - firstPosition) < 60_000);
        final long end = System.currentTimeMillis() + 10_000;
        while (videoPlayer.getCurrentPositionUTC() <= firstPosition && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue("the live position moves", videoPlayer.getCurrentPositionUTC() > firstPosition);

        videoPlayer.pause();
        awaitState(SyePlayerState.Stopped);
        videoPlayer.start();
        awaitState(SyePlayerState.Playing);

        syePlayer.stop();
        awaitState(SyePlayerState.Stopped);
        assertEquals(SyePlayerState.Stopped, syePlayer.getPlayerState());
        syePlayer.teardown();
        assertTrue(mErrors.isEmpty());
    }

    @Test
    public void aChannelTheFrontendDoesNotCarryEndsInTheErrorCallback() throws Exception {
        final ISyePlayer syePlayer = newPlayer();

        syePlayer.playFromLive("no-such-channel");

        assertEquals(SyePlayerError.ChannelNotFound, mErrors.poll(10, TimeUnit.SECONDS));
        awaitState(SyePlayerState.Stopped);
        syePlayer.teardown();
    }
}
