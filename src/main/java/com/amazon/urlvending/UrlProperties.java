/*
 * Models a URL's properties, an optional name and an optional integer bit rate, and builds them
 * from either a streaming JsonParser or a JsonNode tree. Each public parse runs the matching
 * private parseInternal inside a ServiceTypesProxy trace that is closed in a finally block. Each
 * parseInternal routes the two known keys to the shared String and Integer parsers, writes the
 * results into a Builder, and ignores every other key. The private constructor wraps both builder
 * fields in Optionals, so a missing key, a JSON null and a value that failed to parse all become
 * Optional.absent().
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
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Class representing UrlProperties
 */
public class UrlProperties {

    public final Optional<String> urlName;
    /**
     * Boxed so that absent can be told apart from a real value; a bit rate of 0 in the JSON gives
     * Optional.of(0), not absent.
     */
    public final Optional<Integer> bitRate;

    public static class Parser extends JacksonJsonParserBase<UrlProperties> {
        
        /**
         * Both parsers are shared singleton instances, so building many Parser objects creates no
         * new parsers.
         */
        private final SimpleParsers.IntegerParser mIntegerParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            
        }

        @Nonnull
        private UrlProperties parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            UrlProperties.Builder builder = new UrlProperties.Builder();
            // Precondition: the parser must be on this object's START_OBJECT token when parse is
            // called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Only FIELD_NAME tokens are handled; each value is consumed by a parser or by
            // skipChildren, so the next token read is either the next field name or the object's
            // closing token.
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    jp.nextToken();
                    JsonToken fieldToken = jp.getCurrentToken();
                    try {
                            switch (fieldName) {
                                case "urlName":
                                    // Example: {"urlName":"hd","bitRate":null} sets urlName to
                                    // "hd" and leaves bitRate null, which becomes absent. A
                                    // repeated key keeps its last value.
                                    builder.urlName = (fieldToken == JsonToken.VALUE_NULL)? null : mStringParser.parse(jp);
                                    break;
                                case "bitRate":
                                    // Called only for a non-null token; if mIntegerParser throws
                                    // JsonContractException, the catch below leaves bitRate unset.
                                    builder.bitRate = (fieldToken == JsonToken.VALUE_NULL)? null : mIntegerParser.parse(jp);
                                    break;
                                default:
                                    // Unknown keys are skipped; an object or array value is
                                    // skipped as a whole so its inner names are not read as fields
                                    // here.
                                    jp.skipChildren();
                            }
                    } catch (final JsonContractException e) {
                        // skipChildren on the current token lets the loop resume at the next
                        // field; the exception is reported, not rethrown, so the object is still
                        // built without this field.
                        jp.skipChildren();
                        // This means an individual attribute wasn't parseable. Log this and continue parsing
                        // the remaining fields.
                        ServiceTypesProxy.getInstance().exception(
                                e,
                                fieldName + " failed to parse when parsing UrlProperties so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return builder.build();
        }
        
        @Nonnull
        private UrlProperties parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            
            // A node that is not a JSON object is rejected here, before any builder is created.
            JsonParsingUtils.throwIfNotObject(node, "UrlProperties");
            final UrlProperties.Builder builder = new UrlProperties.Builder();
            final Iterator<String> nodeFieldsIterator = node.fieldNames();
        
            while (nodeFieldsIterator.hasNext()) {
                final String fieldName = nodeFieldsIterator.next();
                final JsonNode fieldNode = node.get(fieldName);
            
                try {
                    switch (fieldName) {
                        case "urlName":
                            builder.urlName = (fieldNode.isNull())? null : mStringParser.parse(fieldNode);
                            break;
                        case "bitRate":
                            // A JSON null bypasses the integer parser and leaves bitRate absent;
                            // unknown keys reach the default case and are dropped.
                            builder.bitRate = (fieldNode.isNull())? null : mIntegerParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // This means an individual attribute wasn't parseable. Log this and continue parsing
                    // the remaining fields.
                    ServiceTypesProxy.getInstance().exception(
                        e,
                        fieldName + " failed to parse when parsing UrlProperties so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
            }
            return builder.build();            
        }                

        @Override
        @Nonnull
        public UrlProperties parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // The finally block ends this trace with the same token whether parsing returns or
            // throws.
            final Object traceToken = stp.beginTrace("UrlProperties:Parse");
            try {
                return parseInternal(jp);
            } finally {
                stp.endTrace(traceToken);
            }
        }        
        
        @Override
        @Nonnull
        public UrlProperties parse(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // A separate trace name marks tree parsing so it can be told apart from streaming
            // parsing.
            final Object traceToken = stp.beginTrace("UrlProperties:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                stp.endTrace(traceToken);
            }
        }

    }
 
    private UrlProperties(@Nonnull final UrlProperties.Builder builder) {
        // Both fields are read from the builder once here; later changes to the builder do not
        // affect this instance.
        urlName = Optional.fromNullable(builder.urlName);
        bitRate = Optional.fromNullable(builder.bitRate);
    }
       
    @Override
    public boolean equals(@Nullable final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof UrlProperties)) {
            return false;
        }
    
        final UrlProperties that = (UrlProperties) other;

            // Optional equality compares the wrapped String and Integer values, so objects parsed
            // from the same JSON are equal; hashCode uses the same two fields so it stays
            // consistent with this.
            return Objects.equal(this.urlName, that.urlName)
                    && Objects.equal(this.bitRate, that.bitRate);
    }
    
    @Override
    public int hashCode() {
        return Objects.hashCode(urlName, bitRate);
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("urlName", this.urlName)
                .add("bitRate", this.bitRate)
                .toString();
    }
    
    /**
     * Public mutable fields let the parser and tests set values directly; each build call creates
     * a new instance from their values at that moment.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public String urlName;
        public Integer bitRate;

        public Builder() {
        
        }

        public UrlProperties build() {
            return new UrlProperties(this);
        }
    }
}
