/*
 * Sends batches of media events to a remote events service over HTTP and turns its JSON replies
 * into configuration objects. bootstrap issues a GET to /Bootstrap/{schemaVersion}, while
 * submitReport serialises a MediaReport into one JSON body, may post it first to a separate test
 * endpoint, then POSTs it to /Events/{schemaVersion}. Both calls go through request, which runs
 * the call synchronously on the ServiceClient and maps failures to InvalidRequestException or
 * ServerResponseException. Endpoints, schema version and URL parameters are read from
 * MediaReportClientConfig on every call, and one parser per response type is built in the
 * constructor and reused.
 */
package com.amazon.avod.media.events.clientapi;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.HttpStatusCodeException;
import com.amazon.avod.http.Parser;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import okhttp3.Headers;
import okhttp3.MediaType;

/**
 * Implementation of the MediaReportClient interface using Bolt framework.
 * We submit the MediaReports to Aloysius as JSON payloads.
 */
public class BoltMediaReportClient implements MediaReportClient {
    /**
     * Hands out a fresh ATVRequestBuilder per call; each request method takes a new builder from
     * here and chains its own settings onto it, so no builder state is shared between requests.
     */
    public static class BoltATVRequestBuilderFactory {
        public <T> ATVRequestBuilder<T> create() {
            return ATVRequestBuilder.newBuilder();
        }
    }

    /**
     * We have JSON payloads and we use JacksonCache.OBJECT_MAPPER to parse.
     */
    public static class JacksonResponseParser<T> implements Parser<T> {
        final private Class<T> mTClass;
        final private ObjectReader mObjectReader;

        /**
         * Builds the ObjectReader once for the target class; a Jackson ObjectReader is immutable,
         * so the same parser instance can serve every response of that type.
         */
        public JacksonResponseParser(@Nonnull final Class<T> TClass) {
            mTClass = Preconditions.checkNotNull(TClass);
            mObjectReader = JacksonCache.OBJECT_MAPPER.readerFor(mTClass);
        }

        @Override
        public T parse(@Nonnull final Request<T> request, @Nonnull final Headers headers, @Nonnull final byte[] body) throws Exception {
            // Logs the path and the whole body, decoded as UTF-8, at dev level before parsing, so
            // a malformed reply is visible even when readValue then throws.
            DLog.devf("aloysius response, uri: %s, body: %s ",
                    request.getUrl().getPath(), new String(body, Charsets.UTF_8));
            // Any Jackson exception from readValue propagates to the caller of parse.
            return mObjectReader.readValue(Preconditions.checkNotNull(body, "body"));
        }
    }

    /**
     * Shared content type for both POST bodies, the main Events call and the test-endpoint copy.
     */
    private final MediaType mMediaTypeApplicationJson = MediaType.parse("application/json; charset=utf-8");

    private final BoltATVRequestBuilderFactory mRequestFactory;
    private final JsonFactory mJsonFactory;
    private final ServiceClient mServiceClient;
    private final MediaReportClientConfig mClientConfig;

    private final JacksonResponseParser<BootstrapConfig> mBootstrapResponseParser;
    private final JacksonResponseParser<UpdateConfig> mUpdateResponseParser;

    /**
     * Fails fast with a NullPointerException naming the missing dependency; the two response
     * parsers are created here once and reused for every bootstrap and submit call.
     */
    @Inject
    public BoltMediaReportClient(@Nonnull final BoltATVRequestBuilderFactory requestFactory,
            @Nonnull final JsonFactory jsonFactory,
            @Nonnull final ServiceClient serviceClient,
            @Nonnull final MediaReportClientConfig clientConfig) {
        mRequestFactory = Preconditions.checkNotNull(requestFactory, "requestFactory");
        mJsonFactory = Preconditions.checkNotNull(jsonFactory, "jsonFactory");
        mServiceClient = Preconditions.checkNotNull(serviceClient, "serviceClient");
        mClientConfig = Preconditions.checkNotNull(clientConfig, "clientConfig");

        mBootstrapResponseParser = new JacksonResponseParser<>(BootstrapConfig.class);
        mUpdateResponseParser = new JacksonResponseParser<>(UpdateConfig.class);
    }

