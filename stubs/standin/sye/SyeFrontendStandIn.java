// Stands in for a Sye system's frontend, the server that the live player's engine asks for a channel before it
// streams. The web-service stand-in hands its address on in a live title's SyeUrlsV2 ("frontendUrl") and serves it
// there; the engine's stand-in (SyeEngineStandIn) reaches it through the app's own HTTP transport. It answers from
// the channels it ships (channels.json beside this file).
package standin.sye;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * The frontend's call, under the path it is mounted at: {@code POST <frontend>/channels/<channelId>} with the Sye
 * URL's token as {@code Authorization: Bearer <token>} allocates an egress for the channel and answers with it, its
 * tracks, its presentation delay and its DVR window; 403 without a token, 404 for a channel it does not carry.
 */
public final class SyeFrontendStandIn implements HttpHandler {
    /** System property naming the channels file; by default {@code stubs/standin/sye/channels.json}. */
    public static final String CHANNELS_PROPERTY = "standin.sye.channels";
    private static final String DEFAULT_CHANNELS = "stubs/standin/sye/channels.json";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JsonNode mChannels;
    private final AtomicInteger mNextEgressId = new AtomicInteger(1);

    public SyeFrontendStandIn(@Nonnull final File channelsFile) throws IOException {
        mChannels = MAPPER.readTree(Preconditions.checkNotNull(channelsFile, "channelsFile"));
    }

    /** @return a frontend serving the channels file named by {@link #CHANNELS_PROPERTY} */
    @Nonnull
    public static SyeFrontendStandIn create() throws IOException {
        return new SyeFrontendStandIn(new File(System.getProperty(CHANNELS_PROPERTY, DEFAULT_CHANNELS)).getAbsoluteFile());
    }

    @Override
    public void handle(@Nonnull final HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
            final String[] parts = path.replaceAll("^/+|/+$", "").split("/");
            final String method = exchange.getRequestMethod();
            exchange.getRequestBody().readAllBytes();
            if (parts.length == 2 && "channels".equals(parts[0]) && "POST".equals(method)) {
                final String authorization = Strings.nullToEmpty(exchange.getRequestHeaders().getFirst("Authorization"));
                final JsonNode channel = mChannels.get(parts[1]);
                if (!authorization.startsWith("Bearer ") || authorization.length() == "Bearer ".length()) {
                    answer(exchange, 403, message("no token for channel " + parts[1]));
                } else if (channel == null) {
                    answer(exchange, 404, message("unknown channel " + parts[1]));
                } else {
                    final ObjectNode allocation = ((ObjectNode) channel).deepCopy();
                    allocation.put("channelId", parts[1]);
                    allocation.put("egressId", mNextEgressId.getAndIncrement());
                    answer(exchange, 200, allocation);
                }
            } else {
                answer(exchange, 404, message("no call " + method + " " + path));
            }
        } finally {
            exchange.close();
        }
    }

    @Nonnull
    private static ObjectNode message(@Nonnull final String message) {
        return MAPPER.createObjectNode().put("message", message);
    }

    private static void answer(@Nonnull final HttpExchange exchange, final int code, @Nonnull final JsonNode body)
            throws IOException {
        final byte[] bytes = MAPPER.writeValueAsString(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
