package com.amazon.avod.service.charon;

import com.amazon.av.clientdownloadservice.DownloadRecordStatus;
import com.amazon.av.clientdownloadservice.OnDeviceDownloadToRecord;
import com.amazon.av.clientdownloadservice.OwnerApplicationType;
import com.amazon.av.clientdownloadservice.RecordInput;
import com.amazon.av.clientdownloadservice.RecordOutput;
import com.amazon.av.clientdownloadservice.ResponseStatusType;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.JsonRequestBody;
import com.amazon.avod.http.Parser;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.bolthttp.Request;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;

import okhttp3.Headers;

/**
 * Provides an API to construct generated sdk Charon 'record' request objects, and parse their responses.
 *
 * Example:
 * <pre>
 * {@code CharonRecordApi.RecordResponse response = serviceClient.executeSync(CharonRecordApi
 *            .requestBuilder()
 *            .addTitle("amzn1.dv.title.79e072d2-5d14-408e-9ff0-embXXXXXXXXX", OwnerApplicationType.DEFAULT_ANDROID)
 *            .build()).getValue();}
 * </pre>
 */
public class CharonRecordApi {
    private static final CharonApiName API_NAME = CharonApiName.RECORD;

    @Nonnull
    public static RequestBuilder requestBuilder() {
        return new RequestBuilder();
    }

    public static class RecordResponse {
        private ImmutableMap<String, EntryStatus> mResults;

        RecordResponse(@Nonnull final ImmutableMap<String, EntryStatus> results) {
            mResults = Preconditions.checkNotNull(results, "results");
        }

        /**
         * Maps each titleId in the response to its EntryStatus. EntryStatus#isError can be used to
         * determine if any of the submitted titleIds could not be added to Charon for this record request.
         */
        @Nonnull
        public ImmutableMap<String, EntryStatus> getResults() {
            return mResults;
        }
    }

    public static class RequestBuilder {
        /**
         * Fixed; this builder offers no way to change the priority.
         */
        private final RequestPriority mRequestPriority = RequestPriority.BACKGROUND;
        /**
         * Each addTitle call appends one entry in call order. Duplicate titleIds are kept, and
         * with no titles an empty list is sent.
         */
        private final ImmutableList.Builder<OnDeviceDownloadToRecord> mInnerBuilder = ImmutableList.builder();

        @VisibleForTesting
        RequestBuilder() {
        }

        /**
         * Tests can override this to supply their own ATVRequestBuilder.
         */
        @VisibleForTesting
        ATVRequestBuilder<CharonRecordApi.RecordResponse> newRequestBuilder() {
            return ATVRequestBuilder.newBuilder();
        }

        @Nonnull
        private Request.Body buildBody() {
            final RecordInput.Builder recordInput = new RecordInput.Builder();
            // Reads the builder at build time, so calling build() again also sends any titles
            // added since the last call.
            recordInput.titles = mInnerBuilder.build();
            return new JsonRequestBody<>(new RecordInput.Generator(), JacksonJsonFactoryCache.JSON_FACTORY, recordInput.build());
        }

        /**
         * Add a title to be recorded for record request submission
         */
        @Nonnull
        public RequestBuilder addTitle(
                @Nonnull final String titleId,
                @Nonnull final OwnerApplicationType ownerApplication) {

            final OnDeviceDownloadToRecord.Builder builder = new OnDeviceDownloadToRecord.Builder();
            builder.titleId = Preconditions.checkNotNull(titleId, "titleId");
            builder.ownerApplication = ownerApplication;
            mInnerBuilder.add(builder.build());
            return this;
        }

        @Nonnull
        public Request<CharonRecordApi.RecordResponse> build() throws RequestBuildException {
            // No account id is set on this request; authentication is left to
            // legacyBuildWithFillerAuth.
            return newRequestBuilder()
                    .setHttpMethod(Request.HttpMethod.POST)
                    .setUrlPath(API_NAME.getApiPath())
                    .setResponseParser(new ResponseParser())
                    .setBody(buildBody())
                    .setRequestPriority(mRequestPriority)
                    .legacyBuildWithFillerAuth();
        }

    }

    @VisibleForTesting
    static class ResponseParser implements Parser<CharonRecordApi.RecordResponse> {
        private final RecordOutput.Parser mOutputParser = new RecordOutput.Parser(JacksonCache.OBJECT_MAPPER);
        private final JsonFactory mJsonFactory = JacksonJsonFactoryCache.JSON_FACTORY;

        /**
         * Map RecordOutput entry status into simpler additional layer defined {@link EntryStatus}.
         * An unknown or missing status string is passed on as an absent response status.
         *
         * @param downloadRecordStatus combination of the response status and an optional error code for
         * the titleId
         * @return entry status for the titleId
         */
        @Nonnull
        private EntryStatus parseEntry(@Nonnull final DownloadRecordStatus downloadRecordStatus) {
            // nullToEmpty keeps a null from reaching forValue when the status is absent. Any null
            // that forValue returns becomes an absent Optional through fromNullable.
            final ResponseStatusType responseStatus = ResponseStatusType.forValue(
                    Strings.nullToEmpty(downloadRecordStatus.status.orNull()));
            return EntryStatus.entryStatusForResponse(
                    Optional.fromNullable(responseStatus),
                    downloadRecordStatus.errorCode);
        }

        @Override
        public RecordResponse parse(
                @Nonnull final Request<RecordResponse> request,
                @Nonnull final Headers headers,
                @Nonnull final byte[] parseableContent) throws IOException, JsonContractException {

            final JsonParser jsonParser = mJsonFactory.createParser(parseableContent);
            // Moves the parser onto the first token of the body, so the generated output parser
            // starts at the root value and not before it.
            jsonParser.nextToken();

            final RecordOutput recordOutput = mOutputParser.parse(jsonParser);

            final ImmutableMap.Builder<String, EntryStatus> results = ImmutableMap.builder();

            // results may be absent, in which case an empty map is returned.
            if (recordOutput.results.isPresent()) {
                // Keys come from a Map, so they are unique and results.build() cannot fail on a
                // duplicate key.
                for (final Map.Entry<String, DownloadRecordStatus> entry : recordOutput.results.get().entrySet()) {
                    final EntryStatus entryStatus = parseEntry(entry.getValue());
                    // A metric is reported for every entry, error or not, before it is added to
                    // the results.
                    MetricReporter.reportEntryStatus(API_NAME, entry.getKey(), entryStatus);
                    results.put(entry.getKey(), entryStatus);
                }
            }

            return new RecordResponse(results.build());
        }
    }
}
