/*
 * Holds an optional string asset id and an optional long cue point as an immutable value, and
 * reads it from JSON either as a token stream or as a JsonNode tree. Both Parser paths collect
 * values into a mutable Builder. Its build call passes the builder to the private constructor,
 * which wraps each value in an Optional, so missing keys and JSON nulls both become absent.
 * Unknown keys are skipped. A value that fails its parser is reported through ServiceTypesProxy,
 * and parsing goes on with the next key. Each public parse call runs inside a ServiceTypesProxy
 * trace.
 */
package com.amazon.urlvending;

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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class AdAsset {

    /**
     * Both fields are absent, not null, when the JSON lacks the key or gives null for it.
     */
    public final Optional<String> assetId;
    public final Optional<Long> cuePoint;

    /**
     * Reads the builder once, so later changes to the builder do not alter this AdAsset.
     */
    private AdAsset(@Nonnull final Builder builder) {
        this.assetId = Optional.fromNullable(builder.assetId);
        this.cuePoint = Optional.fromNullable(builder.cuePoint);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof AdAsset)) {
            return false;
        }
        AdAsset another = (AdAsset)other;
        return Objects.equal(assetId, another.assetId) &&
                Objects.equal(cuePoint, another.cuePoint);
    }

    /**
     * Hashes exactly the two fields equals compares.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(assetId,
                cuePoint);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("assetId", assetId)
                .add("cuePoint", cuePoint)
                .toString();
    }

    /**
     * Builder for {@link AdAsset}
     **/
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String assetId;
        /**
         * Boxed Long, so a builder that never saw a cue point holds null, which the constructor
         * maps to absent.
         */
        public Long cuePoint;

        /**
         * Builds an immutable object of type {@link AdAsset}
         **/
        public AdAsset build() {
            return new AdAsset(this);
        }
    }

    /**
     * Parser for {@link AdAsset}
     **/
    public static class Parser extends JacksonJsonParserBase<AdAsset> {
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.LongParser mLongParser = SimpleParsers.LongParser.INSTANCE;
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * The parser must already be on the object's START_OBJECT. For
         * {"assetId":"a1","cuePoint":5000,"tag":[1,2]} it stores a1 and 5000L. It then reaches
         * tag, which is unknown, and skipChildren moves from the array start to its end, so the
         * next nextToken goes past the array.
         */
        @Nonnull
        private AdAsset parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken token = parser.nextToken();
            // Iterate over all the fields of this object by processing two tokens at a time
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String currentName = parser.getCurrentName();

                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();

                    try {
                        switch (currentName) {
                            case "assetId":
                                builder.assetId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "cuePoint":
                                // If LongParser throws JsonContractException for the value, the
                                // catch below logs it and cuePoint keeps its earlier builder
                                // value.
                                builder.cuePoint = currentToken == JsonToken.VALUE_NULL ? null : mLongParser.parse(parser);
                                break;
                            default:
                                // Ignoring unknown fields; also note that we have already read the next field name token ahead of this and must skip as well
                                parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // Skips the rest of the value if the parser is still on an object or array
                        // start, so the loop stays aligned with field names.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing AdAsset "
                                + "so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Advances from the value just handled to the next field name or the end of the
                // object.
                token = parser.nextToken();
            }

            return builder.build();
        }

        /**
         * Applies the same field mapping to a tree. The node must be an object, and unknown keys
         * need no skipping because the tree is already read.
         */
        @Nonnull
        private AdAsset parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "AdAsset");
            final Builder builder = new Builder();

            final Iterator<String> nodeIterator = node.fieldNames();
            while (nodeIterator.hasNext()) {
                final String currentName = nodeIterator.next();
                final JsonNode childNode = node.get(currentName);
                try {
                    switch (currentName) {
                        case "assetId":
                            builder.assetId = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;
                        case "cuePoint":
                            builder.cuePoint = childNode.isNull() ? null : mLongParser.parse(childNode);
                            break;
                        default:
                            // Ignoring unknown fields
                    }
                } catch (JsonContractException e) {
                    // A failing field is logged and left as the builder held it, and the remaining
                    // keys are still read.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing AdAsset "
                            + "so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Override
        @Nonnull
        public AdAsset parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The distinct trace names, AdAsset:Parse here and AdAsset:ParseTree below, tell the
            // two input paths apart.
            final Object traceToken = serviceTypesProxy.beginTrace("AdAsset:Parse");
            try {
                return parseInternal(parser);
            } finally {
                // endTrace runs in finally, so the trace closes even when parsing throws.
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        @Override
        @Nonnull
        public AdAsset parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object traceToken = serviceTypesProxy.beginTrace("AdAsset:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }
    }
}
