/*
 * Holds the gti of a related video and builds that value from a JSON object, either from a
 * streaming JsonParser or from a JsonNode tree. Both public parse methods open a trace and call a
 * matching parseInternal, which fills a Builder field by field and then builds the immutable
 * VideoLink; the constructor rejects a null gti. Unknown fields are ignored. A field whose value
 * breaks the JSON contract is reported through ServiceTypesProxy and parsing goes on, so a bad gti
 * leaves the builder's gti null for the required-field check after the loop.
 */
package com.amazon.avod.xray;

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
import javax.annotation.concurrent.NotThreadSafe;

public class VideoLink {
    /**
     * GTI for the related video
     */
    public final String gti;

    //------------------------------------------------------------
    // Constructor, Builder, and Fields
    //------------------------------------------------------------
    private VideoLink(@Nonnull final Builder builder) {
        // Guava's checkNotNull throws NullPointerException with this message when the builder's
        // gti was never set or was set to null, so every VideoLink that is built has a gti.
        gti = Preconditions.checkNotNull(builder.gti, "Unexpected null field: gti");
    }

    /**
     * Mutable holder with public fields, filled by the parsers or by tests; calling build before
     * gti is set makes the constructor throw.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String gti;

        public VideoLink build() {
            return new VideoLink(this);
        }
    }

    //------------------------------------------------------------
    // Parser
    //------------------------------------------------------------
    public static class Parser extends JacksonJsonParserBase<VideoLink> {
        /**
         * The shared INSTANCE reads gti in both the streaming and the tree path.
         */
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Expects the parser to be on the object's START_OBJECT token, then walks tokens until the
         * object ends, reading gti and skipping everything else. For {"gti":"x","extra":{"a":1}}
         * it sets gti to "x", then calls skipChildren on extra so the nested object's fields are
         * not read as VideoLink fields. If gti appears twice, the later value overwrites the
         * earlier one.
         */
        @Nonnull
        private VideoLink parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken currentToken = parser.nextToken();
            while (JsonValidator.isInsideObject(currentToken)) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String currentName = parser.getCurrentName();
                    // Moves from the field name to its value, so the switch sees the value's
                    // token.
                    currentToken = parser.nextToken();
                    currentToken = parser.getCurrentToken();
                    // A field that fails to parse is reported and parsing continues with the next field
                    try {
                        switch (currentName) {
                        case "gti":
                            builder.gti =  (currentToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                            break;
                        default:
                            parser.skipChildren();
                            break;
                        }
                    } catch (final JsonContractException ex) {
                        // Jackson's skipChildren jumps to the matching end token when the current
                        // token opens an object or array, and does nothing for a scalar value.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(
                                ex,
                                currentName
                                        + " failed to parse when parsing VideoLink"
                                        + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                currentToken = parser.nextToken();
            }

            // A gti that was absent, JSON null or failed to parse is still null here, and it is
            // checked before build.
            JsonParsingUtils.checkNotNull(builder.gti, this, "gti");


            return builder.build();
        }

        /**
         * Tree form of the streaming parse: it throws if the node is not an object, then visits
         * each field name once. Nested values need no skipping because the tree is already built,
         * so unknown fields fall through the empty default case.
         */
        @Nonnull
        private VideoLink parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "VideoLink");

            final Builder builder = new Builder();
            final Iterator<String> fieldIter = node.fieldNames();
            while (fieldIter.hasNext()) {
                final String currentName = fieldIter.next();
                final JsonNode childNode = node.get(currentName);
                // A field that fails to parse is reported and parsing continues with the next field
                try {
                    switch (currentName) {
                    case "gti":
                        // A JSON null leaves gti null instead of throwing here, which defers the
                        // decision to the required-field check after the loop.
                        builder.gti = (childNode.isNull()) ? null : mStringParser.parse(childNode);
                        break;
                    default:
                        break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.getInstance().exception(
                            ex,
                            currentName
                                    + " failed to parse when parsing VideoLink"
                                    + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.gti, this, "gti");


            return builder.build();
        }

        @Override
        @Nonnull
        public VideoLink parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object token = proxy.beginTrace("VideoLink:Parse");
            // endTrace runs in the finally block, so the trace closes even when parseInternal
            // throws.
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }

        @Override
        @Nonnull
        public VideoLink parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object token = proxy.beginTrace("VideoLink:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(token);
            }
        }
    }

    //------------------------------------------------------------
    // Object methods
    //------------------------------------------------------------
    @Override
    public boolean equals(final Object obj) {
        // Two VideoLinks are equal exactly when their gti strings are equal, and hashCode uses the
        // same single field, so equal objects hash alike.
        final boolean result;
        if (obj == this) {
            result = true;
        } else if (!(obj instanceof VideoLink)) {
            result = false;
        } else {
            final VideoLink other = (VideoLink)obj;
            result = Objects.equal(gti, other.gti);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(gti);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("gti", gti)
            .toString();
    }
}
