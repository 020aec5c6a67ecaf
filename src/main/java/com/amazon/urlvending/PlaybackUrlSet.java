/*
 * Models one set of playback URLs as three optional parts (primary URLs, a string-keyed failover
 * map and a set id) and builds it from JSON. The nested Parser reads either a streaming JsonParser
 * or a JsonNode tree, fills a mutable Builder one field at a time, then calls build, which wraps
 * each builder value in an Optional. Both paths treat fields alike: known keys go to the Urls,
 * failover-map or string parser, and explicit nulls and unknown keys leave a field absent. A
 * JsonContractException on one field is reported through ServiceTypesProxy, and parsing carries on
 * with the next key.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * The URLs for playback, together with the available failover URLs.
 */
public class PlaybackUrlSet {

    /**
     * Absent when "urls" is missing, is JSON null, or throws a JsonContractException while
     * parsing; failover and urlSetId follow the same rule for their own keys.
     */
    public final Optional<Urls> urls;

    public final Optional<ImmutableMap<String, Failover>> failover;

    public final Optional<String> urlSetId;

    /**
     * Reads the builder's fields once, so reassigning them after build does not change this
     * object; each null field becomes Optional.absent().
     */
    private PlaybackUrlSet(Builder builder) {
        this.urls = Optional.fromNullable(builder.urls);
        this.failover = Optional.fromNullable(builder.failover);
        this.urlSetId = Optional.fromNullable(builder.urlSetId);
    }

    /**
     * Value equality over all three Optionals, so a set whose field was null in the JSON equals
     * one whose field was omitted.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof PlaybackUrlSet)) {
            return false;
        }

        PlaybackUrlSet rhs = (PlaybackUrlSet) obj;
        return Objects.equal(urls, rhs.urls)
            && Objects.equal(failover, rhs.failover)
            && Objects.equal(urlSetId, rhs.urlSetId)
            ;
    }

    /**
     * Hashes the same three fields that equals compares, so equal objects get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(urls, failover, urlSetId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("urls", urls)
            .add("failover", failover)
            .add("urlSetId", urlSetId)
            .toString();
    }

    /**
     * Builder class for iterative construction of 'PlaybackUrlSet's
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {

        /**
         * The primary URLs.
         */
        public Urls urls;

        /**
         * A map of failover locations, keyed by string.
         */
        public ImmutableMap<String, Failover> failover;

        /**
         * The id of this url set.
         */
        public String urlSetId;

        /**
         * Default constructor
         */
        public Builder() {
        }

        /**
         * Creates a {@link PlaybackUrlSet}
         * @return an immutable {@link PlaybackUrlSet} object
         */
        public PlaybackUrlSet build() {
            // Each call creates a new instance from the builder's current values, so one builder
            // can produce several objects.
            return new PlaybackUrlSet(this);
        }

    }

    /**
     * Parser class for producing {@code PlaybackUrlSet} objects from {@code JsonParser}
     * or {@code JsonNode} objects.
     */
    public static class Parser extends JacksonJsonParserBase<PlaybackUrlSet> {

        /**
         * Keys are read as plain strings and values by a Failover.Parser made with the same
         * mapper.
         */
        private final MapParser<String, Failover> mFailoverMapParser;
        private final Urls.Parser mUrlsParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Creates every sub-parser once from the given mapper, so a single Parser can be reused
         * for each PlaybackUrlSet it reads.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);

            mFailoverMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new Failover.Parser(mapper));
            mUrlsParser = new Urls.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private PlaybackUrlSet parseInternal(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Expects the parser to be positioned on the object's START_OBJECT token before any
            // field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken nextToken = parser.nextToken();
            // Each pass handles one key and its value; the loop stops once isInsideObject rejects
            // the current token.
            while(JsonValidator.isInsideObject(nextToken)) {
                if(nextToken == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    // Moves from the FIELD_NAME to the value's first token, which is where the
                    // null check and each sub-parser expect to start.
                    parser.nextToken();
                    JsonToken currentToken = parser.getCurrentToken();

                    try {
                        switch (fieldName) {
                            case "urls":
                                // An explicit JSON null sets the builder field to null without
                                // calling the sub-parser, which gives the same absent result as an
                                // omitted key. A repeated key overwrites the earlier value, so the
                                // last one wins.
                                builder.urls = currentToken == JsonToken.VALUE_NULL ? null : mUrlsParser.parse(parser);
                                break;
                            case "failover":
                                builder.failover = currentToken == JsonToken.VALUE_NULL ? null : mFailoverMapParser.parse(parser);
                                break;
                            case "urlSetId":
                                builder.urlSetId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            default:
                                // Unknown keys are passed over: for an object or array value
                                // skipChildren jumps to its closing token, and for a scalar it
                                // does nothing. For example, "extra": {"a": 1} is skipped whole
                                // and the next advance lands on the following key.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException jsonContractException) {
                        // Skips what remains of the failing value if the parser still sits on its
                        // opening token. It then logs the field name and continues, so only that
                        // field ends up absent and the others are kept.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jsonContractException, fieldName
                            + " failed to parse when parsing PlaybackUrlSet so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // Relies on every branch leaving the parser on the value's last token, so this
                // advance reaches the next FIELD_NAME or the end of the object.
                nextToken = parser.nextToken();
            }

            return builder.build();
        }

        @Nonnull
        private PlaybackUrlSet parseInternal(@Nonnull final JsonNode root)
            throws IOException, JsonContractException {
            // Rejects a non-object root before a builder is created or any field is read.
            JsonParsingUtils.throwIfNotObject(root, "PlaybackUrlSet");

            Builder builder = new Builder();
            // Walks the keys in the tree's order. Unknown keys fall to default and need no
            // skipping, because the tree is already fully read.
            Iterator<String> fieldNameIterator = root.fieldNames();
            while(fieldNameIterator.hasNext()) {
                String fieldName = fieldNameIterator.next();
                JsonNode node = root.get(fieldName);

                try {
                    switch (fieldName) {
                        case "urls":
                            // Same null rule as the streaming path: {"urls": null, "urlSetId":
                            // "a"} yields urls absent and urlSetId Optional.of("a").
                            builder.urls = node.isNull() ? null : mUrlsParser.parse(node);
                            break;
                        case "failover":
                            builder.failover = node.isNull() ? null : mFailoverMapParser.parse(node);
                            break;
                        case "urlSetId":
                            builder.urlSetId = node.isNull() ? null : mStringParser.parse(node);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException jsonContractException) {
                    // Only JsonContractException is caught per field; an IOException from a
                    // sub-parser still ends the whole parse.
                    ServiceTypesProxy.getInstance().exception(jsonContractException, fieldName
                        + " failed to parse when parsing PlaybackUrlSet so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public PlaybackUrlSet parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy telemetry = ServiceTypesProxy.getInstance();
            // The finally block closes this trace whether parseInternal returns or throws.
            final Object timerToken = telemetry.beginTrace("PlaybackUrlSet:Parse");

            try {
                return parseInternal(parser);
            } finally {
                telemetry.endTrace(timerToken);
            }
        }

        @Override
        @Nonnull
        public PlaybackUrlSet parse(@Nonnull final JsonNode root)
            throws IOException, JsonContractException {
            final ServiceTypesProxy telemetry = ServiceTypesProxy.getInstance();
            // Named "ParseTree" so tree parses are timed apart from streaming ones.
            final Object timerToken = telemetry.beginTrace("PlaybackUrlSet:ParseTree");

            try {
                return parseInternal(root);
            } finally {
                telemetry.endTrace(timerToken);
            }
        }
    }
}
