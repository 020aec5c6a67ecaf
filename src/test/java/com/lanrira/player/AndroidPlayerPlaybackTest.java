package com.lanrira.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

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
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * A prepared player loads its DASH manifest from a server on this machine and tells Unity what
 * came of it.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidPlayerPlaybackTest {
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

    /** One video track per tile and quality group, named "group_tile". */
    private static final String TILED_MANIFEST = "<?xml version=\"1.0\"?>\n"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT10S\""
            + " minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\">\n"
            + " <Period id=\"p0\" start=\"PT0S\">\n"
            + "  <AdaptationSet id=\"0\" contentType=\"video\" mimeType=\"video/mp4\" codecs=\"avc1.64001f\">\n"
            + tile("hd_0", 2000000, 1280, 640) + tile("hd_1", 2000000, 1280, 640)
            + tile("sd_0", 600000, 640, 320) + tile("sd_1", 600000, 640, 320)
            + "  </AdaptationSet>\n"
            + " </Period>\n"
            + "</MPD>\n";

    private static String tile(final String id, final int bandwidth, final int width, final int height) {
        return "   <Representation id=\"" + id + "\" bandwidth=\"" + bandwidth + "\" width=\"" + width
                + "\" height=\"" + height + "\" frameRate=\"60\"><BaseURL>" + id + ".mp4</BaseURL>"
                + "<SegmentBase indexRange=\"0-99\"/></Representation>\n";
    }

    private final AndroidPlayer mPlayer = new AndroidPlayer();
    private HttpServer mServer;
    private String mBaseUrl;
    private int mMessagesBefore;

    @Before
    public void setUp() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/gone.mpd", exchange -> answer(exchange, 404, "gone"));
        mServer.createContext("/live/stream.mpd", exchange -> answer(exchange, 200, MANIFEST));
        mServer.createContext("/tiles/stream.mpd", exchange -> answer(exchange, 200, TILED_MANIFEST));
        mServer.start();
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mMessagesBefore = UnityPlayer.getSentMessages().size();
        mPlayer.setContext(RuntimeEnvironment.getApplication());
        mPlayer.setGameObjectName(GAME_OBJECT);
        // Unity configures the player before it prepares it.
        mPlayer.setConfiguration("{\"PreferredLanguage\": \"en\"}");
    }

    @After
    public void tearDown() {
        mPlayer.dispose();
        ShadowMediaCodecList.reset();
        mServer.stop(0);
    }

    private static void answer(final HttpExchange exchange, final int code, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The messages sent to Unity since the test began. */
    private List<String> messages() {
        final List<String> all = UnityPlayer.getSentMessages();
        return new ArrayList<>(all.subList(mMessagesBefore, all.size()));
    }

    /**
     * Lets the player's threads and the main looper run, with the clock moving on, until a
     * message starting with the prefix reaches Unity.
     */
    private String awaitMessage(final String prefix) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            for (final String message : messages()) {
                if (message.startsWith(prefix)) {
                    return message;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        throw new AssertionError("no " + prefix + " among " + messages());
    }

    @Test
    public void theSelectedVideoAndTheHandledAudioTracksOfTheManifestReachUnity() throws Exception {
        addDecoder("c2.test.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC);
        addDecoder("c2.test.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC);

        mPlayer.prepare(mBaseUrl + "/live/stream.mpd", 0, false);

        // A stream of no tiles: the playing format stands as the one quality group.
        assertEquals(GAME_OBJECT + ".onQualityGroupsChanged([ { \"name\": \"\", \"videoWidth\": 1280,"
                + " \"videoHeight\": 720, \"frameRateNumerator\": 30000, \"frameRateDenominator\": 1001,"
                + " \"bandwidth\": 0 } ])",
                awaitMessage(GAME_OBJECT + ".onQualityGroupsChanged("));

        assertEquals(GAME_OBJECT + ".onAudioFormatsChanged([ { \"id\": \"aac-en\", \"bandwidth\": 128000,"
                + " \"channelCount\": 2, \"language\": \"en\" } ])",
                awaitMessage(GAME_OBJECT + ".onAudioFormatsChanged("));
    }

    @Test
    public void theQualityGroupsOfATiledStreamReachUnityBestFirst() throws Exception {
        addDecoder("c2.test.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC);

        mPlayer.prepare(mBaseUrl + "/tiles/stream.mpd", 0, false);

        assertEquals(GAME_OBJECT + ".onQualityGroupsChanged([ "
                + "{ \"name\": \"hd\", \"videoWidth\": 1280, \"videoHeight\": 640, \"frameRateNumerator\": 60,"
                + " \"frameRateDenominator\": 1, \"bandwidth\": 2000000 }, "
                + "{ \"name\": \"sd\", \"videoWidth\": 640, \"videoHeight\": 320, \"frameRateNumerator\": 60,"
                + " \"frameRateDenominator\": 1, \"bandwidth\": 600000 } ])",
                awaitMessage(GAME_OBJECT + ".onQualityGroupsChanged("));
    }

    @Test
    public void aTileTheStreamLacksStopsThePlayerWithATrackSelectionError() throws Exception {
        addDecoder("c2.test.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC);
        mPlayer.setTileId("9");
        mPlayer.setQualityGroupName("sd");

        mPlayer.prepare(mBaseUrl + "/tiles/stream.mpd", 0, true);

        assertEquals(GAME_OBJECT + ".onPlayerError(No format for quality group sd and tile 9)",
                awaitMessage(GAME_OBJECT + ".onPlayerError("));
    }

    private static void addDecoder(final String name, final String mimeType) {
        final MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mimeType);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(false)
                        .setColorFormats(mimeType.startsWith("video/")
                                ? new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}
                                : null)
                        .build())
                .build());
    }

    @Test
    public void aManifestTheServerRefusesStopsThePlayerAndReachesUnityAsAPlayerError() throws Exception {
        mPlayer.prepare(mBaseUrl + "/gone.mpd", 0, true);

        final String error = awaitMessage(GAME_OBJECT + ".onPlayerError(");
        assertEquals(GAME_OBJECT + ".onPlayerError(Source error)", error);
        assertEquals(GAME_OBJECT + ".onPlayerStateChanged(TRUE|STATE_IDLE)",
                awaitMessage(GAME_OBJECT + ".onPlayerStateChanged(TRUE|STATE_IDLE"));
    }
}
