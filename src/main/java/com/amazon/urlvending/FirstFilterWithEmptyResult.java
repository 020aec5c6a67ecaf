/*
 * Holds an immutable pair of optional strings, properties and filter, and builds it from JSON read
 * either as a token stream or as a JsonNode tree. Each path writes into a fresh Builder and calls
 * build once at the end, so the result reflects every field read up to the end of the object.
 * Missing keys, JSON nulls and values that throw JsonContractException all leave the matching
 * Optional absent, and such a parse failure is logged through ServiceTypesProxy instead of
 * stopping the parse. The public parse overloads add a named trace around the private
 * parseInternal that does the work.
 */
package com.amazon.urlvending;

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

public class FirstFilterWithEmptyResult {
    /**
     * Absent when the key was missing, held JSON null, or failed to parse as a string.
     */
    @Nonnull
    public final Optional<String> properties;
    
    @Nonnull
    public final Optional<String> filter;
    
    
    /**
     * Only Builder.build reaches this constructor; null builder fields turn into absent Optionals
     * here.
     */
    private FirstFilterWithEmptyResult(final Builder builder) {
        this.properties = Optional.fromNullable(builder.properties);
        this.filter = Optional.fromNullable(builder.filter);
    }
    
    
    @Override
    public boolean equals(final Object o) {
        // A non-matching type or null gives false; otherwise both Optionals must match by content,
        // so absent equals absent.
        if (o != this) {
            if (!(o instanceof FirstFilterWithEmptyResult)) { return false; }
            final FirstFilterWithEmptyResult other = (FirstFilterWithEmptyResult) o;
            return Objects.equal(this.properties, other.properties)
                && Objects.equal(this.filter, other.filter);
        }
        return true;
    }
    
    
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, keeping hash codes consistent with it.
        return Objects.hashCode(
            this.properties,
            this.filter);
    }
    
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("properties", this.properties)
            .add("filter", this.filter)
            .toString();
    }
    
    
    /**
     * Public mutable fields, filled directly by the parser and by tests; a builder left untouched
     * builds an object with both fields absent.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        //CHECKSTYLE:OFF
        public String properties;
        public String filter;
        //CHECKSTYLE:ON
        
        public FirstFilterWithEmptyResult build() {
            return new FirstFilterWithEmptyResult(this);
        }
    }
    
    public static class Parser extends JacksonJsonParserBase<FirstFilterWithEmptyResult> {
        
        /**
         * One shared stateless instance serves both string fields.
         */
        private final SimpleParsers.StringParser mStringParser;
        
        public Parser(@Nonnull final ObjectMapper jsonMapper) {
            super(jsonMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        @Nonnull
        private FirstFilterWithEmptyResult parseInternal(@Nonnull final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already stand on this object's START_OBJECT token; reading starts
            // from the token after it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the field name to its value, so valueToken is the value's first
                    // token, for example VALUE_STRING or VALUE_NULL.
                    token = parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    switch (fieldName) {
                        case "properties":
                            try {
                                // JSON null is checked before calling the string parser, so
                                // {"properties":null} gives an absent properties without any error
                                // being logged.
                                builder.properties = (valueToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : this.mStringParser.parse(parser);
                            } catch (final JsonContractException e) {
                                // After a failed parse, this skips a nested object or array if the
                                // parser is still on its start token, so the loop can go on to the
                                // next field; on a scalar it does nothing. The field keeps its
                                // earlier value, which is null unless a repeated key set it.
                                parser.skipChildren();
                                ServiceTypesProxy.getInstance().exception(e, fieldName
                                    + " failed to parse when parsing FirstFilterWithEmptyResult so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                            break;
                        case "filter":
                            try {
                                builder.filter = (valueToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : this.mStringParser.parse(parser);
                            } catch (final JsonContractException e) {
                                parser.skipChildren();
                                ServiceTypesProxy.getInstance().exception(e, fieldName
                                    + " failed to parse when parsing FirstFilterWithEmptyResult so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                            break;
                        default:
                            // Keys other than properties and filter are dropped, and their nested
                            // values are skipped so their inner field names are not mistaken for
                            // this object's fields.
                            parser.skipChildren();
                            break;
                    }
                }
                // Advances past the value just handled; only JsonContractException is caught
                // above, so IOException or JsonParseException ends the whole parse.
                token = parser.nextToken();
            }
            return builder.build();
        }
        
        @Nonnull
        private FirstFilterWithEmptyResult parseInternal(@Nonnull final JsonNode rootNode)
        throws IOException, JsonContractException {
            // The root must be a JSON object, or the parse fails before the builder is created.
            JsonParsingUtils.throwIfNotObject(rootNode, "FirstFilterWithEmptyResult");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = rootNode.fieldNames();
            
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // Non-null here, since the name was taken from this node's own field names; isNull
                // below tests for a JSON null value, not for a missing node.
                final JsonNode valueNode = rootNode.get(fieldName);
                
                switch (fieldName) {
                    case "properties":
                        try {
                            builder.properties = valueNode.isNull()
                                ? null
                                : this.mStringParser.parse(valueNode);
                        } catch (final JsonContractException e) {
                            // Logged and skipped, leaving filter or properties absent unless set
                            // earlier; no position has to be repaired because the tree is read by
                            // key.
                            ServiceTypesProxy.getInstance().exception(e, fieldName
                                + " failed to parse when parsing FirstFilterWithEmptyResult so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    case "filter":
                        try {
                            builder.filter = valueNode.isNull()
                                ? null
                                : this.mStringParser.parse(valueNode);
                        } catch (final JsonContractException e) {
                            ServiceTypesProxy.getInstance().exception(e, fieldName
                                + " failed to parse when parsing FirstFilterWithEmptyResult so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    // Unknown names are ignored, matching the streaming path, which skips them.
                    default:
                        break;
                }
            }
            return builder.build();
        }
        
        @Override
        @Nonnull
        public FirstFilterWithEmptyResult parse(@Nonnull final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy tracer = ServiceTypesProxy.getInstance();
            // The trace name "Parse" marks the streaming path; the trace ends in finally even when
            // parsing throws.
            final Object token = tracer.beginTrace("FirstFilterWithEmptyResult:Parse");
            try {
                return this.parseInternal(parser);
            } finally {
                tracer.endTrace(token);
            }
        }
        
        @Override
        @Nonnull
        public FirstFilterWithEmptyResult parse(@Nonnull final JsonNode node)
        throws IOException, JsonContractException {
            final ServiceTypesProxy tracer = ServiceTypesProxy.getInstance();
            // The trace name "ParseTree" marks the tree path.
            final Object token = tracer.beginTrace("FirstFilterWithEmptyResult:ParseTree");
            try {
                return this.parseInternal(node);
            } finally {
                tracer.endTrace(token);
            }
        }
        
    }
}
