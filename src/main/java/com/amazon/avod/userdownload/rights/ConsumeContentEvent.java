/*
 * Builds the request for a queued licensing event that reports a title as being consumed. The
 * event's JSON body is turned into URL parameters, the current client time is added, and a
 * background request is built for the ConsumeContent path with the session ID header. Every
 * failure is reported as retriable, so the event's policy alone limits how often it is retried.
 */
package com.amazon.avod.userdownload.rights;

import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.events.ServiceCallV2Event;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.net.IgnoreResponseParser;
import com.amazon.avod.util.JSONUtils;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Event that notifies Licensing that content is now being consumed by the device.
 */
/* package */ class ConsumeContentEvent extends ServiceCallV2Event<Void> {

    private static final String PATH = "/cdp/licensing/ConsumeContent";

    private static final String CLIENT_CURRENT_TIME_KEY = "currentClientTime";

    public ConsumeContentEvent(@Nonnull final EventData eventData, @Nonnull final EventPolicy policy) {
        super(eventData, policy);
    }

    @Override
    @Nonnull
    protected Request<Void> createRequest(@Nonnull final EventPersistance eventPersistence)
            throws RequestBuildException {

        final Map<String, String> paramMap = JSONUtils.transformStringBodyToHash(this.getBody());
        // The time is taken each time the request is built, so every retry sends a fresh value,
        // separate from any consumption time carried in the body.
        paramMap.put(CLIENT_CURRENT_TIME_KEY, String.valueOf(System.currentTimeMillis()));

        // Optional.fromNullable turns a missing session ID into an absent value, because
        // ImmutableMap.of throws on a null value.
        final ImmutableMap<String, Optional<String>> headers =
                ImmutableMap.of("x-atv-session-id", Optional.fromNullable(getSessionId()));

        // IgnoreResponseParser discards the response body, which is why the request type is Void.
        return ATVRequestBuilder.<Void>newBuilder()
                .setUrlPath(PATH)
                .setHeaders(headers)
                .setUrlParamMap(paramMap)
                .setResponseParser(new IgnoreResponseParser())
                .setRequestPriority(RequestPriority.BACKGROUND)
                .legacyBuildWithFillerAuth();
    }

    @Nullable
    @Override
    protected EventResponse postProcessFailure(@Nonnull final EventPersistance eventPersistence, @Nonnull final BoltException eventsError) {
        // All errors are retriable
        return EventResponse.forFailure(EventResponse.FailureType.RETRIABLE, toFailureCategory(eventsError.getComponent()));
    }
}
