/*
 * Holds an image's x and y sizes and their unit as an immutable value, created only through the
 * mutable Builder, whose build call runs the private constructor's null checks. Parser fills a
 * fresh Builder from either a streaming JsonParser or a JsonNode tree. Each public parse wraps its
 * parseInternal in a trace that is begun and ended through ServiceTypesProxy. In both paths, a
 * field that throws JsonContractException is reported through the proxy and parsing moves on, so
 * one bad field leaves its builder field null instead of stopping the loop. The checks after the
 * loop, and then the constructor, deal with any required field that is still null.
 */
package com.amazon.atv.discovery;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Information about the image size
 *
 */
public class ImageSize {

    /**
     * Required. The constructor rejects null for x, y and unit, so none of the three is ever null
     * on a built instance.
     */
    public final Integer x;

    public final Integer y;

    public final ImageSizeUnit unit;

    /**
     * Instantiates a new builder for {@link ImageSize}
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        /**
         * Builder fields start null and are assigned directly by the parser or a test. Nothing
         * checks them until build is called.
         */
        public Integer x;

        public Integer y;

        public ImageSizeUnit unit;

        /**
         * Each call constructs a new ImageSize from the current field values. It throws
         * NullPointerException from Preconditions.checkNotNull if x, y or unit is still null.
         */
        public ImageSize build() {
            return new ImageSize( this );
        }
    }

    private ImageSize(@Nonnull Builder builder) {

        // The checks run in field order, so when both x and unit are null the message names x.
        this.x = Preconditions.checkNotNull(builder.x, "Unexpected null field: x");
        this.y = Preconditions.checkNotNull(builder.y, "Unexpected null field: y");
        this.unit = Preconditions.checkNotNull(builder.unit, "Unexpected null field: unit");
    }

    @Override
    public boolean equals(Object other) {

        if (other == this) {
            return true;
        }
        if (!(other instanceof ImageSize)) {
            return false;
        }
        ImageSize o = (ImageSize) other;
        // Objects.equal compares the boxed Integers with equals rather than by identity, so two
        // separately boxed values of 300 count as equal.
        return Objects.equal(x, o.x) &&
               Objects.equal(y, o.y) &&
               Objects.equal(unit, o.unit);
    }

    @Override
    public int hashCode() {

        // Hashes the same three fields that equals compares, so equal sizes get equal hash codes.
        return Objects.hashCode(
            x, y, unit);
    }

    @Override
    public String toString() {

        // Produces a string such as ImageSize{x=300, y=200, unit=PX}, using the enum constant's
        // name for unit.
        return MoreObjects.toStringHelper(this)
            .add("x", x)
            .add("y", y)
            .add("unit", unit)
            .toString();
    }
    /**
     * Instantiates a new parser that can parse {@link ImageSize} instances.
     */
    public static class Parser extends JacksonJsonParserBase<ImageSize> {

        /**
         * Both sub-parsers are set once per Parser and reused for every object it parses.
         */
        private final EnumParser<ImageSizeUnit> mImageSizeUnitParser;

        private final SimpleParsers.IntegerParser mNullableIntegerParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {

            super(objectMapper);
            mImageSizeUnitParser = EnumParser.newParser(ImageSizeUnit.class);
            mNullableIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
        }

        @Nonnull
        private ImageSize parseInternal(@Nonnull final JsonNode rootNode)
            throws IOException, JsonContractException {

            // Rejects a tree node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(rootNode, "ImageSize");

            final Builder builder = new Builder();

            // Visits each field present in the node. Unknown names fall to default and are
            // ignored, because a JsonNode needs no skipping.
            Iterator<String> fields = rootNode.fieldNames();
            while (fields.hasNext()) {
                String fieldName = fields.next();
                JsonNode value = rootNode.get(fieldName);
                try {
                    switch (fieldName) {

                        case "x":
                            // An explicit JSON null stores null, exactly as if x were absent, and
                            // is left for the required check after the loop.
                            builder.x = value.isNull() ? null :
                            mNullableIntegerParser.parse(value);
                            break;

                        case "y":
                            builder.y = value.isNull() ? null :
                            mNullableIntegerParser.parse(value);
                            break;

                        case "unit":
                            builder.unit = value.isNull() ? null :
                            mImageSizeUnitParser.parse(value);
                            break;

                        default:
                            // skip child won't work for JsonNode parsing
                            break;
                    }
                } catch ( JsonContractException e ) {
                    // Reporting here and continuing leaves the failed field at its previous
                    // builder value, which is null if it was not set earlier.
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
                    serviceTypesProxy.exception( e, fieldName + " failed to parse when parsing ImageSize" +
                                    " so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }

            // Runs after all fields so that a required field which was absent, null or unparseable
            // is caught here with its name, before build's own null checks.
            JsonParsingUtils.checkNotNull(builder.x, this, "x");
            JsonParsingUtils.checkNotNull(builder.y, this, "y");
            JsonParsingUtils.checkNotNull(builder.unit, this, "unit");

            return builder.build();
        }

        @Nonnull
        private ImageSize parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();

            // The streaming path requires the caller to have left the parser on this object's
            // START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken token;
            // Each pass starts on the token after the previous value, and the loop runs while
            // JsonValidator.isInsideObject accepts the token.
            for (token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {

                if (token != JsonToken.FIELD_NAME) {

                    // Only interested in field names here
                    continue;
                }

                final String fieldName = parser.getCurrentName();

                // Advances onto the value token, so the null test and each sub-parser below start
                // at the value they must read.
                token = parser.nextToken();
                final JsonToken fieldValue = parser.getCurrentToken();

                try {
                    switch (fieldName) {

                        case "x":
                            builder.x = fieldValue == JsonToken.VALUE_NULL ? null :
                            mNullableIntegerParser.parse(parser);
                            break;

                        case "y":
                            builder.y = fieldValue == JsonToken.VALUE_NULL ? null :
                            mNullableIntegerParser.parse(parser);
                            break;

                        case "unit":
                            builder.unit = fieldValue == JsonToken.VALUE_NULL ? null :
                            mImageSizeUnitParser.parse(parser);
                            break;

                        default:
                            // skipChildren passes over a whole nested object or array of an
                            // unknown field; for a scalar it does nothing, and the next nextToken
                            // reaches the following field.
                            parser.skipChildren();
                            break;

                    }
                } catch ( JsonContractException e ) {
                    // If the failed value is an object or array and the parser is still on its
                    // start token, skipChildren passes over it so the loop stays aligned on field
                    // names.
                    parser.skipChildren();
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
                    serviceTypesProxy.exception( e, fieldName + " failed to parse when parsing ImageSize" +
                                    " so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }

            JsonParsingUtils.checkNotNull(builder.x, this, "x");
            JsonParsingUtils.checkNotNull(builder.y, this, "y");
            JsonParsingUtils.checkNotNull(builder.unit, this, "unit");

            return builder.build();
        }

        @Nonnull
        @Override
        public ImageSize parse(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {

            // Proxy allow us to create a code that will briefly run before and after ImageSize object parsing
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace is ended in the finally block, so it closes even when parsing throws. The
            // name ImageSize:Parse marks the streaming path.
            Object tracer = serviceTypesProxy.beginTrace("ImageSize:Parse");
            try {

                return parseInternal(parser);
            }

            finally {
                // called when finished parsing
                serviceTypesProxy.endTrace(tracer);
            }
        }

        @Nonnull
        @Override
        public ImageSize parse(@Nonnull final JsonNode rootNode)
            throws IOException, JsonContractException {

            // Proxy allow us to create a code that will briefly run before and after ImageSize object parsing
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // ImageSize:ParseTree marks the tree path, which keeps traces of the two input forms
            // apart.
            Object tracer = serviceTypesProxy.beginTrace("ImageSize:ParseTree");
            try {

                return parseInternal(rootNode);
            }

            finally {
                // called when finished parsing
                serviceTypesProxy.endTrace(tracer);
            }
        }
    }
}
