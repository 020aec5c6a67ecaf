/*
 * Holds one immutable entitlement record parsed from JSON. A mutable Builder collects raw nullable
 * values, and its build() passes them to the private constructor. The constructor wraps the
 * optional values in Guava Optional and rejects a null windowStart, entitlementType or
 * grantedByCustomerId. The nested Parser fills a Builder from either a streaming JsonParser or a
 * JsonNode tree: it reads each known key with a per-type parser, skips unknown keys, and logs a
 * failing field instead of aborting. Both paths check the three required fields after the key loop
 * and then call build(), and equals, hashCode and toString all cover the same fourteen fields.
 */
package com.amazon.atv.playbackauthority.service.model;

import com.amazon.atv.playbackauthority.service.EntitlementType;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Instances come only from Builder.build(), because the constructor is private; every field is
 * public and final, so callers read them directly.
 */
public class EntitlementMetadata {

    /**
     * Absent when the JSON left the key out or sent an explicit null; once built, the two cases
     * cannot be told apart.
     */
    public final Optional<String> entitlementReferenceId;

    public final Optional<Boolean> isRentalClockStarted;

    public final Optional<String> contractId;

    /**
     * The start date for the playback entitlement.
     */
    public final Date windowStart;

    public final Optional<String> policyId;

    public final Optional<String> playableVideoId;

    public final Optional<String> orderId;

    /**
     * Required: the constructor throws NullPointerException when the builder left this null, so a
     * built instance never holds null here.
     */
    public final EntitlementType entitlementType;

    /**
     * Optional, unlike windowStart, so an entitlement may have a start with no end.
     */
    public final Optional<Date> windowEnd;

    public final Optional<Integer> rentalTermHoursToStart;

    public final Optional<String> benefitId;

    public final Optional<String> benefitTierId;

    /**
     * ID of the customer who granted entitlement.
     */
    public final String grantedByCustomerId;

    public final Optional<Integer> rentalTermHoursToPlayback;

    /**
     * Each nullable builder value goes through Optional.fromNullable, so null becomes
     * Optional.absent() and anything else becomes Optional.of(value). Guava's checkNotNull throws
     * NullPointerException with the given message, so a builder missing any of the three required
     * values produces no instance. Reassigning a builder field after this call does not change the
     * built object.
     */
    private EntitlementMetadata(final Builder builder) {
        this.entitlementReferenceId = Optional.fromNullable(builder.entitlementReferenceId);
        this.isRentalClockStarted = Optional.fromNullable(builder.isRentalClockStarted);
        this.contractId = Optional.fromNullable(builder.contractId);
        this.windowStart = Preconditions.checkNotNull(builder.windowStart, "Unexpected null field: windowStart");
        this.policyId = Optional.fromNullable(builder.policyId);
        this.playableVideoId = Optional.fromNullable(builder.playableVideoId);
        this.orderId = Optional.fromNullable(builder.orderId);
        this.entitlementType = Preconditions.checkNotNull(builder.entitlementType, "Unexpected null field: entitlementType");
        this.windowEnd = Optional.fromNullable(builder.windowEnd);
        this.rentalTermHoursToStart = Optional.fromNullable(builder.rentalTermHoursToStart);
        this.benefitId = Optional.fromNullable(builder.benefitId);
        this.benefitTierId = Optional.fromNullable(builder.benefitTierId);
        this.grantedByCustomerId = Preconditions.checkNotNull(builder.grantedByCustomerId, "Unexpected null field: grantedByCustomerId");
        this.rentalTermHoursToPlayback = Optional.fromNullable(builder.rentalTermHoursToPlayback);
    }

