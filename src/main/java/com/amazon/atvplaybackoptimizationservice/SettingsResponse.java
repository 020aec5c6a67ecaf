/*
 * Holds a settings response made of five optional parts and reads it from JSON. Those parts are a
 * nested callback, a settings id, a format version, nested caching data, and a binary
 * playbackSettings blob. The Parser delegates the two nested objects to Callback.Parser and
 * Caching.Parser, which are built with the same ObjectMapper. It reads the blob with BlobParser
 * and the strings with StringParser. Parsing works on either a token stream or a JsonNode tree.
 * Unlike the request types, no field is required: every field may be missing, null or unparseable,
 * and still the builder turns each null into Optional.absent. Each public parse runs inside a
 * trace that is ended in a finally block.
 */
package com.amazon.atvplaybackoptimizationservice;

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
import java.nio.ByteBuffer;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class SettingsResponse {

    public final Optional<Callback> callback;
    public final Optional<String> settingsId;
    public final Optional<String> formatVersion;
    public final Optional<Caching> caching;
    public final Optional<ByteBuffer> playbackSettings;

    /**
     * Optional.fromNullable turns every unset builder field into absent, so this constructor never
     * rejects a builder. For example, an empty JSON object yields five absent fields.
     */
    private SettingsResponse(@Nonnull final SettingsResponse.Builder builder) {
        callback = Optional.fromNullable(builder.callback);
        settingsId = Optional.fromNullable(builder.settingsId);
        formatVersion = Optional.fromNullable(builder.formatVersion);
        caching = Optional.fromNullable(builder.caching);
        playbackSettings = Optional.fromNullable(builder.playbackSettings);
    }

    /**
     * Compares all five Optionals by value. For playbackSettings, ByteBuffer equality looks only
     * at the bytes between position and limit. Two responses holding the same bytes at different
     * buffer positions are therefore not equal.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof SettingsResponse)) {
            return false;
        }

        final SettingsResponse casted = (SettingsResponse) other;
        return Objects.equal(callback, casted.callback)
                && Objects.equal(settingsId, casted.settingsId)
                && Objects.equal(formatVersion, casted.formatVersion)
                && Objects.equal(caching, casted.caching)
                && Objects.equal(playbackSettings, casted.playbackSettings);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(callback, settingsId, formatVersion, caching, playbackSettings);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("callback", callback)
                .add("settingsId", settingsId)
                .add("formatVersion", formatVersion)
                .add("caching", caching)
                .add("playbackSettings", playbackSettings)
                .toString();
    }

    /**
     * Mutable holder with public fields that the parsers assign directly. Nulls are allowed for
     * every field. One builder should be filled and built by a single thread.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public Callback callback;
        public String settingsId;
        public String formatVersion;
        public Caching caching;
        public ByteBuffer playbackSettings;

        @Nonnull
        public SettingsResponse build() {
            return new SettingsResponse(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<SettingsResponse> {

        private final Callback.Parser callbackParser;
        private final SimpleParsers.BlobParser blobParser;
        private final Caching.Parser cachingParser;
        private final SimpleParsers.StringParser stringParser;

        /**
         * The nested parsers are created once per Parser and reused for every callback and caching
         * value it reads. The simple parsers are shared singletons.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            callbackParser = new Callback.Parser(mapper);
            blobParser = SimpleParsers.BlobParser.INSTANCE;
            cachingParser = new Caching.Parser(mapper);
            stringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private SettingsResponse parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final SettingsResponse.Builder builder = new SettingsResponse.Builder();

            // The parser must already be on the object's opening token. Any other current token
            // fails this check before a field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken next = jp.nextToken();
            while (JsonValidator.isInsideObject(next)) {
                if (next == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();

                    // Moves from the field name to its value. The nested parsers are called with
                    // the stream positioned on the value, such as the start of the callback
                    // object.
                    jp.nextToken();
                    final JsonToken valueToken = jp.getCurrentToken();

                    try {
                        switch (fieldName) {
                        case "callback":
                            // A JSON null skips the nested parser and leaves callback absent.
                            // Otherwise Callback.Parser reads the whole nested value from the same
                            // stream.
                            builder.callback = valueToken == JsonToken.VALUE_NULL
                                    ? null
                                    : callbackParser.parse(jp);
                            break;
                        case "settingsId":
                            builder.settingsId = valueToken == JsonToken.VALUE_NULL ? null : stringParser.parse(jp);
                            break;
                        case "formatVersion":
                            builder.formatVersion = valueToken == JsonToken.VALUE_NULL ? null : stringParser.parse(jp);
                            break;
                        case "caching":
                            builder.caching = valueToken == JsonToken.VALUE_NULL
                                    ? null
                                    : cachingParser.parse(jp);
                            break;
                        case "playbackSettings":
                            // BlobParser turns the JSON value into a ByteBuffer. A JSON null
                            // yields an absent playbackSettings rather than an empty buffer.
                            builder.playbackSettings = valueToken == JsonToken.VALUE_NULL
                                    ? null
                                    : blobParser.parse(jp);
                            break;
                        default:
                            // Unknown keys are skipped whole. skipChildren passes a nested object
                            // or array so the loop resumes on the next key of this object.
                            jp.skipChildren();
                            break;
                        }
                    } catch (final JsonContractException ex) {
                        // After a failure, skipChildren moves past any container still open for
                        // this value. The field keeps whatever it held before, usually null, so it
                        // ends up absent instead of failing the response.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse "
                                + "when parsing SettingsResponse so we may drop this from the response (if field was required). "
                                + "Will try to continue parsing.");
                    }
                }

                // Reads the next key, or the object's end, which stops the loop.
                next = jp.nextToken();
            }



            // No null checks here, since every field is optional.
            return builder.build();
        }

        /**
         * Tree version with the same field rules. The node must be an object. Nested values are
         * handed to the nested parsers as JsonNode subtrees, and unknown keys are simply not read.
         */
        @Nonnull
        private SettingsResponse parseInternal(@Nonnull final JsonNode json)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(json, "SettingsResponse");
            final SettingsResponse.Builder builder = new SettingsResponse.Builder();

            Iterator<String> it = json.fieldNames();

            while (it.hasNext()) {
                final String fieldName = it.next();
                final JsonNode valueJson = json.get(fieldName);

                try {
                    switch (fieldName) {
                    case "callback":
                        builder.callback = valueJson.isNull() ? null : callbackParser.parse(valueJson);
                        break;
                    case "settingsId":
                        builder.settingsId = valueJson.isNull() ? null : stringParser.parse(valueJson);
                        break;
                    case "formatVersion":
                        builder.formatVersion = valueJson.isNull() ? null : stringParser.parse(valueJson);
                        break;
                    case "caching":
                        builder.caching = valueJson.isNull() ? null : cachingParser.parse(valueJson);
                        break;
                    case "playbackSettings":
                        builder.playbackSettings = valueJson.isNull() ? null : blobParser.parse(valueJson);
                        break;
                    default:
                        break;
                    }
                } catch (final JsonContractException ex) {
                    // The error is only reported. The field stays as it was, and the next key is
                    // processed.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse "
                            + "when parsing SettingsResponse so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }



            return builder.build();
        }

        /**
         * Ends the trace in finally, whether parsing returns or throws.
         */
        @Override
        @Nonnull
        public SettingsResponse parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();

            final Object trace = serviceTypesProxy.beginTrace("SettingsResponse:Parse");

            try {
                return parseInternal(jp);

            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        /**
         * Traces the tree path under its own name, ending in ParseTree, separate from the
         * streaming path.
         */
        @Override
        @Nonnull
        public SettingsResponse parse(@Nonnull final JsonNode json)
                throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();

            final Object trace = serviceTypesProxy.beginTrace("SettingsResponse:ParseTree");

            try {
                return parseInternal(json);

            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

    }
}