    private String createEndpoint() {
        return String.format("%s://%s", mClientConfig.getProtocol(), mClientConfig.getDomain());
    }

    /**
     * Return a JSON payload that we should send to the server. e.g:
     * {"appInstanceId":"00e3e90b-6857-240d-f9de-b98552e74b33",
     *  "clientPublishTimestamp":1577981461651,"clientPublishRelativeTime":227353,
     *  "events":[
     *      {"id":"64367e10-3b49-f821-8bc8-790ed900cc45","timestampRelativeMs":32,"timestampEpochMs":1577981391196,"eventType":"CdtapResponseEvent"},
     *      {"id":"cd9fdf49-78a6-8df1-6592-dd5447f96cf2","timestampRelativeMs":33,"timestampEpochMs":1577981391204,"eventType":"ChronicServiceCallEvent"}
     *  ]
     * }
     */
    private String createMediaReportJsonPayload(final MediaReport mediaReport) throws InvalidRequestException {
        try {
            final ByteArrayOutputStream jsonOut = new ByteArrayOutputStream();
            // Writes straight into an in-memory buffer in UTF-8, so the string returned below
            // decodes with the same charset.
            final JsonGenerator jsonGenerator = mJsonFactory.createGenerator(jsonOut, JsonEncoding.UTF8);
            jsonGenerator.writeStartObject();
            {
                jsonGenerator.writeStringField("appInstanceId", mediaReport.getAppInstanceId());
                jsonGenerator.writeNumberField("clientPublishTimestamp", mediaReport.getTimestamp());
                // Milliseconds from System.nanoTime, a monotonic clock whose origin is fixed per
                // JVM rather than the epoch, so unlike clientPublishTimestamp it only relates to
                // other readings of that clock.
                jsonGenerator.writeNumberField("clientPublishRelativeTime", TimeUnit.NANOSECONDS.toMillis(System.nanoTime()));
                jsonGenerator.writeArrayFieldStart("events");
                {
                    // Each event is already serialised JSON and is copied in verbatim by
                    // writeRawValue; the generator does not check it, so one malformed event
                    // string makes the whole body invalid. An empty event list yields "events":[].
                    for (final String event : mediaReport.getEvents()) {
                        jsonGenerator.writeRawValue(event);
                    }
                }
                jsonGenerator.writeEndArray();
            }
            jsonGenerator.writeEndObject();
            // Closing flushes the generator's buffered output into jsonOut; reading the buffer
            // before this could return a truncated document.
            jsonGenerator.close();
            return jsonOut.toString(Charsets.UTF_8.name());
        } catch (final IOException e) {
            // Wraps I/O failures from the generator; null is passed as the response value because
            // nothing was sent.
            throw new InvalidRequestException("error while creating the mediaReport json payload", e, null);
        }
    }

    /**
     * Same shape as createEndpoint but uses the separate test protocol and domain settings.
     */
    private String createTestEndpoint() {
        return String.format("%s://%s", mClientConfig.getTestEndpointProtocol(), mClientConfig.getTestEndpointDomain());
    }

    /**
     * Builds the URI /{eventsOrBootstrap}/{schemaVersion}
     */
    private String createUri(final String eventsOrBootstrap) {
        // With eventsOrBootstrap "Events" and the default schema version "AV20180101" this yields
        // "/Events/AV20180101".
        return String.format("/%s/%s", eventsOrBootstrap, mClientConfig.getSchemaVersion());
    }

    private boolean isNonRetryableErrorCode(final int statusCode) {
        // Inclusive 400 through 499: 404 returns true, 500 returns false, so only client errors
        // are treated as rejections of the payload itself.
        return statusCode >= 400 && statusCode < 500;
    }

