/*
 * Wraps a single required CustomerPinInfo and builds it from JSON. The Parser walks the object's
 * properties from either a streaming JsonParser or a JsonNode tree. It hands customerPin to
 * CustomerPinInfo.Parser, ignores every other property, and logs instead of aborting when the
 * value fails to parse. After the walk customerPin must be non-null; build() then passes the
 * Builder to the private constructor, which enforces the same rule with Guava Preconditions. Each
 * public parse call runs inside a begin/end trace pair.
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

//
//  IMPORTANT: This class is currently is (partly) thread safe, even if it has
//  equals / hashcode. Adding mutable non-final class fields to the class would
//  break thread safety.
//

public class GetTitleRestrictionsResponseMetadata {

    /**
     * Never null on a built instance; equals, hashCode and toString all derive from this one
     * field.
     */
    public final CustomerPinInfo customerPin;
    
    private GetTitleRestrictionsResponseMetadata(Builder builder) {
        // Throws NullPointerException with this message when a caller builds directly from a
        // Builder that was never given a pin.
        customerPin = Preconditions.checkNotNull(builder.customerPin,
                "Unexpected null field: customerPin");
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GetTitleRestrictionsResponseMetadata)) {
            return false;
        }
        final GetTitleRestrictionsResponseMetadata other = (GetTitleRestrictionsResponseMetadata) o;
        return  
                Objects.equal(customerPin, other.customerPin);
    }

    @Override
    public int hashCode() {
        // With one field the hash is Objects.hashCode over a single value, which matches equals,
        // since equals compares only customerPin.
        return Objects.hashCode(customerPin);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("customerPin", customerPin)
            .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        /**
         * Left null by a fresh Builder, and set by the Parser or any caller before build().
         */
        public CustomerPinInfo customerPin;

        public GetTitleRestrictionsResponseMetadata build() {
            return new GetTitleRestrictionsResponseMetadata(this);
        }

    }


    public static class Parser extends JacksonJsonParserBase<GetTitleRestrictionsResponseMetadata> {
        /**
         * Built once per Parser from the same ObjectMapper and reused for every parse call.
         */
        private final CustomerPinInfo.Parser mCustomerPinInfoParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);

            mCustomerPinInfoParser = new CustomerPinInfo.Parser(mapper);

        }

        //  Main deserialization method. eventName is only used for metrics /
        //  failure diagnosis.
        @Nonnull
        private GetTitleRestrictionsResponseMetadata parseInternal(@Nonnull final JsonParser parser,
                                                 @Nonnull final String eventName)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            //  Check the '{' token to open the object
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            //  Iterate over each property in the object until we reach '}' or EOF
            for (JsonToken jsonToken = parser.nextToken();
                    JsonValidator.isInsideObject(jsonToken);
                    jsonToken = parser.nextToken()) {
                if (jsonToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    //  Advance to property value token
                    parser.nextToken();
                    // The value's first token decides the branch: VALUE_NULL means
                    // CustomerPinInfo.Parser is never called.
                    final JsonToken valueToken = parser.getCurrentToken();

                    try {
                        //  Parsing logic depends on the property
                        switch (fieldName) {
                            case "customerPin": {
                                // For example, {"customerPin":null} sets customerPin to null here,
                                // so the check after the loop finds it missing even though the key
                                // was present.
                                builder.customerPin = valueToken == JsonToken.VALUE_NULL ?
                                        null : mCustomerPinInfoParser.parse(parser);
                                break;
                            }
                            default: {
                                //  Ignore any properties not in the contract
                                parser.skipChildren();
                                break;
                            }
                        }
                    } catch (final JsonContractException ex) {
                        // If the pin parser failed while the parser still sits on the value's
                        // opening brace, this skips to the matching close, so the walk stays in
                        // step with the outer object.
                        parser.skipChildren();
                        // Logged through ServiceTypesProxy with the field name and eventName.
                        // Parsing then moves on, leaving customerPin at its earlier value.
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing " + eventName
                                + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            //  Ensure all required properties are present.
            JsonParsingUtils.checkNotNull(builder.customerPin, this, "customerPin");

            // Only reached once customerPin has passed the non-null check above.
            return builder.build();
        }

        @Nonnull
        private GetTitleRestrictionsResponseMetadata parseInternal(@Nonnull final JsonNode node,
                @Nonnull final String eventName) throws IOException, JsonContractException {
            // On the tree path the node must be a JSON object; non-object input is turned away
            // before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "GetTitleRestrictionsResponseMetadata");
            final Builder builder = new Builder();

            Iterator<String> fieldNamesIterator = node.fieldNames();


            while (fieldNamesIterator.hasNext()) {
                final String fieldName = fieldNamesIterator.next();
                // node.get returns the whole subtree for the name, so no token skipping is needed
                // here on success, on failure or for unknown names.
                final JsonNode field = node.get(fieldName);

                try {
                    switch (fieldName) {
                        case "customerPin": {
                            // field.isNull() is true only for an explicit JSON null; an absent key
                            // never reaches this switch and also leaves customerPin null.
                            builder.customerPin = field.isNull() ? null : mCustomerPinInfoParser.parse(field);
                            break;
                        }
                        default: {
                            //  Ignore any properties not in the contract
                            break;
                        }
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing " + eventName
                            + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            //  Ensure all required properties are present.
            JsonParsingUtils.checkNotNull(builder.customerPin, this, "customerPin");

            return builder.build();
        }

        /**
        * {@inheritDoc}
        */
        @Override
        @Nonnull
        public GetTitleRestrictionsResponseMetadata parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();

            // Streaming and tree parses use distinct trace names, ending in Parse here and in
            // ParseTree below.
            final Object traceEvent =
                    proxy.beginTrace("GetTitleRestrictionsResponseMetadata:Parse");
            try {
                return parseInternal(parser, "GetTitleRestrictionsResponseMetadata");
            } finally {
                // Ends the trace in finally, so the begin/end pair stays matched when
                // parseInternal throws.
                proxy.endTrace(traceEvent);
            }
        }

        /**
        * {@inheritDoc}
        */
        @Override
        @Nonnull
        public GetTitleRestrictionsResponseMetadata parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();

            final Object traceEvent =
                    proxy.beginTrace("GetTitleRestrictionsResponseMetadata:ParseTree");
            try {
                return parseInternal(node, "GetTitleRestrictionsResponseMetadata");
            } finally {
                proxy.endTrace(traceEvent);
            }
        }
    }
}
