/*
 * Fetches the default playback heuristics settings with one synchronous GET to the
 * default-settings path, asking for JSON in response format 1.0.0. The nested parser reads the
 * body as a JSON tree, hands its text to PlaybackSettingsResponseParser and yields a string map,
 * or an empty map when the body is empty or rejected. getPlaybackSettings then runs
 * HeuristicsConfigurationValidator over that map, which requires callback_delayMillis to be a long
 * from one minute to 48 hours. Validation, request-build and Bolt failures are reported through
 * the shared PlaybackEventReporter and give a null result.
 */
package com.amazon.avod.media.service.playbackoptimizationservice;

import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.Parser;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.json.ServiceResponseParser;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.service.GetPlaybackResourcesException;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.QALog;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.TreeNode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class provides default heuristic settings
 */
class DefaultHeuristicsSettingsFetcher {

    /**
     * Sent as a URL parameter on every request to fix the format of the service's reply.
     */
    private static final String RESPONSE_FORMAT_VERSION_KEY = "responseFormatVersion";
    private static final String RESPONSE_FORMAT_VERSION_VALUE = "1.0.0";
    private static final String GET_DEFAULT_SETTINGS_PATH = "/cdp/playback/GetDefaultSettings";
    private final ServiceClient mHttpServiceClient;
    /**
     * Attached to each request so that executeSync hands back the parsed map; the non-test
     * constructor supplies the nested parser below.
     */
    private final Parser<Map<String, String>> mPlaybackSettingsResponseParser;
    private final HeuristicsConfigurationValidator mHeuristicsConfigurationValidator;
    private final MediaSystemSharedDependencies mMediaSystemSharedDependencies;
    /**
     * Receives SettingsParseError and SettingsNetworkError reports; the non-test constructor
     * passes the same instance to the nested parser, so both layers report to one place.
     */
    private final PlaybackEventReporter mPlaybackEventReporter;

    /**
     * The main constructor
     *
     * @param serviceClient the client that will be used to contact the PlaybackOptimization service
     * @param playbackSettingsResponseParser the parser that will be used to process the
     * PlaybackOptimization service response
     * @param validator validator for parsed map
     * @param mediaSystemSharedDependencies contains terminator to be used in request
     * @param playbackEventReporter can be used to report QOS events during the playback lifecycle
     */
    @VisibleForTesting
    DefaultHeuristicsSettingsFetcher(@Nonnull final ServiceClient serviceClient,
                                    @Nonnull final Parser<Map<String, String>> playbackSettingsResponseParser,
                                    @Nonnull final HeuristicsConfigurationValidator validator,
                                    @Nonnull final MediaSystemSharedDependencies mediaSystemSharedDependencies,
                                    @Nonnull final PlaybackEventReporter playbackEventReporter) {
        // A null collaborator fails here at construction, with the argument name in the
        // NullPointerException message.
        mHttpServiceClient = Preconditions.checkNotNull(serviceClient, "httpServiceClient");
        mPlaybackSettingsResponseParser = Preconditions.checkNotNull(playbackSettingsResponseParser, "playbackSettingsResponseParser");
        mHeuristicsConfigurationValidator = Preconditions.checkNotNull(validator, "validator");
        mMediaSystemSharedDependencies = Preconditions.checkNotNull(mediaSystemSharedDependencies, "mediaSystemSharedDependencies");
        mPlaybackEventReporter = Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
    }

    /**
     * Non-test constructor
     * @param playbackEventReporter can be used to report QOS events during the playback lifecycle
     */
    DefaultHeuristicsSettingsFetcher(@Nonnull final PlaybackEventReporter playbackEventReporter) {
        this(ServiceClient.getInstance(), new PlaybackSettingsServiceResponseParser(playbackEventReporter),
                new HeuristicsConfigurationValidator(), MediaSystemSharedDependencies.getInstance(), playbackEventReporter);
    }

