/*
 * Builds an authenticated, background-priority POST to the sync API that carries the client's
 * on-device downloads as JSON, and turns the reply into a SyncResponse. A caller gets a
 * RequestBuilder from requestBuilder, adds titles, may override the session id, and then calls
 * build. build attaches a ResponseParser bound to the same account id, so every parsed
 * SyncEntryAction carries that account as its user id. The parser reports a metric for each
 * returned entry but keeps only the successful ones. When the server gives no next-sync time, it
 * uses a fixed interval and reports that as an error metric.
 */
package com.amazon.avod.service.charon;

import com.amazon.av.clientdownloadservice.DownloadState;
import com.amazon.av.clientdownloadservice.OnDeviceDownload;
import com.amazon.av.clientdownloadservice.OnDeviceDownloadAction;
import com.amazon.av.clientdownloadservice.ResponseStatusType;
import com.amazon.av.clientdownloadservice.SyncInput;
import com.amazon.av.clientdownloadservice.SyncOutput;
import com.amazon.av.clientdownloadservice.TitleState;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.JsonRequestBody;
import com.amazon.avod.http.Parser;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.avod.metrics.CharonSyncErrorType;
import com.amazon.avod.userdownload.DownloadDisplayMessage;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.playback.util.Preconditions2;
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

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.Headers;

public class CharonSyncServiceClient {
    /**
     * Used by the parser only when the response omits minutesToNextSync, so the client still
     * schedules another sync.
     */
    private static final long FALLBACK_MINUTES_TO_NEXT_SYNC = 480L;  // 8 hours

    private static final CharonApiName API_NAME = CharonApiName.SYNC;

    @Nonnull
    public static RequestBuilder requestBuilder(final String accountId) {
        return new RequestBuilder(accountId);
    }

    /**
     * Collects titles in the order they are added; build and buildBody may be called after any
     * number of addTitle calls, including none, which sends an empty downloads list.
     */
    public static class RequestBuilder {
        @Nonnull
        private final ImmutableList.Builder<OnDeviceDownload> mInnerBuilder;
        @Nullable
        private String mCustomSessionId;
        /**
         * Kept apart from mCustomSessionId so that overriding with null still adds the session
         * header, while never calling overrideSessionId adds no header at all.
         */
        private boolean mUseCustomSessionId;
        @Nonnull
        private String mAccountId;

        @VisibleForTesting
        RequestBuilder(@Nonnull final String accountId) {
            // The account id is fixed here, and setAccountId can replace it later; the value read
            // at build time decides both the auth token and the parser's customer id.
            mAccountId = Preconditions.checkNotNull(accountId, "accountId");
            mInnerBuilder = ImmutableList.builder();
        }

        @Nonnull
        RequestBuilder addTitle(@Nonnull final OnDeviceDownload onDeviceDownload) {
            Preconditions.checkNotNull(onDeviceDownload, "onDeviceDownload");
            mInnerBuilder.add(onDeviceDownload);
            return this;
        }

        /**
         * Builds the OnDeviceDownload from its parts, rejecting null fields and negative times
         * before anything is added, so a failed check leaves the list unchanged.
         */
        @Nonnull
        @VisibleForTesting
        public RequestBuilder addTitle(@Nonnull final String titleId,
                                       @Nonnull final TitleState titleState,
                                       @Nonnull final DownloadState downloadState,
                                       @Nonnegative final long lastRefreshTime,
                                       @Nonnegative final long viewingEndTime) {
            final OnDeviceDownload.Builder onDeviceDownloadBuilder = new OnDeviceDownload.Builder();
            onDeviceDownloadBuilder.titleId = Preconditions.checkNotNull(titleId, "titleId");
            onDeviceDownloadBuilder.titleState = Preconditions.checkNotNull(titleState, "titleState");
            onDeviceDownloadBuilder.downloadState = Preconditions.checkNotNull(downloadState, "downloadState");
            onDeviceDownloadBuilder.lastRefreshTime = Preconditions2.checkNonNegative(lastRefreshTime, "lastRefreshTime");
            onDeviceDownloadBuilder.viewingEndTime = Preconditions2.checkNonNegative(viewingEndTime, "viewingEndTime");
            mInnerBuilder.add(onDeviceDownloadBuilder.build());
            return this;
        }

