/*
 * Calls HttpTransport.doGET and doPOST against a loopback HttpServer with three paths: a 200 list,
 * a 404 with a body, and an echo of the method, one header and the request body. The shadow turns
 * each result into "pointer code body" on a static queue, because the shadow, a static nested
 * class, cannot reach test instance fields. nextResult waits for that string for up to 15 seconds,
 * so the transport may report on another thread. One test uses a released loopback port to show
 * what the callback receives when no answer arrives at all.
 */
package com.valvovik.sye.syeClient;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The transport the native code is given for its HTTP requests, against a server on this
 * machine. The native result callback is taken by a shadow, as the native library is not loaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.valvovik.sye.syeClient",
        shadows = HttpTransportTest.ShadowNativeHttpResultHandler.class)
public class HttpTransportTest {
    /** What reached the native callback: pointer, body and code. */
    static final BlockingQueue<String> sResults = new LinkedBlockingQueue<>();

    /** Takes the call that would go to the native callback. */
    @Implements(NativeHttpResultHandler.class)
    public static class ShadowNativeHttpResultHandler {
        /**
         * Joins pointer, code and body with single spaces, so an empty body leaves a trailing
         * space, as in "3 0 ".
         */
        @Implementation
        protected void onResult(final long callbackPointer, final String responseBody, final int responseCode) {
            sResults.add(callbackPointer + " " + responseCode + " " + responseBody);
        }
    }

    private HttpServer mServer;
    private String mBaseUrl;

    @Before
    public void setUp() throws IOException {
        // The queue is static and outlives each test, so results left by an earlier test are
        // dropped first.
        sResults.clear();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext("/channels", exchange -> answer(exchange, 200, "[\"news\"]"));
        mServer.createContext("/missing", exchange -> answer(exchange, 404, "no such channel"));
        // Echoes the method, the X-Sye-Session header and the body, so one string shows that all
        // three reached the server.
        mServer.createContext("/report", exchange -> {
            final String body = new String(readAll(exchange), StandardCharsets.UTF_8);
            answer(exchange, 201, exchange.getRequestMethod() + " "
                    + exchange.getRequestHeaders().getFirst("X-Sye-Session") + " " + body);
        });
        mServer.start();
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private static byte[] readAll(final HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    private static void answer(final HttpExchange exchange, final int code, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String nextResult() throws InterruptedException {
        // poll returns null when nothing arrives within 15 seconds, which becomes a test failure.
        final String result = sResults.poll(15, TimeUnit.SECONDS);
        if (result == null) {
            throw new AssertionError("no result reached the native callback");
        }
        return result;
    }

    @Test
    public void getHandsTheServersAnswerToTheCallback() throws Exception {
        // 77 is an arbitrary pointer value; the callback must receive it unchanged.
        new HttpTransport().doGET(mBaseUrl + "/channels", 77L);

        assertEquals("77 200 [\"news\"]", nextResult());
    }

    @Test
    public void postSendsTheJsonHeadersAndTheBody() throws Exception {
        // Headers are passed as a JSON object string; the echoed "s-1" shows its key arrived as a
        // request header, and the 201 status is passed through.
        new HttpTransport().doPOST(mBaseUrl + "/report", "{\"X-Sye-Session\":\"s-1\"}", "stats=1", 5L);

        assertEquals("5 201 POST s-1 stats=1", nextResult());
    }

    @Test
    public void anErrorStatusCarriesTheBodyTheServerSent() throws Exception {
        new HttpTransport().doGET(mBaseUrl + "/missing", 9L);

        // A 404 still delivers the server's body, not an empty one.
        assertEquals("9 404 no such channel", nextResult());
    }

    @Test
    public void noAnswerAtAllIsCodeZeroWithAnEmptyBody() throws Exception {
        final int closedPort;
        // Binding and then closing releases a free port that nothing listens on, so the request is
        // refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        new HttpTransport().doGET("http://127.0.0.1:" + closedPort + "/channels", 3L);

        // Pointer 3, code 0 and an empty body after the final space.
        assertEquals("3 0 ", nextResult());
    }
}
