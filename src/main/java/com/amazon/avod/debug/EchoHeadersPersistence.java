/*
 * Fetches a map of request headers from an echo endpoint once and keeps it in memory for later
 * requests. get() returns the cached map when there is one; otherwise it sends a synchronous GET
 * built with ATVRequestBuilder, parses the reply with EchoServiceResponseParser, which wraps
 * HeadersResponseParser, and stores the first successful result in an AtomicReference.
 * Headers.NONE is compared by reference and means nothing is cached yet, so a failed call leaves
 * it in place and the next get() tries again. The single shared instance is built lazily by
 * SingletonHolder from the global HTTP config and service client.
 */
package com.amazon.avod.debug;

import com.amazon.avod.config.HttpClientConfig;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.json.ServiceResponseParser;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

/**
 * Reads headers from the Echo Request API.  These headers are cached,
 * and can be included in a request for internal testing.
 */
public class EchoHeadersPersistence {
    /**
     * Path added to the overridden endpoint; the only query parameter sent with it is version=1.
     */
    private static final String PATH = "/cdp/integration/EchoRequest";
    /**
     * Starts at the NONE sentinel and is compared by reference, so a fetched but empty header map
     * is a different object and still counts as cached.
     */
    private final AtomicReference<Headers> mCachedHeaders = new AtomicReference<>(Headers.NONE);
    private final HttpClientConfig mHttpClientConfig;
    private final ServiceClient mServiceClient;
    private final EchoServiceResponseParser mParser;

    /**
     * Package-visible so tests can pass their own config, client and parser; each argument is
     * null-checked and a null one throws NullPointerException.
     */
    @VisibleForTesting
    EchoHeadersPersistence(@Nonnull final HttpClientConfig httpClientConfig,
                           @Nonnull final ServiceClient serviceClient,
                           @Nonnull final EchoServiceResponseParser echoServiceResponseParser) {
        mHttpClientConfig = Preconditions.checkNotNull(httpClientConfig, "httpClientConfig");
        mServiceClient = Preconditions.checkNotNull(serviceClient, "serviceClient");
        mParser = Preconditions.checkNotNull(echoServiceResponseParser, "echoServiceResponseParser");
    }

    /**
     * The holder-class idiom creates the instance when SingletonHolder is first loaded, which
     * happens on the first call here.
     */
    @Nonnull
    public static EchoHeadersPersistence getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Gets the set of headers.  If something goes wrong when reading the headers, then the read
     * is re-tried the next time .get() is called.  The implication is that if something always
     * fails (i.e. exceptions) then every call to get headers will re-try and fail (and handle the
     * same again).
     *
     * @return A map of all the headers; this may be empty, never {@code null}
     * @throws RequestBuildException If unable to build the request
     */
    @Nonnull
    public ImmutableMap<String, Optional<String>> get() throws RequestBuildException {
        // Any value other than the sentinel means an earlier call succeeded, so no network request
        // is made.
        final Headers headers = mCachedHeaders.get();
        if (headers != Headers.NONE) {
            return headers.get();
        }

        final String serviceCallUrl = mHttpClientConfig.getServiceCallUrl();
        // The endpoint is the configured service URL with one host segment swapped by
        // String.replace, and a URL without that segment is used unchanged. A build failure throws
        // RequestBuildException, which reaches the caller.
        final Request<Headers> request = ATVRequestBuilder.<Headers>newBuilder()
                .setHttpMethod(Request.HttpMethod.GET)
                .setOverriddenEndpoint(serviceCallUrl.replace(".amazonvideo.", ".av-gamma."))
                .setUrlPath(PATH)
                .setResponseParser(mParser)
                .setUrlParamMap(ImmutableMap.of("version", "1"))
                .setRequestPriority(RequestPriority.NOTIFICATION)
                .legacyBuildWithFillerAuth();

        // Blocks the calling thread until the request completes; failures are read from
        // hasException() below rather than caught here.
        final Response<Headers> response = mServiceClient.executeSync(request);

        final ImmutableMap<String, Optional<String>> headersMap;
        if (response.hasException()) {
            DLog.exceptionf(response.getException(),
                    "Unable to get headers to send with request; request may not succeed");
            // On failure an empty map is returned and nothing is cached, so every later call
            // retries; if the failure persists, each get() repeats the request and the log line.
            headersMap = Headers.NONE.get();
        } else {
            // compareAndSet only replaces the sentinel. If another thread cached headers first,
            // this response is dropped, and both callers return the value that won, which is read
            // back on the next line.
            mCachedHeaders.compareAndSet(Headers.NONE, response.getValue());
            headersMap = mCachedHeaders.get().get();
        }

        return headersMap;
    }

