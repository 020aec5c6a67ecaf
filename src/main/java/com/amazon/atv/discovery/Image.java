package com.amazon.atv.discovery;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Model that represents a discovery image object.
 */
public class Image {
    /**
     * Builder Class used to build Image object
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Version of Image object
         */
        public int version;
        /**
         * Text Description of Image object
         */
        public String alternateText;
        /**
         * URL of corresponding image
         */
        public String url;
        /**
         * Size of image
         */
        public ImageSize size;
        /**
         * Indicates whether a gradient is required for this image.
         */
        public boolean gradientRequired;

        /**
         * Builds the Image object
         * @return Image
         */
        public Image build() {
            // Throws NullPointerException from the constructor when url is still null. Every other
            // field may be left unset.
            return new Image(this);
        }
    }

    /**
     * Version of Image object
     */
    public final int version;
    /**
     * Text Description of Image object
     */
    public final Optional<String> alternateText;
    /**
     * URL of corresponding image
     */
    public final String url;
    /**
     * Size of image
     */
    public final Optional<ImageSize> size;
    /**
     * Indicates whether a gradient is required for this image.
     */
    public final boolean gradientRequired;


    /**
     * Reads the builder once, so reassigning builder fields afterwards does not change this Image.
     * An unset version is 0 and an unset gradientRequired is false. A null alternateText or size
     * becomes an absent Optional.
     */
    private Image(@Nonnull final Builder builder) {
        this.version = builder.version;
        this.alternateText = Optional.fromNullable(builder.alternateText);
        // url is the only field the constructor insists on; a null here fails with
        // NullPointerException.
        this.url = Preconditions.checkNotNull(builder.url, "Unexpected null field: url");
        this.size = Optional.fromNullable(builder.size);
        this.gradientRequired = builder.gradientRequired;

    }

    /**
     * Checks if two Image objects are equal
     * @param obj Object: Object to compare to
     * @return Boolean
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        // The same reference is always equal, without comparing any fields.
        if (obj != this) {
            if (!(obj instanceof Image)) {
                return false;
            }

            final Image rhs = (Image)obj;
            // All five fields take part, matching hashCode. Objects.equal boxes the int and
            // boolean values before comparing them.
            if (!Objects.equal(this.version, rhs.version)
             || !Objects.equal(this.alternateText, rhs.alternateText)
             || !Objects.equal(this.url, rhs.url)
             || !Objects.equal(this.size, rhs.size)
             || !Objects.equal(this.gradientRequired, rhs.gradientRequired)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Creates a hash value for Image object
     * @return int
     */
    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal Images produce equal hash codes.
        return Objects.hashCode(
                this.version,
                this.alternateText,
                this.url,
                this.size,
                this.gradientRequired);
    }

    /**
     * Creates a String representation of Image object
     * @return String
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("version", this.version)
            .add("alternateText", this.alternateText)
            .add("url", this.url)
            .add("size", this.size)
            .add("gradientRequired", this.gradientRequired)
            .toString();
    }

    /**
     * Parser Class for converting Json To Image Object
     */
    public static class Parser extends JacksonJsonParserBase<Image> {
        /**
         * Parser for java.lang.String
         */
        private final SimpleParsers.StringParser mStringParser;
        /**
         * Parser for ImageSize
         */
        private final ImageSize.Parser mImageSizeParser;

        /**
         * Parser constructor.
         *
         * @param objectMapper
         *            object Mapper for json.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            // The ImageSize parser is built on the same object mapper as this parser.
            this.mImageSizeParser = new ImageSize.Parser(objectMapper);
        }

        /**
         * Converts JsonNode data to Image Object
         * @param node JsonNode: JsonNode Representation of Image object
         * @return Converted Image object
         * @throws JsonContractException : JSON doesn't conform to its interface contract
         * @throws IOException
         */
        @Nonnull
        private Image parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {

            // Input that is not a JSON object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "Image");
            final Builder builder = new Builder();
            final Iterator<String> fieldNamesItr = node.fieldNames();
            while (fieldNamesItr.hasNext()) {
                final String fieldName = fieldNamesItr.next();
                final JsonNode valueNode = node.get(fieldName);
                try {
                    // Unknown field names fall to the default and are ignored. A JsonNode object
                    // holds one value per name, so a name never comes up twice in this loop.
                    switch (fieldName)
                    {
                        case "version":
                            // A JSON null cannot be stored in the primitive. The exception is
                            // caught below and logged, and version keeps its earlier value (0 if
                            // never set).
                            if (valueNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(valueNode);
                            break;
                        case "alternateText":
                            builder.alternateText = valueNode.isNull() ? null : this.mStringParser.parse(valueNode);
                            break;
                        case "url":
                            builder.url = valueNode.isNull() ? null : this.mStringParser.parse(valueNode);
                            break;
                        case "size":
                            builder.size = valueNode.isNull() ? null : this.mImageSizeParser.parse(valueNode);
                            break;
                        case "gradientRequired":
                            // As with version, a null here leaves gradientRequired at its earlier
                            // value, false by default.
                            if (valueNode.isNull()) {
                                throw new JsonContractException("primitive field gradientRequired can't be null");
                            }
                            builder.gradientRequired = SimpleParsers.parsePrimitiveBoolean(valueNode);
                            break;
                        default: break;
                    }
                } catch (final JsonContractException e) {
                    // A contract failure in one field is reported and that field is skipped, so
                    // the remaining fields are still read instead of the whole Image being lost.
                    ServiceTypesProxy.getInstance().exception(e,
                        fieldName + " failed to parse when parsing Image so we may drop this from the"
                            + " response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            // Checked only after the loop, because url may come at any position in the object or
            // not at all. build() below also rejects a null url.
            JsonParsingUtils.checkNotNull(builder.url, this, "url");
            return builder.build();
        }

        /**
         * Converts JsonParser data to Image Object
         * @param jsonParser JsonParser: JsonParser Representation of Image object
         * @return Converted Image object
         * @throws JsonContractException : JSON doesn't conform to its interface contract
         * @throws JsonParseException : JSON in bad format
         * @throws IOException
         */
        @Nonnull
        private Image parseInternal(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();
            // The caller must leave the parser on the object's opening token. The loop then
            // consumes tokens up to the matching end of the object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            for (JsonToken token = jsonParser.nextToken();
                    JsonValidator.isInsideObject(token);
                    token = jsonParser.nextToken()) {
                // Tokens other than field names are skipped; each value is consumed right after
                // its name below.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jsonParser.getCurrentName();
                // Steps from the field name onto its value, because every parser below expects to
                // start on the value token.
                jsonParser.nextToken();
                final JsonToken currentToken = jsonParser.getCurrentToken();
                try {
                    // In this streaming path a repeated field name overwrites the value read
                    // earlier.
                    switch (fieldName)
                    {
                        case "version":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(jsonParser);
                            break;
                        case "alternateText":
                            builder.alternateText = (currentToken == JsonToken.VALUE_NULL)
                                ? null : this.mStringParser.parse(jsonParser);
                            break;
                        case "url":
                            builder.url = (currentToken == JsonToken.VALUE_NULL)
                                ? null : this.mStringParser.parse(jsonParser);
                            break;
                        case "size":
                            builder.size = (currentToken == JsonToken.VALUE_NULL)
                                ? null : this.mImageSizeParser.parse(jsonParser);
                            break;
                        case "gradientRequired":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field gradientRequired can't be null");
                            }
                            builder.gradientRequired = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                            break;
                        default:
                            // Skips a nested object or array of an unknown field so its inner
                            // names are not read as Image fields. For a scalar value there is
                            // nothing to skip.
                            jsonParser.skipChildren();
                    }
                } catch (final JsonContractException e) {
                    jsonParser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e,
                        fieldName + " failed to parse when parsing Image so we may drop this from the"
                            + " response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.url, this, "url");
            return builder.build();
        }

        /**
         * Converts JsonParser data to Image Object
         * @param jsonParser JsonParser: JsonParser Representation of Image object
         * @return Converted Image object
         * @throws JsonContractException : JSON doesn't conform to its interface contract
         * @throws JsonParseException : JSON in bad format
         * @throws IOException
         */
        @Override
        @Nonnull
        public Image parse(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // "Image:Parse" marks the streaming path; the tree path below uses "Image:ParseTree".
            Object context = proxy.beginTrace("Image:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                // Ending the trace in finally closes it whether parsing returns or throws.
                proxy.endTrace(context);
            }
        }

        /**
         * Converts JsonNode data to Image Object
         * @param node JsonNode: JsonNode Representation of Image object
         * @return Converted Image object
         * @throws JsonContractException : JSON doesn't conform to its interface contract
         * @throws IOException
         */
        @Override
        @Nonnull
        public Image parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object context = proxy.beginTrace("Image:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(context);
            }
        }
    }
}
