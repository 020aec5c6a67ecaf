/*
 * Holds a request made of a list of string identifiers and a territory string, plus the state
 * InternationalCustomerClientRequest adds, and builds it from JSON. The Parser reads either a
 * streaming JsonParser or a JsonNode tree and fills a mutable Builder one field at a time. It then
 * calls build(), whose private constructor throws NullPointerException if identifiers or
 * currentTerritory is still null. Each parse call runs inside a ServiceTypesProxy trace. A
 * JsonContractException from one field is logged rather than thrown, so the remaining fields are
 * still read.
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

/**
 * <p>Container for the request parameter to get title restrictions for list of title identifiers for international customer.
 *
 *
 */
public class GetIntlTitleRestrictionsRequest extends InternationalCustomerClientRequest {
    /**
     * <p>List of title identifiers.
     */
    public final ImmutableList<String> identifiers;

    /**
     * <p>Current territory for which the title list is being retrieved.
     */
    public final String currentTerritory;

    /**
     * Only build() reaches this constructor. super(builder) sets the inherited state before this
     * class's two null checks run, and each check throws NullPointerException with its quoted
     * message.
     */
    private GetIntlTitleRestrictionsRequest(@Nonnull final  Builder builder) {
        super(builder);
        identifiers = Preconditions.checkNotNull(builder.identifiers,
                "Unexpected null field: identifiers");
        currentTerritory = Preconditions.checkNotNull(builder.currentTerritory,
                "Unexpected null field: currentTerritory");
    }


    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof GetIntlTitleRestrictionsRequest)) {
            return false;
        }
        GetIntlTitleRestrictionsRequest o = (GetIntlTitleRestrictionsRequest) other;
        return
                super.equals(other) &&
                Objects.equal(identifiers, o.identifiers) &&
                Objects.equal(currentTerritory, o.currentTerritory);
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with both fields, which are the same values equals
        // compares, so equal requests hash alike.
        return Objects.hashCode(super.hashCode(),
                identifiers, currentTerritory);
    }

    @Override
    public String toString() {
        // Only the two fields declared here are printed; inherited state is left out.
        return MoreObjects.toStringHelper(this)                .add("identifiers", identifiers)

                .add("currentTerritory", currentTerritory)

                .toString();
    }



    /**
     * The Parser assigns these public fields directly. Nothing is checked until build(), so fields
     * may arrive in any order, and a repeated JSON field overwrites the earlier value.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends InternationalCustomerClientRequest.Builder {
        public ImmutableList<String> identifiers;
        public String currentTerritory;

        /**
         * @return  A newly-constructed GetIntlTitleRestrictionsRequest;
         *          never null.
         */
        public GetIntlTitleRestrictionsRequest build() {
            // Each call makes a new request from the current field values, so one Builder can
            // produce several requests; a null identifiers or currentTerritory makes it throw.
            return new GetIntlTitleRestrictionsRequest(this);
        }
    }

    /**
     * Each Parser creates its sub-parsers once and reuses them on every call; the territory parser
     * is the shared StringParser instance.
     */
    public static class Parser extends JacksonJsonParserBase<GetIntlTitleRestrictionsRequest> {
        private final Client.Parser mClientParser;
        private final ListParser<String> midentifierListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
        private final SimpleParsers.StringParser mcurrentTerritoryParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mClientParser = new Client.Parser(objectMapper);
            this.mcurrentTerritoryParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private GetIntlTitleRestrictionsRequest parseInternal(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // The streaming path must start with the parser on the object's opening brace; the
            // loop then consumes tokens until that object ends.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            for (JsonToken token = jsonParser.nextToken();
                 JsonValidator.isInsideObject(token);
                 token = jsonParser.nextToken())
            {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();

                    // Moves from the field name onto its value. For "identifiers":["a","b"], the
                    // parser now sits on START_ARRAY, and the list parser reads "a" and "b" from
                    // there.
                    jsonParser.nextToken();
                    final JsonToken fieldToken = jsonParser.getCurrentToken();
                    try {


                        switch (fieldName) {
                            case "client":
                                builder.client = fieldToken == JsonToken.VALUE_NULL ? null :
                                    mClientParser.parse(jsonParser);
                                break;
                            case "identifiers":
                                // A JSON null stores null without calling the sub-parser; the
                                // constructor's null check then rejects the request.
                                builder.identifiers = fieldToken == JsonToken.VALUE_NULL ? null :
                                    midentifierListParser.parse(jsonParser);
                                break;
                            case "currentTerritory":
                                builder.currentTerritory = fieldToken == JsonToken.VALUE_NULL ? null :
                                    mcurrentTerritoryParser.parse(jsonParser);

                                break;
                            default:
                                // Unknown fields are passed over: skipChildren jumps past an
                                // object or array and does nothing for a scalar, which the next
                                // loop step then leaves behind.
                                jsonParser.skipChildren();
                                break;
                        }

                    }  catch (final JsonContractException ex) {
                        // The failed field keeps its earlier builder value. skipChildren is tried
                        // first, so a value still sitting on its opening token is not read as
                        // fields of this object.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing GetIntlTitleRestrictionsRequest" +
                                                                    " so we may drop this from the response (if field was required). " +
                                                                    "Will try to continue parsing.");
                    }
                }
            }

            // These checks run only after every field has been consumed, so an absent, JSON-null
            // or failed field is examined here, after the loop has logged its failure and moved
            // on.
            JsonParsingUtils.checkNotNull(builder.client, this,"client");
            JsonParsingUtils.checkNotNull(builder.identifiers, this,"identifiers");
            JsonParsingUtils.checkNotNull(builder.currentTerritory, this,"currentTerritory");


            return builder.build();
        }

        @Nonnull
        private GetIntlTitleRestrictionsRequest parseInternal(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException
        {
            // The tree path needs an object node. Fields are visited in the node's order, and
            // unknown ones need no skipping because the whole tree is already in memory.
            JsonParsingUtils.throwIfNotObject(jsonNode, "GetIntlTitleRestrictionsRequest");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = jsonNode.get(fieldName);
                try {

                    switch (fieldName) {
                        case "client":
                            builder.client = fieldNode.isNull() ? null :
                                    mClientParser.parse(fieldNode);
                            break;
                        case "identifiers":
                            builder.identifiers = fieldNode.isNull() ? null :
                                    midentifierListParser.parse(fieldNode);
                            break;
                        case "currentTerritory":
                            builder.currentTerritory = fieldNode.isNull() ? null :
                                    mcurrentTerritoryParser.parse(fieldNode);

                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing GetIntlTitleRestrictionsRequest" +
                                                                  " so we may drop this from the response (if field was required). " +
                                                                  "Will try to continue parsing.");
                }

            }

            // The same three checks as the streaming path, applied to the tree input.
            JsonParsingUtils.checkNotNull(builder.client, this, "client");
            JsonParsingUtils.checkNotNull(builder.identifiers, this, "identifiers");
            JsonParsingUtils.checkNotNull(builder.currentTerritory, this, "currentTerritory");


            return builder.build();
        }

        @Override
        @Nonnull
        public GetIntlTitleRestrictionsRequest parse(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // endTrace sits in finally, so the trace closes whether parseInternal returns or
            // throws. The "Parse" label keeps this path apart from the tree path's "ParseTree".
            Object token = proxy.beginTrace("GetIntlTitleRestrictionsRequest:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(token);
            }
        }

        @Override
        @Nonnull
        public GetIntlTitleRestrictionsRequest parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object token = proxy.beginTrace("GetIntlTitleRestrictionsRequest:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(token);
            }
        }
    }
}
