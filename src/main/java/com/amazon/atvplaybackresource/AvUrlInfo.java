package com.amazon.atvplaybackresource;

import com.amazon.atvplaybackdevice.types.AudioQuality;
import com.amazon.atvplaybackdevice.types.VideoQuality;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable description of one media URL parsed from a JSON object. Every field is optional and is
 * absent when its key is missing, null or fails to parse.
 */
public class AvUrlInfo {
    public final Optional<String> cacheKey;
    public final Optional<AudioQuality> audioQuality;
    /**
     * bitrate is held as a String, not a number, and is read with the string parser.
     */
    public final Optional<String> bitrate;
    public final Optional<String> url;
    public final Optional<String> origin;
    public final Optional<VideoQuality> videoQuality;

    /**
     * Values are wrapped once at construction, so changing the builder afterwards does not alter
     * an object already built.
     */
    private AvUrlInfo(@Nonnull final Builder builder) {
        cacheKey = Optional.fromNullable(builder.cacheKey);
        audioQuality = Optional.fromNullable(builder.audioQuality);
        bitrate = Optional.fromNullable(builder.bitrate);
        url = Optional.fromNullable(builder.url);
        origin = Optional.fromNullable(builder.origin);
        videoQuality = Optional.fromNullable(builder.videoQuality);
    }

    /**
     * AvUrlInfo specific comparison.  Checks all fields of the {@codeObject} and determines if they are equal.
     * @param object object to compare
     * @return true if this and {@code object} are equal, false otherwise
     */
    @Override
    public boolean equals(@Nullable final Object object) {
        boolean isEqual = false;

        _selectEquals: {
            // shortcut equality check
            if (object == this) {
                isEqual = true;
                break _selectEquals;
            }

            // class cast to allow comparison
            if (!(object instanceof AvUrlInfo)) {
                break _selectEquals;
            }

            final AvUrlInfo that = (AvUrlInfo) object;

            // Optional equality is by content, so absent matches absent and present values are
            // compared with their own equals.
            isEqual =
                    Objects.equal(cacheKey, that.cacheKey) &&
                    Objects.equal(audioQuality, that.audioQuality) &&
                    Objects.equal(bitrate, that.bitrate) &&
                    Objects.equal(url, that.url) &&
                    Objects.equal(origin, that.origin) &&
                    Objects.equal(videoQuality, that.videoQuality);
        }
        return isEqual;
    }