    /**
     * Scans the top-level object for a "headers" field and ignores every other field.
     */
    private static class HeadersResponseParser implements JacksonJsonStreamParser<Headers> {

        private final MapParser<String, ImmutableList<String>> mHeadersParser =
                MapParser.newParser(
                        SimpleParsers.StringParser.INSTANCE,
                        ListParser.newParser(
                                SimpleParsers.StringParser.INSTANCE));

        @Nonnull
        private Headers parseHeaders(@Nonnull final JsonParser parser)
                throws IOException, JsonContractException {
            // Parses the field value as an object that maps each header name to an array of
            // strings.
            final ImmutableMap<String, ImmutableList<String>> headers = mHeadersParser.parse(parser);

            final ImmutableMap.Builder<String, Optional<String>> result = ImmutableMap.builder();

            // Only the first value of each header is kept
            for(final Map.Entry<String, ImmutableList<String>> e : headers.entrySet()) {
                // getFirst with a null default turns an empty array into Optional.absent(). For
                // example, {"X-A":["1","2"],"X-B":[]} yields X-A as Optional.of("1") and X-B as
                // absent.
                result.put(e.getKey(), Optional.fromNullable(Iterables.getFirst(e.getValue(), null)));
            }

            return new Headers(result.build());
        }

        @Override
        public Headers parse(final JsonParser parser) throws JsonContractException, IOException {
            // The parser must already be on the opening brace; any other current token fails this
            // check.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken token = parser.nextToken();

            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME){
                    // Once "headers" is found, the parser moves to its value and returns at once,
                    // so fields after it are never read.
                    if ("headers".equals(parser.getCurrentName().intern())){
                        parser.nextToken();
                        return parseHeaders(parser);
                    }
                    // For any other field, this steps to its value and hands it to
                    // skipIfNestedObject before moving to the next token.
                    token = parser.nextToken();
                    JsonParsingUtils.skipIfNestedObject(token, parser);
                }
                token = parser.nextToken();
            }

            // Reached when the object closes without a "headers" field, which includes an empty
            // object.
            throw new JsonContractException("failed to find 'headers' field in response");
        }
    }

    private static class EchoServiceResponseParser extends ServiceResponseParser<Headers> {

        public EchoServiceResponseParser() {
            super(new HeadersResponseParser());
        }

        @Override
        protected String getSaveFilename(final Request<Headers> request) {
            // The same fixed file name is returned whatever the request.
            return "echoHeaders.json";
        }
    }

    private static class Headers {

        /**
         * Shared marker for "not fetched"; its empty map is also what get() returns after a failed
         * request.
         */
        private static final Headers NONE = new Headers(ImmutableMap.<String, Optional<String>>of());
        private final ImmutableMap<String, Optional<String>> mHeaders;

        private Headers(@Nonnull final ImmutableMap<String, Optional<String>> headers) {
            mHeaders = headers;
        }

        @Nonnull
        public ImmutableMap<String, Optional<String>> get() {
            return mHeaders;
        }
    }

    private static class SingletonHolder {
        private static final EchoHeadersPersistence INSTANCE =
                new EchoHeadersPersistence(
                        HttpClientConfig.getInstance(),
                        ServiceClient.getInstance(),
                        new EchoServiceResponseParser());
    }

}
