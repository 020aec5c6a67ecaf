/*
 * Holds two optional biography values, a seeMore Action and a shortDescription string, with a
 * Builder that collects them and a Parser that reads them from a Jackson token stream or a
 * JsonNode tree. The parser assigns each known field into the builder, reports a
 * JsonContractException on a field through ServiceTypesProxy and carries on, and skips or ignores
 * any other field. No field is checked before build, so an empty object {} yields a Biography with
 * both values absent.
 */
package com.amazon.atv.discovery;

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

/**
 * Contains biography related metadata.
 */
public class Biography {
    /**
     * An optional action to see more of the biography.
     */
    public final Optional<Action> seeMore;

    /**
     * Optional. Short description.
     */
    public final Optional<String> shortDescription;


    /**
     * Constructs the Biography
     */
    private Biography(@Nonnull final Biography.Builder pBuilder) {
        // fromNullable turns a null builder field into Optional.absent(), so a field missing from
        // the JSON and one sent as null both end up absent.
        seeMore = Optional.fromNullable(pBuilder.seeMore);
        shortDescription = Optional.fromNullable(pBuilder.shortDescription);
    }

    @Override
    public boolean equals(final Object pObject) {
        if (pObject == this) {
            return true;
        }
        if (!(pObject instanceof Biography)) {
            return false;
        }
        Biography rhs = (Biography) pObject;
        // Equality and the hash both go through the Optional wrappers, so two absent values
        // compare equal and present values are compared by their own equals.
        return Objects.equal(seeMore, rhs.seeMore)
            && Objects.equal(shortDescription, rhs.shortDescription);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(seeMore,shortDescription);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("seeMore", seeMore)
                .add("shortDescription", shortDescription)
                .toString();
    }

    /**
     * Fields are public and set directly by Parser; the class is annotated not thread-safe, and
     * each build() wraps whatever values are in the builder at that moment.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public Action seeMore;
        public String shortDescription;

        @Nonnull 
        public Biography build() {
            return new Biography(this);
        }

    }

    public static class Parser extends JacksonJsonParserBase<Biography> {
        private final SimpleParsers.StringParser mStringParser;
        /**
         * Action.Parser is built with the same ObjectMapper passed to this parser and is reused
         * for every seeMore value.
         */
        private final Action.Parser mActionParser;

        /**
         * Constructs the Parser
         */
        public Parser(@Nonnull final ObjectMapper pObjectMapper) {
            super(pObjectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mActionParser = new Action.Parser(pObjectMapper);
        }

        @Nonnull
        private Biography parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException  {
            final Builder builder = new Builder();
            // The parser must already be on the biography's START_OBJECT; for nested input such as
            // {"seeMore":{...}}, the Action parser is handed the inner object's START_OBJECT in
            // the same way.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    token = parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    final boolean valueTokenNull = valueToken == JsonToken.VALUE_NULL;
                    try {
                        switch (fieldName) {
                            case "seeMore":
                                // A JSON null for seeMore stores null rather than invoking the
                                // Action parser, and the constructor then turns it into an absent
                                // Optional.
                                builder.seeMore = valueTokenNull ? null : mActionParser.parse(parser);
                                break;
                            case "shortDescription":
                                builder.shortDescription = valueTokenNull ? null : mStringParser.parse(parser);
                                break;
                            default:
                                // Skip the value field's children, no-op if it's not an array or  an object
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                    	// If the Action parser fails while still on the seeMore object's opening
                    	// brace, skipChildren moves to the matching close, so the following
                    	// nextToken reaches the next field.
                    	parser.skipChildren();
                    	ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing Biography so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                token = parser.nextToken();
            }
            // Both fields are optional, so nothing is checked before build(); a field lost to a
            // reported parse error simply stays absent.
            return builder.build();
        }

        @Nonnull
        private Biography parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException  {
            JsonParsingUtils.throwIfNotObject(node, "Biography");
            final Builder builder = new Builder();
            // Iteration follows the node's own field order, and a field name outside the switch
            // matches no case and is ignored.
            for (final Iterator<String> iterator = node.fieldNames(); iterator.hasNext(); ) {
                final String fieldName = iterator.next();
                final JsonNode valueNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "seeMore":
                            builder.seeMore = valueNode.isNull() ? null : mActionParser.parse(valueNode);
                            break;
                        case "shortDescription":
                            builder.shortDescription = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                            break;
                    }
                } catch (final JsonContractException e) {
                	  // Only the failing field is lost; the other field is still read and the
                	  // Biography is still built.
                	  ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing Biography so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        @Override
        public Biography parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException  {
            final ServiceTypesProxy servicetypesproxy = ServiceTypesProxy.getInstance();
            // The trace begun here is ended in the finally block, so a parse that throws still
            // closes it.
            final Object traceToken = servicetypesproxy.beginTrace("Biography:Parse");
            try
            {
                return parseInternal(parser);
            } finally {
                servicetypesproxy.endTrace(traceToken);
            }
        }

        @Nonnull
        @Override
        public Biography parse(@Nonnull final JsonNode node) throws IOException, JsonContractException  {
            final ServiceTypesProxy servicetypesproxy = ServiceTypesProxy.getInstance();
            final Object traceToken = servicetypesproxy.beginTrace("Biography:ParseTree");
            try
            {
                return parseInternal(node);
            } finally {
                servicetypesproxy.endTrace(traceToken);
            }
        }
    }
}
