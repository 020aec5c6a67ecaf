/*
 * Turns a JSON object carrying a playbackConfigurations map into an immutable response, from
 * either a streaming Jackson parser or a parsed JsonNode tree. Both public parse methods open a
 * trace, delegate to the matching private parseInternal, and close the trace in finally. Each
 * parseInternal fills a fresh Builder field by field, ignores unknown fields, reports a field
 * whose value breaks the JSON contract, and keeps going before building. The map is mandatory: a
 * response cannot be built if the key is absent, JSON null, or failed to parse.
 */
package com.amazon.atv.playbackauthority.service.model;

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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * The response containing playback configurations.
 *
 */
public class PlaybackConfigurationsResponse {

    /**
     * Playback configurations as a Map of configuration key to {@link PlaybackConfigurationValue}
     */
    public final ImmutableMap<String, PlaybackConfigurationValue> playbackConfigurations;

    private PlaybackConfigurationsResponse(final Builder builder) {
        // Preconditions.checkNotNull throws NullPointerException with this message when the
        // builder's map is null, so every instance holds a non-null map; the map is stored as
        // given, which is enough because an ImmutableMap cannot change.
        this.playbackConfigurations = Preconditions.checkNotNull(builder.playbackConfigurations,
                "Unexpected null field: playbackConfigurations");
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof PlaybackConfigurationsResponse)) {
            return false;
        }
        final PlaybackConfigurationsResponse that = (PlaybackConfigurationsResponse)other;
        // Guava ImmutableMap equality follows the Map contract, so two responses holding the same
        // entries are equal whatever order the keys were inserted in.
        return  Objects.equal(playbackConfigurations, that.playbackConfigurations);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode wraps the single argument in an array, giving 31 + map.hashCode(),
        // which stays consistent with equals.
        return Objects.hashCode(playbackConfigurations);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("playbackConfigurations", playbackConfigurations)
                .toString();
    }

    /**
     * Non-thread-safe builder, can be used once to create a single instance of the enclosing type
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {

        /**
         * Public so tests and the parser can set it directly; if it is left null, build() fails
         * with NullPointerException.
         */
        public ImmutableMap<String, PlaybackConfigurationValue> playbackConfigurations;

        public PlaybackConfigurationsResponse build() {
            return new PlaybackConfigurationsResponse(this);
        }
    }

    /**
     * Thread-safe deserializer that is capable of all of the parsing modes of the parent type
     */
    public static class Parser extends JacksonJsonParserBase<PlaybackConfigurationsResponse> {

        private final MapParser<String, PlaybackConfigurationValue> mPlaybackConfigurationResponseParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);

            // Pairs the shared string key parser with a value parser built from the same mapper;
            // the map parser is created once here and reused by every parse call.
            this.mPlaybackConfigurationResponseParser = MapParser
                    .newParser(SimpleParsers.StringParser.INSTANCE,
                            new PlaybackConfigurationValue.Parser(mapper));
        }

        @Nonnull
        private PlaybackConfigurationsResponse parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new PlaybackConfigurationsResponse.Builder();
            // Streaming mode requires the caller to have already advanced the parser onto the
            // object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Only FIELD_NAME tokens are acted on, and each value is fully consumed inside the
            // body, so the next nextToken lands on the following field name or on the end of the
            // object.
            for (JsonToken t = parser.nextToken(); JsonValidator.isInsideObject(t); t = parser.nextToken()) {
                if (t == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the field name onto its value so the value parser sees the
                    // value's first token as current.
                    parser.nextToken();
                    final JsonToken fieldValueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "playbackConfigurations":
                                // A JSON null stores null instead of failing here, leaving the
                                // required-field check after the loop to deal with it; a repeated
                                // key overwrites the earlier value.
                                builder.playbackConfigurations = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mPlaybackConfigurationResponseParser.parse(parser);
                                break;
                            default:
                                // Skips an unknown object or array value whole so its nested field
                                // names are not read as fields of this object; a scalar value is
                                // left as is.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // Moves past the rest of the failed value before reporting it so the loop
                        // can resume at the next field; the map stays at whatever it held before.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing PlaybackConfigurationsResponse so we may drop this from the response (if field was required). Will try " +
                                "to continue parsing.");
                    }
                }
            }

            // Runs only after every field has been read, so an absent key, a JSON null and a
            // failed parse all reach this required-field check ahead of the constructor's own null
            // check.
            JsonParsingUtils.checkNotNull(builder.playbackConfigurations, this, "playbackConfigurations");

            return builder.build();
        }

        @Nonnull
        private PlaybackConfigurationsResponse parseInternal(@Nonnull final JsonNode input) throws IOException, JsonContractException {
            // Tree mode checks up front that the node is an object before reading its field names.
            JsonParsingUtils.throwIfNotObject(input, "PlaybackConfigurationsResponse");
            final Builder builder = new PlaybackConfigurationsResponse.Builder();

            // Unlike streaming mode, unknown fields need no skipping: each field's subtree is
            // fetched by name and simply ignored when the name does not match.
            final Iterator<String> fieldNames = input.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode node = input.get(fieldName);
                try {
                    switch (fieldName) {
                        case "playbackConfigurations":
                            builder.playbackConfigurations = node.isNull() ? null : mPlaybackConfigurationResponseParser.parse(node);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // A failed field is reported and left unset; tree mode has no parser position
                    // to restore.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing PlaybackConfigurationsResponse so we may drop this from the response (if field was required). Will try " +
                            "to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.playbackConfigurations, this, "playbackConfigurations");

            return builder.build();
        }

        @Override
        @Nonnull
        public PlaybackConfigurationsResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy ms = ServiceTypesProxy.getInstance();
            // The trace is closed in finally so it ends even when parsing throws; the tree variant
            // below uses a separate ParseTree label.
            final Object trace = ms.beginTrace("PlaybackConfigurationsResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ms.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public PlaybackConfigurationsResponse parse(final @Nonnull JsonNode input) throws IOException, JsonContractException {
            final ServiceTypesProxy ms = ServiceTypesProxy.getInstance();
            final Object trace = ms.beginTrace("PlaybackConfigurationsResponse:ParseTree");
            try {
                return parseInternal(input);
            } finally {
                ms.endTrace(trace);
            }
        }
    }
}
