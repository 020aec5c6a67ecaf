/*
 * Parses a JSON object with optional string entries "url" and "resolution" into an immutable value
 * with two Optional<String> fields. Parser supports streaming and tree input, fills a Builder key
 * by key with SimpleParsers.StringParser and drops unknown keys. On a JsonContractException for
 * one key it reports it through ServiceTypesProxy and keeps going, so the other key can still be
 * set. Each public parse call runs inside a trace span.
 */
package com.amazon.atvplaybackresource;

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

public class TrickplayUrlInfo {
    /**
     * Absent when "url" is missing, JSON null or failed to parse; url and resolution are set
     * independently, so either may be present without the other.
     */
    public final Optional<String> url;
    public final Optional<String> resolution;

    private TrickplayUrlInfo(final Builder builder) {
        url = Optional.fromNullable(builder.url);
        resolution = Optional.fromNullable(builder.resolution);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof TrickplayUrlInfo)) {
            return false;
        }
        final TrickplayUrlInfo other = (TrickplayUrlInfo) obj;
        // Both fields take part in equality and hashing, so results differ whenever either string,
        // or whether it is present, differs.
        return Objects.equal(url, other.url)
                && Objects.equal(resolution, other.resolution);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(url, resolution);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("url", url)
                .add("resolution", resolution)
                .toString();
    }

    /**
     * Builder for TrickplayUrlInfo.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Left null unless the parser sees a non-null value for the key; build() turns null into
         * absent.
         */
        public String url;
        public String resolution;

        public TrickplayUrlInfo build() {
            return new TrickplayUrlInfo(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<TrickplayUrlInfo> {
        /**
         * Both parser fields point at the same StringParser.INSTANCE and differ only by name.
         */
        private final SimpleParsers.StringParser murlParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mresolutionParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Requires the current token to be START_OBJECT, which checkEqual tests before any field
         * is read; the if below passes over tokens other than FIELD_NAME.
         */
        @Nonnull
        private TrickplayUrlInfo parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final TrickplayUrlInfo.Builder builder = new TrickplayUrlInfo.Builder();
            /* START_OBJECT */
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Advance to the value so currentToken can be tested for VALUE_NULL before the
                    // string parser is called.
                    parser.nextToken();
                    currentToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "url": {
                                // Example: {"url":"a","resolution":null,"w":5} sets url to "a",
                                // leaves resolution null and skips w, so the result has url
                                // present and resolution absent. A later duplicate "url" would
                                // replace "a".
                                builder.url = (currentToken == JsonToken.VALUE_NULL) ? null : murlParser.parse(parser);
                                break;
                            }
                            case "resolution": {
                                builder.resolution = (currentToken == JsonToken.VALUE_NULL) ? null : mresolutionParser.parse(parser);
                                break;
                            }
                            default: {
                                // For the scalar 5 in that example skipChildren does nothing and
                                // the loop's nextToken moves on; for an object or array value it
                                // jumps to that value's closing token.
                                parser.skipChildren();
                            }
                        }
                    } catch (final JsonContractException jce) {
                        // After a failed key the builder keeps its prior value for that field, and
                        // parsing resumes with the next token.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce,
                                fieldName + " failed to parse when parsing TrickplayUrlInfo so we may drop this from the response (if field was required). " +
                                        "Will try to continue parsing.");
                    }
                }
            }
            return builder.build();
        }

        /**
         * Tree variant: throwIfNotObject rejects non-object input up front, each key from
         * fieldNames() is looked up with get(key), and unknown keys hit default and are ignored.
         */
        @Nonnull
        private TrickplayUrlInfo parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "TrickplayUrlInfo");

            final TrickplayUrlInfo.Builder builder = new TrickplayUrlInfo.Builder();
            JsonNode childNode;
            final Iterator<String> it = node.fieldNames();
            while (it.hasNext()) {
                final String key = it.next();
                childNode = node.get(key);
                try {
                    switch (key) {
                        case "url": {
                            // As in the streaming path, JSON null leaves the field null instead of
                            // calling the string parser.
                            builder.url = (childNode.isNull()) ? null : murlParser.parse(childNode);
                            break;
                        }
                        case "resolution": {
                            builder.resolution = (childNode.isNull()) ? null : mresolutionParser.parse(childNode);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                } catch (final JsonContractException jce) {
                    // The failure is reported and the iterator moves to the next key, so no token
                    // skipping is needed.
                    ServiceTypesProxy.getInstance().exception(jce,
                            key + " failed to parse when parsing TrickplayUrlInfo so we may drop this from the response (if field was required). " +
                                    "Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        @Override
        public TrickplayUrlInfo parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // endTrace in finally closes the "Parse" span even if parseInternal throws.
            final Object traceToken = serviceTypesProxy.beginTrace("TrickplayUrlInfo:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        @Nonnull
        @Override
        public TrickplayUrlInfo parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Tree input gets the same bracketing under the "ParseTree" label.
            final Object traceToken = serviceTypesProxy.beginTrace("TrickplayUrlInfo:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }
    }
}
