/*
 * Models a link item with display text, an image string and optional extras (alternate text, a
 * background image and an image size), on top of the fields inherited from LinkItem. Instances are
 * immutable and are made by Builder.build, which passes the builder to LinkItem's constructor
 * first and then checks text and image; nullable extras become Optional values. Parser reads
 * either a streaming JsonParser or a JsonNode tree field by field into one Builder, handing nested
 * values to Image, ImageSize, NavigationalAction, Analytics, enum and map parsers that it creates
 * once. A field that throws JsonContractException is reported through ServiceTypesProxy and
 * skipped, and required fields are checked after the loop. Each public parse runs inside a trace
 * begun and ended through the proxy.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Internal model for wire type ImageTextLink.
 *
 */
public class ImageTextLink extends LinkItem {

    /**
     * Required: the constructor throws NullPointerException when the builder's text is null.
     */
    public final String text;

    /**
     * Absent when the builder value was null, whether the JSON field was missing or an explicit
     * null.
     */
    public final Optional<String> alternateText;

    /**
     * A primitive, so it is never null. It stays false when the JSON field is absent, null or
     * fails to parse.
     */
    public final boolean gradientRequired;

    public final Optional<Image> backgroundImage;

    public final Optional<ImageSize> imageSize;

    /**
     * Required like text, and checked in the constructor. It holds a plain string, unlike
     * backgroundImage, which is a parsed Image.
     */
    public final String image;

    /**
     * Instantiates a new builder for {@link ImageTextLink}
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends LinkItem.Builder {

        /**
         * Plain nullable fields. Wrapping into Optional and the null checks happen only in the
         * constructor.
         */
        public String text;

        public String alternateText;

        /**
         * Defaults to false, so a Builder that never sets it yields gradientRequired false.
         */
        public boolean gradientRequired;

        public Image backgroundImage;

        public ImageSize imageSize;

        public String image;

