package com.lanrira.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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

/**
 * A prepared player loads its DASH manifest from a server on this machine and tells Unity what
 * came of it.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidPlayerPlaybackTest {
    private static final String GAME_OBJECT = "Tiles";

    private final AndroidPlayer mPlayer = new AndroidPlayer();
    private HttpServer mServer;
    private String mBaseUrl;
    private int mMessagesBefore;

    @Before
    public void setUp() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/gone.mpd", exchange -> answer(exchange, 404, "gone"));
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
    public void aManifestTheServerRefusesStopsThePlayerAndReachesUnityAsAPlayerError() throws Exception {
        mPlayer.prepare(mBaseUrl + "/gone.mpd", 0, true);

        final String error = awaitMessage(GAME_OBJECT + ".onPlayerError(");
        assertEquals(GAME_OBJECT + ".onPlayerError(Source error)", error);
        assertEquals(GAME_OBJECT + ".onPlayerStateChanged(TRUE|STATE_IDLE)",
                awaitMessage(GAME_OBJECT + ".onPlayerStateChanged(TRUE|STATE_IDLE"));
    }
}