    /**
     * Fetch playback settings from default settings service.
     *
     * @return {@link Map} with key value pairs of settings
     */
    @Nullable
    public Map<String, String> getPlaybackSettings() {
        try {
            // Header values are wrapped in Optional because the builder takes a Map of String to
            // Optional of String.
            final Map<String, Optional<String>> headerMap = Maps.newHashMap();
            headerMap.put("Accept", Optional.of("application/json"));

            final Map<String, String> urlParameterMap = Maps.newHashMap();
            urlParameterMap.put(RESPONSE_FORMAT_VERSION_KEY, RESPONSE_FORMAT_VERSION_VALUE);

            // The terminator id is read from the shared dependencies on every call, not cached in
            // this object.
            final Request<Map<String, String>> servicePost =
                    ATVRequestBuilder.<Map<String, String>>newBuilder()
                                     .setResponseParser(mPlaybackSettingsResponseParser)
                                     .setUrlPath(GET_DEFAULT_SETTINGS_PATH)
                                     .setHttpMethod(Request.HttpMethod.GET)
                                     .setHeaders(headerMap)
                                     .setUrlParamMap(urlParameterMap)
                                     .setTerminatorId(mMediaSystemSharedDependencies.getTerminatorId())
                                     .legacyBuildWithFillerAuth();

            // Blocks the calling thread until the response has been received and run through
            // mPlaybackSettingsResponseParser.
            final Response<Map<String, String>> response = mHttpServiceClient.executeSync(servicePost);

            // A failed call carries its exception inside the response instead of throwing, so it
            // is rethrown here for the catch clauses below to report.
            if (response.hasException()) {
                throw response.getException();
            }

            // A null value returns an empty map without validation. For an empty or rejected body
            // the nested parser returns an empty map instead of null; that map does reach
            // validate, fails with "Key callback_delayMillis not found", and the caller gets null.
            if (response.getValue() == null) {
                return Collections.emptyMap();
            }

            // Throws InvalidConfigurationException unless callback_delayMillis parses as a long
            // within 60000-172800000 ms; a value of "30000" fails with "30000 is not in range
            // 60000-172800000". On success the map is returned as the parser produced it.
            mHeuristicsConfigurationValidator.validate(response.getValue());
            return response.getValue();

        } catch (final InvalidConfigurationException ice) {
            String errorMessage = ice.getMessage();

            // Uses the same SettingsParseError name as the nested parser, so unparseable content
            // and failed validation arrive under one error name.
            mPlaybackEventReporter.reportError("SettingsParseError",
                    errorMessage,
                    null);

            DLog.errorf("Sending QOS error for exception: %s", ice);
            // Parse and validation failures, unlike network failures, also send a QA log event
            // carrying the message.
            QALog.newQALog(QALog.QAEvent.PLAYBACK_HEURISTICS_SETTINGS_PARSE_ERROR)
                    .addMetric(QALog.QAMetric.ERROR_MESSAGE, errorMessage)
                    .send();

        } catch (final RequestBuildException | BoltException e) {
            // Request-build and Bolt failures are reported under SettingsNetworkError, with no QA
            // log event.
            mPlaybackEventReporter.reportError("SettingsNetworkError",
                    e.getMessage(),
                    null);

            DLog.errorf("Sending QOS error for exception: %s", e);

        }

        // Reached only after a caught failure; null means no usable settings, as opposed to the
        // empty map returned for a null response value.
        return null;
    }

    /**
     * The parser that will be used to process the response from the PlaybackOptimization service
     */
    private static class PlaybackSettingsServiceResponseParser extends ServiceResponseParser<Map<String, String>> {

        /**
         * The main constructor
         *
         * @param playbackEventReporter can be used to report QOS events during the playback lifecycle
         */
        PlaybackSettingsServiceResponseParser(@Nonnull final PlaybackEventReporter playbackEventReporter) {
            super(new PlaybackSettingsServiceJacksonJsonStreamParser(playbackEventReporter));
        }

        @Nonnull
        @Override
        protected String getSaveFilename(@Nonnull final Request<Map<String, String>> request) {
            return "GetDefaultSettings.json";
        }

        /**
         * The parser that will be used to process the response from the PlaybackOptimization service
         */
        private static class PlaybackSettingsServiceJacksonJsonStreamParser implements JacksonJsonStreamParser<Map<String, String>> {
            private final PlaybackEventReporter mPlaybackEventReporter;
            /**
             * Does the field parsing from the JSON text; parse itself only checks for an empty
             * body and reports failures.
             */
            private final PlaybackSettingsResponseParser mLegacyParser;

            /**
             * The main constructor
             *
             * @param playbackEventReporter can be used to report QOS events during the playback lifecycle
             */
            PlaybackSettingsServiceJacksonJsonStreamParser(@Nonnull final PlaybackEventReporter playbackEventReporter) {
                mPlaybackEventReporter = Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
                mLegacyParser = new PlaybackSettingsResponseParser();

            }

            /**
             * An IOException from reading the stream propagates to the caller; only a
             * GetPlaybackResourcesException from the legacy parser is caught and turned into an
             * empty map.
             */
            @Nonnull
            @Override
            public Map<String, String> parse(@Nonnull final JsonParser parser) throws IOException {
                // The tree can only be read once from the stream, so keep it for the error report
                final TreeNode responseObject = parser.readValueAsTree();
                // Jackson returns null here when the stream has no more content, which is reported
                // as an empty response.
                if (responseObject == null) {
                    mPlaybackEventReporter.reportError("SettingsParseError",
                            "Cannot parse | error: empty response | playback settings: ",
                            null);
                    return Collections.emptyMap();
                }
                try {
                    // The legacy parser takes a string, so the tree is turned back into text.
                    final String playbackSettings = responseObject.toString();

                    return mLegacyParser.parseResponse(playbackSettings);

                } catch(GetPlaybackResourcesException parseException) {
                    DLog.warnf(parseException.getMessage());

                    String playbackSettings = responseObject != null ? responseObject.toString() : "";

                    // The report carries both the parser's message and the full settings text, in
                    // the form "Cannot parse | error: <message> | playback settings: <settings>".
                    String errorMessage = String.format("Cannot parse | error: %s | playback settings: %s", parseException.getMessage(), playbackSettings);

                    mPlaybackEventReporter.reportError("SettingsParseError",
                            errorMessage,
                            null);
                }

                // Reached only after the legacy parser threw; this empty map then fails validation
                // in getPlaybackSettings.
                return Collections.emptyMap();
            }
        }
    }
}