    private <T> T request(final ATVRequestBuilder<T> builder) throws InvalidRequestException, ServerResponseException {
        try {
            // Throws RequestBuildException before anything is sent; that is caught below and
            // reported as an invalid request.
            Request<T> request = builder.legacyBuildWithFillerAuth();
            final Response<T> response = mServiceClient.<T>executeSync(request);
            // The synchronous call reports failures inside the Response rather than throwing, so
            // the exception has to be inspected here.
            if (response.hasException()) {
                // request timed out, or transport error, or server error, or parser error
                if (response.getException().getCause() instanceof HttpStatusCodeException) {
                    // request was rejected by bolt server
                    if (isNonRetryableErrorCode(((HttpStatusCodeException)response.getException().getCause()).getStatusCode())) {
                        // A 4xx status, e.g. 400: the payload was rejected, so whatever value the
                        // response carries is handed back with the exception.
                        throw new InvalidRequestException("invalid payload", response.getException(), response.getValue());
                    } else {
                        // Any other HTTP status, e.g. 503, is reported as a server error.
                        throw new ServerResponseException("server error", response.getException());
                    }
                } else {
                    throw new ServerResponseException("server error", response.getException());
                }
            }
            // Reached only when the Response carries no exception; the value is what the
            // configured parser produced.
            return response.getValue();
        } catch (final RequestBuildException e) {
            // request was not submitted to bolt server
            throw new InvalidRequestException("bad request, validate inputs before retry", e, null);
        }
    }

    /**
     * Posts the same payload to the test endpoint and logs any failure instead of throwing, so a
     * test-endpoint problem never stops the main submission; the parsed UpdateConfig is discarded.
     * It runs synchronously, so its latency adds to submitReport.
     */
    private void submitTestReport(@Nonnull final String mediaReportPayload) {
        Preconditions.checkNotNull(mediaReportPayload, "mediaReportPayload");
        try {
            request(mRequestFactory.<UpdateConfig>create()
                    .setOverriddenEndpoint(createTestEndpoint())
                    .setUrlPath(mClientConfig.getTestEndpointPath())
                    .setUrlParamMap(mClientConfig.getTestEndpointUrlParams())
                    .setHttpMethod(Request.HttpMethod.POST)
                    .setBody(Request.Body.create(mMediaTypeApplicationJson, mediaReportPayload))
                    .setResponseParser(mUpdateResponseParser));
        } catch (InvalidRequestException | ServerResponseException e) {
            DLog.exceptionf(e, "Unable to report events to Aloysius test endpoint");
        }
    }

    @Override
    public BootstrapConfig bootstrap() throws InvalidRequestException, ServerResponseException {
        DLog.devf("calling aloysius bootstrap endpoint");
        // GET with no body and no extra URL parameters; a successful reply is parsed into
        // BootstrapConfig.
        return request(mRequestFactory.<BootstrapConfig>create()
                .setOverriddenEndpoint(createEndpoint())
                .setUrlPath(createUri("Bootstrap"))
                .setHttpMethod(Request.HttpMethod.GET)
                .setResponseParser(mBootstrapResponseParser));
    }

    @Override
    public UpdateConfig submitReport(@Nonnull final MediaReport mediaReport) throws InvalidRequestException, ServerResponseException {
        Preconditions.checkNotNull(mediaReport, "mediaReport");

        DLog.devf("preparing to call aloysius events endpoint");
        // Built once and reused for both the test copy and the main request, so both receive
        // identical bytes, including the same clientPublishRelativeTime.
        final String mediaReportPayload = createMediaReportJsonPayload(mediaReport);
        DLog.devf("submitting aloysius batch, number of events: %d, payload: %s", mediaReport.getEvents().size(),
                mediaReportPayload);
        // The test copy is sent first and its outcome ignored; the returned UpdateConfig always
        // comes from the main Events call below.
        if (mClientConfig.isTestEndpointReportingEnabled()) {
            submitTestReport(mediaReportPayload);
        }

        // Unlike the test call, this one lets InvalidRequestException and ServerResponseException
        // reach the caller.
        return request(mRequestFactory.<UpdateConfig>create()
                .setOverriddenEndpoint(createEndpoint())
                .setUrlPath(createUri("Events"))
                .setUrlParamMap(mClientConfig.getUrlParams())
                .setHttpMethod(Request.HttpMethod.POST)
                .setBody(Request.Body.create(mMediaTypeApplicationJson, mediaReportPayload))
                .setResponseParser(mUpdateResponseParser));
    }

