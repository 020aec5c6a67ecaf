/*
 * A playback event carrying what is needed to send an ad audit ping: an optional URL and non-null
 * consumption, agency-type, session and stream ids. Only the timestamp goes to the base class. The
 * consumption id is kept here, and getConsumptionId is overridden to return it, so callers holding
 * a PlaybackEvent still get this value.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * MediaEvent for when an advertisement audit ping should be sent.
 */
public class AdTrackingAuditPingEvent extends PlaybackEvent {
    @Nullable
    private final String mAuditPingUrl;

    @Nonnull
    private final String mConsumptionId;
    @Nonnull
    private final String mAdAgencyType;
    @Nonnull
    private final String mSessionId;
    @Nonnull
    private final String mStreamId;

    public AdTrackingAuditPingEvent(@Nonnull final TimeSpan eventTimeStamp,
                                    @Nullable final String auditPingUrl,
                                    @Nonnull final String consumptionId,
                                    @Nonnull final String adAgencyType,
                                    @Nonnull final String sessionId,
                                    @Nonnull final String streamId) {
        // The one-argument base constructor leaves the base consumption id null. The override of
        // getConsumptionId is what exposes the real id.
        super(eventTimeStamp);
        // Null when the ad defines no audit ping; this field alone is not validated.
        mAuditPingUrl = auditPingUrl;
        // Each of these four ids fails fast with a NullPointerException naming the parameter.
        mConsumptionId = Preconditions.checkNotNull(consumptionId, "consumptionId");
        mAdAgencyType = Preconditions.checkNotNull(adAgencyType, "adAgencyType");
        mSessionId = Preconditions.checkNotNull(sessionId, "sessionId");
        mStreamId = Preconditions.checkNotNull(streamId, "streamId");
    }

    @Nonnull
    public String getAdAgencyType() {
        return mAdAgencyType;
    }
    /**
     * Retrieves the audit ping URL if the current Advertisement has a defined audit
     * ping.
     */
    @Nullable
    public String getAuditPingUrl() {
        return mAuditPingUrl;
    }

    /**
     * @return the consumptionId
     */
    @Override
    @Nonnull
    public String getConsumptionId() {
        // Narrows the base method's nullable result to non-null, which the constructor check
        // guarantees.
        return mConsumptionId;
    }

    @Nonnull
    public String getSessionId() {
        return mSessionId;
    }

    @Nonnull
    public String getStreamId() {
        return mStreamId;
    }
}
