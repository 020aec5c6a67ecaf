/*
 * Holds optional customer PIN information attached to a title-restrictions response, and parses it
 * from JSON. The Parser hands the "customerPin" value to an IntlCustomerPinInfo.Parser and stores
 * the result in a Builder. build() wraps that result with Optional.fromNullable, so missing,
 * JSON-null or unparseable input gives an absent value. Streaming and tree input are both
 * supported, each inside a ServiceTypesProxy trace, and any other field name is ignored.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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

/**
 * <p>Metadata on the response for `GetIntlTitleRestrictions` operation.
 *
 *
 */
public class GetIntlTitleRestrictionsResponseMetadata {
    /**
     * <p>Metadata with customer pin information.
     */
    public final Optional<IntlCustomerPinInfo> customerPin;

    private GetIntlTitleRestrictionsResponseMetadata(@Nonnull final Builder builder) {
        // A null builder value, for example from {} or {"customerPin":null}, becomes
        // Optional.absent(), so this field itself is never null.
        customerPin = Optional.fromNullable(builder.customerPin);
    }


    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof GetIntlTitleRestrictionsResponseMetadata)) {
            return false;
        }
        GetIntlTitleRestrictionsResponseMetadata o = (GetIntlTitleRestrictionsResponseMetadata) other;
        // Equality rests only on the Optional wrapper, so two instances with absent pins are
        // equal, and hashCode below agrees with that.
        return
                Objects.equal(customerPin, o.customerPin);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                customerPin);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)                .add("customerPin", customerPin)

                .toString();
    }



    /**
     * Its single public field is set by the Parser; build() may run with it unset.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public IntlCustomerPinInfo customerPin;

        /**
         * @return  A newly-constructed GetIntlTitleRestrictionsResponseMetadata;
         *          never null.
         */
        public GetIntlTitleRestrictionsResponseMetadata build() {
            return new GetIntlTitleRestrictionsResponseMetadata(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<GetIntlTitleRestrictionsResponseMetadata> {
        /**
         * Created once per Parser with the same ObjectMapper and reused for every customerPin
         * value.
         */
        private final IntlCustomerPinInfo.Parser mIntlCustomerPinInfoParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mIntlCustomerPinInfoParser = new IntlCustomerPinInfo.Parser(objectMapper);
        }

        @Nonnull
        private GetIntlTitleRestrictionsResponseMetadata parseInternal(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // Streaming input must begin on the object's opening brace; tokens are then read until
            // that object closes.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            for (JsonToken token = jsonParser.nextToken();
                 JsonValidator.isInsideObject(token);
                 token = jsonParser.nextToken())
            {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();

                    // Moves from the field name onto its value, so the switch and the sub-parser
                    // see the value token, for example START_OBJECT for "customerPin":{...}.
                    jsonParser.nextToken();
                    final JsonToken fieldToken = jsonParser.getCurrentToken();
                    try {


                        switch (fieldName) {
                            case "customerPin":
                                builder.customerPin = fieldToken == JsonToken.VALUE_NULL ? null :
                                    mIntlCustomerPinInfoParser.parse(jsonParser);

                                break;
                            default:
                                // Passes over an unknown field's value: skipChildren skips an
                                // object or array and leaves a scalar for the next loop step to
                                // move past.
                                jsonParser.skipChildren();
                                break;
                        }

                    }  catch (final JsonContractException ex) {
                        // On a JsonContractException the pin keeps its earlier value, which for a
                        // first occurrence means absent. skipChildren is tried before logging, so
                        // a value still open at its first token is not read as fields of this
                        // object.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing GetIntlTitleRestrictionsResponseMetadata" +
                                                                    " so we may drop this from the response (if field was required). " +
                                                                    "Will try to continue parsing.");
                    }
                }
            }

            // Nothing is required here, so a missing or failed pin never stops the build.
            return builder.build();
        }

        @Nonnull
        private GetIntlTitleRestrictionsResponseMetadata parseInternal(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException
        {
            // Tree input must be an object node; its fields are visited by name, and unknown ones
            // fall to the empty default.
            JsonParsingUtils.throwIfNotObject(jsonNode, "GetIntlTitleRestrictionsResponseMetadata");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = jsonNode.get(fieldName);
                try {

                    switch (fieldName) {
                        case "customerPin":
                            builder.customerPin = fieldNode.isNull() ? null :
                                    mIntlCustomerPinInfoParser.parse(fieldNode);

                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // The tree path logs a failed customerPin the same way and moves on; no
                    // skipping is needed because the node has already been read in full.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing GetIntlTitleRestrictionsResponseMetadata" +
                                                                  " so we may drop this from the response (if field was required). " +
                                                                  "Will try to continue parsing.");
                }

            }

            return builder.build();
        }

        @Override
        @Nonnull
        public GetIntlTitleRestrictionsResponseMetadata parse(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // endTrace in finally closes the trace even when parseInternal throws.
            Object token = proxy.beginTrace("GetIntlTitleRestrictionsResponseMetadata:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(token);
            }
        }

        @Override
        @Nonnull
        public GetIntlTitleRestrictionsResponseMetadata parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The tree path uses a separate "ParseTree" label for the same trace pattern.
            Object token = proxy.beginTrace("GetIntlTitleRestrictionsResponseMetadata:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(token);
            }
        }
    }
}
