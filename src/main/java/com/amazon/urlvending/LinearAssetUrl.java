/*
 * Models one URL entry with an optional url string and bitrate, and reads it from JSON by
 * streaming tokens or from a tree. Both parser paths collect values into a Builder and call build,
 * which turns each null into an absent Optional. Values of other keys are ignored. A value that
 * breaks its contract is reported through ServiceTypesProxy instead of failing the whole entry.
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

public class LinearAssetUrl {
    /**
     * Absent when url was missing, JSON null, or failed to parse.
     */
    public final Optional<String> url;
    /**
     * Boxed integer, absent under the same conditions as url.
     */
    public final Optional<Integer> bitrate;

    private LinearAssetUrl(final LinearAssetUrl.Builder builder) {
        url = Optional.fromNullable(builder.url);
        bitrate = Optional.fromNullable(builder.bitrate);
    }

    /**
     * Both Optionals must match, so an entry with an absent bitrate never equals one whose bitrate
     * is present.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof LinearAssetUrl)) {
            return false;
        } else {
            final LinearAssetUrl other = (LinearAssetUrl) obj;

            return
                    Objects.equal(url, other.url)
                            && Objects.equal(bitrate, other.bitrate)

                    ;
        }
    }

    @Override
    public int hashCode() {
        return
                Objects.hashCode(url, bitrate)

                ;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("url", url)
                .add("bitrate", bitrate)

                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String url;
        public Integer bitrate;

        public LinearAssetUrl build() {
            return new LinearAssetUrl(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<LinearAssetUrl> {
        private final SimpleParsers.IntegerParser mIntegerParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Both scalar parsers are shared INSTANCE objects, so every Parser here reuses the same
         * scalar parser objects.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private LinearAssetUrl parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final LinearAssetUrl.Builder builder = new LinearAssetUrl.Builder();

            // Fails unless the parser is already on the opening brace of this entry.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // For {"url": null, "bitrate": 800, "extra": {"a": 1}} the loop sets url to null, sets
            // bitrate to 800 and skips the extra object whole. The result has url absent and
            // bitrate present as 800.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Advances to the value; currentToken then tells a JSON null apart from a real
                    // value.
                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "url":
                                builder.url = (currentToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                break;

                            case "bitrate":
                                builder.bitrate = (currentToken == JsonToken.VALUE_NULL) ? null : mIntegerParser.parse(parser);
                                break;

                            default:
                                // skipChildren steps over a nested value so its inner field names
                                // are not mistaken for this entry's keys.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // Skips what is left of the failing value if its opening token is still
                        // current, then logs and moves on; the field keeps its earlier value or
                        // null.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing " + "LinearAssetUrl" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return builder.build();
        }

        @Nonnull
        private LinearAssetUrl parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // Guards the tree path: a non-object tree is rejected before the builder is made.
            JsonParsingUtils.throwIfNotObject(tree, "LinearAssetUrl");
            final LinearAssetUrl.Builder builder = new LinearAssetUrl.Builder();

            // No skipping is needed in a tree, so unknown keys simply fall to the empty default
            // branch.
            for (Iterator<String> fieldNamesIterator = tree.fieldNames(); fieldNamesIterator.hasNext(); ) {
                final String fieldName = fieldNamesIterator.next();
                final JsonNode subNode = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "url":
                            builder.url = subNode.isNull() ? null : mStringParser.parse(subNode);
                            break;

                        case "bitrate":
                            builder.bitrate = subNode.isNull() ? null : mIntegerParser.parse(subNode);
                            break;

                        default:
                    }
                } catch (final JsonContractException e) {
                    // Reports the failure and keeps reading the remaining keys; the failed field
                    // stays null and becomes absent.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing " + "LinearAssetUrl" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public LinearAssetUrl parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is closed in finally even if parseInternal throws.
            Object obj = proxy.beginTrace("LinearAssetUrl:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(obj);
            }
        }

        @Override
        @Nonnull
        public LinearAssetUrl parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The tree path uses its own trace name so the two parse routes can be told apart.
            Object obj = proxy.beginTrace("LinearAssetUrl:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(obj);
            }
        }
    }
}
