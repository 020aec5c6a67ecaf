/*
 * Plays a live channel on the Sye client against a local HTTP server whose /sye/frontend context
 * is served by SyeFrontendStandIn, and checks what the wrappers around the client report. setUp
 * starts that server on a free loopback port, sets ANDROID_ID and sets Sye up. Each test then
 * makes an ISyePlayer aimed at the server, whose state changes and errors land in two blocking
 * queues. Because the client works on its own threads, the tests wait on those queues or poll the
 * wrappers against a deadline. One test also wires the PositanoVideoPlayerImpl singleton to a
 * SyeVideoPlayer through reflection and resets it at the end.
 */
package com.amazon.avod.playback.sye;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;

import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;

import com.amazon.asxr.positano.PositanoVideoPlayer;
import com.amazon.asxr.positano.videoplayer.PositanoVideoPlayerImpl;
import com.amazon.avod.content.urlvending.TimeShiftPolicy;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.sye.listeners.AudioTracksHolder;
import com.amazon.avod.playback.sye.listeners.SubtitleTracksHolder;
import com.amazon.avod.playback.sye.listeners.SyeTimelineHolder;
import com.amazon.avod.playback.sye.listeners.VideoTracksHolder;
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
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.sye.SyeFrontendStandIn;

/**
 * A live channel played by SyePlayer as SyeVideoPlayer drives it, on the Sye engine's stand-in, against the Sye
 * frontend's stand-in on this machine: the engine's requests go through the client's own HTTP transport.
 */
@RunWith(RobolectricTestRunner.class)
public class SyeLivePlaybackTest {
    /**
     * Serves as the CDN entry's channel, as the expected current channel and as the key into
     * channels.json, so all three must agree.
     */
    private static final String CHANNEL = "standin-channel-1";

    /**
     * Filled by the listeners that newPlayer installs and drained by awaitState and the error
     * checks; a blocking queue lets the test thread wait with a timeout.
     */
    private final BlockingQueue<SyePlayerState> mStates = new LinkedBlockingQueue<>();
    private final BlockingQueue<SyePlayerError> mErrors = new LinkedBlockingQueue<>();
    private HttpServer mFrontend;
    private String mFrontendUrl;
    private Activity mActivity;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server on
        // this machine; a backlog of 0 means the system default.
        mFrontend = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mFrontend.createContext("/sye/frontend", SyeFrontendStandIn.create());
        mFrontend.start();
        // Built from the port actually bound, since that port differs from run to run.
        mFrontendUrl = "http://127.0.0.1:" + mFrontend.getAddress().getPort() + "/sye/frontend";