        @Nonnull
        public Request<SyncResponse> build() throws RequestBuildException {
            Preconditions.checkState(mAccountId != null, "accountId must be explicitly set");
            // The response parser is created with the same account id as the authentication token,
            // which ties each returned action to the account that made the request.
            final ATVRequestBuilder<SyncResponse> builder = this.newRequestBuilder()
                .setHttpMethod(Request.HttpMethod.POST)
                .setUrlPath(API_NAME.getApiPath())
                .setResponseParser(new ResponseParser(mAccountId))
                .setBody(buildBody())
                .setRequestPriority(RequestPriority.BACKGROUND)
                .setAuthentication(TokenKey.forAccount(mAccountId));

            // The header goes out only after overrideSessionId has been called; a null id is
            // passed on as an absent Optional.
            if (mUseCustomSessionId) {
                builder.setHeaders(ImmutableMap.of("x-atv-session-id", Optional.fromNullable(mCustomSessionId)));
            }
            return builder.build();
        }

        @Nonnull
        @VisibleForTesting
        public Request.Body buildBody() {
            final SyncInput.Builder inputBuilder = new SyncInput.Builder();
            // Freezes a snapshot of the titles added so far; titles added afterwards are kept in
            // the inner builder and appear in the next body built.
            inputBuilder.downloads = mInnerBuilder.build();
            // The owner application is left unset in the body.
            inputBuilder.ownerApplication = null;
            return new JsonRequestBody<>(new SyncInput.Generator(), JacksonJsonFactoryCache.JSON_FACTORY, inputBuilder.build());
        }

        /**
         * Separate factory method so the underlying request builder can be replaced in tests.
         */
        @VisibleForTesting
        ATVRequestBuilder<SyncResponse> newRequestBuilder() {
            return ATVRequestBuilder.newBuilder();
        }

        /**
         * Sends the given session id in the x-atv-session-id header of this request.
         */
        @Nonnull
        public RequestBuilder overrideSessionId(@Nullable final String customSessionId) {
            mCustomSessionId = customSessionId;
            mUseCustomSessionId = true;
            return this;
        }

        @Nonnull
        public RequestBuilder setAccountId(@Nonnull final String accountId) {
            mAccountId = Preconditions.checkNotNull(accountId, "accountId");
            return this;
        }
    }

    /**
     * Parsed reply: only the successful entries, in server order, plus the delay in minutes before
     * the next sync should run.
     */
    public static class SyncResponse {
        @Nonnull
        private final ImmutableList<SyncEntryAction> mResults;
        @Nonnegative
        private final long mMinutesToNextSync;

        @VisibleForTesting
        SyncResponse(@Nonnull final ImmutableList<SyncEntryAction> results, @Nonnegative final long minutesToNextSync) {
            mResults = Preconditions.checkNotNull(results, "results");
            mMinutesToNextSync = Preconditions2.checkNonNegative(minutesToNextSync, "minutesToNextSync");
        }

        @Nonnegative
        public long getMinutesToNextSync() {
            return mMinutesToNextSync;
        }

        @Nonnull
        public ImmutableList<SyncEntryAction> getResults() {
            return mResults;
        }
    }

    /**
     * Turns the raw response bytes into a SyncResponse for the customer id it was created with.
     */
    @VisibleForTesting
    static class ResponseParser implements Parser<SyncResponse> {
        @Nonnull
        private final SyncOutput.Parser mOutputParser;
        @Nonnull
        private final JsonFactory mJsonFactory;
        @Nonnull
        private final String mCustomerId;

        public ResponseParser(@Nonnull final String customerId) {
            mOutputParser = new SyncOutput.Parser(JacksonCache.OBJECT_MAPPER);
            mJsonFactory = JacksonJsonFactoryCache.JSON_FACTORY;
            mCustomerId = Preconditions.checkNotNull(customerId, "customerId");
        }

