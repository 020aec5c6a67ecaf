/*
 * Immutable default parental-controls settings with a boolean flag and an optional maximum allowed
 * Rating, plus a Jackson-based Parser for streaming JsonParser input and JsonNode trees. Both
 * parse entry points run their parseInternal inside a ServiceTypesProxy trace that is ended in a
 * finally block. parseInternal fills a mutable Builder, reports any field that breaks its contract
 * and continues with the rest. A missing or rejected field therefore falls back to the builder
 * default: false for the flag and an absent rating.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.atv.catalog.ratings.Rating;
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

public class DefaultParentalControlsSettings {
    
    /**
     * Copied directly from the builder, so it is false whenever the input omitted it or supplied a
     * null that was rejected.
     */
    public final boolean restrictedTitleObfuscationEnabled;
    
    /**
     * A null builder rating becomes an absent Optional; the field itself is never null.
     */
    public final Optional<Rating> maxAllowedRating;
    
    private DefaultParentalControlsSettings(final Builder builder) {
        this.restrictedTitleObfuscationEnabled = builder.restrictedTitleObfuscationEnabled;
        this.maxAllowedRating = Optional.fromNullable(builder.maxAllowedRating);
    }
    
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof DefaultParentalControlsSettings)) {
            return false;
        }
        final DefaultParentalControlsSettings rhs = (DefaultParentalControlsSettings)other;
        // The boolean is autoboxed for Objects.equal; both the flag and the Optional rating must
        // match.
        return Objects.equal(this.restrictedTitleObfuscationEnabled, rhs.restrictedTitleObfuscationEnabled)
                && Objects.equal(this.maxAllowedRating, rhs.maxAllowedRating);
    }
    
    @Override
    public int hashCode() {
        return Objects.hashCode(this.restrictedTitleObfuscationEnabled, this.maxAllowedRating);
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("restrictedTitleObfuscationEnabled", this.restrictedTitleObfuscationEnabled)
                .add("maxAllowedRating", this.maxAllowedRating)
                .toString();
    }
    
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public boolean restrictedTitleObfuscationEnabled;
        /**
         * May stay null; the constructor wraps it in an Optional.
         */
        public Rating maxAllowedRating;
        
        public DefaultParentalControlsSettings build() {
            return new DefaultParentalControlsSettings(this);
        }
    }
    
    public static class Parser extends JacksonJsonParserBase<DefaultParentalControlsSettings> {
        /**
         * Built once with this parser's ObjectMapper and reused for each rating value.
         */
        private final Rating.Parser mRatingParser;
        
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mRatingParser = new Rating.Parser(objectMapper);
        }
        
        @Nonnull
        private DefaultParentalControlsSettings parseInternal(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the current token must be this object's START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if (jsonParser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jsonParser.getCurrentName();
                jsonParser.nextToken();
                final JsonToken currentToken = jsonParser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "restrictedTitleObfuscationEnabled":
                            // A primitive boolean cannot hold null, so a JSON null becomes a
                            // contract error; the catch below reports it, and the flag keeps its
                            // default false.
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field restrictedTitleObfuscationEnabled " +
                                                                "can't be null");
                            }
                            builder.restrictedTitleObfuscationEnabled = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                            break;
                        case "maxAllowedRating":
                            // Unlike the flag, a null rating is allowed and simply leaves the
                            // Optional absent; a repeated key overwrites the earlier value.
                            builder.maxAllowedRating = currentToken == JsonToken.VALUE_NULL
                                                               ? null
                                                               : mRatingParser.parse(jsonParser);
                            break;
                        default:
                            // Unknown fields are skipped whole, including nested objects and
                            // arrays.
                            jsonParser.skipChildren();
                    }
                } catch (final JsonContractException parseException) {
                    // skipChildren acts only when the current token opens an object or array; for
                    // a rejected null it does nothing, and parsing resumes at the next field.
                    jsonParser.skipChildren();
                    ServiceTypesProxy.getInstance()
                                     .exception(parseException,
                                                fieldName +
                                                " failed to parse when parsing DefaultParentalControlsSettings so we" +
                                                " may drop this from the response (if field was required). Will try " +
                                                "to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.restrictedTitleObfuscationEnabled, this,
                                          "restrictedTitleObfuscationEnabled");
            return builder.build();
        }
        
        @Nonnull
        private DefaultParentalControlsSettings parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // The tree form rejects non-object nodes first and, since it holds the whole tree, has
            // no need to skip unknown fields.
            JsonParsingUtils.throwIfNotObject(node, "DefaultParentalControlsSettings");
            final Builder builder = new Builder();
            final Iterator<String> iterator = node.fieldNames();
            while (iterator.hasNext()) {
                final String fieldName = iterator.next();
                final JsonNode jsonNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "restrictedTitleObfuscationEnabled":
                            // Same null rule as the streaming path: the error is caught below and
                            // the flag stays false.
                            if (jsonNode.isNull()) {
                                throw new JsonContractException("primitive field restrictedTitleObfuscationEnabled " +
                                                                "can't be null");
                            }
                            builder.restrictedTitleObfuscationEnabled = SimpleParsers.parsePrimitiveBoolean(jsonNode);
                            break;
                        case "maxAllowedRating":
                            // A null or absent rating leaves the builder field null, which gives
                            // an absent Optional after build().
                            builder.maxAllowedRating = jsonNode.isNull()
                                                               ? null
                                                               : mRatingParser.parse(jsonNode);
                            break;
                    }
                } catch (final JsonContractException parseException) {
                    // A reported failure does not stop the loop, so the remaining fields are still
                    // read.
                    ServiceTypesProxy.getInstance()
                                     .exception(parseException,
                                                fieldName +
                                                " failed to parse when parsing DefaultParentalControlsSettings so we" +
                                                " may drop this from the response (if field was required). Will try " +
                                                "to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.restrictedTitleObfuscationEnabled, this,
                                          "restrictedTitleObfuscationEnabled");
            return builder.build();
        }
        
        @Nonnull
        @Override
        public DefaultParentalControlsSettings parse(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is closed in finally even if parseInternal throws.
            final Object traceHandle = proxy.beginTrace("DefaultParentalControlsSettings:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }
        
        @Nonnull
        @Override
        public DefaultParentalControlsSettings parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // A separate trace name marks tree-based parsing.
            final Object traceHandle = proxy.beginTrace("DefaultParentalControlsSettings:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }
    }
}
