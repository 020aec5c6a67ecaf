/*
 * Builds one Charon release request for every download held by a stored customer id. The
 * constructor parses the event body into a map once and keeps its customerId. createRequest reads
 * the downloads owned by that id from UserDownloadManager, turns each one's owning package into an
 * owner application type, adds one title per download, and then sets the account and this event's
 * session id. Every call failure is reported as retriable, with a category taken from the failing
 * component.
 */
package com.amazon.avod.userdownload.rights;

import com.amazon.av.clientdownloadservice.OwnerApplicationType;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.events.ServiceCallV2Event;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.service.charon.CharonReleaseApi;
import com.amazon.avod.service.charon.CharonTypes;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.util.JSONUtils;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Event that notifies Charon to release the rights of every title the customer holds on this
 * device.
 */
class BulkReleaseRightsEvent extends ServiceCallV2Event<CharonReleaseApi.ReleaseResponse> {

    /**
     * Read once from the stored body, built by RightsEventModelFactory.createBulkReleaseEventData.
     */
    private final String mCustomerId;

    public BulkReleaseRightsEvent(@Nonnull final EventData eventData, @Nonnull final EventPolicy policy) {
        super(eventData, policy);

        // A body without customerId leaves mCustomerId null; this is only caught when the request
        // is built.
        final Map<String, String> paramMap = JSONUtils.transformStringBodyToHash(this.getBody());
        mCustomerId = paramMap.get("customerId");
    }

    @Nonnull
    @Override
    protected Request<CharonReleaseApi.ReleaseResponse> createRequest(@Nonnull final EventPersistance eventPersistence)
            throws RequestBuildException {
        // A null or empty id stops the request here instead of sending it without an account.
        if (Strings.isNullOrEmpty(mCustomerId)) {
            throw new RequestBuildException("Missing customerId");
        }

        // The titles are looked up each time a request is built, not stored in the event body.
        final ImmutableSet<UserDownload> downloads =
                UserDownloadManager.getInstance().getDownloads(UserDownloadFilter.newOwnerIdFilter(mCustomerId));
        // With nothing owned there is nothing to release, so no empty request is built.
        if (downloads.isEmpty()) {
            throw new RequestBuildException("No titles to release");
        }

        final CharonReleaseApi.RequestBuilder builder = CharonReleaseApi.requestBuilder();
        for (final UserDownload download : downloads) {
            final String packageName = download.getOwningAppPackageName();
            // A download with a null or empty package name falls back to DEFAULT_ANDROID; any
            // other name is mapped by CharonTypes.
            final OwnerApplicationType type = Strings.isNullOrEmpty(packageName)
                    ? OwnerApplicationType.DEFAULT_ANDROID
                    : CharonTypes.toOwnerApplication(packageName);
            builder.addTitle(download.getAsin(), type);
        }

        // The session id is overridden with the event's own, so the call carries the session the
        // event was created in.
        return builder
                .setAccountId(mCustomerId)
                .overrideSessionId(getSessionId())
                .build();
    }

    @Nullable
    @Override
    protected EventResponse postProcessFailure(@Nonnull final EventPersistance eventPersistence,
            @Nonnull final BoltException eventsError) {
        // As for a single release, every call failure is retriable.
        return EventResponse.forFailure(EventResponse.FailureType.RETRIABLE, toFailureCategory(eventsError.getComponent()));
    }
}
