/*
 * Immutable settings value carrying one required maximum allowed Rating, with a Jackson-based
 * Parser that reads it from a streaming JsonParser or a JsonNode tree. The Parser hands the nested
 * rating value to a Rating.Parser built from the same ObjectMapper. Each public parse method wraps
 * its parseInternal in a ServiceTypesProxy trace. parseInternal collects fields into a mutable
 * Builder, reports and skips a field that breaks its contract, and then requires maxAllowedRating
 * to be present before build() invokes the constructor.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.atv.catalog.ratings.Rating;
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

public class DefaultIntlParentalControlsSettings {
    
    public final Rating maxAllowedRating;
    
    private DefaultIntlParentalControlsSettings(final Builder builder) {
        // Throws NullPointerException if the builder's rating was never set, so every instance has
        // a rating.
        this.maxAllowedRating = Preconditions.checkNotNull(builder.maxAllowedRating,
                                                           "Unexpected null field: maxAllowedRating");
    }
    
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof DefaultIntlParentalControlsSettings)) {
            return false;
        }
        final DefaultIntlParentalControlsSettings rhs = (DefaultIntlParentalControlsSettings)other;
        return Objects.equal(this.maxAllowedRating, rhs.maxAllowedRating);
    }
    
    @Override
    public int hashCode() {
        return Objects.hashCode(this.maxAllowedRating);
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("maxAllowedRating", this.maxAllowedRating)
                          .toString();
    }
    
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Must be set before build(), because the constructor rejects null.
         */
        public Rating maxAllowedRating;
        
        public DefaultIntlParentalControlsSettings build() {
            return new DefaultIntlParentalControlsSettings(this);
        }
    }
    
    public static class Parser extends JacksonJsonParserBase<DefaultIntlParentalControlsSettings> {
        /**
         * Created once per Parser and reused for every maxAllowedRating value parsed.
         */
        private final Rating.Parser mRatingParser;
        
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // Shares this parser's ObjectMapper, so nested rating parsing uses the same
            // configuration.
            mRatingParser = new Rating.Parser(objectMapper);
        }
        
        @Nonnull
        private DefaultIntlParentalControlsSettings parseInternal(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already sit on the START_OBJECT token of this settings object; the
            // loop then reads tokens until the object ends.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                // Only field-name tokens start a field; after the name is read, nextToken moves
                // onto its value.
                if (jsonParser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jsonParser.getCurrentName();
                jsonParser.nextToken();
                final JsonToken currentToken = jsonParser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "maxAllowedRating":
                            // A JSON null stores null without calling the rating parser, and the
                            // required check below then rejects it; if the key repeats, the last
                            // occurrence wins.
                            builder.maxAllowedRating = currentToken == JsonToken.VALUE_NULL
                                                               ? null
                                                               : mRatingParser.parse(jsonParser);
                            break;
                        default:
                            // Unrecognised fields are skipped whole, including any nested object
                            // or array, so the next iteration lands on the following field.
                            jsonParser.skipChildren();
                    }
                } catch (final JsonContractException parseException) {
                    // If the rating parser threw, skipChildren advances only when the current
                    // token still opens an object or array; the error is then reported and the
                    // loop carries on.
                    jsonParser.skipChildren();
                    ServiceTypesProxy.getInstance()
                                     .exception(parseException,
                                                fieldName +
                                                " failed to parse when parsing DefaultIntlParentalControlsSettings " +
                                                "so we may drop this from the response (if field was required). Will " +
                                                "try to continue parsing.");
                }
            }
            // Worked case: both {"maxAllowedRating":null} and {} leave the builder field null, so
            // this check fails the parse instead of build() throwing NullPointerException.
            JsonParsingUtils.checkNotNull(builder.maxAllowedRating, this, "maxAllowedRating");
            return builder.build();
        }
        
        @Nonnull
        private DefaultIntlParentalControlsSettings parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // The tree form rejects a non-object node first; unknown fields need no skipping
            // because the whole tree is already read.
            JsonParsingUtils.throwIfNotObject(node, "DefaultIntlParentalControlsSettings");
            final Builder builder = new Builder();
            final Iterator<String> iterator = node.fieldNames();
            while (iterator.hasNext()) {
                final String fieldName = iterator.next();
                final JsonNode jsonNode = node.get(fieldName);
                try {
                    // Only maxAllowedRating is handled; other names match no case and are ignored.
                    switch (fieldName) {
                        case "maxAllowedRating":
                            builder.maxAllowedRating = jsonNode.isNull()
                                                               ? null
                                                               : mRatingParser.parse(jsonNode);
                            break;
                    }
                } catch (final JsonContractException parseException) {
                    ServiceTypesProxy.getInstance()
                                     .exception(parseException,
                                                fieldName +
                                                " failed to parse when parsing DefaultIntlParentalControlsSettings " +
                                                "so we may drop this from the response (if field was required). Will " +
                                                "try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.maxAllowedRating, this, "maxAllowedRating");
            return builder.build();
        }
        
        @Nonnull
        @Override
        public DefaultIntlParentalControlsSettings parse(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace ends in the finally block, so a thrown parse error still closes it.
            final Object traceHandle = proxy.beginTrace("DefaultIntlParentalControlsSettings:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }
        
        @Nonnull
        @Override
        public DefaultIntlParentalControlsSettings parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The ParseTree suffix separates tree parsing from streaming parsing in traces.
            final Object traceHandle = proxy.beginTrace("DefaultIntlParentalControlsSettings:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }
    }
}
