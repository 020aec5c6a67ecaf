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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A SplashImage item.
 */
public class SplashImage extends Item {
    /*
     * **********************************
     * ********** Local Fields **********
     * **********************************
     */
    public final Optional<String> imageDescription;
    /**
     * Identifier for this SplashImage.
     */
    public final String identifier;
    /**
     * A map of image references keyed by tag.
     */
    public final ImmutableMap<String, String> images;

    /*
     * ****************************
     * ********** equals **********
     * ****************************
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof SplashImage)) return false;
        SplashImage other = (SplashImage)obj;
        if (!super.equals(obj)) return false;
        if (!Objects.equal(imageDescription, other.imageDescription)) return false;
        if (!Objects.equal(identifier, other.identifier)) return false;
        if (!Objects.equal(images, other.images)) return false;

        return true;
    }

    /*
     * ************************************
     * ********** hashCode **********
     * ************************************
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), imageDescription, identifier, images);
    }


    /*
     * *****************************
     * ********** toString **********
     * *****************************
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("imageDescription", imageDescription)
                .add("identifier", identifier)
                .add("images", images)
                .toString();
    }

    /*
     * **********************************
     * ********** Constructor(s) ********
     * **********************************
     */

    /**
     * Private constructor that turns a Builder into an instance.
     * Private to ensure the use of the Builder.
     */
    private SplashImage(Builder builder) {
        super(builder);
        imageDescription = Optional.fromNullable(builder.imageDescription);
        identifier = Preconditions.checkNotNull(builder.identifier, "Unexpected null field: identifier");
        images = Preconditions.checkNotNull(builder.images, "Unexpected null field: images");
    }

    /**
     * Builder class for SplashImage
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends Item.Builder {
        /*
         * **********************************
         * ********** Local Fields **********
         * **********************************
         */
        public String imageDescription;
        /**
         * Identifier for this SplashImage.
         */
        public String identifier;
        /**
         * A map of image references keyed by tag.
         */
        public ImmutableMap<String, String> images;

