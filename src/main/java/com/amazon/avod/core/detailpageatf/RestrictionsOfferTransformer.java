package com.amazon.avod.core.detailpageatf;

import com.amazon.avod.contentrestriction.Restrictions;
import com.amazon.avod.contentrestriction.RestrictionsBuilder;
import com.amazon.avod.contentrestriction.RestrictionsParser;
import com.amazon.avod.core.constants.RestrictionType;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Transforms the parental restrictions from the outputted JSON server response into its domain object, a
 * consumable {@code Restrictions} object.
 */
public class RestrictionsOfferTransformer {
    private final RestrictionsParser mRestrictionsParser;

    /** Playback restriction string key used when parsing data from the service response. */
    public static final String PLAYBACK = "playback";

    /**
     * Details page restriction string key used when parsing data from the service response.
     **/
    public static final String DETAILS_PAGE = "detailsPage";

    /**
     * Purchase restriction string key used when parsing data from the service response.
     **/
    public static final String PURCHASE = "purchase";

    /** Default constructor */
    public RestrictionsOfferTransformer() {
        this(new RestrictionsParser());
    }

    /**
     * Lets tests inject the parser. A null parser fails here with a NullPointerException naming
     * "restrictionsParser", not later during conversion.
     */
    @VisibleForTesting
    RestrictionsOfferTransformer(final @Nonnull RestrictionsParser restrictionsParser) {
        mRestrictionsParser = Preconditions.checkNotNull(restrictionsParser, "restrictionsParser");
    }

    /**
     * Performs the transformation from the wire type function to the domain object.
     *
     * @param wireType item to be converted.
     * @return A viable instance of {@code Restrictions} built from the {@code wireType}.
     */
    @Nonnull
    public Restrictions convert(final @Nullable List<ParentalRestrictionsWireModel> wireType) {
        final RestrictionsBuilder builder = new RestrictionsBuilder();

        // A missing restrictions list gives the builder's default result, never null.
        if (wireType == null) {
            return builder.build();
        }

        for (final ParentalRestrictionsWireModel parentalRestriction : wireType) {
            // Entries without an action, reason or type are dropped silently and are not logged.
            // Only an unrecognized action is logged.
            if (parentalRestriction == null
                    || parentalRestriction.action == null
                    || parentalRestriction.reason == null
                    || parentalRestriction.type == null) {
                continue;
            }

            // A missing PIN length is passed on as 0.
            final int pinLength = parentalRestriction.pinLength != null ? parentalRestriction.pinLength : 0;
            final RestrictionType restrictionType = RestrictionType.forTypeString(parentalRestriction.type, parentalRestriction.reason);

            // Action names are matched exactly and are case-sensitive. For example, "Playback" is
            // not treated as PLAYBACK and falls through to the log branch. Entries are applied in
            // list order.
            if (parentalRestriction.action.equals(PLAYBACK)) {
                mRestrictionsParser.processPlaybackRestriction(builder, restrictionType, pinLength);
            } else if (parentalRestriction.action.equals(PURCHASE)) {
                mRestrictionsParser.processPurchaseRestriction(builder, restrictionType, pinLength);
            } else if (parentalRestriction.action.equals(DETAILS_PAGE)) {
                builder.setDetailsPageRestriction(restrictionType);
            } else {
                // Unknown actions are logged and skipped so that one new action value does not
                // fail the whole conversion.
                DLog.logf("Unknown restriction passed for type: %s and reason %s", parentalRestriction.type, parentalRestriction.reason);
            }
        }

        return builder.build();
    }
}
