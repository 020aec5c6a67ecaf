/*
 * Turns content restriction data from three sources (a Jackson JSON tree, an org.json array, or a
 * v2 playback fragment) into a Restrictions value by feeding each entry into a
 * RestrictionsBuilder. Each JSON entry needs non-empty action, type and reason strings.
 * RestrictionType.forTypeString maps the type and reason to a restriction, and the action picks
 * the playback, purchase or details-page slot. Playback and purchase entries go through a
 * pin-length check: a restriction that needs title pin entry but arrives with pin length 0 is
 * downgraded to OTHER_RESTRICTION. Entries that fail a check are skipped without stopping the loop
 * over the remaining entries.
 */
package com.amazon.avod.contentrestriction;

import com.amazon.atv.title.v1.PlaybackFragment;
import com.amazon.atv.title.v1.fragment.playback.v2.AccessControls;
import com.amazon.atv.title.v1.fragment.playback.v2.PlaybackFragmentV2;
import com.amazon.atv.title.v1.fragment.playback.v2.Restriction;
import com.amazon.avod.core.constants.RestrictionType;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestrictionsParser {
    /**
     * Action values are matched with case-sensitive equals against each entry's action field, and
     * an entry whose action is none of these three is not stored.
     */
    public static final String PLAYBACK = "playback";
    public static final String PURCHASE = "purchase";
    public static final String DETAILS_PAGE = "detailsPage";

    /**
     * @return true to indicate if the pinLength is valid, else false
     */
    private boolean isPinLengthValid(@Nonnull final RestrictionType restriction, final int pinLength) {
        // False only when the type needs a title pin and no pin length was given (0). For example,
        // a pin-entry type with pinLength 4 passes and with 0 fails, while a type that needs no
        // pin passes even with 0.
        return !RestrictionType.needsTitlePinEntry(restriction) || (pinLength != 0);
    }

    /**
     * Fragment-model entry: both type and reason must be present to build a RestrictionType, and
     * an entry missing either is dropped without a log line. The pin length comes from the
     * fragment's access controls and is shared by every entry.
     */
    private void processPlaybackRestriction(@Nonnull final RestrictionsBuilder builder,
                                            @Nonnull final Restriction playback,
                                            final int pinLength) {
        if (playback.reason.isPresent() && playback.type.isPresent()) {
            processPlaybackRestriction(builder,
                    RestrictionType.forTypeString(playback.type.get(), playback.reason.get()),
                    pinLength);
        }
    }

    /**
     * Jackson path: get returns null for a missing field, so an absent field ends processing
     * before any text conversion.
     */
    private void processRestriction(@Nonnull final RestrictionsBuilder builder, @Nullable final JsonNode restrictionNode) {
        if (restrictionNode == null) {
            return;
        }

        /*
         * Sample restrictions node JSON
         *   restrictions: [
         *                    {
         *                      "pinLength": 4
         *                      "action": "playback",
         *                      "type": "pinEntryRequired",
         *                      "reason": "maturityLevel",
         *                    },
         *                    {
         *                      "pinLength": 4
         *                      "action": "purchase",
         *                      "type": "pinEntryRequired",
         *                      "reason": "maturityLevel",
         *                    }
         *                 ]
         */
        final JsonNode actionNode = restrictionNode.get("action");
        final JsonNode typeNode = restrictionNode.get("type");
        final JsonNode reasonNode = restrictionNode.get("reason");

        // All 3 properties must be present in order to proceed
        if (actionNode == null || typeNode == null || reasonNode == null) {
            return;
        }

        // asText turns non-text values into their text form, so a numeric type still yields a
        // non-empty string; an object or array node gives an empty string and is rejected below.
        final String action = actionNode.asText();
        final String type = typeNode.asText();
        final String reason = reasonNode.asText();

        // Do not proceed if any of these 3 properties has empty value
        if (Strings.isNullOrEmpty(action) || Strings.isNullOrEmpty(type) || Strings.isNullOrEmpty(reason)) {
            return;
        }

        final int pinLength;
        // A missing pinLength becomes 0, which later counts as no pin length. asInt also gives 0
        // when the value can't be read as a number, with the same effect.
        final JsonNode pinLengthNode = restrictionNode.get("pinLength");
        if (pinLengthNode != null) {
            pinLength = pinLengthNode.asInt();
        } else {
            pinLength = 0;
        }

        // Resolved before the action is checked, so an unknown action still calls forTypeString
        // once before being logged.
        RestrictionType restriction = RestrictionType.forTypeString(type, reason);

        if (action.equals(PLAYBACK)) {
            processPlaybackRestriction(builder, restriction, pinLength);
        } else if (action.equals(PURCHASE)) {
            processPurchaseRestriction(builder, restriction, pinLength);
        } else if (action.equals(DETAILS_PAGE)) {
            // Details-page restrictions skip the pin-length check and store no pin length.
            builder.setDetailsPageRestriction(restriction);
        } else {
            DLog.logf("Unknown restriction passed for type: %s and reason %s", type, reason);
        }
    }

    /**
     * org.json path: optString returns an empty string for a missing key, so missing and empty
     * fields are rejected by the same check. Unlike the Jackson path, an unknown action is dropped
     * without a log line.
     */
    private void processRestriction(@Nonnull final RestrictionsBuilder builder,
                                    @Nullable final JSONObject restrictionNode) {
        if (restrictionNode == null) {
            return;
        }

        /*
         * Sample restrictions node JSON
         *   restrictions: [
         *                    {
         *                      "pinLength": 4
         *                      "action": "playback",
         *                      "type": "pinEntryRequired",
         *                      "reason": "maturityLevel",
         *                    },
         *                    {
         *                      "pinLength": 4
         *                      "action": "purchase",
         *                      "type": "pinEntryRequired",
         *                      "reason": "maturityLevel",
         *                    }
         *                 ]
         */
        final String action = restrictionNode.optString("action");
        final String type = restrictionNode.optString("type");
        final String reason = restrictionNode.optString("reason");

        // Do not proceed if any of these 3 properties has empty value
        if (Strings.isNullOrEmpty(action) || Strings.isNullOrEmpty(type) || Strings.isNullOrEmpty(reason)) {
            return;
        }

        // optInt falls back to 0 when pinLength is missing or not numeric.
        final int pinLength = restrictionNode.optInt("pinLength", 0);
        final RestrictionType restriction = RestrictionType.forTypeString(type, reason);

        if (action.equals(PLAYBACK)) {
            processPlaybackRestriction(builder, restriction, pinLength);
        } else if (action.equals(PURCHASE)) {
            processPurchaseRestriction(builder, restriction, pinLength);
        } else if (action.equals(DETAILS_PAGE)) {
            builder.setDetailsPageRestriction(restriction);
        }
    }

    /**
     * Parses a restrictions node and re-constructs it as an instance of Restrictions
     */
    @Nonnull
    public Restrictions parse(@Nullable final JsonNode restrictionsNode) {
        // A null node yields an empty builder's result rather than null.
        final RestrictionsBuilder builder = new RestrictionsBuilder();

        if (restrictionsNode == null) {
            return builder.build();
        }

        // Iterating an array node visits each element in order, and every entry is applied to one
        // shared builder.
        for (final JsonNode restrictionNode : restrictionsNode) {
            processRestriction(builder, restrictionNode);
        }

        return builder.build();

    }

    /**
     * Parses a restrictions array and re-constructs it as an instance of Restrictions
     */
    @Nonnull
    public Restrictions parse(@Nullable final JSONArray restrictionsNode) {
        final RestrictionsBuilder builder = new RestrictionsBuilder();

        if (restrictionsNode == null) {
            return builder.build();
        }

        // optJSONObject returns null for elements that aren't objects, and processRestriction
        // ignores null, so such elements are skipped.
        for (int i = 0; i < restrictionsNode.length(); i++) {
            processRestriction(builder, restrictionsNode.optJSONObject(i));
        }

        return builder.build();
    }

    /**
     * Parses a playbackFragment and re-constructs it as an instance of Restrictions
     */
    @Nonnull
    public Optional<Restrictions> parse(@Nonnull final Optional<PlaybackFragment> playbackFragmentOpt) {
        // Three outcomes come before any parsing: absent input gives absent, a fragment that isn't
        // V2 reports a weak failure and gives absent, and a V2 fragment without access controls or
        // without a restriction list counts as having no restrictions.
        Preconditions.checkNotNull(playbackFragmentOpt, "playbackFragmentOpt");

        if (!playbackFragmentOpt.isPresent()) {
            return Optional.absent();
        }

        if (!(playbackFragmentOpt.get() instanceof PlaybackFragmentV2)) {
            Preconditions2.failWeakly("Unexpected PlaybackFragment version");
            return Optional.absent();
        }

        final PlaybackFragmentV2 playbackFragment = (PlaybackFragmentV2) playbackFragmentOpt.get();
        if (!playbackFragment.accessControls.isPresent() ||
                !playbackFragment.accessControls.get().restrictions.isPresent()) {
            return Optional.of(Restrictions.NO_RESTRICTIONS);
        }

        final RestrictionsBuilder builder = new RestrictionsBuilder();
        final AccessControls accessControls = playbackFragment.accessControls.get();
        final ImmutableList<Restriction> restrictions = accessControls.restrictions.get();
        // One pin length covers the whole fragment and defaults to 0 when not given; with 0, any
        // pin-entry restriction below is downgraded.
        final int pinLength = accessControls.pinLength.or(0);

        for (final Restriction currentRestriction : restrictions) {
            processPlaybackRestriction(builder, currentRestriction, pinLength);
        }

        return Optional.of(builder.build());
    }

    /**
     * On success both the restriction and its pin length are stored. On failure only the fallback
     * restriction is set, and the builder's playback pin length is not touched.
     */
    public void processPlaybackRestriction(@Nonnull final RestrictionsBuilder builder,
                                           @Nonnull final RestrictionType playbackRestriction,
                                           final int playbackPinLength) {
        if (isPinLengthValid(playbackRestriction, playbackPinLength)) {
            builder.setPlaybackRestriction(playbackRestriction);
            builder.setPlaybackPinLength(playbackPinLength);
        } else {
            DLog.warnf("Received a playback pinEntryRequired restriction, but " +
                    "no pinLength was provided");
            builder.setPlaybackRestriction(RestrictionType.OTHER_RESTRICTION);
        }
    }

    /**
     * Same rule as processPlaybackRestriction, writing the purchase slot instead.
     */
    public void processPurchaseRestriction(@Nonnull final RestrictionsBuilder builder,
                                             @Nonnull final RestrictionType purchaseRestriction,
                                             final int purchasePinLength) {
        if (isPinLengthValid(purchaseRestriction, purchasePinLength)) {
            builder.setPurchasePinLength(purchasePinLength);
            builder.setPurchaseRestriction(purchaseRestriction);
        } else {
            DLog.warnf("Received a purchase pinEntryRequired restriction, but " +
                "no pinLength was provided");
            builder.setPurchaseRestriction(RestrictionType.OTHER_RESTRICTION);
        }
    }
}