        /*
         * *****************************
         * ********** build **********
         * *****************************
         */
        /**
         * Builds the SplashImage.
         */
        public SplashImage build() {
                return new SplashImage(this);
        }
    }

    /**
     * Jackson-based Simple JSON Parser for SplashImage
     */
    public static class Parser extends JacksonJsonParserBase<SplashImage> {
        /*
         * **********************************
         * ********** Local Fields **********
         * **********************************
         */
        private final EnumParser<ItemType> mItemTypeParser;
        private final MapParser<String, String> mStringMapParser;
        private final SimpleParsers.StringParser mStringParser;
        private final Analytics.Parser mAnalyticsParser;

        /*
         * **********************************
         * ********** Constructor(s) ********
         * **********************************
         */
        /**
         * Constructs a new Parser with the given
         * ObjectMapper for parsing.
         */
        public Parser(final @Nonnull ObjectMapper objectMapper) {
            super(objectMapper);

            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mItemTypeParser = EnumParser.newParser(ItemType.class);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /*
         * **************************************
         * ********** Parsing logic *************
         * **************************************
         */
        /**
         * Parses an object from the supplied JsonParser.
         *
         * @param parser whose nextValue should be a {@link SplashImage}
         * @return a valid {@link SplashImage} object
         * @throws IOException if some problem accessing the data occurs
         * @throws JsonParseException if some problem occurs parsing the data into JSON tokens
         * @throws JsonContractException if missing or unexpected fields or values are found
         */
        private @Nonnull SplashImage parseInternal(final @Nonnull JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
        final Builder builder = new Builder();

        // Check that current token belongs to this object.
        JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
        // Loop over tokens until all object fields are processed
        for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
            if (token == JsonToken.FIELD_NAME) {
                String fieldname = parser.getCurrentName();
                parser.nextToken();
                token = parser.getCurrentToken();

                try { switch(fieldname) {
                    case "type":
                        builder.type = token == JsonToken.VALUE_NULL ? null : mItemTypeParser.parse(parser);
                        // CHECKSTYLE:OFF
                        break;
                    // CHECKSTYLE:ON
                    case "version":
                    // primitive
                        if (token == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field version can't be null");
                        }
                        builder.version = SimpleParsers.parsePrimitiveInt(parser);
                        // CHECKSTYLE:OFF
                        break;
                    // CHECKSTYLE:ON
                    case "imageDescription":
                        builder.imageDescription = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                        // CHECKSTYLE:OFF
                        break;
                    // CHECKSTYLE:ON
                    case "identifier":
                        builder.identifier = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                        // CHECKSTYLE:OFF
                        break;
                    // CHECKSTYLE:ON
                    case "metadata":
                        builder.metadata = token == JsonToken.VALUE_NULL ? null : mStringMapParser.parse(parser);
                        // CHECKSTYLE:OFF
                        break;
                    // CHECKSTYLE:ON
                    case "analytics":
                        builder.analytics = token == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(parser);
                        // CHECKSTYLE:OFF
                        break;
                    // CHECKSTYLE:ON
                    case "images":
                        builder.images = token == JsonToken.VALUE_NULL ? null : mStringMapParser.parse(parser);
                        // CHECKSTYLE:OFF
                        break;
                    // CHECKSTYLE:ON
                    case "debugAttributes":
                        builder.debugAttributes = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                        // CHECKSTYLE:OFF
                        break;
                    // CHECKSTYLE:ON
                    default:
                        parser.skipChildren();
                        // CHECKSTYLE:OFF
                        break;
                    // CHECKSTYLE:ON
                }} catch (final JsonContractException jce) {
                    parser.skipChildren();
                    final String msg =
                            fieldname + " failed to parse when parsing SplashImage so we may drop this from "
                            + "the response (if field was required). Will try to continue parsing.";
                    ServiceTypesProxy.getInstance().exception(jce, msg);
                }
            }
        }
        JsonParsingUtils.checkNotNull(builder.type, this, "type");
        JsonParsingUtils.checkNotNull(builder.version, this, "version");
        JsonParsingUtils.checkNotNull(builder.identifier, this, "identifier");
        JsonParsingUtils.checkNotNull(builder.images, this, "images");

        return builder.build();
    }

        /**
         * Parses an object from the supplied {@link JsonNode}.
         *
         * <p>Unlike {@link #parse(JsonParser)}, this method does not require that the JsonNode represent the
         * entirety of the object being deserialized.  If the JsonNode is part of a larger hierarchy, the
         * only fields that will be read from the JsonNode are the fields of this object; the depth and
         * the names of any ancestors do not matter when determining if this object can be parsed from
         * the JsonNode.</p>
         *
         * @param node containing an object of type {@link SplashImage}
         * @return a valid {@link SplashImage} object
         * @throws IOException if some problem accessing the data occurs
         * @throws JsonContractException if missing or unexpected fields or values are found
         */
        private @Nonnull SplashImage parseInternal(final @Nonnull JsonNode node) throws IOException, JsonContractException {
        JsonParsingUtils.throwIfNotObject(node, "SplashImage");
        Builder builder = new Builder();

        String fieldname;
        JsonNode value;

        // Loop over tokens until all object fields are processed
        for (Iterator<String> itr = node.fieldNames(); itr.hasNext(); ) {
            fieldname = itr.next();
            value = node.get(fieldname);

            try { switch(fieldname) {
                case "type":
                    builder.type = value.isNull() ? null : mItemTypeParser.parse(value);
                    // CHECKSTYLE:OFF
                    break;
                // CHECKSTYLE:ON
                case "version":
                // primitive
                    if (value.isNull()) {
                        throw new JsonContractException("primitive field version can't be null");
                    }
                    builder.version = SimpleParsers.parsePrimitiveInt(value);
                    // CHECKSTYLE:OFF
                    break;
                // CHECKSTYLE:ON
                case "imageDescription":
                    builder.imageDescription = value.isNull() ? null : mStringParser.parse(value);
                    // CHECKSTYLE:OFF
                    break;
                // CHECKSTYLE:ON
                case "identifier":
                    builder.identifier = value.isNull() ? null : mStringParser.parse(value);
                    // CHECKSTYLE:OFF
                    break;
                // CHECKSTYLE:ON
                case "metadata":
                    builder.metadata = value.isNull() ? null : mStringMapParser.parse(value);
                    // CHECKSTYLE:OFF
                    break;
                // CHECKSTYLE:ON
                case "analytics":
                    builder.analytics = value.isNull() ? null : mAnalyticsParser.parse(value);
                    // CHECKSTYLE:OFF
                    break;
                // CHECKSTYLE:ON
                case "images":
                    builder.images = value.isNull() ? null : mStringMapParser.parse(value);
                    // CHECKSTYLE:OFF
                    break;
                // CHECKSTYLE:ON
                case "debugAttributes":
                    builder.debugAttributes = value.isNull() ? null : mStringParser.parse(value);
                    // CHECKSTYLE:OFF
                    break;
                // CHECKSTYLE:ON
            }} catch (final JsonContractException jce) {
                final String msg =
                        fieldname + " failed to parse when parsing SplashImage so we may drop this from "
                        + "the response (if field was required). Will try to continue parsing.";
                ServiceTypesProxy.getInstance().exception(jce, msg);
            }
        }
        JsonParsingUtils.checkNotNull(builder.type, this, "type");
        JsonParsingUtils.checkNotNull(builder.version, this, "version");
        JsonParsingUtils.checkNotNull(builder.identifier, this, "identifier");
        JsonParsingUtils.checkNotNull(builder.images, this, "images");

        return builder.build();
    }

        /**
         * Parses an object from the supplied JsonParser.
         * 
         * @param parser whose nextValue should be a <code>SplashImage</code>
         * @return a valid {@link SplashImage} object
         * @throws IOException if some problem accessing the data occurs
         * @throws JsonParseException if some problem occurs parsing the data into JSON tokens
         * @throws JsonContractException if missing or unexpected fields or values are found
         */
        @Override
        public @Nonnull SplashImage parse(final @Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object timer = proxy.beginTrace("SplashImage:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(timer);
            }
        }


        /**
         * Parses an object from the supplied tree.
         *
         * <p>Unlike {@link #parse(JsonParser)}, this method does not require that the JsonNode represent the
         * entirety of the object being deserialized.  If the JsonNode is part of a larger hierarchy, the
         * only fields that will be read from the JsonNode are the ones relevant to this type; the depth
         * and the names of any ancestors do not matter when determining if this type can be
         * parsed from the JsonNode.</p>
         *
         * @param node contained the object
         * @return a valid {@link SplashImage} object
         * @throws IOException if some problem accessing the data occurs
         * @throws JsonContractException missing or unexpected fields or values are found
         */
        @Override
        @Nonnull
        public SplashImage parse(final @Nonnull JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object timer = proxy.beginTrace("SplashImage:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(timer);
            }
        }

    }
}
