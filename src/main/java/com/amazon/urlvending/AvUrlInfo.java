/*
 * Holds the optional string attributes of one audio/video URL entry: origin, audio and video
 * quality, bitrate, url and cacheKey, read from JSON by the nested Parser into a Builder and
 * frozen into this immutable value. Parser reads either a streaming JsonParser on an object's
 * START_OBJECT token or a JsonNode tree, matches six keys, turns explicit JSON null into an absent
 * value, ignores unknown keys, and logs a key that throws JsonContractException before continuing.
 * Its three parser fields all hold the same StringParser singleton, so every key is parsed the
 * same way. Public parse calls run inside a ServiceTypesProxy trace.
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
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

public class AvUrlInfo {
    public final Optional<String> origin;
    /**
     * Stored as plain strings like videoQuality; no check against any fixed set of quality values
     * happens here.
     */
    public final Optional<String> audioQuality;
    /**
     * Kept as a string, so callers must convert it themselves before any numeric use.
     */
    public final Optional<String> bitrate;
    public final Optional<String> url;
    public final Optional<String> videoQuality;
    public final Optional<String> cacheKey;
    
    /**
     * Each unset builder field becomes Optional.absent(), so an empty Builder produces an instance
     * with all six fields absent.
     */
    private AvUrlInfo(final Builder builder) {
        this.origin = Optional.fromNullable(builder.origin);
        this.audioQuality = Optional.fromNullable(builder.audioQuality);
        this.bitrate = Optional.fromNullable(builder.bitrate);
        this.url = Optional.fromNullable(builder.url);
        this.videoQuality = Optional.fromNullable(builder.videoQuality);
        this.cacheKey = Optional.fromNullable(builder.cacheKey);
    }
    
    @Override
    public boolean equals(@Nullable final Object obj) {
        // Identity short-circuits the field comparisons.
        if (obj == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false.
        if (!(obj instanceof AvUrlInfo)) {
            return false;
        }


        final AvUrlInfo other = (AvUrlInfo)obj;
        // Two entries with the same url but different cacheKey or bitrate are not equal, since all
        // six fields take part.
        return Objects.equal(this.origin, other.origin)
            && Objects.equal(this.audioQuality, other.audioQuality)
            && Objects.equal(this.bitrate, other.bitrate)
            && Objects.equal(this.url, other.url)
            && Objects.equal(this.videoQuality, other.videoQuality)
            && Objects.equal(this.cacheKey, other.cacheKey);
        
    }
    
    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, keeping hash codes consistent with equality.
        return Objects.hashCode(this.origin, this.audioQuality, this.bitrate, this.url, this.videoQuality, this.cacheKey);
    }
    
    @Override
    public String toString() {
        // Prints each Optional wrapper, so an absent field shows as Optional.absent().
        return MoreObjects.toStringHelper(this).
            add("origin", this.origin).
            add("audioQuality", this.audioQuality).
            add("bitrate", this.bitrate).
            add("url", this.url).
            add("videoQuality", this.videoQuality).
            add("cacheKey", this.cacheKey).
            toString();
    }
    
    /**
     * Fields start null; build wraps their current values, so changing the builder afterwards
     * leaves built instances unchanged.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public String origin;
        public String audioQuality;
        public String bitrate;
        public String url;
        public String videoQuality;
        public String cacheKey;
        
        public AvUrlInfo build() {
            return new AvUrlInfo(this);
        }
    }
    
    public static class Parser extends JacksonJsonParserBase<AvUrlInfo> {
        
        
        /**
         * The three string parser fields are assigned the same INSTANCE in the constructor, so the
         * separate names give no different parsing behaviour.
         */
        private final SimpleParsers.StringParser mStringParser;
        private final SimpleParsers.StringParser mAudioFormatParser;
        private final SimpleParsers.StringParser mVideoQualityParser;
        
        /**
         * Create a new parser.
         * 
         * @param objectMapper An object mapper with any necessary customization applied.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mAudioFormatParser = SimpleParsers.StringParser.INSTANCE;
            this.mVideoQualityParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        @Nonnull
        private AvUrlInfo parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // A new builder per call keeps the Parser stateless between parses.
            final Builder builder = new Builder();
            
            // Precondition: the caller must have advanced the stream onto this object's
            // START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            
            // One token per pass; values are consumed by the string parser or skipChildren before
            // the next advance, so the loop stays at this object's level until isInsideObject
            // rejects the token.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Tokens that are not field names are stepped over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves onto the value so the null test and string parser read the value token.
                parser.nextToken();
                final JsonToken fieldValue = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "origin":
                            builder.origin = fieldValue == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "audioQuality":
                            // audioQuality goes through mAudioFormatParser, which is the same
                            // StringParser as for the other keys.
                            builder.audioQuality = fieldValue == JsonToken.VALUE_NULL ? null : mAudioFormatParser.parse(parser);
                            break;
                        case "bitrate":
                            // Example: {"bitrate": null} yields an absent bitrate, the same result
                            // as a missing key.
                            builder.bitrate = fieldValue == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "url":
                            builder.url = fieldValue == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "videoQuality":
                            builder.videoQuality = fieldValue == JsonToken.VALUE_NULL ? null : mVideoQualityParser.parse(parser);
                            break;
                        case "cacheKey":
                            builder.cacheKey = fieldValue == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        default:
                            // Passes over an unknown object or array value so its inner keys are
                            // not read as keys of this entry.
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // After a failure, moves past an object or array still under the parser; the
                    // field keeps its earlier value, null unless a duplicate key had set it.
                    parser.skipChildren();
                    // Logged with the key name and not rethrown, so one bad value, such as an
                    // object where url expects a string, leaves the other fields parsed.
                    ServiceTypesProxy.getInstance().exception(
                            e,
                            fieldName + " failed to parse when parsing AvUrlInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            // If a key appears twice, the last value that parsed successfully is kept.
            return builder.build();
        }
        
        @Nonnull
        private AvUrlInfo parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // A non-object node is rejected before any builder work.
            JsonParsingUtils.throwIfNotObject(node, "AvUrlInfo");
        
            final Builder builder = new Builder();
            
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // The name comes from the node's own keys, so get returns a node here.
                final JsonNode fieldValue = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "origin":
                            builder.origin = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        case "audioQuality":
                            builder.audioQuality = fieldValue.isNull() ? null : mAudioFormatParser.parse(fieldValue);
                            break;
                        case "bitrate":
                            builder.bitrate = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        case "url":
                            builder.url = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        case "videoQuality":
                            // As on the streaming path, videoQuality is parsed by the shared
                            // StringParser.
                            builder.videoQuality = fieldValue.isNull() ? null : mVideoQualityParser.parse(fieldValue);
                            break;
                        case "cacheKey":
                            builder.cacheKey = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        // Unknown keys are ignored; the tree needs no skipping.
                        default:
                    }
                } catch (JsonContractException e) {
                    // Reports the failure and moves on, without any stream repositioning.
                    ServiceTypesProxy.getInstance().exception(
                            e,
                            fieldName + " failed to parse when parsing AvUrlInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
        
        @Override
        @Nonnull
        public AvUrlInfo parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Ends the trace in finally so it closes whether parsing returns or throws.
            final Object handle = serviceTypesProxy.beginTrace("AvUrlInfo:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(handle);
            }
        }
        
        @Override
        @Nonnull
        public AvUrlInfo parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The ParseTree trace name keeps tree parses distinct from streaming parses.
            final Object handle = serviceTypesProxy.beginTrace("AvUrlInfo:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(handle);
            }
        }
    }
}
