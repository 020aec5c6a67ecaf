/*
 * ImageLink is an immutable link item whose own fields are text, alternate text, a gradient flag,
 * an image size, an optional background Image and a required foreground image string; the fields
 * it inherits are handled by LinkItem. Values enter only through the Builder, whose build() passes
 * it to the protected constructor, which wraps nullable fields in Optional. The nested Parser
 * fills a Builder from JSON by one of two routes: a JsonNode tree or a streaming JsonParser. Both
 * routes read the same keys, report a field that fails its contract and go on parsing, check the
 * required fields after the loop, and then call build(). The public parse methods wrap each route
 * in a trace that is always closed.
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
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 *  Concrete LinkItem class which represents a Link item consisting of an image.
 */
public class ImageLink
    extends LinkItem
{
    /**
     * Builder Class used to build ImageLink object.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder
        extends LinkItem.Builder
    {
        /**
         * Text description of this link.
         */
        public String text;
        /**
         * Text description of the image.
         */
        public String alternateText;
        /**
         * Indicates whether a gradient is required in the image.
         */
        public boolean gradientRequired;
        /**
         * Size of the image.
         */
        public ImageSize imageSize;
        /**
         * Background image of this link.
         */
        public Image backgroundImage;
        /**
         * Foreground image of this link.
         */
        public String image;

        /**
         * Builds the ImageLink object
         * @return ImageLink
         */
        public ImageLink build() {
            // Each call makes a new ImageLink from the builder's current values. The constructor
            // throws NullPointerException if image is still null.
            return new ImageLink(this);
        }
    }

    /**
     * Text description of this link.
     */
    public final Optional<String> text;
    /**
     * Text description of the image.
     */
    public final Optional<String> alternateText;
    /**
     * Indicates whether a gradient is required in the image.
     */
    public final boolean gradientRequired;
    /**
     * Size of the image.
     */
    public final Optional<ImageSize> imageSize;
    /**
     * Background image of this link.
     */
    public final Optional<Image> backgroundImage;
    /**
     * Foreground image of this link.
     */
    public final String image;

    /**
     * Constructor for generating ImageLink item object
     *
     * @param builder Builder for concrete target LinkItem subclass.
     */
    protected ImageLink(@Nonnull final ImageLink.Builder builder) {
        // Java requires the superclass constructor to run first. It lets LinkItem take the fields
        // it declares, such as link, type and version, from the same builder.
        super(builder);
        // Optional.fromNullable turns a null builder value into Optional.absent(). As a result
        // text, alternateText, imageSize and backgroundImage are never null themselves; they are
        // only empty.
        this.text = Optional.fromNullable(builder.text);
        this.alternateText = Optional.fromNullable(builder.alternateText);
        this.gradientRequired = builder.gradientRequired;
        this.imageSize = Optional.fromNullable(builder.imageSize);
        this.backgroundImage = Optional.fromNullable(builder.backgroundImage);
        // Guava's checkNotNull throws NullPointerException with this message when image was never
        // set or was JSON null. This makes image the only field of this class that build() insists
        // on.
        this.image = Preconditions.checkNotNull(builder.image, "Unexpected null field: image");
    }

    /**
     * Checks if two Image Link objects are equal
     * @param obj Object: Object to compare to
     * @return Boolean
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        // Identity returns true at once and skips every field comparison.
        if (obj != this) {
            // instanceof is false for null, so equals(null) returns false before any cast.
            if (!(obj instanceof ImageLink)) {
                return false;
            }

            final ImageLink rhs = (ImageLink)obj;
            // super.equals runs first so that LinkItem's fields must match as well. The boolean
            // gradientRequired is boxed for Objects.equal and compared by value.
            if (!super.equals(obj)
             || !Objects.equal(this.text, rhs.text)
             || !Objects.equal(this.alternateText, rhs.alternateText)
             || !Objects.equal(this.gradientRequired, rhs.gradientRequired)
             || !Objects.equal(this.imageSize, rhs.imageSize)
             || !Objects.equal(this.backgroundImage, rhs.backgroundImage)
             || !Objects.equal(this.image, rhs.image)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Creates a hash code of ImageLink object.
     *
     * @return int
     */
    @Override
    public int hashCode() {
        // super.hashCode() is folded in because equals also needs super.equals. Two equal
        // ImageLinks therefore agree on both parts and hash the same.
        return Objects.hashCode(
                super.hashCode(),
                this.text,
                this.alternateText,
                this.gradientRequired,
                this.imageSize,
                this.backgroundImage,
                this.image);
    }

    /**
     * Creates a String representation of the ImageLink object.
     *
     * @return String
     */
    @Override
    public String toString() {
        // Only the fields declared in ImageLink are listed here.
        return MoreObjects.toStringHelper(this)
            .add("text", this.text)
            .add("alternateText", this.alternateText)
            .add("gradientRequired", this.gradientRequired)
            .add("imageSize", this.imageSize)
            .add("backgroundImage", this.backgroundImage)
            .add("image", this.image)
            .toString();
    }

    /**
     * Parser Class for converting Json To ImageLink Object.
     */
    public static class Parser
        extends JacksonJsonParserBase<ImageLink>
    {
        /**
         * Parser for NavigationalAction.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        /**
         * Parser for ItemType.
         */
        private final EnumParser<ItemType> mItemTypeParser;
        /**
         * Parser for Map String String.
         */
        private final MapParser<String, String> mStringMapParser;
        /**
         * Parser for Analytics.
         */
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Parser for Image.
         */
        private final Image.Parser mImageParser;
        /**
         * Parser for java.lang.String.
         */
        private final SimpleParsers.StringParser mStringParser;
        /**
         * Parser for ImageSize.
         */
        private final ImageSize.Parser mImageSizeParser;

        /**
         * Parser constructor.
         *
         * @param objectMapper The object Mapper for json.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // Each nested-type parser is built once per ImageLink.Parser and reused on every parse
            // call. It shares the same ObjectMapper.
            this.mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            this.mItemTypeParser = EnumParser.newParser(ItemType.class);
            // The map parser uses the shared String parser for both keys and values, so metadata
            // must be a JSON object of string values.
            this.mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            this.mImageParser = new Image.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mImageSizeParser = new ImageSize.Parser(objectMapper);
        }

        /**
         * Converts JsonNode type data to ImageLink Object.
         * @param node JsonNode: JsonNode Representation of ImageLink object
         * @return Converted ImageLink object
         * @throws JsonContractException JSON doesn't conform to its interface contract
         * @throws IOException
         */
        @Nonnull
        private ImageLink parseInternal(@Nonnull final JsonNode node)
            throws IOException, JsonContractException
        {
            // A non-object node is rejected here, before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "ImageLink");
            final ImageLink.Builder builder = new ImageLink.Builder();
            // Fields are visited in the node's own order, and each one is set on the builder on
            // its own. A key that is never present leaves its builder field at its default.
            final Iterator<String> fieldNamesItr = node.fieldNames();
            while (fieldNamesItr.hasNext())
            {
                final String fieldName = fieldNamesItr.next();
                final JsonNode valueNode = node.get(fieldName);
                // The try is per field, so a JsonContractException, whether thrown here or by a
                // nested parser, loses only that one field and the loop goes on to the next key.
                try
                {
                    switch (fieldName)
                    {
                        case "text":
                            // A JSON null stores null in the builder, and the constructor later
                            // turns that into Optional.absent().
                            builder.text = valueNode.isNull() ? null : this.mStringParser.parse(valueNode);
                            break;
                        case "alternateText":
                            builder.alternateText = valueNode.isNull() ? null : this.mStringParser.parse(valueNode);
                            break;
                        case "link":
                            builder.link = valueNode.isNull() ? null : this.mNavigationalActionParser.parse(valueNode);
                            break;
                        case "type":
                            builder.type = valueNode.isNull() ? null : this.mItemTypeParser.parse(valueNode);
                            break;
                        case "version":
                            // A primitive field cannot hold null, so JSON null throws. The catch
                            // below reports it, and builder.version keeps whatever value it held
                            // before.
                            if (valueNode.isNull())
                            {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(valueNode);
                            break;
                        case "gradientRequired":
                            if (valueNode.isNull())
                            {
                                throw new JsonContractException("primitive field gradientRequired can't be null");
                            }
                            // If gradientRequired is absent or null, the builder field keeps
                            // Java's default of false.
                            builder.gradientRequired = SimpleParsers.parsePrimitiveBoolean(valueNode);
                            break;
                        case "imageSize":
                            builder.imageSize = valueNode.isNull() ? null : this.mImageSizeParser.parse(valueNode);
                            break;
                        case "backgroundImage":
                            builder.backgroundImage = valueNode.isNull() ? null : this.mImageParser.parse(valueNode);
                            break;
                        case "image":
                            builder.image = valueNode.isNull() ? null : this.mStringParser.parse(valueNode);
                            break;
                        case "selected":
                            if (valueNode.isNull())
                            {
                                throw new JsonContractException("primitive field selected can't be null");
                            }
                            builder.selected = SimpleParsers.parsePrimitiveBoolean(valueNode);
                            break;
                        case "metadata":
                            builder.metadata = valueNode.isNull() ? null : this.mStringMapParser.parse(valueNode);
                            break;
                        case "analytics":
                            builder.analytics = valueNode.isNull() ? null : this.mAnalyticsParser.parse(valueNode);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = valueNode.isNull() ? null : this.mStringParser.parse(valueNode);
                            break;
                        // Unknown keys are ignored. The tree is already fully read, so nothing has
                        // to be skipped.
                        default: break;
                    }
                }
                catch (final JsonContractException e)
                {
                    // The failure is reported through the ServiceTypesProxy singleton together
                    // with the field name. The loop then carries on instead of rethrowing.
                    ServiceTypesProxy.getInstance().exception(e,
                            fieldName + " failed to parse when parsing ImageLink so we may drop this from the"
                                + " response (if field was required). Will try to continue parsing.");
                }
            }
            // The required fields are checked only after every key has been read, so their order
            // in the JSON does not matter. image is checked again by the constructor's
            // checkNotNull.
            JsonParsingUtils.checkNotNull(builder.image, this, "image");
            JsonParsingUtils.checkNotNull(builder.link, this, "link");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }

        /**
         * Converts JsonParser type data to ImageLink Object.
         * @param jsonParser JsonParser: JsonParser Representation of ImageLink object
         * @return Converted ImageLink object
         * @throws JsonContractException JSON doesn't conform to its interface contract
         * @throws JsonParseException JSON in bad format
         * @throws IOException
         */
        @Nonnull
        private ImageLink parseInternal(@Nonnull final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException
        {
            // The streaming route fills the same kind of builder as the tree route and uses the
            // same rules for null and for required fields.
            final Builder builder = new Builder();
            // The parser must already be positioned on the object's START_OBJECT token when this
            // method is called. This check enforces that precondition before any token is
            // consumed.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            // Each pass advances the parser by one token. JsonValidator.isInsideObject decides
            // when the object being read has ended.
            for (JsonToken token = jsonParser.nextToken();
                JsonValidator.isInsideObject(token);
                token = jsonParser.nextToken())
            {
                // Only a FIELD_NAME token starts an entry; any other token at this point is
                // stepped over.
                if (token != JsonToken.FIELD_NAME)
                {
                    continue;
                }

                final String fieldName = jsonParser.getCurrentName();
                // This moves the parser onto the field's value token. The nested parsers and the
                // primitive helpers all start reading from this position.
                jsonParser.nextToken();
                final JsonToken currentToken = jsonParser.getCurrentToken();
                try
                {
                    switch (fieldName)
                    {
                        // If a key appears twice, the later value overwrites the earlier one in
                        // the builder.
                        case "text":
                            builder.text = currentToken == JsonToken.VALUE_NULL
                                ? null : this.mStringParser.parse(jsonParser);
                            break;
                        case "alternateText":
                            builder.alternateText = currentToken == JsonToken.VALUE_NULL
                                ? null : this.mStringParser.parse(jsonParser);
                            break;
                        case "image":
                            builder.image = currentToken == JsonToken.VALUE_NULL
                                ? null : this.mStringParser.parse(jsonParser);
                            break;
                        case "link":
                            builder.link = currentToken == JsonToken.VALUE_NULL
                                ? null : this.mNavigationalActionParser.parse(jsonParser);
                            break;
                        case "type":
                            builder.type = currentToken == JsonToken.VALUE_NULL
                                ? null : this.mItemTypeParser.parse(jsonParser);
                            break;
                        case "version":
                            // For example, with {"image":"x","version":null}, version reaches this
                            // line as VALUE_NULL and throws. The catch reports it, and parsing
                            // goes on to the next field.
                            if (currentToken == JsonToken.VALUE_NULL)
                            {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(jsonParser);
                            break;
                        case "gradientRequired":
                            if (currentToken == JsonToken.VALUE_NULL)
                            {
                                throw new JsonContractException("primitive field gradientRequired can't be null");
                            }
                            builder.gradientRequired = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                            break;
                        case "imageSize":
                            builder.imageSize = currentToken == JsonToken.VALUE_NULL
                                ? null : this.mImageSizeParser.parse(jsonParser);
                            break;
                        case "backgroundImage":
                            builder.backgroundImage = currentToken == JsonToken.VALUE_NULL
                                ? null : this.mImageParser.parse(jsonParser);
                            break;
                        case "selected":
                            if (currentToken == JsonToken.VALUE_NULL)
                            {
                                throw new JsonContractException("primitive field selected can't be null");
                            }
                            builder.selected = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                            break;
                        case "metadata":
                            builder.metadata = currentToken == JsonToken.VALUE_NULL
                                ? null : this.mStringMapParser.parse(jsonParser);
                            break;
                        case "analytics":
                            builder.analytics = currentToken == JsonToken.VALUE_NULL
                                ? null : this.mAnalyticsParser.parse(jsonParser);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = currentToken == JsonToken.VALUE_NULL
                                ? null : this.mStringParser.parse(jsonParser);
                            break;
                        default:
                            // For an unknown key whose value is an object or array, skipChildren
                            // moves to the matching end token so the loop resumes at the next
                            // field. For a scalar value it does nothing.
                            jsonParser.skipChildren();
                    }
                }
                catch (final JsonContractException e)
                {
                    // If the parser still sits on the start of a container value, this skips the
                    // rest of it so the next nextToken() does not read into the failed value.
                    jsonParser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e,
                            fieldName + " failed to parse when parsing ImageLink so we may drop this from"
                                + " the response (if field was required). Will try to continue parsing.");
                }
            }
            // These are the same post-loop required-field checks as in the tree route. They ensure
            // both routes accept and reject the same inputs.
            JsonParsingUtils.checkNotNull(builder.image, this, "image");
            JsonParsingUtils.checkNotNull(builder.link, this, "link");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }

        /**
         * Converts json data to an object.
         * @param jsonParser JsonParser: JsonParser Representation of ImageLink object
         * @throws JsonContractException JSON doesn't conform to its interface contract
         * @throws JsonParseException JSON in bad format
         * @throws IOException IO Exception
         */
        @Override
        @Nonnull
        public ImageLink parse(@Nonnull final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // beginTrace returns a context object that must be handed back to endTrace to close
            // this trace.
            final Object context = proxy.beginTrace("ImageLink:Parse");
            try
            {
                // The return sits inside try, so the finally block still runs after parseInternal
                // returns or throws.
                return parseInternal(jsonParser);
            }
            finally
            {
                // Ending the trace in finally closes it even when parsing fails with IOException
                // or JsonContractException.
                proxy.endTrace(context);
            }
        }

        /**
         * Converts JsonNode type data to ImageLink Object.
         * @param node JsonNode: JsonNode Representation of ImageLink object
         * @return Converted ImageLink object
         * @throws JsonContractException JSON doesn't conform to its interface contract
         * @throws IOException
         */
        @Override
        @Nonnull
        public ImageLink parse(@Nonnull final JsonNode node)
            throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The label "ImageLink:ParseTree" keeps tree parsing apart from the streaming
            // "ImageLink:Parse" trace.
            final Object context = proxy.beginTrace("ImageLink:ParseTree");
            try
            {
                // Delegates to the JsonNode overload of parseInternal. This route skips the
                // START_OBJECT check and uses throwIfNotObject instead.
                return parseInternal(node);
            }
            finally
            {
                // As in the streaming overload, the trace is closed whether or not parsing
                // succeeded.
                proxy.endTrace(context);
            }
        }
    }
}
