/*
 * Builds and reports a queued event that asks the Charon release API to free the license one
 * owning application holds for a title. The constructor reads customer ID, title ID and package
 * name from the event's JSON body. createRequest checks them, sends a QA "sending" log, maps the
 * package name to an owner type and builds the request. The failure and success hooks log the
 * outcome with the same title, application and API-path metrics, and every failure is classed
 * retriable.
 */
package com.amazon.avod.userdownload.rights;

import com.amazon.av.clientdownloadservice.OwnerApplicationType;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.events.ServiceCallV2Event;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.service.charon.CharonApiName;
import com.amazon.avod.service.charon.CharonReleaseApi;
import com.amazon.avod.service.charon.CharonTypes;
import com.amazon.avod.service.charon.EntryStatus;
import com.amazon.avod.util.ErrorCodeUtils;
import com.amazon.avod.util.JSONUtils;
import com.amazon.avod.util.QALog;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Event that notifies Charon to release licenses owned by a given application name.
 */
class ReleaseRightsEvent extends ServiceCallV2Event<CharonReleaseApi.ReleaseResponse> {

    private final String mCustomerId;
    private final String mTitleId;
    private final String mPackageName;

    public ReleaseRightsEvent(@Nonnull final EventData eventData, @Nonnull final EventPolicy policy) {
        super(eventData, policy);

        // Any of these fields is null when its key is absent from the body. The check happens in
        // createRequest, so a malformed event fails when its request is built, not when it is
        // constructed.
        Map<String, String> paramMap = JSONUtils.transformStringBodyToHash(this.getBody());
        mCustomerId = paramMap.get("customerId");
        mTitleId = paramMap.get("asin");
        mPackageName = paramMap.get("packageName");
    }

    @Nonnull
    private QALog generateQALog(@Nonnull final QALog.QAEvent event) {
        return QALog.newQALog(event)
                .addMetric(QALog.QAMetric.TITLE_ID, mTitleId)
                .addMetric(QALog.QAMetric.OWNING_APPLICATION, mPackageName)
                .addMetric(QALog.QAMetric.API_VERSION, CharonApiName.RELEASE.getApiPath());
    }

    @Nonnull
    @Override
    protected Request<CharonReleaseApi.ReleaseResponse> createRequest(@Nonnull final EventPersistance eventPersistence)
            throws RequestBuildException {
        // These checks throw before the QA log is sent, so an event missing its customer or title
        // ID never logs as sending.
        if (Strings.isNullOrEmpty(mCustomerId)) {
            throw new RequestBuildException("Missing customerId");
        }

        if (Strings.isNullOrEmpty(mTitleId)) {
            throw new RequestBuildException("Missing titleId");
        }

        generateQALog(QALog.QAEvent.DOWNLOAD_RELEASE_RIGHT_SENDING)
                .send();

        final OwnerApplicationType type;
        // The package name is optional: a null or empty name falls back to DEFAULT_ANDROID, and
        // any other name is mapped by CharonTypes.
        if (Strings.isNullOrEmpty(mPackageName)) {
            type = OwnerApplicationType.DEFAULT_ANDROID;
        } else {
            type = CharonTypes.toOwnerApplication(mPackageName);
        }

        return newCharonRequestBuilder()
                .addTitle(mTitleId, type)
                .setAccountId(mCustomerId)
                .overrideSessionId(getSessionId())
                .build();
    }

    /**
     * Kept as a separate package-visible method so tests can substitute the Charon request
     * builder.
     */
    @VisibleForTesting
    CharonReleaseApi.RequestBuilder newCharonRequestBuilder() {
        return CharonReleaseApi.requestBuilder();
    }

    @Nullable
    @Override
    protected EventResponse postProcessFailure(@Nonnull final EventPersistance eventPersistence,
            @Nonnull final BoltException eventsError) {
        // The reportable error code is logged before the failure is classed retriable, so each
        // failed attempt produces its own QA log.
        generateQALog(QALog.QAEvent.DOWNLOAD_RELEASE_RIGHT_CALL_FAILURE)
                .addMetric(QALog.QAMetric.ERROR_CODE, ErrorCodeUtils.extractReportableMetric(eventsError))
                .send();

        return EventResponse.forFailure(EventResponse.FailureType.RETRIABLE, toFailureCategory(eventsError.getComponent()));
    }

    @Nullable
    @Override
    protected EventResponse postProcessSuccess(@Nonnull final EventPersistance eventPersistence,
                                               @Nullable final CharonReleaseApi.ReleaseResponse parsedResponse) {
        if (parsedResponse != null ) {
            QALog qaLog = generateQALog(QALog.QAEvent.DOWNLOAD_RELEASE_RIGHT_CALL_SUCCESS);

            // The result is looked up by title ID. If the response has no entry for this title,
            // the CAUSE metric is given null.
            EntryStatus entryStatus = parsedResponse.getResults().get(mTitleId);

            qaLog.addMetric(QALog.QAMetric.CAUSE, entryStatus);

            qaLog.send();
        }
        // Both branches return null; success handling here only logs.
        return null;
    }
}
