/*
 * Runs BoltHttpClient.executeSync against two kinds of loopback target: a port that was bound and
 * then released, so connections to it are refused, and a one-thread raw-socket server that gives
 * every connection the same status line and body and counts the connections. Each test builds a
 * Request with a response handler, and sometimes a network or request strategy and an event
 * listener. It then checks the Response's value or its BoltException: component, cause,
 * retryability and the network events recorded. setUp builds a fresh client for every test, and
 * tearDown shuts down any server that serve started.
 */
package com.amazon.bolthttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.bolthttp.policy.RetryLimitException;
import com.amazon.bolthttp.policy.impl.ConstantBackoffPolicy;
import com.amazon.bolthttp.policy.impl.NeverRetryPolicy;
import com.amazon.bolthttp.policy.impl.Retryability;
import com.amazon.bolthttp.policy.impl.SimpleRetryPolicy;
import com.amazon.bolthttp.policy.impl.SimpleTimeoutPolicy;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs requests through the HTTP client against servers on this machine: network retries with
 * back-off, the failure reported once the retry limit is reached, and response handling.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BoltHttpClientTest {
    /**
     * A new client is built in setUp for every test, so no state carries over between tests.
     */
    private BoltHttpClient mClient;
    /**
     * Stays null in the tests that only use a refused port; tearDown relies on that.
     */
    private ServerSocket mServer;
    private Thread mServerThread;

    @Before
    public void setUp() {
        mClient = new BoltHttpClient(BoltConfig.builder()
                .setThreadingModel(new SimpleThreadingModel(2, 1, 1))
                .setLoggingLevel(BoltConfig.LoggingLevel.MINIMAL)
                .build());
    }

    @After
    public void tearDown() throws Exception {
        // The refused-connection tests never call serve, so there may be no server to close.
        if (mServer != null) {
            mServer.close();
        }
        if (mServerThread != null) {
            // Closing the socket makes the blocked accept throw, which ends the serving loop. The
            // join is bounded to five seconds so teardown cannot hang.
            mServerThread.join(TimeUnit.SECONDS.toMillis(5));
        }
    }

    /** A port on this machine that nothing listens on: connections are refused. */
    private static int closedPort() throws Exception {
        // Port 0 lets the system pick a free port. Closing the socket when the try block ends
        // leaves that port with no listener, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /** Serves the same HTTP answer to every connection, counting them. */
    private int serve(final String statusLine, final String body, final AtomicInteger connections) throws Exception {
        // Bound to loopback only, with a backlog of five pending connections; port 0 again picks a
        // free port.
        mServer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        mServerThread = new Thread(() -> {
            // Exits once tearDown has closed the socket. The accept that fails at that point is
            // caught below, and then this check ends the loop.
            while (!mServer.isClosed()) {
                try (Socket socket = mServer.accept()) {
                    // Counted before the request is read, so every accepted connection counts. One
                    // request per connection makes this the number of attempts.
                    connections.incrementAndGet();
                    final InputStream in = socket.getInputStream();
                    // Reads the request head up to the blank line.
                    int matched = 0;
                    // The terminator of an HTTP head, CRLF CRLF; matched counts how many of its
                    // bytes have been seen in a row.
                    final byte[] end = {'\r', '\n', '\r', '\n'};
                    int b;
                    while (matched < 4 && (b = in.read()) != -1) {
                        // On a mismatch, a '\r' restarts the count at 1 because it may begin a new
                        // terminator. For example, "\r\n\r\r\n\r\n" gives 1, 2, 3, then 1 on the
                        // second '\r', then 2, 3, 4. The loop also stops at end of stream.
                        matched = b == end[matched] ? matched + 1 : (b == '\r' ? 1 : 0);
                    }
                    // Encoded first so that Content-Length counts UTF-8 bytes, not characters.
                    final byte[] payload = body.getBytes(StandardCharsets.UTF_8);
                    final OutputStream out = socket.getOutputStream();
                    // "Connection: close", together with the socket closing at the end of the try
                    // block, forces each attempt onto a new connection.
                    out.write((statusLine + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
                            + payload.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(payload);
                    out.flush();
                } catch (final Exception e) {
                    // The server socket was closed by tearDown.
                }
            }
        });
        // A daemon thread cannot keep the JVM alive if it is still blocked in accept.
        mServerThread.setDaemon(true);
        mServerThread.start();
        return mServer.getLocalPort();
    }

    /**
     * Records every network event reported for a request. CopyOnWriteArrayList allows adding from
     * one thread and iterating from another without extra locking.
     */
    private static final class NetworkEvents extends EventListener {
        final List<NetworkEvent> mEvents = new CopyOnWriteArrayList<>();

        @Override
        public void onNetworkEvent(final NetworkEvent event, final Request<?> request) {
            mEvents.add(event);
        }
    }

    @Test(timeout = 60_000L)
    public void refusedConnectionsAreRetriedWithBackoffUntilTheLimitThenFailInTheNetwork() throws Exception {
        // The constant back-off; the timing assertion at the end is derived from it.
        final long backoffMillis = 60L;
        final NetworkEvents events = new NetworkEvents();
        // The port refuses every connection, so the handler should never run. The retry set holds
        // the library's retryable network exceptions, and ConnectException is expected to be among
        // them.
        final Request<String> request = Request.<String>builder()
                .setUrl("http://127.0.0.1:" + closedPort() + "/refused")
                .setResponseHandler(response -> "unexpected")
                .setNetworkStrategy(NetworkStrategy.builder()
                        .setRetryPolicy(new SimpleRetryPolicy(3, TimeUnit.SECONDS.toMillis(30),
                                Retryability.SAFE_RETRYABLE_NETWORK_EXCEPTIONS))
                        .setBackoffPolicy(new ConstantBackoffPolicy(backoffMillis))
                        .setTimeoutPolicy(new SimpleTimeoutPolicy(1000L, 1000L, 1000L))
                        .build())
                .addEventListener(events)
                .build();

        // System.nanoTime is monotonic, so the measured wait is not affected by wall-clock
        // changes.
        final long start = System.nanoTime();
        final Response<String> response = mClient.executeSync(request);
        final long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);

        assertTrue(response.hasException());
        assertNull(response.getValue());
        final BoltException exception = response.getException();
        assertEquals(BoltException.Component.NETWORK, exception.getComponent());
        // The last refusal, wrapped because the retry limit stopped the retries.
        assertTrue(exception.getCause() instanceof RetryLimitException);
        // True because a refused connection belongs to the retryable set; the attempts stopped at
        // the limit, not because of the exception type.
        assertTrue(exception.wasRetryable());
        assertEquals(ConnectException.class, exception.getComponentCause().getClass());
        // Three attempts, each failed, with a back-off before the second and the third.
        assertEquals(3, events.mEvents.size());
        for (final EventListener.NetworkEvent event : events.mEvents) {
            assertEquals(EventListener.NetworkEvent.State.FAILURE, event.getState());
        }
        // Three attempts with a 60 ms wait before the second and the third give at least 2 × 60 =
        // 120 ms. Only a lower bound is checked, since connecting adds time.
        assertTrue("waited " + elapsedMillis + " ms", elapsedMillis >= 2 * backoffMillis);
    }

    @Test(timeout = 60_000L)
    public void aFailureOutsideTheRetryableSetIsNotRetried() throws Exception {
        final NetworkEvents events = new NetworkEvents();
        // The retry set holds only SocketTimeoutException, so the ConnectException from the
        // refused port is outside it. The back-off is zero, so it could not slow a retry.
        final Request<String> request = Request.<String>builder()
                .setUrl("http://127.0.0.1:" + closedPort() + "/refused")
                .setResponseHandler(response -> "unexpected")
                .setNetworkStrategy(NetworkStrategy.builder()
                        .setRetryPolicy(new SimpleRetryPolicy(3, TimeUnit.SECONDS.toMillis(30),
                                ImmutableSet.<Class<? extends Exception>>of(SocketTimeoutException.class)))
                        .setBackoffPolicy(new ConstantBackoffPolicy(0L))
                        .build())
                .addEventListener(events)
                .build();

        final Response<String> response = mClient.executeSync(request);

        // One event means one attempt: no retry followed.
        assertEquals(1, events.mEvents.size());
        final BoltException exception = response.getException();
        assertEquals(BoltException.Component.NETWORK, exception.getComponent());
        assertFalse(exception.wasRetryable());
        assertEquals(ConnectException.class, exception.getComponentCause().getClass());
    }

    @Test(timeout = 60_000L)
    public void theResponseHandlerTurnsTheBodyIntoTheValue() throws Exception {
        final AtomicInteger connections = new AtomicInteger();
        // serve returns the port it bound; the counter shows how many requests reached the server.
        final int port = serve("HTTP/1.1 200 OK", "treatment=T1", connections);
        // The handler strips the "treatment=" prefix, so the body "treatment=T1" becomes the value
        // "T1".
        final Request<String> request = Request.<String>builder()
                .setUrl("http://127.0.0.1:" + port + "/weblab")
                .setResponseHandler(response -> new String(response.getBody(), StandardCharsets.UTF_8)
                        .substring("treatment=".length()))
                .build();

        final Response<String> response = mClient.executeSync(request);

        assertFalse(response.hasException());
        assertEquals("T1", response.getValue());
        // A successful attempt gives exactly one connection.
        assertEquals(1, connections.get());
    }

    @Test(timeout = 60_000L)
    public void aResponseHandlerFailureIsReportedAsSuchAndNotRetriedByDefault() throws Exception {
        final AtomicInteger connections = new AtomicInteger();
        // The server answers 500, and only the handler turns that status into a failure; the
        // exception instance is kept for the identity check below.
        final int port = serve("HTTP/1.1 500 Internal Server Error", "oops", connections);
        final IOException failure = new IOException("status 500");
        final Request<String> request = Request.<String>builder()
                .setUrl("http://127.0.0.1:" + port + "/fails")
                .setResponseHandler(response -> {
                    if (response.getResponseCode() != 200) {
                        throw failure;
                    }
                    return "ok";
                })
                .setRequestStrategy(RequestStrategy.builder().setRetryPolicy(new NeverRetryPolicy()).build())
                .build();

        final Response<String> response = mClient.executeSync(request);

        final BoltException exception = response.getException();
        assertEquals(BoltException.Component.RESPONSE_HANDLER, exception.getComponent());
        // IOException keeps Throwable's identity equals, so this checks that the very instance
        // thrown by the handler is reported, not a copy.
        assertEquals(failure, exception.getComponentCause());
        assertEquals(1, connections.get());
    }
}
