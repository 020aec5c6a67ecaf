/*
 * Holds an immutable pair of optional strings, mode and urlSetId, and reads it from JSON either
 * token by token through a Jackson JsonParser or from a ready-built JsonNode tree. Both paths fill
 * a mutable Builder field by field and then call build, which wraps each value with
 * Optional.fromNullable. A missing key, an explicit JSON null and a value that failed to parse
 * therefore all end as an absent Optional. A field that fails with JsonContractException is
 * reported through ServiceTypesProxy and skipped, so the other field is still kept.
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

public class Failover {
    /**
     * Never null itself, since the constructor always wraps the builder value with fromNullable.
     */
    @Nonnull
    public final Optional<String> mode;
    
    @Nonnull
    public final Optional<String> urlSetId;
    
    
    /**
     * Private, so instances come only from Builder.build; the builder's values are read once here,
     * and later changes to the builder leave this object as it is.
     */
    private Failover(final Builder builder) {
        this.mode = Optional.fromNullable(builder.mode);
        this.urlSetId = Optional.fromNullable(builder.urlSetId);
    }
    
    
    @Override
    public boolean equals(final Object o) {
        // Identity check first; instanceof also answers false for null. Optional equality compares
        // contents, so two objects with both fields absent are equal.
        if (o != this) {
            if (!(o instanceof Failover)) { return false; }
            final Failover other = (Failover) o;
            return Objects.equal(this.mode, other.mode)
                && Objects.equal(this.urlSetId, other.urlSetId);
        }
        return true;
    }
    
    
    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal objects get equal hash codes.
        return Objects.hashCode(
            this.mode,
            this.urlSetId);
    }
    
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("mode", this.mode)
            .add("urlSetId", this.urlSetId)
            .toString();
    }
    
    
    /**
     * Staging area for both parseInternal overloads, where null in a field means absent in the
     * result; each build call makes a new Failover from the values present at that moment.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        //CHECKSTYLE:OFF
        public String mode;
        public String urlSetId;
        //CHECKSTYLE:ON
        
        public Failover build() {
            return new Failover(this);
        }
    }
    
    public static class Parser extends JacksonJsonParserBase<Failover> {
        
        private final SimpleParsers.StringParser mStringParser;
        
        public Parser(@Nonnull final ObjectMapper jsonMapper) {
            super(jsonMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        @Nonnull
        private Failover parseInternal(@Nonnull final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the caller leaves the parser on the object's START_OBJECT token, and
            // checkEqual checks that before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                // Only field names start work; the value is consumed inside the switch, and the
                // nextToken at the loop's end steps past it.
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    token = parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    switch (fieldName) {
                        case "mode":
                            try {
                                builder.mode = (valueToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : this.mStringParser.parse(parser);
                            } catch (final JsonContractException e) {
                                // The error is logged, not rethrown, so builder.mode keeps its
                                // earlier value, which is null unless a repeated key set it.
                                // skipChildren steps over a nested object or array if the parser
                                // still sits on its start token, and does nothing on a scalar.
                                parser.skipChildren();
                                ServiceTypesProxy.getInstance().exception(e, fieldName
                                    + " failed to parse when parsing Failover so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                            break;
                        case "urlSetId":
                            try {
                                builder.urlSetId = (valueToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : this.mStringParser.parse(parser);
                            } catch (final JsonContractException e) {
                                parser.skipChildren();
                                ServiceTypesProxy.getInstance().exception(e, fieldName
                                    + " failed to parse when parsing Failover so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                            break;
                        // Unknown keys are skipped whole: for {"mode":"a","x":{"y":1}} the mode
                        // string is read, skipChildren moves from the inner START_OBJECT to its
                        // END_OBJECT, and the next nextToken reaches the outer END_OBJECT.
                        default:
                            parser.skipChildren();
                            break;
                    }
                }
                // A repeated key is read again, so its last occurrence that parses wins.
                // IOException and JsonParseException are not caught anywhere here and end the
                // whole parse.
                token = parser.nextToken();
            }
            return builder.build();
        }
        
        @Nonnull
        private Failover parseInternal(@Nonnull final JsonNode rootNode)
        throws IOException, JsonContractException {
            // Tree form of the same mapping; the root must be a JSON object, and the type name is
            // passed for the error.
            JsonParsingUtils.throwIfNotObject(rootNode, "Failover");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = rootNode.fieldNames();
            
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // get finds a node here because the name came from this node's own field list.
                final JsonNode valueNode = rootNode.get(fieldName);
                
                switch (fieldName) {
                    case "mode":
                        try {
                            builder.mode = valueNode.isNull()
                                ? null
                                : this.mStringParser.parse(valueNode);
                        } catch (final JsonContractException e) {
                            // No skipChildren is needed on this path, because a tree has no read
                            // position; logging and moving to the next name is enough.
                            ServiceTypesProxy.getInstance().exception(e, fieldName
                                + " failed to parse when parsing Failover so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    case "urlSetId":
                        try {
                            builder.urlSetId = valueNode.isNull()
                                ? null
                                : this.mStringParser.parse(valueNode);
                        } catch (final JsonContractException e) {
                            ServiceTypesProxy.getInstance().exception(e, fieldName
                                + " failed to parse when parsing Failover so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    default:
                        break;
                }
            }
            return builder.build();
        }
        
        @Override
        @Nonnull
        public Failover parse(@Nonnull final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException {
            // The trace is ended in finally, so it closes even when parseInternal throws.
            final ServiceTypesProxy tracer = ServiceTypesProxy.getInstance();
            final Object token = tracer.beginTrace("Failover:Parse");
            try {
                return this.parseInternal(parser);
            } finally {
                tracer.endTrace(token);
            }
        }
        
        @Override
        @Nonnull
        public Failover parse(@Nonnull final JsonNode node)
        throws IOException, JsonContractException {
            final ServiceTypesProxy tracer = ServiceTypesProxy.getInstance();
            final Object token = tracer.beginTrace("Failover:ParseTree");
            try {
                return this.parseInternal(node);
            } finally {
                tracer.endTrace(token);
            }
        }
        
    }
}