        /**
         * Creates a new ImageTextLink on each call, running LinkItem's constructor on the
         * inherited fields before this class's own checks.
         */
        public ImageTextLink build() {
            return new ImageTextLink( this );
        }
    }

    private ImageTextLink(@Nonnull Builder builder) {
        // Java requires super(builder) to come first, so LinkItem sets up the inherited fields
        // before text and image are checked.
        super(builder);

        this.text = Preconditions.checkNotNull(builder.text, "Unexpected null field: text");
        // Optional.fromNullable turns null into Optional.absent(), so the optional fields are
        // never null themselves.
        this.alternateText = Optional.fromNullable(builder.alternateText);
        this.gradientRequired = builder.gradientRequired;
        this.backgroundImage = Optional.fromNullable(builder.backgroundImage);
        this.imageSize = Optional.fromNullable(builder.imageSize);
        this.image = Preconditions.checkNotNull(builder.image, "Unexpected null field: image");
    }

    @Override
    public boolean equals(Object other) {

        if (other == this) {
            return true;
        }
        if (!(other instanceof ImageTextLink)) {
            return false;
        }
        ImageTextLink o = (ImageTextLink) other;
        // Both objects must pass LinkItem's equals and also match every field here. Objects.equal
        // boxes gradientRequired and compares it by value.
        return super.equals(other) &&
               Objects.equal(text, o.text) &&
               Objects.equal(alternateText, o.alternateText) &&
               Objects.equal(gradientRequired, o.gradientRequired) &&
               Objects.equal(backgroundImage, o.backgroundImage) &&
               Objects.equal(imageSize, o.imageSize) &&
               Objects.equal(image, o.image);
    }

    @Override
    public int hashCode() {

        // Folds LinkItem's hash in with this class's fields, matching equals, which also consults
        // super.
        return Objects.hashCode(
            super.hashCode(), text, alternateText, gradientRequired, backgroundImage, imageSize, image);
    }

    @Override
    public String toString() {

        // Lists only this class's fields, so inherited fields such as link and type do not appear
        // in the string.
        return MoreObjects.toStringHelper(this)
            .add("text", text)
            .add("alternateText", alternateText)
            .add("gradientRequired", gradientRequired)
            .add("backgroundImage", backgroundImage)
            .add("imageSize", imageSize)
            .add("image", image)
            .toString();
    }
    /**
     * Instantiates a new parser that can parse {@link ImageTextLink} instances.
     */
    public static class Parser extends JacksonJsonParserBase<ImageTextLink> {

        /**
         * Each nested parser is created once with the same ObjectMapper and reused for every
         * ImageTextLink this Parser reads.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;

        private final EnumParser<ItemType> mItemTypeParser;

        /**
         * Reads metadata as a map with string keys and string values.
         */
        private final MapParser<String, String> mStringMapParser;

        private final Analytics.Parser mAnalyticsParser;

        private final Image.Parser mImageParser;

        private final SimpleParsers.StringParser mStringParser;

        private final ImageSize.Parser mImageSizeParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {

            super(objectMapper);
            mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            mItemTypeParser = EnumParser.newParser(ItemType.class);
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mImageParser = new Image.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mImageSizeParser = new ImageSize.Parser(objectMapper);
        }

        @Nonnull
        private ImageTextLink parseInternal(@Nonnull final JsonNode rootNode)
            throws IOException, JsonContractException {

            // Fails up front if the node is not a JSON object.
            JsonParsingUtils.throwIfNotObject(rootNode, "ImageTextLink");

            final Builder builder = new Builder();

            // A JsonNode object holds each field name only once, so each case below runs at most
            // once per node.
            Iterator<String> fields = rootNode.fieldNames();
            while (fields.hasNext()) {
                String fieldName = fields.next();
                JsonNode value = rootNode.get(fieldName);
                try {
                    switch (fieldName) {

                        case "text":
                            builder.text = value.isNull() ? null :
                            mStringParser.parse(value);
                            break;

                        case "alternateText":
                            builder.alternateText = value.isNull() ? null :
                            mStringParser.parse(value);
                            break;

                        case "gradientRequired":
                            // A null primitive throws inside the try, so the catch below reports
                            // it and gradientRequired keeps its default. For example,
                            // {"gradientRequired": null} yields false rather than a failed object.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field gradientRequired can't be null");
                            }
                            builder.gradientRequired = SimpleParsers.parsePrimitiveBoolean(value);
                            break;

                        case "backgroundImage":
                            builder.backgroundImage = value.isNull() ? null :
                            mImageParser.parse(value);
                            break;

                        case "imageSize":
                            builder.imageSize = value.isNull() ? null :
                            mImageSizeParser.parse(value);
                            break;

                        case "image":
                            builder.image = value.isNull() ? null :
                            mStringParser.parse(value);
                            break;

                        case "version":
                            // version belongs to LinkItem's builder. A null value is reported and
                            // skipped rather than stored.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(value);
                            break;

                        case "type":
                            builder.type = value.isNull() ? null :
                            mItemTypeParser.parse(value);
                            break;

                        case "selected":
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field selected can't be null");
                            }
                            builder.selected = SimpleParsers.parsePrimitiveBoolean(value);
                            break;

                        case "link":
                            // link, type, selected, metadata, analytics and debugAttributes are
                            // LinkItem builder fields. They are parsed here because this one
                            // parser fills the whole object.
                            builder.link = value.isNull() ? null :
                            mNavigationalActionParser.parse(value);
                            break;

                        case "metadata":
                            builder.metadata = value.isNull() ? null :
                            mStringMapParser.parse(value);
                            break;

                        case "analytics":
                            builder.analytics = value.isNull() ? null :
                            mAnalyticsParser.parse(value);
                            break;

                        case "debugAttributes":
                            builder.debugAttributes = value.isNull() ? null :
                            mStringParser.parse(value);
                            break;

                        // Unknown fields are ignored, since a tree needs nothing skipped.
                        default:
                            // skip child won't work for JsonNode parsing
                            break;
                    }
                } catch ( JsonContractException e ) {
                    // Reporting and continuing drops only the bad field and keeps the rest. A
                    // dropped required field is then caught by the checks below.
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
                    serviceTypesProxy.exception( e, fieldName + " failed to parse when parsing ImageTextLink" +
                                    " so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }

            // The required set covers the inherited link, type and version as well as text and
            // image. Checking after the loop lets fields arrive in any order.
            JsonParsingUtils.checkNotNull(builder.link, this, "link");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.image, this, "image");

            return builder.build();
        }

        @Nonnull
        private ImageTextLink parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();

            // The caller must leave the parser on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken token;
            // Each iteration begins just after the previous value, and the check below passes over
            // any token that is not a field name.
            for (token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {

                if (token != JsonToken.FIELD_NAME) {

                    // Only interested in field names here
                    continue;
                }

                final String fieldName = parser.getCurrentName();

                // Moves onto the value, so fieldValue and every sub-parser see the value token
                // rather than the field name.
                token = parser.nextToken();
                final JsonToken fieldValue = parser.getCurrentToken();

                try {
                    switch (fieldName) {

                        case "text":
                            // Only an explicit JSON null is tested here. Other value types are
                            // left to the string parser to accept or reject.
                            builder.text = fieldValue == JsonToken.VALUE_NULL ? null :
                            mStringParser.parse(parser);
                            break;

                        case "alternateText":
                            builder.alternateText = fieldValue == JsonToken.VALUE_NULL ? null :
                            mStringParser.parse(parser);
                            break;

                        case "gradientRequired":
                            // Same rule as the tree path: a null primitive goes to the catch, and
                            // the builder keeps false for gradientRequired.
                            if (fieldValue == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field gradientRequired can't be null");
                            }
                            builder.gradientRequired = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;

                        case "backgroundImage":
                            builder.backgroundImage = fieldValue == JsonToken.VALUE_NULL ? null :
                            mImageParser.parse(parser);
                            break;

                        case "imageSize":
                            // The nested ImageSize is read by its own public parse, which starts
                            // an ImageSize:Parse trace nested inside this one.
                            builder.imageSize = fieldValue == JsonToken.VALUE_NULL ? null :
                            mImageSizeParser.parse(parser);
                            break;

                        case "image":
                            builder.image = fieldValue == JsonToken.VALUE_NULL ? null :
                            mStringParser.parse(parser);
                            break;

                        case "version":
                            if (fieldValue == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;

                        case "type":
                            builder.type = fieldValue == JsonToken.VALUE_NULL ? null :
                            mItemTypeParser.parse(parser);
                            break;

                        case "selected":
                            if (fieldValue == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field selected can't be null");
                            }
                            builder.selected = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;

                        case "link":
                            builder.link = fieldValue == JsonToken.VALUE_NULL ? null :
                            mNavigationalActionParser.parse(parser);
                            break;

                        case "metadata":
                            builder.metadata = fieldValue == JsonToken.VALUE_NULL ? null :
                            mStringMapParser.parse(parser);
                            break;

                        case "analytics":
                            builder.analytics = fieldValue == JsonToken.VALUE_NULL ? null :
                            mAnalyticsParser.parse(parser);
                            break;

                        case "debugAttributes":
                            builder.debugAttributes = fieldValue == JsonToken.VALUE_NULL ? null :
                            mStringParser.parse(parser);
                            break;

                        default:
                            // Skips an unknown nested object or array as a whole, so its inner
                            // field names are not read as this object's fields.
                            parser.skipChildren();
                            break;

                    }
                } catch ( JsonContractException e ) {
                    // If the failed value is an object or array and the parser is still on its
                    // start token, skipChildren passes over it so the loop resumes at the next
                    // field name.
                    parser.skipChildren();
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
                    serviceTypesProxy.exception( e, fieldName + " failed to parse when parsing ImageTextLink" +
                                    " so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }

            // The same required set as the tree path, so both input forms accept and reject the
            // same objects.
            JsonParsingUtils.checkNotNull(builder.link, this, "link");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.image, this, "image");

            return builder.build();
        }

        @Nonnull
        @Override
        public ImageTextLink parse(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {

            // Proxy allow us to create a code that will briefly run before and after ImageTextLink object parsing
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // endTrace runs in finally, so the ImageTextLink:Parse trace closes even when parsing
            // throws.
            Object tracer = serviceTypesProxy.beginTrace("ImageTextLink:Parse");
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
        public ImageTextLink parse(@Nonnull final JsonNode rootNode)
            throws IOException, JsonContractException {

            // Proxy allow us to create a code that will briefly run before and after ImageTextLink object parsing
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The tree path uses the separate name ImageTextLink:ParseTree, so its timings stay
            // distinct from the streaming path.
            Object tracer = serviceTypesProxy.beginTrace("ImageTextLink:ParseTree");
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