    /**
     * Objects.equal treats two nulls as equal and otherwise delegates to equals. Two Optionals are
     * equal when both are absent or both hold equal values. The method returns false at the first
     * differing field, in declaration order.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof EntitlementMetadata)) {
            return false;
        }

        final EntitlementMetadata other = (EntitlementMetadata)o;

        if (!Objects.equal(entitlementReferenceId, other.entitlementReferenceId)) {
            return false;
        }
        if (!Objects.equal(isRentalClockStarted, other.isRentalClockStarted)) {
            return false;
        }
        if (!Objects.equal(contractId, other.contractId)) {
            return false;
        }
        if (!Objects.equal(windowStart, other.windowStart)) {
            return false;
        }
        if (!Objects.equal(policyId, other.policyId)) {
            return false;
        }
        if (!Objects.equal(playableVideoId, other.playableVideoId)) {
            return false;
        }
        if (!Objects.equal(orderId, other.orderId)) {
            return false;
        }
        if (!Objects.equal(entitlementType, other.entitlementType)) {
            return false;
        }
        if (!Objects.equal(windowEnd, other.windowEnd)) {
            return false;
        }
        if (!Objects.equal(rentalTermHoursToStart, other.rentalTermHoursToStart)) {
            return false;
        }
        if (!Objects.equal(benefitId, other.benefitId)) {
            return false;
        }
        if (!Objects.equal(benefitTierId, other.benefitTierId)) {
            return false;
        }
        if (!Objects.equal(grantedByCustomerId, other.grantedByCustomerId)) {
            return false;
        }
        if (!Objects.equal(rentalTermHoursToPlayback, other.rentalTermHoursToPlayback)) {
            return false;
        }

        return true;
    }

    /**
     * Hashes the same fourteen fields that equals compares, through Arrays.hashCode, so equal
     * instances always get equal hashes; adding a field to one method needs the same change in the
     * other.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(entitlementReferenceId, isRentalClockStarted, contractId, windowStart, policyId, playableVideoId, orderId, entitlementType, windowEnd, rentalTermHoursToStart, benefitId, benefitTierId, grantedByCustomerId, rentalTermHoursToPlayback);
    }

    /**
     * Optional fields print in Guava's form, for example Optional.of(abc) or Optional.absent(),
     * while windowStart, entitlementType and grantedByCustomerId print their raw values.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("entitlementReferenceId", entitlementReferenceId)
            .add("isRentalClockStarted", isRentalClockStarted)
            .add("contractId", contractId)
            .add("windowStart", windowStart)
            .add("policyId", policyId)
            .add("playableVideoId", playableVideoId)
            .add("orderId", orderId)
            .add("entitlementType", entitlementType)
            .add("windowEnd", windowEnd)
            .add("rentalTermHoursToStart", rentalTermHoursToStart)
            .add("benefitId", benefitId)
            .add("benefitTierId", benefitTierId)
            .add("grantedByCustomerId", grantedByCustomerId)
            .add("rentalTermHoursToPlayback", rentalTermHoursToPlayback)
            .toString();
    }

    /**
     * Plain holder with public fields and no validation of its own; a missing required value is
     * only detected when build() runs the constructor. It is meant to be filled and built on a
     * single thread.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public String entitlementReferenceId;

        public Boolean isRentalClockStarted;

        public String contractId;

        /**
         * The start date for the playback entitlement.
         */
        public Date windowStart;

        public String policyId;

        public String playableVideoId;

        public String orderId;

        public EntitlementType entitlementType;

        public Date windowEnd;

        public Integer rentalTermHoursToStart;

        public String benefitId;

        public String benefitTierId;

        /**
         * ID of the customer who granted entitlement.
         */
        public String grantedByCustomerId;

        public Integer rentalTermHoursToPlayback;

