/*
 * Holds the six optional string attributes of one audio track, read from JSON by the nested
 * Parser, which fills a mutable Builder and then freezes it into this immutable value. Parser
 * accepts either a streaming JsonParser positioned on an object's opening brace or an
 * already-built JsonNode tree; both paths recognise the same six keys, turn an explicit JSON null
 * into an absent value, ignore unknown keys, and log a key whose value throws
 * JsonContractException, then go on to the next key. Each public parse call runs inside a trace
 * begun and ended on the ServiceTypesProxy singleton. Equality, hashing and toString cover the
 * same six fields.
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

public class AudioTrackMetadata {
    /**
     * Absent when the key is missing, holds JSON null, or failed to parse; callers cannot tell
     * these three cases apart from the value alone.
     */
    public final Optional<String> languageCode;
    public final Optional<String> trackGroupId;
    public final Optional<String> displayName;
    public final Optional<String> audioSubtype;
    /**
     * Kept as a string like every other field of this type, so any numeric meaning is left to the
     * code that reads it.
     */
    public final Optional<String> index;
    public final Optional<String> audioTrackId;
    
    private AudioTrackMetadata(final Builder builder) {
        // fromNullable maps each unset builder field to Optional.absent(), so an empty Builder
        // yields an instance whose fields are all absent rather than null.
        this.languageCode = Optional.fromNullable(builder.languageCode);
        this.trackGroupId = Optional.fromNullable(builder.trackGroupId);
        this.displayName = Optional.fromNullable(builder.displayName);
        this.audioSubtype = Optional.fromNullable(builder.audioSubtype);
        this.index = Optional.fromNullable(builder.index);
        this.audioTrackId = Optional.fromNullable(builder.audioTrackId);
    }
    
    @Override
    public boolean equals(@Nullable final Object obj) {
        // Identity short-circuits the six field comparisons.
        if (obj == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false without a separate null
        // check.
        if (!(obj instanceof AudioTrackMetadata)) {
            return false;
        }


        final AudioTrackMetadata other = (AudioTrackMetadata)obj;
        // Optional equality treats two absent fields as equal and compares present values by
        // String equality, so {"index":"1"} and {"index":"1"} parse to equal objects.
        return Objects.equal(this.languageCode, other.languageCode)
            && Objects.equal(this.trackGroupId, other.trackGroupId)
            && Objects.equal(this.displayName, other.displayName)
            && Objects.equal(this.audioSubtype, other.audioSubtype)
            && Objects.equal(this.index, other.index)
            && Objects.equal(this.audioTrackId, other.audioTrackId);
        
    }
    
    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, which keeps hash codes equal for equal
        // instances.
        return Objects.hashCode(this.languageCode, this.trackGroupId, this.displayName, this.audioSubtype, this.index, this.audioTrackId);
    }
    
    @Override
    public String toString() {
        // Prints the Optional wrappers themselves, so a missing field shows as Optional.absent()
        // rather than null.
        return MoreObjects.toStringHelper(this).
            add("languageCode", this.languageCode).
            add("trackGroupId", this.trackGroupId).
            add("displayName", this.displayName).
            add("audioSubtype", this.audioSubtype).
            add("index", this.index).
            add("audioTrackId", this.audioTrackId).
            toString();
    }
    
    /**
     * Fields start null and are read only when build runs; the strings are wrapped into new
     * Optionals then, so later changes to the builder leave already built instances unchanged.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public String languageCode;
        public String trackGroupId;
        public String displayName;
        public String audioSubtype;
        public String index;
        public String audioTrackId;
        
        public AudioTrackMetadata build() {
            return new AudioTrackMetadata(this);
        }
    }
    
    public static class Parser extends JacksonJsonParserBase<AudioTrackMetadata> {
        
        
        /**
         * One shared string parser instance serves all six keys.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        
        /**
         * Create a new parser.
         * 
         * @param objectMapper An object mapper with any necessary customization applied.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }
        
        @Nonnull
        private AudioTrackMetadata parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // A new builder per call keeps the Parser free of per-parse state, so one Parser
            // instance can be reused for successive parses.
            final Builder builder = new Builder();
            
            // Precondition: the caller must already have advanced the stream onto this object's
            // START_OBJECT token; the check runs before any token is consumed.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            
            // Each pass advances one token; nested values are consumed by the value parsers or
            // skipChildren before the next advance, so the loop stops at this object's level once
            // isInsideObject rejects the token.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Only a field name starts a key/value pair; any other token seen here is stepped
                // over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves onto the value so the null test and the string parser see the value token,
                // not the name.
                parser.nextToken();
                final JsonToken fieldValue = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "languageCode":
                            // Example: {"languageCode": null} leaves the builder field null and
                            // yields Optional.absent(), the same as if the key were missing.
                            builder.languageCode = fieldValue == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "trackGroupId":
                            builder.trackGroupId = fieldValue == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "displayName":
                            builder.displayName = fieldValue == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "audioSubtype":
                            builder.audioSubtype = fieldValue == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "index":
                            builder.index = fieldValue == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "audioTrackId":
                            builder.audioTrackId = fieldValue == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        default:
                            // Unknown key: skipChildren jumps past an object or array value so its
                            // inner keys are not read as keys of this object; for a scalar it does
                            // nothing and the next nextToken moves on.
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // Skips an object or array value the parser is still on, so a bad nested value
                    // does not leak its keys into this loop; the builder field keeps its earlier
                    // value, null unless a previous duplicate key set it.
                    parser.skipChildren();
                    // The failure is reported with the key name and not rethrown, so one bad field
                    // costs only that field, not the whole object.
                    ServiceTypesProxy.getInstance().exception(
                            e,
                            fieldName + " failed to parse when parsing AudioTrackMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            // With a duplicate key, the last value that parsed successfully wins because each case
            // overwrites the builder field.
            return builder.build();
        }
        
        @Nonnull
        private AudioTrackMetadata parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // The tree path rejects a non-object node before any builder work, where the streaming
            // path uses the START_OBJECT check instead.
            JsonParsingUtils.throwIfNotObject(node, "AudioTrackMetadata");
        
            final Builder builder = new Builder();
            
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // The name comes from this node's own field names, so get returns a node here and
                // fieldValue is not null.
                final JsonNode fieldValue = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "languageCode":
                            // isNull is true only for an explicit JSON null node, giving the same
                            // absent result as the streaming path.
                            builder.languageCode = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        case "trackGroupId":
                            builder.trackGroupId = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        case "displayName":
                            builder.displayName = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        case "audioSubtype":
                            builder.audioSubtype = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        case "index":
                            builder.index = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        case "audioTrackId":
                            builder.audioTrackId = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        // Unknown keys are ignored; unlike the streaming path nothing needs
                        // skipping because the tree is already fully read.
                        default:
                    }
                } catch (JsonContractException e) {
                    // Reports and moves to the next key; no skipChildren is needed since iteration
                    // over the tree does not depend on a stream position.
                    ServiceTypesProxy.getInstance().exception(
                            e,
                            fieldName + " failed to parse when parsing AudioTrackMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
        
        @Override
        @Nonnull
        public AudioTrackMetadata parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace handle is opened before parsing and closed in finally, so it is ended even
            // when parseInternal throws.
            final Object handle = serviceTypesProxy.beginTrace("AudioTrackMetadata:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(handle);
            }
        }
        
        @Override
        @Nonnull
        public AudioTrackMetadata parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // A separate trace name marks the tree path apart from the streaming path in trace
            // output.
            final Object handle = serviceTypesProxy.beginTrace("AudioTrackMetadata:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(handle);
            }
        }
    }
}
