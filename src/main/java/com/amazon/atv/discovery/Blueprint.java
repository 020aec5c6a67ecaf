/*
 * Represents a blueprint with a mandatory string id and an optional map of string properties,
 * built through a Builder and read from JSON by a Parser over either a Jackson token stream or a
 * JsonNode tree. Each parse path fills the builder field by field, logs a JsonContractException on
 * a field through ServiceTypesProxy and continues, then checks id with
 * JsonParsingUtils.checkNotNull before build(). The constructor enforces id again with Guava's
 * Preconditions.checkNotNull, so a Blueprint never exists with a null id.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Contains the data required to render a particular component
 */
public class Blueprint {
    /**
     * The properties of the blueprint.
     */
    public final Optional<ImmutableMap<String,String>> properties;

    /**
     * ID of the blueprint that is used to render content
     */
    @Nonnull
    public final String id;


    /**
     * Constructs the Blueprint
     */
    private Blueprint(@Nonnull final Blueprint.Builder pBuilder) {
        // A null map, from a missing or null properties field, becomes Optional.absent().
        properties = Optional.fromNullable(pBuilder.properties);
        // Guava's checkNotNull throws NullPointerException with this message when id is null, so
        // build() on a builder without an id fails here.
        id = Preconditions.checkNotNull(pBuilder.id, "Unexpected null field: id");
    }

    @Override
    public boolean equals(final Object pObject) {
        if (pObject == this) {
            return true;
        }
        if (!(pObject instanceof Blueprint)) {
            return false;
        }
        Blueprint rhs = (Blueprint) pObject;
        // Two blueprints are equal when ids match and both property maps are absent or equal, so
        // {"id":"GRID"} and {"id":"GRID","properties":null} parse to equal objects.
        return Objects.equal(properties, rhs.properties)
            && Objects.equal(id, rhs.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(properties,id);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("properties", properties)
                .add("id", id)
                .toString();
    }

    /**
     * Fields are public for the parser to assign directly; build() accepts any properties value,
     * but id must be non-null or the constructor throws.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public ImmutableMap<String,String> properties;
        public String id;

        @Nonnull 
        public Blueprint build() {
            return new Blueprint(this);
        }

    }

    public static class Parser extends JacksonJsonParserBase<Blueprint> {
        /**
         * The map parser reads both keys and values with the shared StringParser instance, and its
         * result is stored in an ImmutableMap<String,String> field.
         */
        private final MapParser<String,String> mStringMapParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Constructs the Parser
         */
        public Parser(@Nonnull final ObjectMapper pObjectMapper) {
            super(pObjectMapper);
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private Blueprint parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException  {
            final Builder builder = new Builder();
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
                            case "properties":
                                // The map parser starts on the properties object's opening token;
                                // a JSON null bypasses it and stores null, which the constructor
                                // turns into an absent Optional.
                                builder.properties = valueTokenNull ? null : mStringMapParser.parse(parser);
                                break;
                            case "id":
                                builder.id = valueTokenNull ? null : mStringParser.parse(parser);
                                break;
                            default:
                                // Skip the value field's children, no-op if it's not an array or  an object
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                    	// After a failed map or id parse, skipChildren moves past the value if the
                    	// parser is still on an opening brace or bracket, so the loop resumes at
                    	// the next field.
                    	parser.skipChildren();
                    	ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing Blueprint so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                token = parser.nextToken();
            }
            // id is checked only after the whole object has been read, so it may come before or
            // after properties; an id sent as null or lost to a reported error goes through the
            // same check as a missing one.
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            return builder.build();
        }

        @Nonnull
        private Blueprint parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException  {
            JsonParsingUtils.throwIfNotObject(node, "Blueprint");
            final Builder builder = new Builder();
            for (final Iterator<String> iterator = node.fieldNames(); iterator.hasNext(); ) {
                final String fieldName = iterator.next();
                final JsonNode valueNode = node.get(fieldName);
                try {
                    // Field names other than properties and id match no case and are ignored, with
                    // no skipping needed in the tree form.
                    switch (fieldName) {
                        case "properties":
                            builder.properties = valueNode.isNull() ? null : mStringMapParser.parse(valueNode);
                            break;
                        case "id":
                            builder.id = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                            break;
                    }
                } catch (final JsonContractException e) {
                	  // Here the error is only reported; the builder keeps its earlier value for
                	  // the field, and the loop reads the next name.
                	  ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing Blueprint so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            return builder.build();
        }

        @Nonnull
        @Override
        public Blueprint parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException  {
            final ServiceTypesProxy servicetypesproxy = ServiceTypesProxy.getInstance();
            // The trace is ended in the finally block whether parsing returns or throws, and the
            // tree entry point uses the separate name Blueprint:ParseTree.
            final Object traceToken = servicetypesproxy.beginTrace("Blueprint:Parse");
            try
            {
                return parseInternal(parser);
            } finally {
                servicetypesproxy.endTrace(traceToken);
            }
        }

        @Nonnull
        @Override
        public Blueprint parse(@Nonnull final JsonNode node) throws IOException, JsonContractException  {
            final ServiceTypesProxy servicetypesproxy = ServiceTypesProxy.getInstance();
            final Object traceToken = servicetypesproxy.beginTrace("Blueprint:ParseTree");
            try
            {
                return parseInternal(node);
            } finally {
                servicetypesproxy.endTrace(traceToken);
            }
        }
    }
}
