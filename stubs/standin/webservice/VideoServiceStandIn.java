// Stand-in for the video web service that the app calls (startup configuration, string bundles, language
// preference, playback resources and the media files they name); no registry serves it. A local HTTP server on a
// free loopback port, answering from its own logic and the catalog it ships (catalog.json beside this file).
package standin.webservice;

import com.amazon.identity.auth.device.api.SignInService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The video web service on this machine. {@link #start()} serves it on a free loopback port; the app reaches it
 * only through the server configuration override {@code customerConfig_affinityUrl} = {@link #getBaseUrl()}
 * in the preferences file {@code OverrideServerConfigPreferences}.
 * <p>
 * The folder it serves from (catalog.json and media/) is the system property {@code standin.webservice.dir},
 * by default {@code stubs/standin/webservice} under the working directory. With the system property
 * {@code standin.webservice.log} "true" it prints every call it answers.
 */
public final class VideoServiceStandIn {
    /** System property naming the folder of catalog.json and media/. */
    public static final String DIR_PROPERTY = "standin.webservice.dir";
    private static final String DEFAULT_DIR = "stubs/standin/webservice";
    /** System property: "true" prints a line for every call the service answers. */
    public static final String LOG_PROPERTY = "standin.webservice.log";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String LOOPBACK = "127.0.0.1";

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final String mBaseUrl;
    private final EventsService mEvents;

    private VideoServiceStandIn(@Nonnull final File dir) throws IOException {
        final Catalog catalog = Catalog.load(new File(dir, "catalog.json"));
        final InetAddress loopback = InetAddress.getByName(LOOPBACK);
        mServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        mBaseUrl = "http://" + LOOPBACK + ":" + mServer.getAddress().getPort();
        final ConfigurationService configuration = new ConfigurationService(catalog);
        mServer.createContext("/cdp/usage/v2/GetAppStartupConfig", exchange -> serve(exchange, configuration::getAppStartupConfig));
        mServer.createContext("/cdp/mobile/getDataByTransform/v1/", exchange -> serve(exchange, call ->
                call.mPath.endsWith("/string-bundles/v1.js") ? configuration.getStringBundles(call) : Reply.notFound(call)));
        mServer.createContext("/lps/setDevicePreferredLanguage/v1", exchange -> serve(exchange, configuration::setDevicePreferredLanguage));
        final PlaybackResourcesService playbackResources = new PlaybackResourcesService(catalog, mBaseUrl);
        mServer.createContext("/cdp/catalog/GetPlaybackResources", exchange -> serve(exchange, playbackResources::getPlaybackResources));
        mServer.createContext("/cdp/playback/GetDefaultSettings", exchange -> serve(exchange, playbackResources::getDefaultSettings));
        mEvents = new EventsService(catalog);
        mServer.createContext("/Bootstrap/", exchange -> serve(exchange, mEvents::bootstrap));
        mServer.createContext("/Events/", exchange -> serve(exchange, mEvents::events));
        final UsageService usage = new UsageService();
        for (final String path : new String[] {"/cdp/usage/ReportEvent", "/cdp/usage/Clickstream",
                "/cdp/insights/reportEvent/v1/", "/cdp/licensing/ConsumeContent"}) {
            mServer.createContext(path, exchange -> serve(exchange, usage::report));
        }
        mServer.createContext("/sye/frontend", standin.sye.SyeFrontendStandIn.create());
        mServer.createContext("/connectivity/ping", exchange -> serve(exchange, new ConnectivityCheck(catalog)::ping));
        mServer.createContext("/ads/track", exchange -> serve(exchange, call -> new Reply(204, "text/plain", new byte[0])));
        final MediaFiles media = new MediaFiles(new File(dir, "media"));
        mServer.createContext("/media/", exchange -> serve(exchange, media::get));
        mServer.createContext("/", exchange -> serve(exchange, Reply::notFound));
        mExecutor = Executors.newCachedThreadPool(runnable -> {
            final Thread thread = new Thread(runnable, "VideoServiceStandIn");
            thread.setDaemon(true);
            return thread;
        });
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /**
     * Starts the service on a free loopback port, serving the folder named by {@link #DIR_PROPERTY}.
     *
     * @return the running service
     */
    @Nonnull
    public static VideoServiceStandIn start() throws IOException {
        return start(new File(System.getProperty(DIR_PROPERTY, DEFAULT_DIR)).getAbsoluteFile());
    }

    /**
     * Starts the service on a free loopback port, serving the given folder (catalog.json and media/).
     *
     * @return the running service
     */
    @Nonnull
    public static VideoServiceStandIn start(@Nonnull final File dir) throws IOException {
        Preconditions.checkArgument(new File(dir, "catalog.json").isFile(), "no catalog.json in %s", dir);
        return new VideoServiceStandIn(dir);
    }

    /** @return "http://127.0.0.1:&lt;port&gt;" */
    @Nonnull
    public String getBaseUrl() {
        return mBaseUrl;
    }

    /** @return the media events service, with what it gave out and received */
    @Nonnull
    public EventsService getEvents() {
        return mEvents;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** Answers one exchange: reads the call, lets the handler reply, writes the reply. */
    private static void serve(@Nonnull final HttpExchange exchange, @Nonnull final Handler handler) throws IOException {
        Reply reply;
        String account = null;
        try {
            final Call call = Call.read(exchange);
            account = call.mAccount;
            reply = handler.handle(call);
        } catch (final RuntimeException e) {
            System.out.println(String.format("[service] %s %s failed: %s", exchange.getRequestMethod(),
                    exchange.getRequestURI().getPath(), e));
            reply = Reply.json(500, error("InternalFailure", "ServiceError", String.valueOf(e)));
        }
        if (Boolean.getBoolean(LOG_PROPERTY)) {
            System.out.println(String.format("[service] %s %s%s -> %d", exchange.getRequestMethod(),
                    exchange.getRequestURI(), account == null ? "" : " (" + account + ")", reply.mStatus));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.mContentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        for (final Map.Entry<String, String> header : reply.mHeaders.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        final boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.mStatus, head ? -1 : reply.mBody.length == 0 ? -1 : reply.mBody.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.mBody);
            }
        }
        exchange.close();
    }

    /** @return the service's error document: {"error": {"type", "errorCode", "message"}}. */
    @Nonnull
    static Map<String, Object> error(@Nonnull final String type, @Nonnull final String errorCode, @Nonnull final String message) {
        final Map<String, Object> error = new LinkedHashMap<>();
        error.put("type", type);
        error.put("errorCode", errorCode);
        error.put("message", message);
        final Map<String, Object> document = new LinkedHashMap<>();
        document.put("error", error);
        return document;
    }

    /** One route of the service. */
    interface Handler {
        @Nonnull
        Reply handle(@Nonnull Call call) throws IOException;
    }

    /**
     * A call to the service: method, path, parameters (query string and form body together) and the account its
     * access token (as bearer, else in x-amz-access-token) was minted for by the sign-in service (null when signed
     * out or the token is unknown).
     */
    static final class Call {
        final String mMethod;
        final String mPath;
        final Map<String, String> mParams;
        final byte[] mBody;
        @Nullable
        final String mAccount;
        final Map<String, String> mHeaders;

        private Call(final String method, final String path, final Map<String, String> params, final byte[] body,
                     @Nullable final String account, final Map<String, String> headers) {
            mMethod = method;
            mPath = path;
            mParams = params;
            mBody = body;
            mAccount = account;
            mHeaders = headers;
        }

        static Call read(@Nonnull final HttpExchange exchange) throws IOException {
            final byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = ByteStreams.toByteArray(in);
            }
            final Map<String, String> params = new LinkedHashMap<>();
            addParams(exchange.getRequestURI().getRawQuery(), params);
            final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                addParams(new String(body, StandardCharsets.UTF_8), params);
            }
            final Map<String, String> headers = new LinkedHashMap<>();
            for (final Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey().toLowerCase(Locale.US), header.getValue().isEmpty() ? "" : header.getValue().get(0));
            }
            final String authorization = headers.get("authorization");
            final String token = authorization != null && authorization.startsWith("Bearer ")
                    ? authorization.substring("Bearer ".length()).trim() : headers.get("x-amz-access-token");
            return new Call(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params, body,
                    SignInService.getAccountOfToken(token), headers);
        }

        private static void addParams(@Nullable final String encoded, @Nonnull final Map<String, String> params) {
            if (encoded == null || encoded.isEmpty()) {
                return;
            }
            for (final String pair : Splitter.on('&').omitEmptyStrings().split(encoded)) {
                final int split = pair.indexOf('=');
                final String name = split < 0 ? pair : pair.substring(0, split);
                final String value = split < 0 ? "" : pair.substring(split + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        @Nullable
        String param(@Nonnull final String name) {
            return mParams.get(name);
        }
    }

    /** What the service sends back. */
    static final class Reply {
        final int mStatus;
        final String mContentType;
        final byte[] mBody;
        final Map<String, String> mHeaders = new LinkedHashMap<>();

        Reply(final int status, @Nonnull final String contentType, @Nonnull final byte[] body) {
            mStatus = status;
            mContentType = contentType;
            mBody = body;
        }

        @Nonnull
        Reply withHeader(@Nonnull final String name, @Nonnull final String value) {
            mHeaders.put(name, value);
            return this;
        }

        @Nonnull
        static Reply json(final int status, @Nonnull final Object document) {
            try {
                final byte[] body = document instanceof JsonNode
                        ? MAPPER.writeValueAsBytes(document) : MAPPER.writeValueAsBytes(MAPPER.valueToTree(document));
                return new Reply(status, "application/json; charset=utf-8", body);
            } catch (final IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** A path the service has no route for: the error document, and a log line naming the call. */
        @Nonnull
        static Reply notFound(@Nonnull final Call call) {
            System.out.println(String.format("[service] no route for %s %s", call.mMethod, call.mPath));
            return json(404, error("NotFoundException", "NotFound", "No such resource: " + call.mPath));
        }
    }
}
