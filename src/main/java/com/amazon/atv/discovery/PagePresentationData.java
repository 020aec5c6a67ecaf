/*
 * Holds a page's presentation settings, which are a required version string plus an optional logo
 * image and template id, and builds them from JSON. Parser reads either a streaming JsonParser or
 * a JsonNode tree. Both paths fill a Builder field by field, report any field that breaks its
 * contract and keep going, and require version before calling build(). The private constructor
 * copies the Builder into final fields and wraps the two optional ones in Guava Optional. equals,
 * hashCode and toString all cover the same three fields.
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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class PagePresentationData {

    /**
     * Mutable staging area that the parsers fill. Fields left unset stay null until build(), which
     * can be called more than once and creates a new instance from the current values each time.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String version;
        public LogoImage logoImage;
        public String templateId;

        public PagePresentationData build() {
            return new PagePresentationData(this);
        }
    }

    public final String version;
    public final Optional<LogoImage> logoImage;
    public final Optional<String> templateId;

    /**
     * A null version makes Preconditions throw NullPointerException, so a Builder with only
     * logoImage set cannot be built. A null logoImage or templateId becomes Optional.absent().
     */
    private PagePresentationData(@Nonnull final Builder builder) {
        version = Preconditions.checkNotNull(builder.version, "Unexpected null field: version");
        logoImage = Optional.fromNullable(builder.logoImage);
        templateId = Optional.fromNullable(builder.templateId);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof PagePresentationData)) {
            return false;
        }
        final PagePresentationData that = (PagePresentationData)obj;

        // The Optional wrappers are compared, so two instances that both lack templateId are
        // equal, while an absent templateId never equals a present one.
        return Objects.equal(version, that.version)
            && Objects.equal(logoImage, that.logoImage)
            && Objects.equal(templateId, that.templateId)
            ;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
            version,
            logoImage,
            templateId
        );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("version", version)
            .add("logoImage", logoImage)
            .add("templateId", templateId)
            .toString();
    }

    /**
     * Defines the logic used to parse {@link PagePresentationData} instances
     * encoded as JSON strings representing JSON objects into {@link PagePresentationData} objects.
     */
    public static class Parser extends JacksonJsonParserBase<PagePresentationData> {
        // Internal component parsers
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * Created once per Parser from the same ObjectMapper and reused for every logoImage field
         * this Parser reads.
         */
        private final LogoImage.Parser mLogoImageParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mLogoImageParser = new LogoImage.Parser(objectMapper);
        }

        @Nonnull
        private PagePresentationData parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must already have the stream on the object's START_OBJECT token. The
            // nextToken that follows yields the first FIELD_NAME, or the closing token for an
            // empty object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken currentToken = parser.nextToken();

            // Each pass handles one field. It reads the name, then moves onto the value, and the
            // nextToken at the bottom moves past that value. The loop runs while
            // JsonValidator.isInsideObject accepts the current token.
            while(JsonValidator.isInsideObject(currentToken)) {
                if(currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves onto the value so the switch can test for VALUE_NULL and the
                    // sub-parser starts on the value's first token.
                    parser.nextToken();
                    currentToken = parser.getCurrentToken();

                    try {
                        switch(fieldName) {
                            case "version": {
                                // An explicit null leaves version null, which the check after the
                                // loop rejects. If the name appears twice, the later value
                                // overwrites the earlier one.
                                builder.version = currentToken == JsonToken.VALUE_NULL ? null :  mStringParser.parse(parser);
                                break;
                            }
                            case "logoImage": {
                                builder.logoImage = currentToken == JsonToken.VALUE_NULL ? null :  mLogoImageParser.parse(parser);
                                break;
                            }
                            case "templateId": {
                                builder.templateId = currentToken == JsonToken.VALUE_NULL ? null :  mStringParser.parse(parser);
                                break;
                            }
                            default: {
                                // Unknown fields are skipped. For an object or array value,
                                // skipChildren moves to its closing token; for a scalar it does
                                // nothing. Either way the nextToken below lands on the following
                                // field.
                                parser.skipChildren();
                            }
                        }
                    } catch (final JsonContractException jce) {
                        // A failing field has the rest of its value skipped, and the failure is
                        // reported instead of thrown, which leaves that Builder field unassigned.
                        // A failed version therefore surfaces only at the null check after the
                        // loop.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing PagePresentationData so we may drop " +
                                "this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                currentToken = parser.nextToken();
            }

            // version is the only required field. It is checked after every field has been read
            // because it may appear anywhere in the object.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return builder.build();
        }

        @Nonnull
        private PagePresentationData parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // Tree form of the same rules; the node has to be a JSON object.
            JsonParsingUtils.throwIfNotObject(node, "PagePresentationData");

            final Builder builder = new Builder();
            final Iterator<String> fieldNameIterator = node.fieldNames();

            while(fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                final JsonNode childNode = node.get(fieldName);

                try {
                    switch(fieldName) {
                        case "version": {
                            // As in the streaming path, an explicit null leaves version unset for
                            // the check after the loop.
                            builder.version = childNode.isNull() ? null :  mStringParser.parse(childNode);
                            break;
                        }
                        case "logoImage": {
                            builder.logoImage = childNode.isNull() ? null :  mLogoImageParser.parse(childNode);
                            break;
                        }
                        case "templateId": {
                            builder.templateId = childNode.isNull() ? null :  mStringParser.parse(childNode);
                            break;
                        }
                        // Unknown names fall into this empty branch. Each child is already a
                        // separate node, so nothing needs skipping and they are simply ignored.
                        default: {
                        }
                    }
                } catch (JsonContractException jce) {
                    // No skipChildren is needed here. The failure is reported and the loop moves
                    // on to the next name with that Builder field left as it was.
                    ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing PagePresentationData so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return builder.build();
        }


        @Nonnull
        @Override
        public PagePresentationData parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace ends in finally, so the timer opened here is closed even when parsing
            // throws. The label "Parse" marks the streaming path, as "ParseTree" marks the tree
            // overload below.
            final Object serviceTimerAround = serviceTypesProxy.beginTrace("PagePresentationData:Parse");

            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(serviceTimerAround);
            }
        }


        @Nonnull
        @Override
        public PagePresentationData parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object serviceTimerAround = serviceTypesProxy.beginTrace("PagePresentationData:ParseTree");

            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(serviceTimerAround);
            }
        }

    }
}
