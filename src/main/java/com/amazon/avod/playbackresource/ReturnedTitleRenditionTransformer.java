/*
 * Turns the optional wire ResponseTitleRendition into the ReturnedTitleRendition that
 * PlaybackUrlsTransformer reads for the title id, content id and rendition details. Present fields
 * are copied, with absent strings becoming "" and absent audit pings an empty list. Each audit
 * ping is converted by WireTypeToAuditPing, and the time shift payload goes to one
 * TimeShiftPolicyTransformer held for the life of this object. An absent rendition yields a
 * rendition built from nulls instead of an exception.
 */
package com.amazon.avod.playbackresource;

import com.amazon.atvplaybackresource.AuditPing;
import com.amazon.atvplaybackresource.ResponseTitleRendition;
import com.amazon.avod.content.urlvending.ReturnedTitleRendition;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Transforms the ResponseTitleRendition received in PlaybackResourcesResponse from the PlaybackResourcesService
 * to a ReturnedTitleRendition.
 */
public class ReturnedTitleRenditionTransformer {
    /**
     * Reused for every transform call; the default constructor creates it from the time shift
     * config.
     */
    private final TimeShiftPolicyTransformer mTimeShiftPolicyTransformer;

    ReturnedTitleRenditionTransformer() {
        this(new TimeShiftPolicyTransformer());
    }

    @VisibleForTesting
    ReturnedTitleRenditionTransformer(@Nonnull TimeShiftPolicyTransformer timeShiftPolicyTransformer) {
        mTimeShiftPolicyTransformer = Preconditions.checkNotNull(
                timeShiftPolicyTransformer, "timeShiftPolicyTransformer");
    }

    /**
     * Builds the ReturnedTitleRendition from the PlaybackResourcesServiceResponse object.
     *
     * @param returnedTitleRendition is a present data object of PlaybackResourceResponse, unless an
     *                              absent one.
     * @return ReturnedTitleRendition Object if ReturnedTitleRendition has present data or is absent from
     * PlaybackResourcesServiceResponse a default ReturnedTitleRendition object will be returned.
     */
    @Nonnull
    public ReturnedTitleRendition transform(@Nonnull final Optional<ResponseTitleRendition> returnedTitleRendition) {
        if (returnedTitleRendition.isPresent()) {
            ResponseTitleRendition returnedTitleRenditionNonNull = returnedTitleRendition.get();

            // Quality and material type are enum-like wire values read through getValue(); absent
            // ones become "".
            String audioQuality = returnedTitleRenditionNonNull.audioQuality.isPresent() ?
                    returnedTitleRenditionNonNull.audioQuality.get().getValue() : "";
            String contentId = returnedTitleRenditionNonNull.contentId.or("");
            String videoQuality = returnedTitleRenditionNonNull.videoQuality.isPresent() ?
                    returnedTitleRenditionNonNull.videoQuality.get().getValue() : "";
            String videoMaterialType = returnedTitleRenditionNonNull.videoMaterialType.isPresent() ?
                    returnedTitleRenditionNonNull.videoMaterialType.get().getValue() : "";
            String titleId = returnedTitleRenditionNonNull.titleId.or("");
            // Missing audit pings become an empty list, so the conversion below always has a list
            // to iterate.
            ImmutableList<AuditPing> wireAuditPings = returnedTitleRenditionNonNull.auditPings.isPresent() ?
                    returnedTitleRenditionNonNull.auditPings.get() : ImmutableList.<AuditPing>builder().build();
            ImmutableList<com.amazon.avod.content.urlvending.AuditPing> contentAuditPings =
                    FluentIterable.from(wireAuditPings).transform(new WireTypeToAuditPing())
                            .filter(Predicates.<com.amazon.avod.content.urlvending.AuditPing>notNull())
                            .toList();
            // The time shift Optional is passed through unchanged, leaving the policy transformer
            // to decide what absence means.
            return new ReturnedTitleRendition(
                    audioQuality,
                    contentId,
                    videoQuality,
                    videoMaterialType,
                    titleId,
                    contentAuditPings,
                    mTimeShiftPolicyTransformer.transform(returnedTitleRenditionNonNull.timeShift));
        } else {
            DLog.warnf("ReturnedTitleRendition is absent in PRS response");
            // Every field here is null, including the audit ping list and time shift policy,
            // unlike the "" and empty-list defaults used when the rendition is present; callers
            // must handle both shapes.
            return new ReturnedTitleRendition(null, null, null, null, null, null, null);
        }
    }

    private static class WireTypeToAuditPing
            implements Function<AuditPing, com.amazon.avod.content.urlvending.AuditPing> {

        @Nullable
        @Override
        public com.amazon.avod.content.urlvending.AuditPing apply(@Nonnull AuditPing auditPing) {
            Preconditions.checkNotNull(auditPing, "item from ImmutableList should not be null");

            // Both fields are optional and default to "", so a ping is never dropped for missing
            // data.
            return new com.amazon.avod.content.urlvending.AuditPing(auditPing.adReportingAgency.or(""),
                    auditPing.url.or(""));
        }
    }
}
