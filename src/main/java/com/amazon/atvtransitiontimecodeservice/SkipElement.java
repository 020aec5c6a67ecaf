/*
 * Models one skip element with optional start, end and button-show timecodes in milliseconds plus
 * an element type, and reads it from JSON either by streaming tokens or from a parsed tree. Both
 * Parser paths fill a mutable Builder field by field and then call build, which wraps each field
 * in Optional so that a missing field and a JSON null both end up absent. A field whose value
 * fails with JsonContractException is reported through ServiceTypesProxy and left unset while
 * parsing goes on, so a partly bad object still yields an instance. Equality, hashing and toString
 * cover all four fields.
 */
package com.amazon.atvtransitiontimecodeservice;

import com.amazon.atvtransitiontimecodeservice.types.ElementType;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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

public class SkipElement {

    /**
     * Absent when the JSON omitted the field, gave an explicit null, or its value failed to parse
     * with JsonContractException.
     */
    public final Optional<Long> startTimecodeMs;
    public final Optional<Long> endTimecodeMs;
    public final Optional<Long> buttonShowtimeMs;
    public final Optional<ElementType> elementType;

    /**
     * Reads the builder's field values at construction time, so later assignments to the builder
     * do not reach this instance; fromNullable maps null to Optional.absent().
     */
    private SkipElement(Builder builder) {
        this.startTimecodeMs = Optional.fromNullable(builder.startTimecodeMs);
        this.endTimecodeMs = Optional.fromNullable(builder.endTimecodeMs);
        this.buttonShowtimeMs = Optional.fromNullable(builder.buttonShowtimeMs);
        this.elementType = Optional.fromNullable(builder.elementType);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof SkipElement)) {
            return false;
        }

        SkipElement other = (SkipElement) obj;
        // Optional equality compares contained values, so two elements that both lack a field
        // still match on that field.
        return Objects.equal(this.startTimecodeMs, other.startTimecodeMs)
            && Objects.equal(this.endTimecodeMs, other.endTimecodeMs)
            && Objects.equal(this.buttonShowtimeMs, other.buttonShowtimeMs)
            && Objects.equal(this.elementType, other.elementType);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(startTimecodeMs, endTimecodeMs, buttonShowtimeMs, elementType);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("startTimecodeMs", this.startTimecodeMs)
            .add("endTimecodeMs", this.endTimecodeMs)
            .add("buttonShowtimeMs", this.buttonShowtimeMs)
            .add("elementType", this.elementType)
            .toString();
    }

    public static class Parser extends JacksonJsonParserBase<SkipElement> {

        /**
         * Both value parsers are created once per Parser and reused for every field and every
         * parse call.
         */
        private final EnumParser<ElementType> mElementTypeParser = EnumParser.newParser(ElementType.class);
        private final SimpleParsers.LongParser mLongParser = SimpleParsers.LongParser.INSTANCE; 

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull
        private SkipElement parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();
            // The parser must already sit on the object's START_OBJECT token; checkEqual rejects
            // any other starting position before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken nextToken = parser.nextToken();
            // Runs until JsonValidator.isInsideObject reports the object has ended; tokens other
            // than FIELD_NAME are simply passed over.
            while (JsonValidator.isInsideObject(nextToken)) {
                if (nextToken == JsonToken.FIELD_NAME) {
                    final String currentName = parser.getCurrentName();
                    // Moves from the field name onto its value, so the value parser or
                    // skipChildren starts on the value's first token.
                    nextToken = parser.nextToken();
                    JsonToken currentToken = parser.getCurrentToken();
                    try {
                        switch (currentName) {
                            case "startTimecodeMs":
                                // A JSON null leaves the builder field null, which build turns
                                // into absent, and a field seen twice keeps the later value.
                                // Example: {"startTimecodeMs": 1500, "endTimecodeMs": null} gives
                                // startTimecodeMs Optional.of(1500L) and endTimecodeMs absent.
                                builder.startTimecodeMs = currentToken == JsonToken.VALUE_NULL ? null : mLongParser.parse(parser);
                                break;
                            case "endTimecodeMs":
                                builder.endTimecodeMs = currentToken == JsonToken.VALUE_NULL ? null : mLongParser.parse(parser);
                                break;
                            case "buttonShowtimeMs":
                                builder.buttonShowtimeMs = currentToken == JsonToken.VALUE_NULL ? null : mLongParser.parse(parser);
                                break;
                            case "elementType":
                                builder.elementType = currentToken == JsonToken.VALUE_NULL ? null : mElementTypeParser.parse(parser);
                                break;
                            default:
                                // If the unknown value is an object or array this jumps to its
                                // matching end token, so the loop's next nextToken lands on the
                                // following field; for a scalar it does nothing.
                                parser.skipChildren();
                                // Unknown element, forward compatible
                        }
                    } catch (final JsonContractException ex) {
                        // When the failed value left the parser on an object or array start, this
                        // skips the rest of it so the loop resumes at the next field name; the
                        // builder field keeps whatever it held before.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, currentName + " failed to parse when parsing SkipElement so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Advances past the value just consumed, onto the next field name or the object's
                // end.
                nextToken = parser.nextToken();
            }

            return builder.build();
        }

        @Nonnull
        private SkipElement parseInternal(@Nonnull final JsonNode elementRoot)
                throws IOException, JsonContractException {

            // Rejects a non-object root before any field is read.
            JsonParsingUtils.throwIfNotObject(elementRoot, "SkipElement");

            final Builder builder = new Builder();

            // The tree has already been fully read, so unknown fields need no skipping and a
            // failed field just leaves its builder slot unchanged.
            for (Iterator<String> elements = elementRoot.fieldNames(); elements.hasNext();) {
                final String currentName = elements.next();
                final JsonNode currentElement = elementRoot.get(currentName);
                try {
                    switch (currentName) {
                        case "startTimecodeMs":
                            // isNull is true only for an explicit JSON null; a missing field never
                            // reaches this switch at all.
                            builder.startTimecodeMs = currentElement.isNull() ? null : mLongParser.parse(currentElement);
                            break;
                        case "endTimecodeMs":
                            builder.endTimecodeMs = currentElement.isNull() ? null : mLongParser.parse(currentElement);
                            break;
                        case "buttonShowtimeMs":
                            builder.buttonShowtimeMs = currentElement.isNull() ? null : mLongParser.parse(currentElement);
                            break;
                        case "elementType":
                            builder.elementType = currentElement.isNull() ? null : mElementTypeParser.parse(currentElement);
                            break;
                        default:
                            // Unknown element, forward compatible
                            break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.getInstance().exception(ex, currentName + " failed to parse when parsing SkipElement so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Nonnull
        @Override
        public SkipElement parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The span is ended in finally, so it closes even when parseInternal throws an
            // IOException or JsonContractException.
            final Object span = serviceTypesProxy.beginTrace("SkipElement:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(span);
            }
        }
        @Nonnull
        @Override
        public SkipElement parse(@Nonnull final JsonNode elementRoot)
                throws IOException, JsonContractException {

            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Uses its own trace label so tree parsing can be told apart from streaming parsing.
            final Object span = serviceTypesProxy.beginTrace("SkipElement:ParseTree");
            try {
                return parseInternal(elementRoot);
            } finally {
                serviceTypesProxy.endTrace(span);
            }
        }
    }

    /**
     * Fields are public and written directly by the Parser; build may be called repeatedly, each
     * call making a new SkipElement from the current values.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {

        public Long startTimecodeMs;
        public Long endTimecodeMs;
        public Long buttonShowtimeMs;
        public ElementType elementType;

        public SkipElement build() {
            return new SkipElement(this);
        }
    }
}