        /**
         * May be called repeatedly; each call creates a new instance from the builder's current
         * values.
         */
        public EntitlementMetadata build() {
            return new EntitlementMetadata(this);
        }
    }

    /**
     * Keeps no per-parse state in its fields: each parseInternal call creates its own Builder, and
     * the field parsers are shared INSTANCE singletons or an EnumParser created once per Parser.
     */
    public static class Parser extends JacksonJsonParserBase<EntitlementMetadata> {

        private final EnumParser<EntitlementType> mEntitlementTypeParser = EnumParser.newParser(EntitlementType.class);

        /**
         * windowStart and windowEnd use the same DateParser.INSTANCE; the two fields only name it
         * separately for each use.
         */
        private final SimpleParsers.DateParser mwindowStartTimestampParser = SimpleParsers.DateParser.INSTANCE;

        private final SimpleParsers.DateParser mwindowEndTimestampParser = SimpleParsers.DateParser.INSTANCE;

        private final SimpleParsers.BooleanParser misRentalClockStartedBooleanParser = SimpleParsers.BooleanParser.INSTANCE;

        private final SimpleParsers.IntegerParser mrentalTermHoursToStartIntegerParser = SimpleParsers.IntegerParser.INSTANCE;

        private final SimpleParsers.IntegerParser mrentalTermHoursToPlaybackIntegerParser = SimpleParsers.IntegerParser.INSTANCE;

        private final SimpleParsers.StringParser mentitlementReferenceIdParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser mcontractIdStringParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser mpolicyIdStringParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser mplayableVideoIdStringParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser morderIdStringParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser mbenefitIdStringParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser mbenefitTierIdStringParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser mgrantedByCustomerIdStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * The parser must already sit on the object's START_OBJECT token, or checkEqual rejects
         * the input. On each FIELD_NAME the loop steps onto the value and dispatches by key, and
         * the chosen parser consumes that value. The nextToken at the bottom then moves on to the
         * next key. A repeated key overwrites the earlier value, including with null.
         */
        @Nonnull
        private EntitlementMetadata parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final EntitlementMetadata.Builder builder = new EntitlementMetadata.Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken t = jp.nextToken();
            while (JsonValidator.isInsideObject(t)) {
                if (t == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Moves from the key onto its value, so valueToken and the field parser both
                    // see the value rather than the key.
                    jp.nextToken();
                    final JsonToken valueToken = jp.getCurrentToken();
                    try {
                        switch(fieldName) {

                            case "entitlementReferenceId":
                                // An explicit JSON null is stored as null without calling the
                                // parser, so an optional field ends up absent and a required one
                                // fails the checks after the loop.
                                builder.entitlementReferenceId = (valueToken == JsonToken.VALUE_NULL) ? null : mentitlementReferenceIdParser.parse(jp);
                                break;

                            case "isRentalClockStarted":
                                builder.isRentalClockStarted = (valueToken == JsonToken.VALUE_NULL) ? null : misRentalClockStartedBooleanParser.parse(jp);
                                break;

                            case "contractId":
                                builder.contractId = (valueToken == JsonToken.VALUE_NULL) ? null : mcontractIdStringParser.parse(jp);
                                break;

                            case "windowStart":
                                builder.windowStart = (valueToken == JsonToken.VALUE_NULL) ? null : mwindowStartTimestampParser.parse(jp);
                                break;

                            case "policyId":
                                builder.policyId = (valueToken == JsonToken.VALUE_NULL) ? null : mpolicyIdStringParser.parse(jp);
                                break;

                            case "playableVideoId":
                                builder.playableVideoId = (valueToken == JsonToken.VALUE_NULL) ? null : mplayableVideoIdStringParser.parse(jp);
                                break;

                            case "orderId":
                                builder.orderId = (valueToken == JsonToken.VALUE_NULL) ? null : morderIdStringParser.parse(jp);
                                break;

                            case "entitlementType":
                                builder.entitlementType = (valueToken == JsonToken.VALUE_NULL) ? null : mEntitlementTypeParser.parse(jp);
                                break;

                            case "windowEnd":
                                builder.windowEnd = (valueToken == JsonToken.VALUE_NULL) ? null : mwindowEndTimestampParser.parse(jp);
                                break;

                            case "rentalTermHoursToStart":
                                builder.rentalTermHoursToStart = (valueToken == JsonToken.VALUE_NULL) ? null : mrentalTermHoursToStartIntegerParser.parse(jp);
                                break;

                            case "benefitId":
                                builder.benefitId = (valueToken == JsonToken.VALUE_NULL) ? null : mbenefitIdStringParser.parse(jp);
                                break;

                            case "benefitTierId":
                                builder.benefitTierId = (valueToken == JsonToken.VALUE_NULL) ? null : mbenefitTierIdStringParser.parse(jp);
                                break;

                            case "grantedByCustomerId":
                                builder.grantedByCustomerId = (valueToken == JsonToken.VALUE_NULL) ? null : mgrantedByCustomerIdStringParser.parse(jp);
                                break;

                            case "rentalTermHoursToPlayback":
                                builder.rentalTermHoursToPlayback = (valueToken == JsonToken.VALUE_NULL) ? null : mrentalTermHoursToPlaybackIntegerParser.parse(jp);
                                break;

                            default:
                                // For an unknown key, skipChildren jumps to the matching end token
                                // when the value is an object or array and does nothing for a
                                // scalar. This leaves the bottom nextToken landing on the next key
                                // rather than inside a nested value.
                                jp.skipChildren();
                        }
                    }
                    catch (final JsonContractException e) {
                        // Realigns the stream when a parser failed on a nested value. The builder
                        // field keeps its previous value, which is null unless the key appeared
                        // earlier in the object.
                        jp.skipChildren();
                        // Logs the failure and carries on, so one malformed field does not abort
                        // the rest of the object.
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing EntitlementMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                t = jp.nextToken();
            }

            // Required fields are checked only here, after every key is read, because JSON may
            // list keys in any order. A missing or null required value fails here or, at the
            // latest, in the constructor's null checks.
            JsonParsingUtils.checkNotNull(builder.windowStart, this, "windowStart");
            JsonParsingUtils.checkNotNull(builder.entitlementType, this, "entitlementType");
            JsonParsingUtils.checkNotNull(builder.grantedByCustomerId, this, "grantedByCustomerId");

            return builder.build();
        }

        /**
         * Uses the same key-to-field mapping as the streaming version, but iterates the finished
         * node's field names, so no token skipping is needed. Unknown keys simply hit the default
         * branch. Non-object input is rejected up front, and a missing key and an explicit null
         * both leave the builder field null.
         */
        @Nonnull
        private EntitlementMetadata parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jn, "EntitlementMetadata");

            final EntitlementMetadata.Builder builder = new EntitlementMetadata.Builder();

            final Iterator<String> fieldNameIterator = jn.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                // The name was just taken from fieldNames, so get returns a non-null child here; a
                // JSON null arrives as a NullNode, whose isNull() is true.
                final JsonNode valueNode = jn.get(fieldName);
                try {
                    switch(fieldName) {

                        case "entitlementReferenceId":
                            builder.entitlementReferenceId = (valueNode.isNull()) ? null : mentitlementReferenceIdParser.parse(valueNode);
                            break;


                        case "isRentalClockStarted":
                            builder.isRentalClockStarted = (valueNode.isNull()) ? null : misRentalClockStartedBooleanParser.parse(valueNode);
                            break;


                        case "contractId":
                            builder.contractId = (valueNode.isNull()) ? null : mcontractIdStringParser.parse(valueNode);
                            break;


                        case "windowStart":
                            builder.windowStart = (valueNode.isNull()) ? null : mwindowStartTimestampParser.parse(valueNode);
                            break;


                        case "policyId":
                            builder.policyId = (valueNode.isNull()) ? null : mpolicyIdStringParser.parse(valueNode);
                            break;


                        case "playableVideoId":
                            builder.playableVideoId = (valueNode.isNull()) ? null : mplayableVideoIdStringParser.parse(valueNode);
                            break;


                        case "orderId":
                            builder.orderId = (valueNode.isNull()) ? null : morderIdStringParser.parse(valueNode);
                            break;


                        case "entitlementType":
                            builder.entitlementType = (valueNode.isNull()) ? null : mEntitlementTypeParser.parse(valueNode);
                            break;


                        case "windowEnd":
                            builder.windowEnd = (valueNode.isNull()) ? null : mwindowEndTimestampParser.parse(valueNode);
                            break;


                        case "rentalTermHoursToStart":
                            builder.rentalTermHoursToStart = (valueNode.isNull()) ? null : mrentalTermHoursToStartIntegerParser.parse(valueNode);
                            break;


                        case "benefitId":
                            builder.benefitId = (valueNode.isNull()) ? null : mbenefitIdStringParser.parse(valueNode);
                            break;


                        case "benefitTierId":
                            builder.benefitTierId = (valueNode.isNull()) ? null : mbenefitTierIdStringParser.parse(valueNode);
                            break;


                        case "grantedByCustomerId":
                            builder.grantedByCustomerId = (valueNode.isNull()) ? null : mgrantedByCustomerIdStringParser.parse(valueNode);
                            break;


                        case "rentalTermHoursToPlayback":
                            builder.rentalTermHoursToPlayback = (valueNode.isNull()) ? null : mrentalTermHoursToPlaybackIntegerParser.parse(valueNode);
                            break;


                        default:
                            break;
                            }
                }
                catch (final JsonContractException e) {
                    // Nothing needs skipping on failure, since the tree is already fully read; the
                    // field keeps its previous value and the loop continues with the next name.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing EntitlementMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.windowStart, this, "windowStart");
            JsonParsingUtils.checkNotNull(builder.entitlementType, this, "entitlementType");
            JsonParsingUtils.checkNotNull(builder.grantedByCustomerId, this, "grantedByCustomerId");

            return builder.build();
        }

        @Nonnull
        @Override
        public EntitlementMetadata parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is ended in the finally block, so it closes even when parseInternal
            // throws.
            final Object traceId = proxy.beginTrace("EntitlementMetadata:Parse");
            try {
                return parseInternal(jp);
            } finally { 
                proxy.endTrace(traceId);
            }
        }

        @Nonnull
        @Override
        public EntitlementMetadata parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Uses a separate trace name ending in ParseTree, which distinguishes tree input from
            // the streaming path, and closes it in finally as well.
            final Object traceId = proxy.beginTrace("EntitlementMetadata:ParseTree");
            try {
                return parseInternal(jn);
            } finally { 
                proxy.endTrace(traceId);
            }
        }
    }
}
