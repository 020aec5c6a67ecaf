/*
 * Holds a title-restrictions request, a list of strings named asins on top of the fields inherited
 * from CustomerClientRequest, and builds it from JSON. The Parser reads either a streaming
 * JsonParser or a JsonNode tree. Both paths walk the object's properties and fill a mutable
 * Builder, logging and moving past any property whose value fails to parse. They then check that
 * marketplaceId, client and asins are non-null before build() hands the Builder to the private
 * constructor. Each public parse call runs inside a trace that is ended in a finally block.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

//
//  IMPORTANT: This class is currently is (partly) thread safe, even if it has
//  equals / hashcode. Adding mutable non-final class fields to the class would
//  break thread safety.
//

public class GetTitleRestrictionsRequest extends CustomerClientRequest {

    /**
     * Non-null once constructed, because the constructor rejects a null list from the Builder.
     */
    public final ImmutableList<String> asins;
    
    private GetTitleRestrictionsRequest(Builder builder) {
        super(builder);

        // Guava's checkNotNull throws NullPointerException with this message, so build() on a
        // Builder whose asins is null fails even when the Parser is not involved.
        asins = Preconditions.checkNotNull(builder.asins,
                "Unexpected null field: asins");
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GetTitleRestrictionsRequest)) {
            return false;
        }
        final GetTitleRestrictionsRequest other = (GetTitleRestrictionsRequest) o;
        // Uses instanceof rather than a class comparison, and requires super.equals to hold before
        // the two lists are compared element by element.
        return super.equals(o) && 
                Objects.equal(asins, other.asins);
    }

    @Override
    public int hashCode() {
        // Folds the superclass hash in with asins, so requests that are equal under equals above
        // also share a hash code.
        return Objects.hashCode(super.hashCode(), asins);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("asins", asins)
            .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends CustomerClientRequest.Builder {

        /**
         * Public and mutable; the Parser writes it directly, and null is allowed here until
         * build() is called.
         */
        public ImmutableList<String> asins;

        public GetTitleRestrictionsRequest build() {
            return new GetTitleRestrictionsRequest(this);
        }

    }


    /**
     * Converts JSON into a request. All its fields are final and set at construction, so one
     * Parser can be reused across calls, each of which creates its own Builder.
     */
    public static class Parser extends JacksonJsonParserBase<GetTitleRestrictionsRequest> {
        private final Client.Parser mClientParser;
        private final SimpleParsers.StringParser mlegacyCustomerIdParser;
        private final SimpleParsers.StringParser mmarketplaceIdParser;
        /**
         * Wraps the shared StringParser.INSTANCE so that each element of the asins array is parsed
         * as a string.
         */
        private final ListParser<String> masinListParser =
                ListParser.newParser(SimpleParsers.StringParser.INSTANCE);

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mClientParser = new Client.Parser(mapper);
            // customerId and marketplaceId are kept in separate fields but both point at the same
            // StringParser.INSTANCE object.
            mlegacyCustomerIdParser = SimpleParsers.StringParser.INSTANCE;
            mmarketplaceIdParser = SimpleParsers.StringParser.INSTANCE;
        }

        //  Main deserialization method. eventName is only used for metrics /
        //  failure diagnosis.
        @Nonnull
        private GetTitleRestrictionsRequest parseInternal(@Nonnull final JsonParser parser,
                                                 @Nonnull final String eventName)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            //  Check the '{' token to open the object
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            //  Iterate over each property in the object until we reach '}' or EOF
            for (JsonToken jsonToken = parser.nextToken();
                    JsonValidator.isInsideObject(jsonToken);
                    jsonToken = parser.nextToken()) {
                // Tokens other than FIELD_NAME are passed over, so only property names start the
                // handling below.
                if (jsonToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    //  Advance to property value token
                    parser.nextToken();
                    // After the advance, the current token is the value's first token, which lets
                    // the branches below spot an explicit JSON null without calling a sub-parser.
                    final JsonToken valueToken = parser.getCurrentToken();

                    try {
                        //  Parsing logic depends on the property
                        switch (fieldName) {
                            case "asins": {
                                // An explicit null stores null here, and that null then fails the
                                // required-field check after the loop. A later duplicate "asins"
                                // key overwrites an earlier one.
                                builder.asins = valueToken == JsonToken.VALUE_NULL ? null :
                                        masinListParser.parse(parser);
                                break;
                            }
                            case "client": {
                                builder.client = valueToken == JsonToken.VALUE_NULL ?
                                        null : mClientParser.parse(parser);
                                break;
                            }
                            case "customerId": {
                                // customerId may be null or absent, because unlike the other three
                                // fields it is not among the required checks.
                                builder.customerId = valueToken == JsonToken.VALUE_NULL ?
                                        null : mlegacyCustomerIdParser.parse(parser);
                                break;
                            }
                            case "marketplaceId": {
                                builder.marketplaceId = valueToken == JsonToken.VALUE_NULL ?
                                        null : mmarketplaceIdParser.parse(parser);
                                break;
                            }
                            // skipChildren jumps over a whole object or array value and leaves a
                            // scalar where it is. For "extra":[1,[2]] it moves to the outer
                            // closing bracket, so the next loop step reaches the following
                            // property.
                            default: {
                                //  Ignore any properties not in the contract
                                parser.skipChildren();
                                break;
                            }
                        }
                    } catch (final JsonContractException ex) {
                        // When the parser still stands on the failed value's opening brace or
                        // bracket, this skips the rest of that value, so parsing resumes at the
                        // next property instead of inside it.
                        parser.skipChildren();
                        // The failure is only logged through ServiceTypesProxy. The field keeps
                        // its previous value, which is null unless an earlier duplicate key set
                        // it, so a failed required field shows up at the checks below.
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing " + eventName
                                + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            //  Ensure all required properties are present.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            // Any field that was JSON null, absent or failed to parse is still null at this point;
            // customerId is left out of these checks.
            JsonParsingUtils.checkNotNull(builder.client, this, "client");
            JsonParsingUtils.checkNotNull(builder.asins, this, "asins");

            // Reached only when the checks above pass; the constructor checks asins again with
            // Guava Preconditions.
            return builder.build();
        }

        @Nonnull
        private GetTitleRestrictionsRequest parseInternal(@Nonnull final JsonNode node,
                @Nonnull final String eventName) throws IOException, JsonContractException {
            // On the tree path, a node that is not a JSON object is rejected before any Builder is
            // made.
            JsonParsingUtils.throwIfNotObject(node, "GetTitleRestrictionsRequest");
            final Builder builder = new Builder();

            Iterator<String> fieldNamesIterator = node.fieldNames();


            while (fieldNamesIterator.hasNext()) {
                final String fieldName = fieldNamesIterator.next();
                // Each value is a complete subtree, so unlike the streaming path no skipChildren
                // is needed for unknown or failed fields.
                final JsonNode field = node.get(fieldName);

                try {
                    switch (fieldName) {
                        case "asins": {
                            builder.asins = field.isNull() ? null : masinListParser.parse(field);
                            break;
                        }
                        case "client": {
                            builder.client = field.isNull() ? null : mClientParser.parse(field);
                            break;
                        }
                        case "customerId": {
                            builder.customerId = field.isNull() ? null : mlegacyCustomerIdParser.parse(field);
                            break;
                        }
                        case "marketplaceId": {
                            builder.marketplaceId = field.isNull() ? null : mmarketplaceIdParser.parse(field);
                            break;
                        }
                        default: {
                            //  Ignore any properties not in the contract
                            break;
                        }
                    }
                } catch (final JsonContractException ex) {
                    // Uses the same log-and-continue handling as the streaming path, so the
                    // remaining fields are still read.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing " + eventName
                            + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            //  Ensure all required properties are present.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.client, this, "client");
            JsonParsingUtils.checkNotNull(builder.asins, this, "asins");

            return builder.build();
        }

        /**
        * {@inheritDoc}
        */
        @Override
        @Nonnull
        public GetTitleRestrictionsRequest parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();

            // The trace name ends in Parse for the streaming path and in ParseTree for the tree
            // path, which tells the two apart in traces.
            final Object traceEvent =
                    proxy.beginTrace("GetTitleRestrictionsRequest:Parse");
            try {
                return parseInternal(parser, "GetTitleRestrictionsRequest");
            } finally {
                // Runs on success and on any exception, so a trace started here is always ended.
                proxy.endTrace(traceEvent);
            }
        }

        /**
        * {@inheritDoc}
        */
        @Override
        @Nonnull
        public GetTitleRestrictionsRequest parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();

            final Object traceEvent =
                    proxy.beginTrace("GetTitleRestrictionsRequest:ParseTree");
            try {
                return parseInternal(node, "GetTitleRestrictionsRequest");
            } finally {
                proxy.endTrace(traceEvent);
            }
        }
    }
}
