/*
 * Parses a JSON object whose one recognised entry, "trickplayUrlsCdnSets", is a list of
 * TrickplayUrlsCdnSet objects, into an immutable value holding an
 * Optional<ImmutableList<TrickplayUrlsCdnSet>>. A ListParser built around a
 * TrickplayUrlsCdnSet.Parser reads the list; both are created once in the constructor and shared
 * by the streaming and tree paths. Unknown keys are skipped and JSON null leaves the list absent.
 * A JsonContractException from the list parse is reported through ServiceTypesProxy rather than
 * thrown.
 */
package com.amazon.atvplaybackresource;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class TrickplayUrls {
    /**
     * Absent when the key is missing, JSON null or its list failed to parse; a present list is
     * whatever ListParser returned for the array.
     */
    public final Optional<ImmutableList<TrickplayUrlsCdnSet>> trickplayUrlsCdnSets;

    private TrickplayUrls(final Builder builder) {
        trickplayUrlsCdnSets = Optional.fromNullable(builder.trickplayUrlsCdnSets);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof TrickplayUrls)) {
            return false;
        }
        final TrickplayUrls other = (TrickplayUrls) obj;
        // Equality compares the Optional-wrapped lists, so it depends on element order and on
        // TrickplayUrlsCdnSet.equals.
        return Objects.equal(trickplayUrlsCdnSets, other.trickplayUrlsCdnSets);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(trickplayUrlsCdnSets);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("trickplayUrlsCdnSets", trickplayUrlsCdnSets)
                .toString();
    }

    /**
     * Builder for TrickplayUrls.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Gets the parser's ImmutableList directly; build() wraps that same reference in an
         * Optional.
         */
        public ImmutableList<TrickplayUrlsCdnSet> trickplayUrlsCdnSets;

        public TrickplayUrls build() {
            return new TrickplayUrls(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<TrickplayUrls> {
        private final ListParser<TrickplayUrlsCdnSet> mTrickplayUrlsCdnSetsParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // Element parsing is delegated: ListParser.newParser receives a
            // TrickplayUrlsCdnSet.Parser created from the same ObjectMapper.
            this.mTrickplayUrlsCdnSetsParser = ListParser.newParser(new TrickplayUrlsCdnSet.Parser(objectMapper));
        }

        /**
         * Streaming entry point: the parser must already be on START_OBJECT, and the loop acts
         * only on FIELD_NAME tokens and runs until isInsideObject rejects a token.
         */
        @Nonnull
        private TrickplayUrls parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final TrickplayUrls.Builder builder = new TrickplayUrls.Builder();
            /* START_OBJECT */
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Move onto the value; for a well-formed entry this is the array's START_ARRAY
                    // token, which ListParser is then handed.
                    parser.nextToken();
                    currentToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "trickplayUrlsCdnSets": {
                                // Example: {"trickplayUrlsCdnSets":[...],"other":{"a":1}} hands
                                // the array to ListParser, skips "other" and builds a present
                                // list, while {"trickplayUrlsCdnSets":null} builds absent.
                                builder.trickplayUrlsCdnSets = (currentToken == JsonToken.VALUE_NULL) ? null : mTrickplayUrlsCdnSetsParser.parse(parser);
                                break;
                            }
                            default: {
                                // Skipping an unknown object or array value keeps its inner
                                // tokens, including its closing token, away from the field loop.
                                parser.skipChildren();
                            }
                        }
                    } catch (final JsonContractException jce) {
                        // If the list parse fails, the field keeps its earlier value, normally
                        // null, and skipChildren runs before parsing resumes.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce,
                                fieldName + " failed to parse when parsing TrickplayUrls so we may drop this from the response (if field was required). " +
                                        "Will try to continue parsing.");
                    }
                }
            }
            return builder.build();
        }

        /**
         * Tree variant: it rejects a non-object node first, then visits each key, reading only
         * "trickplayUrlsCdnSets" and dropping the others.
         */
        @Nonnull
        private TrickplayUrls parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "TrickplayUrls");

            final TrickplayUrls.Builder builder = new TrickplayUrls.Builder();
            JsonNode childNode;
            final Iterator<String> it = node.fieldNames();
            while (it.hasNext()) {
                final String key = it.next();
                childNode = node.get(key);
                try {
                    switch (key) {
                        case "trickplayUrlsCdnSets": {
                            // The whole child node goes to ListParser's tree parse; JSON null
                            // skips the call and leaves null.
                            builder.trickplayUrlsCdnSets = (childNode.isNull()) ? null : mTrickplayUrlsCdnSetsParser.parse(childNode);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                } catch (final JsonContractException jce) {
                    // The failure is reported and the loop moves to the next key; nothing needs
                    // skipping on a tree.
                    ServiceTypesProxy.getInstance().exception(jce,
                            key + " failed to parse when parsing TrickplayUrls so we may drop this from the response (if field was required). " +
                                    "Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        @Override
        public TrickplayUrls parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The span opens before parsing and closes in finally, so it ends even when a nested
            // parse throws.
            final Object traceToken = serviceTypesProxy.beginTrace("TrickplayUrls:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        @Nonnull
        @Override
        public TrickplayUrls parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Tree input gets its own "ParseTree" span with the same bracketing.
            final Object traceToken = serviceTypesProxy.beginTrace("TrickplayUrls:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }
    }
}