    /**
     * Generates a hash code based on the values of the fields in AvUrlInfo.
     * @return a hash code for this Info.
     */
    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, keeping hash codes consistent with
        // equality.
        return Objects.hashCode(
                cacheKey,
				audioQuality,
				bitrate,
				url,
				origin,
				videoQuality);
    }

    /**
     * Get a {@code String} representation of AvUrlInfo.
     * @return a string representation of AvUrlInfo
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("cacheKey", cacheKey)
                .add("audioQuality", audioQuality)
                .add("bitrate", bitrate)
                .add("url", url)
                .add("origin", origin)
                .add("videoQuality", videoQuality)
                .toString();
    }

    /** A Builder for AvUrlInfo */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        @Nullable public String cacheKey;
        @Nullable public AudioQuality audioQuality;
        @Nullable public String bitrate;
        @Nullable public String url;
        @Nullable public String origin;
        @Nullable public VideoQuality videoQuality;

        /**
         * Each call returns a new object from the builder's current fields, so the builder can be
         * reused.
         */
        @Nonnull
        public AvUrlInfo build() {
            return new AvUrlInfo(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<AvUrlInfo> {

        /**
         * The string parser fields below all hold the same shared INSTANCE, and the separate names
         * only mark which field each one reads.
         */
        private final EnumParser<VideoQuality> videoQualityParser = EnumParser.newParser(VideoQuality.class);
		private final SimpleParsers.StringParser cacheKeyParser = SimpleParsers.StringParser.INSTANCE;
		private final SimpleParsers.StringParser bitrateParser = SimpleParsers.StringParser.INSTANCE;
		private final SimpleParsers.StringParser urlParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;
		private final EnumParser<AudioQuality> audioQualityParser = EnumParser.newParser(AudioQuality.class);

        /**
         * Constructor for this Parser.
         * @param mapper to use when dealing with JSON parsing
         */
        public Parser (@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        /**
         * Truly parse the json (implementation)
         * @param parser the parser
         * @return The object that has been parsed.
         * @throws IOException Exception caused by stream problems
         * @throws JsonParseException Exception when the JSON is not well formated
         * @throws JsonContractException Exception when the JSON does not match the
         * class definition
         */
        @Nonnull
        private AvUrlInfo parseInternal (@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            // A new builder per call keeps values from one parsed object out of the next.
            final AvUrlInfo.Builder builder = new AvUrlInfo.Builder();

            /*
            * Verify we have an Object to parse
            */
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            /*
            * Get the next token
            */
            JsonToken token = parser.nextToken();

            /*
            * Parse all the fields in this Object (skip over them if they are not identified)
            */
            while (JsonValidator.isInsideObject(token)) {

                /*
                * All the fields of this class are represented by tokens as FIELD_NAME
                */
                if (token == JsonToken.FIELD_NAME) {

                    /*
                    * Extract the field name
                    */
                    final String fieldName = parser.getCurrentName();

                    /*
                    * Retrieve the next token and the corresponding value
                    */
                    parser.nextToken();
                    // The value token is current now. Testing it for VALUE_NULL first keeps the
                    // value parsers from ever seeing a null.
                    final JsonToken curToken = parser.getCurrentToken();

                    // One failing field never aborts the object. The exception is logged, that
                    // field keeps its previous builder value, and the loop moves on to the next
                    // token.
                    try {
                        // When a key appears twice in the stream, the later value overwrites the
                        // earlier one.
                        switch (fieldName) {
                            case "cacheKey":
                                // A JSON null becomes null in the builder and so an absent
                                // Optional, the same result as a missing key.
                                builder.cacheKey = curToken == JsonToken.VALUE_NULL ? null : cacheKeyParser.parse(parser);
                                break;
                            case "audioQuality":
                                // A value the enum parser rejects with JsonContractException is
                                // caught below and logged. audioQuality then stays absent unless
                                // an earlier duplicate key set it.
                                builder.audioQuality = curToken == JsonToken.VALUE_NULL ? null : audioQualityParser.parse(parser);
                                break;
							case "bitrate":
                                builder.bitrate = curToken == JsonToken.VALUE_NULL ? null : bitrateParser.parse(parser);
                                break;
							case "url":
                                builder.url = curToken == JsonToken.VALUE_NULL ? null : urlParser.parse(parser);
                                break;
                            case "origin":
                                builder.origin = curToken == JsonToken.VALUE_NULL ? null : stringParser.parse(parser);
                                break;
							case "videoQuality":
                                builder.videoQuality = curToken == JsonToken.VALUE_NULL ? null : videoQualityParser.parse(parser);
                                break;
                            // skipChildren steps over a nested object or array in full, so the
                            // next nextToken starts at the following field name.
                            default:
                                // Skip this field name - completely unknown and un-parsed
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e1) {
                        parser.skipChildren();
                        // Drop this field (either required [error: full object will be dropped] or optional)
                        ServiceTypesProxy.getInstance().exception(e1, fieldName + " failed to parse when parsing AvUrlInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                /*
                * Extract the next token
                */
                token = parser.nextToken();
            }

            /*
            * Construct the object based on the builder fields
            */
            return builder.build();
        }

        @Nonnull
        private AvUrlInfo parseInternal (@Nonnull final JsonNode node)
                throws IOException, JsonContractException {

            /*
            * Verify we have an Object to parse
            */
            JsonParsingUtils.throwIfNotObject(node, "AvUrlInfo");

            final AvUrlInfo.Builder builder = new AvUrlInfo.Builder();

            /*
            * Parse all the fields in this Object (skip over them if they are not identified)
            */
            final Iterator<String> fieldNameIterator = node.fieldNames();

            while (fieldNameIterator.hasNext()) {

                final String fieldName = fieldNameIterator.next();
                // child is the value of a name just returned by fieldNames, so it is present and
                // isNull only tests for a JSON null.
                final JsonNode child = node.get(fieldName);

                try {
                    switch (fieldName) {
                        case "cacheKey":
                            builder.cacheKey = child.isNull() ? null : cacheKeyParser.parse(child);
                            break;
                        case "audioQuality":
                            // Same rule as the stream form: a rejected enum value is logged below
                            // and the field stays absent.
                            builder.audioQuality = child.isNull() ? null : audioQualityParser.parse(child);
                            break;
                        case "bitrate":
                            builder.bitrate = child.isNull() ? null : bitrateParser.parse(child);
                            break;
                        case "url":
                            builder.url = child.isNull() ? null : urlParser.parse(child);
                            break;
                        case "origin":
                            builder.origin = child.isNull() ? null : stringParser.parse(child);
                            break;
                        case "videoQuality":
                            builder.videoQuality = child.isNull() ? null : videoQualityParser.parse(child);
                            break;
                        // Unknown keys need no skipping in the tree form, since the whole object
                        // is already read, so they are simply ignored.
                        default:
                    }
                } catch (final JsonContractException e) {
                    // Drop this field (either required [error: full object will be dropped] or optional)
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing AvUrlInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            /*
             * @return the object we parsed
             */
            return builder.build();
        }

        /**
         * Parse the json data using the Jackson library
         * @param parser the parser being used to parse this object
         * @return The object that has been parsed.
         * @throws IOException Exception caused by stream problems
         * @throws JsonParseException Exception when the JSON is not well formated
         * @throws JsonContractException Exception when the JSON does not match the class definition
         */
        @Override
        @Nonnull
        public AvUrlInfo parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceToken = proxy.beginTrace("AvUrlInfo:Parse");
            // The finally block runs endTrace even when parsing throws, so traces opened here are
            // always closed.
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        /**
         * Parse the json data using the Jackson library
         * @param node the node being used to parse this object
         * @return the object that has been parsed
         * @throws IOException Exception caused by stream problems
         * @throws JsonContractException Exception when the JSON does not match the class definition
         */
        @Override
        @Nonnull
        public AvUrlInfo parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceToken = proxy.beginTrace("AvUrlInfo:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceToken);
            }
        }
    }
}