        final Application application = RuntimeEnvironment.getApplication();
        // Set before setup, since SyeInitializerTest shows setup failing with a
        // NullPointerException when the device gives no ANDROID_ID.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "5c2d1e0f9a8b7c6d");
        SyeInitializer.setup(application, new SyeAPIConfig());
        // A started Activity, used as the context of every player the tests create.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for exchanges in progress.
        mFrontend.stop(0);
    }

    @Nonnull
    private ISyePlayer newPlayer() {
        final IErrorListener errors = new IErrorListener() {
            @Override
            public void onError(final SyePlayerError error, final String message) {
                // Only final errors are recorded and retries are ignored, so a retry the client
                // recovers from does not fail the mErrors.isEmpty checks.
                mErrors.add(error);
            }

            @Override
            public void onErrorRetry(final SyePlayerError error, final String message, final int retryAfterMillis) {
            }
        };
        // Every player reaches the local server through a SyeFrontend with a fixed token.
        final ISyePlayer player = SyeAPI.createPlayer(new SyeSystem(new SyeFrontend(mFrontendUrl, "token")),
                new SyePlayerConfig(), mActivity, errors);
        // Records only the state reached; the cast tells the lambda which listener interface it
        // implements.
        player.addListener((IStateChangeListener) (from, to) -> mStates.add(to));
        return player;
    }

    /**
     * Throws away every state before the wanted one, so states must be awaited in the order they
     * occur; each step allows 10 s and fails on a null poll. For example, awaiting Loading and
     * then Playing uses up both, and a later wait for Stopped sees only newer states.
     */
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
        // A single CDN, pointing at the local server for CHANNEL, so the selector has nothing else
        // to pick.
        final SyeCdnSelector cdns = new SyeCdnSelector(ImmutableList.of(new SyeCdn(mFrontendUrl, "token", "local",
                CHANNEL, CHANNEL + "-sye", SyeCdn.INVALID_DVR_DURATION, -1L, 3_600_000L)));
        // Any call on this controller throws UnsupportedOperationException naming the method, so a
        // call on this path would show up as that exception.
        final PlaybackExperienceController controller = (PlaybackExperienceController) Proxy.newProxyInstance(
                PlaybackExperienceController.class.getClassLoader(), new Class<?>[] {PlaybackExperienceController.class},
                (proxy, method, args) -> {
                    throw new UnsupportedOperationException(method.getName());
                });
        final SyeVideoPlayer videoPlayer = new SyeVideoPlayer(new PlaybackListenerProxy(), mActivity, syePlayer,
                timeline, new SyeViewHolder(), controller, new AloysiusReporterHolder(), cdns, SyeConfig.getInstance());

        // A live specification starting at zero; the player then goes to Loading and then Playing,
        // which are awaited in that order.
        videoPlayer.prepareAsync(VideoSpecification.newBuilder().setTitleId("B0LIVE0001")
                .setContentType(ContentType.LiveStreaming).setAudioFormat(AudioFormat.STEREO)
                .setMediaQuality(MediaQuality.HIGH).setStartTime(TimeSpan.ZERO).build(), null);
        awaitState(SyePlayerState.Loading);
        awaitState(SyePlayerState.Playing);

        assertEquals(CHANNEL, syePlayer.getCurrentChannelId());
        // The holder learns the languages as a listener; the loop below checks that the client's
        // own track list agrees.
        assertEquals(ImmutableSet.of("en", "de"), audioTracks.getAudioLanguages());
        final Set<String> trackLanguages = new HashSet<>();
        for (final ISyeAudioTrack track : syePlayer.getAudioTracks()) {
            trackLanguages.add(track.getLanguage());
        }
        assertEquals(ImmutableSet.of("en", "de"), trackLanguages);
        final long firstPosition = videoPlayer.getCurrentPositionUTC();
        // The position is in wall-clock milliseconds, so a live channel's position must lie within
        // a minute of now.
        assertTrue("a live position near now", Math.abs(System.currentTimeMillis() - firstPosition) < 60_000);
        final long end = System.currentTimeMillis() + 10_000;
        // Polls every 100 ms for at most 10 s until the position passes the first reading.
        while (videoPlayer.getCurrentPositionUTC() <= firstPosition && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue("the live position moves", videoPlayer.getCurrentPositionUTC() > firstPosition);

        // On this live path, pausing takes the client to Stopped, and start brings it back to
        // Playing.
        videoPlayer.pause();
        awaitState(SyePlayerState.Stopped);
        videoPlayer.start();
        awaitState(SyePlayerState.Playing);

        // Stopped directly on the client this time, then torn down; getPlayerState agrees with the
        // last state event.
        syePlayer.stop();
        awaitState(SyePlayerState.Stopped);
        assertEquals(SyePlayerState.Stopped, syePlayer.getPlayerState());
        syePlayer.teardown();
        assertTrue(mErrors.isEmpty());
    }

    @Test
    public void theRenderersPlayerNamesTheChannelsLanguagesHandsItsSubtitlesToAListenerAndChangesItsAudioTrack() throws Exception {
        // The server's live language settings, as GetAppStartupConfig stores them.
        ConfigRegistry.getInstance().initialize(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the mappings are in place before the controller below is
        // built.
        ConfigRegistry.getInstance().getConfigEditor(ConfigType.SERVER).getSharedPreferences().edit()
                .putString("live_languageCodeMapping", "en:en-us,de:de-de")
                .putString("live_languageDisplayNameMapping", "en:English,de:Deutsch").commit();
        final ISyePlayer syePlayer = newPlayer();
        final AudioTracksHolder audioTracks = new AudioTracksHolder();
        syePlayer.addListener(audioTracks);
        final VideoTracksHolder videoTracks = new VideoTracksHolder();
        syePlayer.addListener(videoTracks);
        final SyeTimelineHolder timeline = new SyeTimelineHolder();
        syePlayer.addListener(timeline);
        final SyeCdnSelector cdns = new SyeCdnSelector(ImmutableList.of(new SyeCdn(mFrontendUrl, "token", "local",
                CHANNEL, CHANNEL + "-sye", SyeCdn.INVALID_DVR_DURATION, -1L, 3_600_000L)));
        final SyeViewHolder views = new SyeViewHolder();
        final AloysiusReporterHolder reporters = new AloysiusReporterHolder();
        // The holders, views, reporters and timeline are the same instances given to the
        // SyeVideoPlayer below, so the controller and the player see the same tracks and state.
        final SyePlaybackExperienceController controller = new SyePlaybackExperienceController(syePlayer, cdns,
                reporters, audioTracks, videoTracks, new SubtitleTracksHolder(), views, timeline,
                new TimeShiftPolicy(false, false, false, false), new BitrateFilter(videoTracks), SyeConfig.getInstance(),
                mActivity);
        final SyeVideoPlayer videoPlayer = new SyeVideoPlayer(new PlaybackListenerProxy(), mActivity, syePlayer,
                timeline, views, controller, reporters, cdns, SyeConfig.getInstance());
        final VideoSpecification specification = VideoSpecification.newBuilder().setTitleId("B0LIVE0001")
                .setContentType(ContentType.LiveStreaming).setAudioFormat(AudioFormat.STEREO)
                .setMediaQuality(MediaQuality.HIGH).setStartTime(TimeSpan.ZERO).build();
        // Answers getSpecification with the test's specification and throws for any other method.
        final VideoPresentation presentation = (VideoPresentation) Proxy.newProxyInstance(
                VideoPresentation.class.getClassLoader(), new Class<?>[] {VideoPresentation.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getSpecification")) {
                        return specification;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        // The renderer's player as its onPrepared leaves it for this presentation and player.
        final PositanoVideoPlayer player = PositanoVideoPlayerImpl.getInstance();
        // The singleton's private fields are set through reflection, and the finally block clears
        // them so the singleton does not keep this player.
        setField(player, "mVideoPresentation", presentation);
        setField(player, "mVideoPlayer", videoPlayer);
        try {
            videoPlayer.prepareAsync(specification, null);
            // The current audio track turning to en shows that the tracks have arrived before the
            // checks below read them.
            awaitAudioTrack(player, "en");

            assertEquals(ImmutableSet.of("en", "de"), ImmutableSet.copyOf(player.getAudioTrackIds()));
            // The display name of de comes from the live_languageDisplayNameMapping entry written
            // above.
            assertEquals("Deutsch", player.getAudioTrackDisplayName("de"));
            assertArrayEquals(new String[] {"English"}, player.getAvailableSubtitleDisplayNames());
            // stopDownload turns the client's closed captions off, and startDownload with a
            // subtitle display name turns them back on.
            player.stopDownload();
            assertFalse(syePlayer.isClosedCaptionsEnabled());
            player.startDownload("English");
            assertTrue(syePlayer.isClosedCaptionsEnabled());

            player.setAudioTrack("de");
            // Waits until the switch shows as the current audio track.
            awaitAudioTrack(player, "de");
            // Last, as the captions reach the listener on the main looper, which starts the audio decoders too.
            final BlockingQueue<String> subtitles = new LinkedBlockingQueue<>();
            // Each caption arrives as bytes and is decoded as UTF-8 before it is queued.
            player.registerListener((data, start, end, offset, language) ->
                    subtitles.add(StandardCharsets.UTF_8.decode(data).toString()));
            String subtitle = null;
            // Up to 100 rounds of running the main looper's queued work and waiting 100 ms, about
            // 10 s at most; if no caption arrives, subtitle stays null and the assert below fails.
            for (int i = 0; i < 100 && subtitle == null; i++) {
                ShadowLooper.idleMainLooper();
                subtitle = subtitles.poll(100, TimeUnit.MILLISECONDS);
            }
            // One of the lines the channel's captions hold (channels.json), the rows of a line joined by line breaks.
            final JSONArray lines = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/standin/sye/channels.json")),
                    StandardCharsets.UTF_8)).getJSONObject(CHANNEL).getJSONObject("captions").getJSONArray("lines");
            // Collects the text of every caption line in the channel's entry.
            final Set<String> texts = new HashSet<>();
            for (int i = 0; i < lines.length(); i++) {
                texts.add(lines.getJSONObject(i).getString("text"));
            }
            // Passes only if the decoded caption equals one line's text exactly.
            assertTrue("a caption line reaches the listener: " + subtitle, texts.contains(subtitle));
        } finally {
            // Runs even when an assert fails, so the singleton is reset and the client torn down
            // in every case.
            setField(player, "mVideoPresentation", null);
            setField(player, "mVideoPlayer", null);
            syePlayer.teardown();
        }
        assertTrue(mErrors.isEmpty());
    }

    /** Waits, at most 10 s, until the player reports the audio track given as the current one. */
    private static void awaitAudioTrack(final PositanoVideoPlayer player, final String audioTrackId)
            throws InterruptedException {
        // Polls every 20 ms until the deadline; if the track never matched, the final assertEquals
        // reports the track that is actually current.
        final long end = System.currentTimeMillis() + 10_000;
        while (!audioTrackId.equals(player.getCurrentAudioTrackId()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(audioTrackId, player.getCurrentAudioTrackId());
    }

    private static void setField(final Object target, final String name, final Object value) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones, so each name must be declared there.
        final Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void aChannelTheFrontendDoesNotCarryEndsInTheErrorCallback() throws Exception {
        final ISyePlayer syePlayer = newPlayer();

        // Goes straight to the client, without SyeVideoPlayer, with a channel the frontend does
        // not carry.
        syePlayer.playFromLive("no-such-channel");

        // poll returns null if no error arrives within 10 s, which fails this assert.
        assertEquals(SyePlayerError.ChannelNotFound, mErrors.poll(10, TimeUnit.SECONDS));
        awaitState(SyePlayerState.Stopped);
        syePlayer.teardown();
    }
}
