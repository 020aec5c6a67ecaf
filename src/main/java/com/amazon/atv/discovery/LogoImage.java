/*
 * Represents a logo image as an immutable triple of version string, ImageSize and image string,
 * all required, and parses it from JSON. Parser fills a Builder from either a streaming JsonParser
 * or a JsonNode tree and logs and drops fields whose value fails to parse. It then checks that all
 * three fields were set and builds; the private constructor enforces the same three non-null
 * rules. Public parse calls run inside a ServiceTypesProxy trace.
 */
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.NotThreadSafe;

public class LogoImage {

    /**
     * Throws NullPointerException naming the first of version, imageSize or image that is still
     * null, checked in that order.
     */
    private LogoImage(final Builder builder) {
      version = Preconditions.checkNotNull(builder.version, "Unexpected null field: version");
      imageSize = Preconditions.checkNotNull(builder.imageSize, "Unexpected null field: imageSize");
      image = Preconditions.checkNotNull(builder.image, "Unexpected null field: image");
    }

    /**
     * Value equality over all three fields, matching the fields hashed below.
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LogoImage)) {
          return false;
        }
        final LogoImage that = (LogoImage)obj;
        return  Objects.equal(this.version,that.version)
               && Objects.equal(this.imageSize,that.imageSize)
               && Objects.equal(this.image,that.image);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(version
                ,imageSize
                ,image);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("version",version)
               .add("imageSize",imageSize)
               .add("image",image)
               .toString();
    }

    @Nonnull
    public final String version;
    @Nonnull
    public final ImageSize imageSize;
    @Nonnull
    public final String image;

    /**
     * Mutable public-field holder that Parser fills before build; not for use from several threads
     * at once.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public Builder() {
            version = null;
            imageSize = null;
            image = null;
        }

        public LogoImage build() {
            return new LogoImage(this);
        }

      @Nullable
      public String version;

      @Nullable
      public ImageSize imageSize;

      @Nullable
      public String image;
    }

    /**
     * Responsible for parsing LogoImage objects.
     */
    @ParametersAreNonnullByDefault
    public static class Parser extends JacksonJsonParserBase<LogoImage> {

        /**
         * The two string fields, version and image, share one string parser; imageSize gets its
         * own nested parser.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mImageSizeParser = new ImageSize.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Requires the parser to be positioned on the object's START_OBJECT; reads up to the end
         * of that object and leaves the parser there.
         */
        @Nonnull
        private LogoImage parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException { 
            final Builder builder = new Builder();
            
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken();
                 JsonValidator.isInsideObject(token);
                 token = parser.nextToken()) {

                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch(fieldName) {
                        case "version":
                            // An explicit JSON null leaves the field null, which the checks after
                            // the loop then report, since all three fields are required.
                            builder.version = (valueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                            break;
                        case "imageSize":
                            builder.imageSize = (valueToken == JsonToken.VALUE_NULL) ? null : mImageSizeParser.parse(parser);
                            break;
                        case "image":
                            builder.image = (valueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                            break;

                        // Any other key is skipped whole: skipChildren passes over an object or
                        // array value and is a no-op on a scalar.
                        default:
                            parser.skipChildren();
                        }
                    } catch (JsonContractException ex) {
                        // Lets parsing go on after a bad field; the field keeps its earlier value
                        // and, if still null, fails the required-field check below.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing LogoImage so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // All three fields are required, so any key that was missing, null or failed to parse
            // is reported here rather than as a NullPointerException from build.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.imageSize, this, "imageSize");
            JsonParsingUtils.checkNotNull(builder.image, this, "image");
            
            return builder.build();
        }

        /**
         * Tree variant of the same mapping: it rejects a non-object node, then reads each key's
         * value node directly, so no skipping is needed.
         */
        @Nonnull
        private LogoImage parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException { 
            JsonParsingUtils.throwIfNotObject(tree, "LogoImage");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode value = tree.get(fieldName);
                try {
                    switch (fieldName) {
                    case "version":
                        builder.version = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    case "imageSize":
                        builder.imageSize = value.isNull() ? null : mImageSizeParser.parse(value);
                        break;
                    case "image":
                        builder.image = value.isNull() ? null : mStringParser.parse(value);
                        break;

                        // Unknown keys are ignored.
                        default:
                    }
                } catch (JsonContractException ex) {
                    // Only logged; the next key is processed and the final checks decide whether
                    // the object is usable.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing LogoImage so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.imageSize, this, "imageSize");
            JsonParsingUtils.checkNotNull(builder.image, this, "image");
            
            return builder.build();
        }
        
        /**
         * The trace is closed in finally, so it ends whether parsing returns or throws.
         */
        @Nonnull
        @Override
        public LogoImage parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object obj = proxy.beginTrace("LogoImage:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(obj);
            }
        }

        /**
         * Same as the streaming parse but traced under its own name for tree input.
         */
        @Nonnull
        @Override
        public LogoImage parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object obj = proxy.beginTrace("LogoImage:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(obj);
            }
        }

        private final ImageSize.Parser mImageSizeParser;
        private final SimpleParsers.StringParser mStringParser;
    }
}
