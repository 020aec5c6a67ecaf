package com.amazon.atvtransitiontimecodeservice;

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
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * TTSResponse object.
 */
public class TTSResponse {

    /**
     * A missing field, a JSON null, and a value that failed to parse all give absent here.
     */
    public final Optional<Long> autoPlayTimer;

    public final Optional<Long> outroCreditsStart;

    /**
     * Absent means no list was sent or it could not be parsed. A present but empty list is a
     * separate case.
     */
    public final Optional<ImmutableList<SkipElement>> skipElements;

    /**
     * fromNullable maps each null builder field to absent, so none of these Optionals is itself
     * null.
     */
    private TTSResponse(Builder builder) {
        this.autoPlayTimer = Optional.fromNullable(builder.autoPlayTimer);
        this.outroCreditsStart = Optional.fromNullable(builder.outroCreditsStart);
        this.skipElements = Optional.fromNullable(builder.skipElements);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof TTSResponse)) {
            return false;
        }

        TTSResponse casted = (TTSResponse)other;
        // Field-wise comparison, with list equality element by element and in order. A field that
        // was omitted and one sent as null are treated as equal.
        return Objects.equal(this.autoPlayTimer, casted.autoPlayTimer) &&
            Objects.equal(this.outroCreditsStart, casted.outroCreditsStart) &&
            Objects.equal(this.skipElements, casted.skipElements);

    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.autoPlayTimer,
                                this.outroCreditsStart,
                                this.skipElements);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("autoPlayTimer", autoPlayTimer)
                          .add("outroCreditsStart", outroCreditsStart)
                          .add("skipElements", skipElements)
                          .toString();
    }

    /*
     * TTSResponse Builder
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        // @Nullable.
        public Long autoPlayTimer;
        // @Nullable.
        public Long outroCreditsStart;
        // @Nullable.
        public ImmutableList<SkipElement> skipElements;

        /**
         * Each call returns a new object from the builder's current values, so later changes to
         * the builder do not reach earlier results.
         */
        public TTSResponse build() {
            return new TTSResponse(this);
        }

    }

    /**
     * A TTSResponse object Parser.
     */
    public static class Parser extends JacksonJsonParserBase<TTSResponse> {
        private final ListParser<SkipElement> mSkipElementListParser;
        private final SimpleParsers.LongParser mautoPlayTimerParser;
        private final SimpleParsers.LongParser moutroCreditsStartParser;

        /**
         * The list parser wraps a SkipElement parser built from the same ObjectMapper, so list
         * elements are parsed with the same configuration as this object.
         */
        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            mSkipElementListParser = ListParser.newParser(new SkipElement.Parser(objectMapper));
            mautoPlayTimerParser = SimpleParsers.LongParser.INSTANCE;
            moutroCreditsStartParser = SimpleParsers.LongParser.INSTANCE;
        }

        /**
         * Please use {@link #parse(JsonParser)}
         */
        @SuppressWarnings("PMD.CognitiveComplexity")
        @Nonnull
        private TTSResponse parseInternal(@Nonnull JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();

            // Validate that we are currently at the beginning of the root object, and advance to the next token before
            // handing off to the field parsing loop.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Move past START_OBJECT onto the first field name. An empty object goes straight to
            // END_OBJECT and yields a response with every field absent.
            JsonToken currentToken = parser.nextToken();

            // Loop over all fields until we reach the end of the object.
            while (JsonValidator.isInsideObject(currentToken)) {
                // Only field names start a field; any other token found here is stepped over.
                if (currentToken != JsonToken.FIELD_NAME) {
                    // Skip tokens that are not field names.
                    currentToken = parser.nextToken();
                    continue;
                }

                // First, calling getCurrentName to retrieve the previous token name (should be a field name).
                String fieldName = parser.getCurrentName();

                // Now advancing to the value token for this field.
                currentToken = parser.nextToken();

                try {
                    switch (fieldName) {
                        case "autoPlayTimer":
                            // Checking VALUE_NULL first keeps JSON null away from the long parser
                            // and leaves the field absent.
                            builder.autoPlayTimer = (currentToken == JsonToken.VALUE_NULL) ?
                                null : this.mautoPlayTimerParser.parse(parser);
                            break;
                        case "outroCreditsStart":
                            builder.outroCreditsStart = (currentToken == JsonToken.VALUE_NULL) ?
                                null : this.moutroCreditsStartParser.parse(parser);
                            break;
                        case "skipElements":
                            // A null list becomes absent instead of an empty list.
                            builder.skipElements = (currentToken == JsonToken.VALUE_NULL) ?
                                null : this.mSkipElementListParser.parse(parser);
                            break;
                        // skipChildren jumps over an unknown object or array value to its closing
                        // token, so the loop does not read its inner keys as fields of this
                        // object; for a scalar it does nothing.
                        default:
                            // Unexpected property, try to drop it.
                            parser.skipChildren();
                    }
                } catch (JsonContractException jce) {
                    parser.skipChildren();
                    // Report the failed field and keep parsing the remaining fields.
                    ServiceTypesProxy.getInstance().exception(jce, fieldName
                                                           + " failed to parse when parsing TTSResponse"
                                                           + " so we may drop this from the response"
                                                           + " (if field was required)."
                                                           + " Will try to continue parsing.");
                }

                // This assumes each case leaves the parser on the last token of its value. With a
                // duplicate key, the last value that parses wins, and a failing later value keeps
                // the earlier one.
                currentToken = parser.nextToken();
            }

            return builder.build();
        }

        /**
         * Please use {@link #parse(JsonNode)}
         */
        @Nonnull
        private TTSResponse parseInternal(@Nonnull JsonNode root) throws IOException, JsonContractException {
            // A non-object root is rejected outright instead of producing an empty response.
            JsonParsingUtils.throwIfNotObject(root, "TTSResponse");
            Builder builder = new Builder();

            // Loop over all fields in the Json node, and update the builder with every field encountered.
            Iterator<String> fieldNameIterator = root.fieldNames();
            while (fieldNameIterator.hasNext()) {
                String fieldName = fieldNameIterator.next();
                // Cannot be null, since the name was taken from this same node's fields.
                JsonNode fieldValue = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "autoPlayTimer":
                            builder.autoPlayTimer = (fieldValue.isNull()) ?
                                null : this.mautoPlayTimerParser.parse(fieldValue);
                            break;
                        case "outroCreditsStart":
                            builder.outroCreditsStart = (fieldValue.isNull()) ?
                                null : this.moutroCreditsStartParser.parse(fieldValue);
                            break;
                        case "skipElements":
                            builder.skipElements = (fieldValue.isNull()) ?
                                null : this.mSkipElementListParser.parse(fieldValue);
                            break;
                        // In the tree path the value is never read unless named, so no skipping is
                        // needed.
                        default:
                            // Unexpected property, ignore it.
                    }
                } catch (JsonContractException jce) {
                    // Report the failed field and keep parsing the remaining fields.
                    ServiceTypesProxy.getInstance().exception(jce, fieldName
                                                           + " failed to parse when parsing TTSResponse"
                                                           + " so we may drop this from the response"
                                                           + " (if field was required)."
                                                           + " Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        /**
         * Parse the TTSResponse from the {@link JsonParser} provided.
         *
         * @param parser
         *      {@link JsonParser} to parse this TTSResponse from.
         * @return
         *      The instantiated {@link TTSResponse}
         * @throws IOException
         *      In case of a problem with the input data
         * @throws JsonParseException
         *      In case the data provided in the parser was invalid.
         * @throws JsonContractException
         *      In case the data does not match the expected contract.
         */
        @Override
        @Nonnull
        public TTSResponse parse(@Nonnull JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
            // endTrace sits in finally so every started trace is closed, even on exceptions.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object trace = proxy.beginTrace("TTSResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Parse the TTSResponse from the {@link JsonNode} provided.
         *
         * @param root
         *      {@link JsonNode} to parse this TTSResponse from.
         * @return
         *      The instantiated {@link TTSResponse}
         * @throws IOException
         *      In case necessary API calls threw an IOException
         * @throws JsonContractException
         *      In case the json tree is not as expected.
         */
        @Override
        @Nonnull
        public TTSResponse parse(@Nonnull JsonNode root) throws IOException, JsonContractException {
            // As in the streaming variant, the trace is closed on both success and failure.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object trace = proxy.beginTrace("TTSResponse:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                proxy.endTrace(trace);
            }
        }

    }

}
