/*
 * Holds an optional PinUsages value and an optional PIN string on top of the customer fields
 * inherited from CustomerRequest, and parses that request from JSON. Parser has two routes, one
 * streaming over a JsonParser and one walking a JsonNode tree. Both fill a mutable Builder field
 * by field and then call build(), which wraps usages and pin in Optional. A field whose parse
 * throws JsonContractException is logged through ServiceTypesProxy and left as it was, and
 * marketplaceId is passed to JsonParsingUtils.checkNotNull before building. The public parse
 * methods run each route inside a begin/end trace span.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import javax.annotation.concurrent.NotThreadSafe;

public class SetPinRequest extends CustomerRequest {
    
    /**
     * Optional usage types
     */
    public final Optional<PinUsages> usages;
    
    /**
     * Optional PIN value
     */
    public final Optional<String> pin;
    
    /* ---------- Begin boilerplate ---------- */

    private SetPinRequest(Builder builder)
    {
        super(builder);
        // Optional.fromNullable turns a null builder value, from a JSON null or an absent key,
        // into Optional.absent(), so these two fields are never null themselves; super(builder)
        // has already filled the inherited customer fields.
        usages = Optional.fromNullable(builder.usages);
        pin = Optional.fromNullable(builder.pin);
    }
    
    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        else if (!(obj instanceof SetPinRequest))
        {
            return false;
        }
        
        final SetPinRequest rhs = (SetPinRequest) obj;
        // Equality needs the inherited fields to match through super.equals as well as usages and
        // pin; Optional compares its contents, so two absent values are equal.
        return super.equals(obj) &&
            Objects.equal(this.usages, rhs.usages) &&
            Objects.equal(this.pin, rhs.pin);
    }
    
    @Override
    public int hashCode()
    {
        // Mixes the superclass hash with the same two fields that equals compares, so equal
        // requests get equal hashes.
        return Objects.hashCode(super.hashCode(), usages, pin);
    }
    
    @Override
    public String toString()
    {
        // Only usages and pin are printed; the inherited customer fields do not appear in the
        // text.
        return MoreObjects.toStringHelper(this)
            .add("usages", usages)
            .add("pin", pin)
            .toString();
    }
    
    /**
     * {@link SetPinRequest} builder static inner class.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends CustomerRequest.Builder {
        
        /**
         * Parser fills these public fields directly, together with customerId and marketplaceId
         * from CustomerRequest.Builder; both fields here may stay null.
         */
        public PinUsages usages;
        public String pin;
        
        public SetPinRequest build() {
            return new SetPinRequest(this);
        }
    }

    /**
     * {@link SetPinRequest} jackson Json parser
     */
    public static class Parser extends JacksonJsonParserBase<SetPinRequest>
    {

        /**
         * Each field parser is created once per Parser and reused for every document; the three
         * string parsers all share the one SimpleParsers.StringParser instance.
         */
        private final PinUsages.Parser mPinUsagesParser;
        private final SimpleParsers.StringParser mpinValueParser;
        private final SimpleParsers.StringParser mlegacyCustomerIdParser;
        private final SimpleParsers.StringParser mmarketplaceIdParser;

        public Parser(@Nonnull final ObjectMapper objMapper)
        {
            super(objMapper);
            mPinUsagesParser= new PinUsages.Parser(objMapper);
            mpinValueParser= SimpleParsers.StringParser.INSTANCE;
            mlegacyCustomerIdParser= SimpleParsers.StringParser.INSTANCE;
            mmarketplaceIdParser= SimpleParsers.StringParser.INSTANCE;

        }

        @Nonnull
        private SetPinRequest parseInternal(@Nonnull final JsonParser jp) throws
                IOException, JsonParseException, JsonContractException {
            final SetPinRequest.Builder builder= new Builder();

            // Requires the current token to be START_OBJECT, so the caller must already have
            // advanced onto the object; the following nextToken reaches the first field name, or
            // END_OBJECT for {}.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken tk= jp.nextToken();

            while (JsonValidator.isInsideObject(tk)) {
                if (tk == JsonToken.FIELD_NAME) {
                    final String fieldName= jp.getCurrentName();

                    // Moves from the field name onto its value; a JSON null is matched on
                    // fieldValueToken and stored as null without calling a sub-parser.
                    tk= jp.nextToken();
                    final JsonToken fieldValueToken= jp.getCurrentToken();

                    try {
                        // Keys may arrive in any order, and a repeated key overwrites the earlier
                        // value; for an unknown key, skipChildren passes over an object or array
                        // value and does nothing for a scalar, so the closing nextToken lands on
                        // the next field name.
                        switch (fieldName) {
                        case "usages":
                            builder.usages= fieldValueToken == JsonToken.VALUE_NULL ? null
                                    : mPinUsagesParser.parse(jp);
                            break;
                        case "marketplaceId":
                            builder.marketplaceId= fieldValueToken == JsonToken.VALUE_NULL ? null
                                    : mmarketplaceIdParser.parse(jp);
                            break;
                        case "pin":
                            builder.pin= fieldValueToken == JsonToken.VALUE_NULL ? null
                                    : mpinValueParser.parse(jp);
                            break;
                        case "customerId":
                            builder.customerId= fieldValueToken == JsonToken.VALUE_NULL ? null
                                    : mlegacyCustomerIdParser.parse(jp);
                            break;
                        default :jp.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // The same skip runs after a failed field so a nested value is passed
                        // over; the failure is logged and the field keeps what it held before,
                        // null if not yet seen.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName +
                                " failed to parse when parsing SetPinRequest" +
                                " so we may drop this from the response" +
                                " (if field was required). Will try to continue parsing.");
                    }
                }

                // Advances past the value just read, relying on each branch leaving the parser on
                // that value's last token.
                tk= jp.nextToken();
            }

            // marketplaceId is the only field passed to this check; for {"pin":"x"} the loop sets
            // only pin, so this check sees a null marketplaceId.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            return builder.build();
        }

        @Nonnull
        private SetPinRequest parseInternal(@Nonnull final JsonNode rootNode)
                throws IOException, JsonContractException {
            // The root goes through throwIfNotObject before any of its fields is looked up by
            // name.
            JsonParsingUtils.throwIfNotObject(rootNode, "SetPinRequest");
            final SetPinRequest.Builder builder= new Builder();

            String fieldName;
            JsonNode currNode;
            // The tree is already fully read, so unknown keys need no skipping and the default
            // branch is empty.
            final Iterator<String> nodeIter= rootNode.fieldNames();

            while (nodeIter.hasNext()) {
                fieldName= nodeIter.next();
                currNode= rootNode.get(fieldName);

                try {
                    switch (fieldName) {
                    case "usages":
                        // isNull() matches only an explicit JSON null; an absent key is never
                        // visited and leaves the builder field null.
                        builder.usages= currNode.isNull() ? null : mPinUsagesParser.parse(currNode);
                        break;
                    case "marketplaceId":
                        builder.marketplaceId= currNode.isNull() ? null
                                : mmarketplaceIdParser.parse(currNode);
                        break;
                    case "pin":
                        builder.pin= currNode.isNull() ? null : mpinValueParser.parse(currNode);
                        break;
                    case "customerId":
                        builder.customerId= currNode.isNull() ? null
                                : mlegacyCustomerIdParser.parse(currNode);
                        break;
                    default :
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName +
                            " failed to parse when parsing SetPinRequest" +
                            " so we may drop this from the response" +
                            " (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            return builder.build();
        }

        @Override
        @Nonnull
        public SetPinRequest parse(@Nonnull final JsonParser jp) throws IOException,
                JsonParseException, JsonContractException {
            // endTrace sits in finally so the SetPinRequest:Parse span is closed even when
            // parseInternal throws.
            final ServiceTypesProxy serviceTypes= ServiceTypesProxy.getInstance();
            final Object traceHandle = serviceTypes.beginTrace("SetPinRequest:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypes.endTrace(traceHandle);
            }
        }

        @Override
        @Nonnull
        public SetPinRequest parse(@Nonnull final JsonNode rootNode) throws IOException,
                JsonContractException {
            // Same tracing as the streaming parse, but under SetPinRequest:ParseTree so the two
            // routes can be told apart.
            final ServiceTypesProxy serviceTypes= ServiceTypesProxy.getInstance();
            final Object traceHandle = serviceTypes.beginTrace("SetPinRequest:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                serviceTypes.endTrace(traceHandle);
            }
        }

    }
    /* ---------- End boilerplate ---------- */

}
