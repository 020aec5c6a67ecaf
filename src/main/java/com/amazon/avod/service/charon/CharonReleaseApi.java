package com.amazon.avod.service.charon;

import com.amazon.av.clientdownloadservice.DownloadReleaseStatus;
import com.amazon.av.clientdownloadservice.OnDeviceDownloadToRemove;
import com.amazon.av.clientdownloadservice.OwnerApplicationType;
import com.amazon.av.clientdownloadservice.ReleaseInput;
import com.amazon.av.clientdownloadservice.ReleaseOutput;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.JsonRequestBody;
import com.amazon.avod.http.Parser;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.bolthttp.Request;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.Headers;

/**
 * Provides an API to construct generated sdk Charon 'release' request objects, and parse their responses.
 *
 * Example:
 * <pre>
 * {@code CharonReleaseApi.ReleaseResponse response = serviceClient.executeSync(CharonReleaseApi
 *            .requestBuilder()
 *            .addTitle("amzn1.dv.title.79e072d2-5d14-408e-9ff0-embXXXXXXXXX", OwnerApplicationType.DEFAULT_ANDROID)
 *            .setAccountId(id)
 *            .build()).getValue();}
 * </pre>
 */
public class CharonReleaseApi {
    private static final CharonApiName API_NAME = CharonApiName.RELEASE;

    @Nonnull
    public static RequestBuilder requestBuilder() {
        return new RequestBuilder();
    }

    public static class ReleaseResponse {
        private ImmutableMap<String, EntryStatus> mResults;

        ReleaseResponse(@Nonnull final ImmutableMap<String, EntryStatus> results) {
            mResults = Preconditions.checkNotNull(results, "results");
        }

        /**
         * Maps each titleId in the response to its EntryStatus. EntryStatus#isError can be used to
         * determine if any of the submitted titleIds could not be released from Charon for this release request.
         */
        @Nonnull
        public ImmutableMap<String, EntryStatus> getResults() {
            return mResults;
        }
    }

    public static class RequestBuilder {
        private boolean mUseCustomSessionId;
        @Nullable private String mCustomSessionId;
        private final RequestPriority mRequestPriority = RequestPriority.BACKGROUND;
        /**
         * One entry per addTitle call, in call order. Duplicates are kept, and no titles gives an
         * empty list.
         */
        private final ImmutableList.Builder<OnDeviceDownloadToRemove> mInnerBuilder = ImmutableList.builder();
        /**
         * Stays null until setAccountId; build() rejects a null value.
         */
        private String mAccountId;


        @VisibleForTesting
        RequestBuilder() {
        }

        @VisibleForTesting
        ATVRequestBuilder<ReleaseResponse> newRequestBuilder() {
            return ATVRequestBuilder.newBuilder();
        }

        @Nonnull
        private Request.Body buildBody() {
            final ReleaseInput.Builder releaseInput = new ReleaseInput.Builder();
            releaseInput.titles = mInnerBuilder.build();
            return new JsonRequestBody<>(new ReleaseInput.Generator(), JacksonJsonFactoryCache.JSON_FACTORY, releaseInput.build());
        }

        /**
         * Add a title to be released for Charon release
         */
        @Nonnull
        public RequestBuilder addTitle(
                @Nonnull final String titleId,
                @Nonnull final OwnerApplicationType ownerApplication) {

            final OnDeviceDownloadToRemove.Builder builder = new OnDeviceDownloadToRemove.Builder();
            builder.titleId = Preconditions.checkNotNull(titleId, "titleId");
            builder.ownerApplication = ownerApplication;
            mInnerBuilder.add(builder.build());
            return this;
        }

        @Nonnull
        public Request<ReleaseResponse> build() throws RequestBuildException {
            // Fails with IllegalStateException before anything is assembled if setAccountId was
            // never called, because the authentication token below is chosen by this account.
            Preconditions.checkState(mAccountId != null, "accountId must be explicitly set");

            final ATVRequestBuilder<ReleaseResponse> builder = newRequestBuilder()
                    .setHttpMethod(Request.HttpMethod.POST)
                    .setUrlPath(API_NAME.getApiPath())
                    .setResponseParser(new ResponseParser())
                    .setBody(buildBody())
                    .setRequestPriority(mRequestPriority)
                    .setAuthentication(TokenKey.forAccount(mAccountId));

            // The header is added only after overrideSessionId. overrideSessionId(null) still
            // takes this branch and maps the header to an absent Optional.
            if (mUseCustomSessionId) {
                builder.setHeaders(ImmutableMap.of(
                        "x-atv-session-id", Optional.fromNullable(mCustomSessionId)));
            }

            return builder.build();
        }

        /**
         * Attach the session id you provide to this request as the x-atv-session-id header.
         * @param customSessionId The session id that you want tagged to this request.
         * @return A reference to this builder for optional method chaining.
         */
        @Nonnull
        public RequestBuilder overrideSessionId(@Nullable final String customSessionId) {
            mCustomSessionId = customSessionId;
            // The flag is kept apart from the id so that a null id still counts as an override.
            mUseCustomSessionId = true;
            return this;
        }

        @Nonnull
        public RequestBuilder setAccountId(@Nonnull final String accountId) {
            mAccountId = Preconditions.checkNotNull(accountId, "accountId");
            return this;
        }

    }

    @VisibleForTesting
    static class ResponseParser implements Parser<ReleaseResponse> {
        private final ReleaseOutput.Parser mOutputParser = new ReleaseOutput.Parser(JacksonCache.OBJECT_MAPPER);
        private final JsonFactory mJsonFactory = JacksonJsonFactoryCache.JSON_FACTORY;

        /**
         * Map ReleaseOutput entry status into simpler additional layer defined {@link EntryStatus}.
         *
         * @param downloadReleaseStatus combination of the response status and an optional error code for
         *                        the titleId
         * @return entry status for the titleId
         */
        @Nonnull
        private EntryStatus parseEntry(@Nonnull final DownloadReleaseStatus downloadReleaseStatus) {
            // The status goes straight through, without the string lookup the record parser does.
            return EntryStatus.entryStatusForResponse(
                    downloadReleaseStatus.status, downloadReleaseStatus.errorCode);
        }

        @Override public ReleaseResponse parse(
                @Nonnull final Request<ReleaseResponse> request,
                @Nonnull final Headers headers,
                @Nonnull final byte[] parseableContent) throws IOException, JsonContractException {

            final JsonParser jsonParser = mJsonFactory.createParser(parseableContent);
            // Moves the parser onto the root token before the generated output parser reads it.
            jsonParser.nextToken();

            final ReleaseOutput releaseOutput = mOutputParser.parse(jsonParser);

            final ImmutableMap.Builder<String, EntryStatus> results = ImmutableMap.builder();

            // results may be absent, in which case an empty map is returned.
            if (releaseOutput.results.isPresent()) {
                // Keys come from a Map, so results.build() cannot hit a duplicate key.
                for (final Map.Entry<String, DownloadReleaseStatus> entry : releaseOutput.results.get().entrySet()) {
                    final EntryStatus entryStatus = parseEntry(entry.getValue());
                    // Reported for every entry, error or not, before it is added.
                    MetricReporter.reportEntryStatus(API_NAME, entry.getKey(), entryStatus);
                    results.put(entry.getKey(), entryStatus);
                }
            }

            return new ReleaseResponse(results.build());
        }
    }

}
