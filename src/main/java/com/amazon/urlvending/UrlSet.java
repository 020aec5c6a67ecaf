/*
 * Reads one JSON object into an immutable value of five Optional fields: rank, sessionId, an
 * Encode constant, a key-type string and a two-level map. The nested Parser fills a mutable
 * Builder one field at a time and then calls build, which wraps each value with
 * Optional.fromNullable, so a missing key or a JSON null becomes absent. There are two entry
 * points: one streams over a Jackson JsonParser and one walks a JsonNode tree. Each opens a trace,
 * delegates to the matching parseInternal and closes the trace. A field that throws
 * JsonContractException is reported and left unset, and reading carries on with the next field.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.Encode;
import com.amazon.urlvending.types.UrlSetsMapKey;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class UrlSet {

    /********** Begin fields section **********/
    public final Optional<String> rank;

    public final Optional<String> sessionId;

    public final Optional<Encode> encode;

    /**
     * Kept as a raw string; nothing here checks it against the UrlSetsMapKey constants used as
     * keys of urlsMap.
     */
    public final Optional<String> urlsMapKeyType;

    /**
     * Outer keys are UrlSetsMapKey constants and each value is a map from string to string; both
     * levels are Guava ImmutableMaps, so a built UrlSet cannot be changed through this field.
     */
    public final Optional<ImmutableMap<UrlSetsMapKey, ImmutableMap<String, String>>> urlsMap;
    /********** End fields section **********/

    private UrlSet(@Nonnull final Builder builder) {
        // Only Builder.build reaches this private constructor; a builder field left null, whether
        // never seen or set for a JSON null, becomes Optional.absent here.
        this.rank = Optional.fromNullable(builder.rank);
        this.sessionId = Optional.fromNullable(builder.sessionId);
        this.encode = Optional.fromNullable(builder.encode);
        this.urlsMapKeyType = Optional.fromNullable(builder.urlsMapKeyType);
        this.urlsMap = Optional.fromNullable(builder.urlsMap);

    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof UrlSet)) {
            return false;
        }

        final UrlSet other = (UrlSet)obj;
        // Compares the Optional wrappers, so absent equals absent and a present value matches only
        // an equal present value; the instanceof check also accepts subclasses.
        return     Objects.equal(this.rank, other.rank)
                && Objects.equal(this.sessionId, other.sessionId)
                && Objects.equal(this.encode, other.encode)
                && Objects.equal(this.urlsMapKeyType, other.urlsMapKeyType)
                && Objects.equal(this.urlsMap, other.urlsMap)
                ;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.rank,
                this.sessionId,
                this.encode,
                this.urlsMapKeyType,
                this.urlsMap);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("rank", rank)
                .add("sessionId", sessionId)
                .add("encode", encode)
                .add("urlsMapKeyType", urlsMapKeyType)
                .add("urlsMap", urlsMap)
                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String rank;
        public String sessionId;
        public Encode encode;
        public String urlsMapKeyType;
        public ImmutableMap<UrlSetsMapKey, ImmutableMap<String, String>> urlsMap;

        public UrlSet build() {
            return new UrlSet(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<UrlSet> {

        // Simple parsers
        private final EnumParser<Encode> mEncodeParser;
        private final MapParser<UrlSetsMapKey, ImmutableMap<String, String>> mUrlsMapParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

            // Simple parsers
            mEncodeParser = EnumParser.newParser(Encode.class);
            // Built once per Parser: EnumParser reads the outer keys and a nested MapParser of
            // string parsers reads each inner map, so one parse call consumes the whole urlsMap
            // value.
            mUrlsMapParser = MapParser.newParser(
                EnumParser.newParser(UrlSetsMapKey.class),
                MapParser.newParser(
                    SimpleParsers.StringParser.INSTANCE,
                    SimpleParsers.StringParser.INSTANCE));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private UrlSet parseInternal(@Nonnull final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the caller must leave the parser on this object's START_OBJECT token,
            // because checkEqual tests the current token before anything is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
            JsonToken token = p.nextToken();

            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = p.getCurrentName();

                    p.nextToken();
                    final JsonToken tokenAfterFieldName = p.getCurrentToken();

                    try {
                        switch (fieldName) {
                            case "rank":
                                // A JSON null is stored as null without calling the string parser.
                                // A repeated key overwrites the earlier value, so the last
                                // occurrence wins.
                                builder.rank = (tokenAfterFieldName == JsonToken.VALUE_NULL) ? null : mStringParser.parse(p);
                                break;
                            case "sessionId":
                                builder.sessionId = (tokenAfterFieldName == JsonToken.VALUE_NULL) ? null : mStringParser.parse(p);
                                break;
                            case "encode":
                                builder.encode = (tokenAfterFieldName == JsonToken.VALUE_NULL) ? null : mEncodeParser.parse(p);
                                break;
                            case "urlsMapKeyType":
                                builder.urlsMapKeyType = (tokenAfterFieldName == JsonToken.VALUE_NULL) ? null : mStringParser.parse(p);
                                break;
                            case "urlsMap":
                                builder.urlsMap = (tokenAfterFieldName == JsonToken.VALUE_NULL) ? null : mUrlsMapParser.parse(p);
                                break;
                            default:
                                // Unknown names are passed over. skipChildren jumps to the
                                // matching end token when the value is an object or array and does
                                // nothing for a scalar, so for "x":{"a":[1]} it moves from { to
                                // the matching }.
                                p.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // Skips whatever remains under the current token so that reading can
                        // resume. The builder field is not assigned, so it keeps any earlier
                        // value. Only JsonContractException is caught; IOException and
                        // JsonParseException still leave the method.
                        p.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing UrlSet " +
                                "so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // Steps past the last token of the value just handled; the loop stops once
                // isInsideObject rejects the token.
                token = p.nextToken();
            }
            return builder.build();
        }

        @Nonnull
        private UrlSet parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // The tree form checks the node kind instead of a token position. It needs no
            // skipping, because each field value is already a separate node.
            JsonParsingUtils.throwIfNotObject(node, "UrlSet");

            final Builder builder = new Builder();
            final Iterator<String> iter = node.fieldNames();
            while (iter.hasNext()) {
                final String fieldName = iter.next();
                final JsonNode jsonNode = node.get(fieldName);

                try {
                    // With no default branch, unknown names are ignored. Keys missing from the
                    // node are never visited, so their builder fields stay null and end up absent.
                    switch (fieldName) {
                        case "rank":
                            builder.rank = (jsonNode.isNull()) ? null : mStringParser.parse(jsonNode);
                            break;
                        case "sessionId":
                            builder.sessionId = (jsonNode.isNull()) ? null : mStringParser.parse(jsonNode);
                            break;
                        case "encode":
                            builder.encode = (jsonNode.isNull()) ? null : mEncodeParser.parse(jsonNode);
                            break;
                        case "urlsMapKeyType":
                            builder.urlsMapKeyType = (jsonNode.isNull()) ? null : mStringParser.parse(jsonNode);
                            break;
                        case "urlsMap":
                            builder.urlsMap = (jsonNode.isNull()) ? null : mUrlsMapParser.parse(jsonNode);
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing UrlSet " +
                            "so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        @Override
        public UrlSet parse(@Nonnull final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();

            // The trace name separates this streaming form from the tree form; the finally block
            // ends the trace even when parseInternal throws.
            final Object metric = proxy.beginTrace("UrlSet:Parse");
            try {
                return parseInternal(p);
            } finally {
                proxy.endTrace(metric);
            }
        }

        @Nonnull
        @Override
        public UrlSet parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();

            final Object metric = proxy.beginTrace("UrlSet:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(metric);
            }
        }
    }
}