        /**
         * Builds the EntryStatus from the status and error code of the OnDeviceDownloadAction
         */
        @Nonnull
        private static EntryStatus parseEntryStatus(@Nonnull final OnDeviceDownloadAction result) {
            // A missing status becomes an empty string, and a value that forValue does not
            // recognise becomes absent, so both cases reach entryStatusForResponse as
            // STATUS_MISSING.
            final Optional<ResponseStatusType> responseStatusType = Optional.fromNullable(ResponseStatusType.forValue(result.status.or("")));
            return EntryStatus.entryStatusForResponse(responseStatusType, result.errorCode);
        }

        /**
         * For a DISABLE action, raises a metric when none of its messages is an ALERT. An empty
         * message list therefore reports, while other action types never do.
         */
        private void reportDisplayMessageMissing(@Nonnull final SyncEntryAction.ActionType actionType,
                                                 @Nonnull final ImmutableList<DownloadDisplayMessage> messages) {
            if (actionType.equals(SyncEntryAction.ActionType.DISABLE)) {
                for (final DownloadDisplayMessage message : messages) {
                    if (message.getLocation().equals(DownloadDisplayMessage.MessageLocation.ALERT)) {
                        return;
                    }
                }
                UserDownloadEventReporter.reportCharonSyncErrorPmet(CharonSyncErrorType.DISPLAY_MESSAGE_MISSING);
            }
        }

        @Override
        public SyncResponse parse(@Nonnull final Request<SyncResponse> request,
                                  @Nonnull final Headers headers,
                                  @Nonnull final byte[] body) throws IOException, JsonContractException, CharonSyncResultsMissingException {
            Preconditions.checkNotNull(request, "request");
            Preconditions.checkNotNull(headers, "headers");
            Preconditions.checkNotNull(body, "body");

            // The parser is moved onto the first token before SyncOutput.Parser reads the object.
            final JsonParser jsonParser = mJsonFactory.createParser(body);
            jsonParser.nextToken();

            final SyncOutput output = mOutputParser.parse(jsonParser);
            final ImmutableList.Builder<SyncEntryAction> actionsBuilder = ImmutableList.builder();

            // Missing results fail the whole response with an exception, whereas an empty results
            // list yields a SyncResponse with no actions.
            if (output.results.isPresent()) {
                for (final OnDeviceDownloadAction result : output.results.get()) {
                    final EntryStatus entryStatus = parseEntryStatus(result);
                    // Every entry is logged and counted, failed ones included; an entry without a
                    // titleId makes get() throw, which fails the whole parse.
                    MetricReporter.reportEntryStatus(API_NAME, result.titleId.get(), entryStatus);

                    // Failed entries stop here, so callers never see a SyncEntryAction whose
                    // status is not success.
                    if (entryStatus.isSuccess()) {
                        final SyncEntryAction syncEntryAction = SyncEntryAction.createSyncEntryAction(
                            result.titleId.get(),
                            mCustomerId,
                            result.action,
                            result.actionData,
                            entryStatus);
                        reportDisplayMessageMissing(syncEntryAction.getActionType(), syncEntryAction.getDownloadDisplayMessages());
                        actionsBuilder.add(syncEntryAction);
                    }
                }
            } else {
                throw new CharonSyncResultsMissingException("CharonSyncServiceClient : missing 'results'");
            }

            long minutesToNextSync;
            if (output.minutesToNextSync.isPresent()) {
                // The server value is narrowed with intValue before it is widened back to long;
                // the SyncResponse constructor then rejects a negative result.
                minutesToNextSync = output.minutesToNextSync.get().intValue();
            } else {
                // Falling back here lets the response still be used, while the metric records that
                // the server left the field out.
                minutesToNextSync = FALLBACK_MINUTES_TO_NEXT_SYNC;
                UserDownloadEventReporter.reportCharonSyncErrorPmet(CharonSyncErrorType.MINUTES_TO_NEXT_SYNC_MISSING);
            }

            return new SyncResponse(actionsBuilder.build(), minutesToNextSync);
        }
    }
}
