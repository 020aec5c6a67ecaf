/*
 * Carries the entitlement details of a title as six immutable Optional fields and builds them from
 * JSON. Parser reads either a streaming JsonParser or a JsonNode tree, filling a mutable Builder
 * whose build() wraps each value with Optional.fromNullable, so a missing key and a JSON null both
 * become absent. rightsException goes to a PRSException.Parser made from the same ObjectMapper,
 * and the other fields go to boolean, integer, string and enum parsers. A field that fails its
 * contract is reported through ServiceTypesProxy and skipped while the remaining keys are still
 * read.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atvplaybackresource.types.EntitlementType;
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

import static com.amazon.avod.util.json.JsonValidator.isInsideObject;
import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

/**
 * SelectedEntitlement provides details for the current entitlement of a title.
 */
public class SelectedEntitlement {
    
    /**
      *  true if the rental clock has started.
      */
    @Nonnull
    public final Optional<Boolean> isRentalClockStarted;
    /**
     * Kept as the raw JSON string; nothing here reads it as a time.
     */
    @Nonnull
    public final Optional<String> consumptionExpiration;
    @Nonnull
    public final Optional<PRSException> rightsException;
    /**
     * Read by mencryptedCustomerIdParser, a plain StringParser, so the string is stored as sent.
     */
    @Nonnull
    public final Optional<String> grantedByCustomerId;
    /**
     * Read by SimpleParsers.IntegerParser. If that throws JsonContractException, the field is
     * reported and stays absent instead of failing the whole entitlement.
     */
    @Nonnull
    public final Optional<Integer> rentalTermHoursToPlayback;
    /**
      *  the type of the entitlement.
      */
    @Nonnull
    public final Optional<EntitlementType> entitlementType;
    /**
     * Wraps each nullable builder value in an Optional, so a key that was omitted and one that was
     * null both become absent here.
     */
    private SelectedEntitlement(@Nonnull final Builder builder) {
        isRentalClockStarted = Optional.fromNullable(builder.isRentalClockStarted);
        consumptionExpiration = Optional.fromNullable(builder.consumptionExpiration);
        rightsException = Optional.fromNullable(builder.rightsException);
        grantedByCustomerId = Optional.fromNullable(builder.grantedByCustomerId);
        rentalTermHoursToPlayback = Optional.fromNullable(builder.rentalTermHoursToPlayback);
        entitlementType = Optional.fromNullable(builder.entitlementType);
    }
    