    /**
     * Settings for both endpoints; each getter reads the current configuration value on every
     * call, so a changed value applies to the next request without rebuilding the client.
     */
    public static class MediaReportClientConfig extends MediaConfigBase {

        private static final String ELEMENT_SPLITTER = ",";
        private static final String KEY_VALUE_SPLITTER = "=";

        private final ConfigurationValue<String> mProtocol = newStringConfigValue(
                "playback.aloysius.endpoint.protocol",
                "https");
        private final ConfigurationValue<String> mDomain = newStringConfigValue(
                "playback.aloysius.endpoint.domain",
                "api.events.example");
        private final ConfigurationValue<String> mSchemaVersion = newStringConfigValue(
                "playback.aloysius.endpoint.schemaVersion_1",
                "AV20180101");
        /**
         * Parsed into a map using the two splitters passed below; the empty default adds no extra
         * query parameters to the Events call.
         */
        private final ConfigurationValue<Map<String,String>> mUrlParams = newStringMapConfigValue(
                "playback.aloysius.endpoint.urlParams",
                "",
                ELEMENT_SPLITTER,
                KEY_VALUE_SPLITTER,
                ConfigType.SERVER);

        /**
         * Off by default, so submitTestReport is skipped unless configuration turns it on.
         */
        private final ConfigurationValue<Boolean> mEnableTestEndpointReporting = newBooleanConfigValue(
                "playback.aloysius.test.endpoint.enabled",
                false);
        private final ConfigurationValue<String> mTestEndpointProtocol = newStringConfigValue(
                "playback.aloysius.test.endpoint.protocol",
                "https");
        private final ConfigurationValue<String> mTestEndpointDomain = newStringConfigValue(
                "playback.aloysius.test.endpoint.domain",
                "test-api.events.example");
        private final ConfigurationValue<String> mTestEndpointPath = newStringConfigValue(
                "playback.aloysius.test.endpoint.path",
                "/Prod/v1/");
        private final ConfigurationValue<Map<String,String>> mTestEndpointUrlParams = newStringMapConfigValue(
                "playback.aloysius.test.endpoint.urlParams",
                "callbackurl=https://callback.events.example/prod/automation/aloysius/test/debugapi",
                ELEMENT_SPLITTER,
                KEY_VALUE_SPLITTER,
                ConfigType.SERVER);

        @Nonnull
        String getDomain() {
            return mDomain.getValue();
        }

        @Nonnull
        String getProtocol() {
            return mProtocol.getValue();
        }

        @Nonnull
        String getSchemaVersion() {
            return mSchemaVersion.getValue();
        }

        @Nonnull
        String getTestEndpointDomain() {
            return mTestEndpointDomain.getValue();
        }

        @Nonnull
        String getTestEndpointPath() {
            return mTestEndpointPath.getValue();
        }

        @Nonnull
        String getTestEndpointProtocol() {
            return mTestEndpointProtocol.getValue();
        }

        @Nonnull
        Map<String,String> getTestEndpointUrlParams() {
            return mTestEndpointUrlParams.getValue();
        }

        @Nonnull
        Map<String,String> getUrlParams() {
            return mUrlParams.getValue();
        }

        boolean isTestEndpointReportingEnabled() {
            return mEnableTestEndpointReporting.getValue();
        }
    }
}
