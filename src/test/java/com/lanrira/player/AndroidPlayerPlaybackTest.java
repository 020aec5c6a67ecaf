/*
 * Prepares an AndroidPlayer against DASH manifests served on loopback: a fixed manifest and a 404
 * from a local HttpServer, and a tiled stream from VideoServiceStandIn. The tests then wait for
 * the messages the player sends to Unity, which UnityPlayer.getSentMessages records. awaitMessage
 * polls those messages for a prefix, advancing Robolectric's main looper and sleeping between
 * polls so that both the looper and the player's threads progress. mMessagesBefore marks where the
 * current test's messages begin, and moving it forward makes later waits ignore earlier messages.
 * DeviceDecoders.install is called before preparing in the tests that need decoders, and tearDown
 * resets the codec list, disposes of the player and stops both servers.
 */
package com.lanrira.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodecList;

import standin.device.DeviceDecoders;
import standin.webservice.VideoServiceStandIn;

/**
 * A prepared player loads a DASH stream from a server on this machine, plays and seeks it with the
 * device's decoders and tells Unity what came of it.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidPlayerPlaybackTest {
    /**
     * Set as the game object name, so every message to Unity starts with it.
     */
    private static final String GAME_OBJECT = "Tiles";

    /** Two audio tracks, one of them in a codec the device has no decoder for, and one video track. */
    private static final String MANIFEST = "<?xml version=\"1.0\"?>\n"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT10S\""
            + " minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\">\n"
            + " <Period id=\"p0\" start=\"PT0S\">\n"
            + "  <AdaptationSet id=\"0\" contentType=\"video\" mimeType=\"video/mp4\">\n"
            + "   <Representation id=\"v720\" codecs=\"avc1.64001f\" bandwidth=\"3000000\" width=\"1280\" height=\"720\""
            + " frameRate=\"30000/1001\"><BaseURL>v720.mp4</BaseURL><SegmentBase indexRange=\"0-99\"/></Representation>\n"
            + "  </AdaptationSet>\n"
            + "  <AdaptationSet id=\"1\" contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"en\">\n"
            + "   <Representation id=\"aac-en\" codecs=\"mp4a.40.2\" bandwidth=\"128000\" audioSamplingRate=\"48000\">"
            + "<AudioChannelConfiguration schemeIdUri=\"urn:mpeg:dash:23003:3:audio_channel_configuration:2011\" value=\"2\"/>"
            + "<BaseURL>aac-en.mp4</BaseURL><SegmentBase indexRange=\"0-99\"/></Representation>\n"
            + "  </AdaptationSet>\n"
            + "  <AdaptationSet id=\"2\" contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"de\">\n"
            + "   <Representation id=\"ac3-de\" codecs=\"ac-3\" bandwidth=\"384000\" audioSamplingRate=\"48000\">"
            + "<AudioChannelConfiguration schemeIdUri=\"urn:mpeg:dash:23003:3:audio_channel_configuration:2011\" value=\"6\"/>"
            + "<BaseURL>ac3-de.mp4</BaseURL><SegmentBase indexRange=\"0-99\"/></Representation>\n"
            + "  </AdaptationSet>\n"
            + " </Period>\n"
            + "</MPD>\n";

    /**
     * One player per test instance, disposed of in tearDown.
     */
    private final AndroidPlayer mPlayer = new AndroidPlayer();
    private HttpServer mServer;
    private VideoServiceStandIn mService;
    private String mBaseUrl;
    private int mMessagesBefore;

    @Before
    public void setUp() throws IOException {
        // Port 0 picks a free port; a backlog of 0 leaves the queue length to the system default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // A manifest path that always answers 404.
        mServer.createContext("/gone.mpd", exchange -> answer(exchange, 404, "gone"));
        mServer.createContext("/live/stream.mpd", exchange -> answer(exchange, 200, MANIFEST));
        mServer.start();
        mService = VideoServiceStandIn.start();
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        // The sent-message list is read through a static call, so earlier tests' messages may
        // already be in it; messages() skips everything before this size.
        mMessagesBefore = UnityPlayer.getSentMessages().size();
        mPlayer.setContext(RuntimeEnvironment.getApplication());
        mPlayer.setGameObjectName(GAME_OBJECT);
        // Unity configures the player before it prepares it.
        mPlayer.setConfiguration("{\"PreferredLanguage\": \"en\"}");
    }

    @After
    public void tearDown() {
        mPlayer.dispose();
        // Clears the codecs registered during the test, so the next test starts with none.
        ShadowMediaCodecList.reset();
        mServer.stop(0);
        mService.stop();
    }

    private static void answer(final HttpExchange exchange, final int code, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Content length is the UTF-8 byte count of the body.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The messages sent to Unity since the test began. */
    private List<String> messages() {
        final List<String> all = UnityPlayer.getSentMessages();
        // Copied at once into a fixed snapshot, so awaitMessage iterates a list that does not grow
        // while messages are added.
        return new ArrayList<>(all.subList(mMessagesBefore, all.size()));
    }

    /**
     * Lets the player's threads and the main looper run, with the clock moving on, until a
     * message starting with the prefix reaches Unity.
     */
    private String awaitMessage(final String prefix) throws InterruptedException {
        // At most 1000 rounds of 10 ms on the looper clock plus 10 ms of real sleep, so a wait
        // fails after at least ten seconds.
        for (int i = 0; i < 1000; i++) {
            for (final String message : messages()) {
                if (message.startsWith(prefix)) {
                    return message;
                }
            }
            // idleFor moves Robolectric's clock on and runs main-looper tasks that fall due; the
            // real sleep gives the player's own threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        throw new AssertionError("no " + prefix + " among " + messages());
    }

    @Test
    public void theSelectedVideoAndTheHandledAudioTracksOfTheManifestReachUnity() throws Exception {
        DeviceDecoders.install();

        // The manifest served on loopback has one AAC English track, one AC-3 German track and a
        // 1280 × 720 video at 30000/1001 frames per second.
        mPlayer.prepare(mBaseUrl + "/live/stream.mpd", 0, false);

        // A stream of no tiles: the playing format stands as the one quality group.
        assertEquals(GAME_OBJECT + ".onQualityGroupsChanged([ { \"name\": \"\", \"videoWidth\": 1280,"
                + " \"videoHeight\": 720, \"frameRateNumerator\": 30000, \"frameRateDenominator\": 1001,"
                + " \"bandwidth\": 0 } ])",
                awaitMessage(GAME_OBJECT + ".onQualityGroupsChanged("));

        // Only aac-en is listed; the ac-3 track, which the manifest comment says the device cannot
        // decode, is left out.
        assertEquals(GAME_OBJECT + ".onAudioFormatsChanged([ { \"id\": \"aac-en\", \"bandwidth\": 128000,"
                + " \"channelCount\": 2, \"language\": \"en\" } ])",
                awaitMessage(GAME_OBJECT + ".onAudioFormatsChanged("));
    }

    @Test
    public void theTiledStreamPlaysItsBestGroupFromItsFirstFrameAndSeeks() throws Exception {
        DeviceDecoders.install();
        // A Surface backed by a SurfaceTexture gives the video an output, and this test waits for
        // onRenderedFirstFrame.
        mPlayer.setSurface(new Surface(new SurfaceTexture(0)));

        mPlayer.prepare(mService.getBaseUrl() + "/media/tiled/manifest.mpd", 0, true);

        // Groups are listed from higher to lower bandwidth, hd at 48000 before sd at 16000.
        assertEquals(GAME_OBJECT + ".onQualityGroupsChanged([ "
                + "{ \"name\": \"hd\", \"videoWidth\": 128, \"videoHeight\": 64, \"frameRateNumerator\": 15,"
                + " \"frameRateDenominator\": 1, \"bandwidth\": 48000 }, "
                + "{ \"name\": \"sd\", \"videoWidth\": 64, \"videoHeight\": 32, \"frameRateNumerator\": 15,"
                + " \"frameRateDenominator\": 1, \"bandwidth\": 16000 } ])",
                awaitMessage(GAME_OBJECT + ".onQualityGroupsChanged("));
        awaitMessage(GAME_OBJECT + ".onRenderedFirstFrame(");
        // hd, the higher-bandwidth group, is the first downstream format.
        assertEquals(GAME_OBJECT + ".onDownstreamFormatChanged(0|hd)",
                awaitMessage(GAME_OBJECT + ".onDownstreamFormatChanged("));

        mPlayer.pause();
        mPlayer.seekTo(2500);
        // Moved after the seek, so a ready message sent before the seek cannot satisfy the next
        // wait.
        mMessagesBefore = UnityPlayer.getSentMessages().size();
        awaitMessage(GAME_OBJECT + ".onPlayerStateChanged(FALSE|STATE_READY)");
        // Once ready after the seek, the position is exactly the 2500 requested.
        assertEquals(2500, mPlayer.getCurrentPosition());
    }

    @Test
    public void theAudioTrackUnitySelectsIsTheOneItReadsBackOnceItPlays() throws Exception {
        DeviceDecoders.install();
        mPlayer.prepare(mService.getBaseUrl() + "/media/tiled/manifest.mpd", 0, false);
        // Waits until the player reports it is ready before changing the audio track.
        awaitMessage(GAME_OBJECT + ".onPlayerStateChanged(FALSE|STATE_READY)");

        // Selected before play; the same id comes back both in the message and from
        // getAudioTrackId.
        mPlayer.setAudioTrackId("de");
        mPlayer.play();

        awaitMessage(GAME_OBJECT + ".onAudioFormatChanged(de)");
        assertEquals("de", mPlayer.getAudioTrackId());
    }

    @Test
    public void aTileTheStreamLacksStopsThePlayerWithATrackSelectionError() throws Exception {
        DeviceDecoders.install();
        // Tile 9 and group sd are set before prepare; the error message names both.
        mPlayer.setTileId("9");
        mPlayer.setQualityGroupName("sd");

        mPlayer.prepare(mService.getBaseUrl() + "/media/tiled/manifest.mpd", 0, true);

        assertEquals(GAME_OBJECT + ".onPlayerError(No format for quality group sd and tile 9)",
                awaitMessage(GAME_OBJECT + ".onPlayerError("));
    }

    @Test
    public void aManifestTheServerRefusesStopsThePlayerAndReachesUnityAsAPlayerError() throws Exception {
        // No decoders are installed, since the 404 on the manifest stops the player before any
        // track is decoded.
        mPlayer.prepare(mBaseUrl + "/gone.mpd", 0, true);

        final String error = awaitMessage(GAME_OBJECT + ".onPlayerError(");
        // The HTTP status is not in the message; Unity receives only "Source error".
        assertEquals(GAME_OBJECT + ".onPlayerError(Source error)", error);
        // The prefix lacks the closing parenthesis, and the full message is compared for equality.
        assertEquals(GAME_OBJECT + ".onPlayerStateChanged(TRUE|STATE_IDLE)",
                awaitMessage(GAME_OBJECT + ".onPlayerStateChanged(TRUE|STATE_IDLE"));
    }
}