    /**
     * Value equality over all six Optional fields; two entitlements parsed from {} are equal.
     */
    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof SelectedEntitlement)) {
            return false;
        }
        final SelectedEntitlement that = (SelectedEntitlement) object;
        return Objects.equal(isRentalClockStarted, that.isRentalClockStarted) &&
               Objects.equal(consumptionExpiration, that.consumptionExpiration) &&
               Objects.equal(rightsException, that.rightsException) &&
               Objects.equal(grantedByCustomerId, that.grantedByCustomerId) &&
               Objects.equal(rentalTermHoursToPlayback, that.rentalTermHoursToPlayback) &&
               Objects.equal(entitlementType, that.entitlementType);
    }
    
    /**
     * Uses the same six fields as equals; a new field must go into both to keep equal objects
     * hashing alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(isRentalClockStarted, consumptionExpiration, rightsException, grantedByCustomerId, rentalTermHoursToPlayback, entitlementType);
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("isRentalClockStarted", isRentalClockStarted)
            .add("consumptionExpiration", consumptionExpiration)
            .add("rightsException", rightsException)
            .add("grantedByCustomerId", grantedByCustomerId)
            .add("rentalTermHoursToPlayback", rentalTermHoursToPlayback)
            .add("entitlementType", entitlementType)
            .toString();
    }
    
    /**
     * Builder builds SelectedEntitlement objects.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        
        /**
         * Public nullable fields assigned directly by Parser; a repeated JSON key overwrites the
         * earlier value.
         */
        @Nullable
        public Boolean isRentalClockStarted;
        @Nullable
        public String consumptionExpiration;
        @Nullable
        public PRSException rightsException;
        @Nullable
        public String grantedByCustomerId;
        @Nullable
        public Integer rentalTermHoursToPlayback;
        @Nullable
        public EntitlementType entitlementType;
        
        /**
         * Captures the current field values in a new instance with final fields; reusing or
         * changing the builder later does not affect it.
         */
        @Nonnull
        public SelectedEntitlement build() {
            return new SelectedEntitlement(this);
        }
    }
    
    /**
     * Parses SelectedEntitlement objects
     */
    public static class Parser extends JacksonJsonParserBase<SelectedEntitlement> {
        
        /**
         * Each SimpleParsers field is a shared INSTANCE, and the enum parser is created once per
         * Parser when its fields are initialized.
         */
        private final SimpleParsers.BooleanParser mbooleanTargetParser =
            SimpleParsers.BooleanParser.INSTANCE;
        private final SimpleParsers.IntegerParser mintegerTargetParser =
            SimpleParsers.IntegerParser.INSTANCE;
        private final EnumParser<EntitlementType> mentitlementTypeParser =
            EnumParser.newParser(EntitlementType.class);
        private final SimpleParsers.StringParser mstringTargetParser =
            SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mencryptedCustomerIdParser =
            SimpleParsers.StringParser.INSTANCE;
        
        /**
         * Created in the constructor rather than inline because it needs the mapper.
         */
        private final PRSException.Parser mPRSExceptionParser;
        
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            this.mPRSExceptionParser = new PRSException.Parser(mapper);
        }
        
        /**
         * Does the actual parsing from a streaming JSON parser.
         */
        @Nonnull
        private SelectedEntitlement parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException,
                                                                                                                    JsonContractException {
            SelectedEntitlement.Builder output = new SelectedEntitlement.Builder();
            // The caller must have moved the parser onto this object's START_OBJECT token; any
            // other current token is rejected before a field is read.
            JsonValidator.checkEqual(START_OBJECT, parser.getCurrentToken(), parser);
            // Each value must be fully consumed in the body, so the next token is another field
            // name or this object's end, where isInsideObject stops the loop.
            for (JsonToken token = parser.nextToken(); isInsideObject(token); token = parser.nextToken()) {
                if (token == FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps onto the value so the VALUE_NULL test and the field parser both see
                    // its first token.
                    token = parser.nextToken();
                    try {
                        switch (fieldName) {
                            case "isRentalClockStarted":
                                // A JSON null sets the field to null without calling the boolean
                                // parser. For example, "isRentalClockStarted":true gives
                                // Optional.of(true), and null gives absent.
                                output.isRentalClockStarted = token == VALUE_NULL ? null :
                                    mbooleanTargetParser.parse(parser);
                                break;
                            case "consumptionExpiration":
                                output.consumptionExpiration = token == VALUE_NULL ? null :
                                    mstringTargetParser.parse(parser);
                                break;
                            case "rightsException":
                                // The nested parser consumes the whole rightsException object and
                                // checks its START_OBJECT itself.
                                output.rightsException = token == VALUE_NULL ? null :
                                    mPRSExceptionParser.parse(parser);
                                break;
                            case "grantedByCustomerId":
                                output.grantedByCustomerId = token == VALUE_NULL ? null :
                                    mencryptedCustomerIdParser.parse(parser);
                                break;
                            case "rentalTermHoursToPlayback":
                                output.rentalTermHoursToPlayback = token == VALUE_NULL ? null :
                                    mintegerTargetParser.parse(parser);
                                break;
                            case "entitlementType":
                                output.entitlementType = token == VALUE_NULL ? null :
                                    mentitlementTypeParser.parse(parser);
                                break;
                            default:
                                // Unknown keys are skipped: a nested object or array is passed
                                // over in one call, and a scalar needs nothing more.
                                parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // Moves past the rest of a failed value if the parser still stands on its
                        // opening token, so its contents are not read as fields here. The field
                        // keeps its earlier value.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e,  fieldName + " failed to parse when parsing SelectedEntitlement so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Fields never seen stay null in the builder and come out absent.
            return output.build();
        }
        
        @Nonnull
        private SelectedEntitlement parseInternal(@Nonnull final JsonNode node) throws IOException,
                                                                                              JsonContractException {
            // Rejects a non-object node, naming SelectedEntitlement, before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "SelectedEntitlement");
            SelectedEntitlement.Builder output = new SelectedEntitlement.Builder();
            final Iterator<String> fields = node.fieldNames();
            while (fields.hasNext()) {
                final String fieldName = fields.next();
                // Each key's value is a complete subtree, so no skipping is needed on this path.
                final JsonNode jsonNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "isRentalClockStarted":
                            // Only an explicit JSON null gives isNull true; a missing key is never
                            // visited, and both leave the field absent.
                            output.isRentalClockStarted = jsonNode.isNull() ? null :
                                mbooleanTargetParser.parse(jsonNode);
                            break;
                        case "consumptionExpiration":
                            output.consumptionExpiration = jsonNode.isNull() ? null :
                                mstringTargetParser.parse(jsonNode);
                            break;
                        case "rightsException":
                            output.rightsException = jsonNode.isNull() ? null :
                                mPRSExceptionParser.parse(jsonNode);
                            break;
                        case "grantedByCustomerId":
                            output.grantedByCustomerId = jsonNode.isNull() ? null :
                                mencryptedCustomerIdParser.parse(jsonNode);
                            break;
                        case "rentalTermHoursToPlayback":
                            output.rentalTermHoursToPlayback = jsonNode.isNull() ? null :
                                mintegerTargetParser.parse(jsonNode);
                            break;
                        case "entitlementType":
                            output.entitlementType = jsonNode.isNull() ? null :
                                mentitlementTypeParser.parse(jsonNode);
                            break;
                        // Unknown keys are ignored.
                        default:
                    }
                } catch (JsonContractException e) {
                    // Reports the failing key and keeps reading the remaining keys.
                    ServiceTypesProxy.getInstance().exception(e,  fieldName + " failed to parse when parsing SelectedEntitlement so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return output.build();
        }
        
        /**
         * Runs the streaming parse inside a SelectedEntitlement:Parse trace that is closed in
         * finally, even on failure.
         */
        @Override
        @Nonnull
        public SelectedEntitlement parse(@Nonnull final JsonParser parser) throws IOException,
                                                                                     JsonParseException,
                                                                                     JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object handle = proxy.beginTrace("SelectedEntitlement:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(handle);
            }
        }
        
        /**
         * Runs the tree parse inside its own ParseTree trace, closed in finally.
         */
        @Override
        @Nonnull
        public SelectedEntitlement parse(@Nonnull final JsonNode node) throws IOException,
                                                                                 JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object handle = proxy.beginTrace("SelectedEntitlement:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(handle);
            }
        }
    }
}
