/*
 * Holds the track group id of one audio track as an Optional and reads it from JSON, either from a
 * streaming JsonParser or from a JsonNode tree. Both Parser paths fill a mutable Builder, pick out
 * only the trackGroupId field and build once at the end. Any other field is passed over, and a
 * field that fails with JsonContractException is reported through ServiceTypesProxy instead of
 * stopping the parse. Each public parse call is wrapped in a begin/end trace.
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

/**
 * The audio track information
 */
public class AudioTrackInfo {

    /**
     * The track group Id that this audio track belongs to
     */
    public final Optional<String> trackGroupId;

    /**
     * A missing trackGroupId and a JSON null both arrive here as null and become absent, so {} and
     * {"trackGroupId":null} build equal objects.
     */
    private AudioTrackInfo(@Nonnull final Builder builder) {
        this.trackGroupId = Optional.fromNullable(builder.trackGroupId);
    }

    /**
     * Equality and the hash code rest on trackGroupId alone, so two instances with absent ids are
     * equal and hash alike.
     */
    @Override
    public boolean equals(@Nullable final Object o) {
         if (o == this) {
            return true;
        }
        if (!(o instanceof AudioTrackInfo)) {
            return false;
        }
        AudioTrackInfo that = (AudioTrackInfo)o;
        return (
            Objects.equal(this.trackGroupId, that.trackGroupId)
        );
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                this.trackGroupId
        );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("trackGroupId", this.trackGroupId)
                .toString();
    }

    /**
     * Mutable holder that the parsers write into, not for sharing across threads. build reads the
     * field at call time, so setting it afterwards does not change instances already built.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public String trackGroupId;

        @Nonnull
        public AudioTrackInfo build() {
            return new AudioTrackInfo(this);
        }
    }

    /**
     * Parser for AudioTrackInfo.
     */
    public static class Parser extends JacksonJsonParserBase<AudioTrackInfo> {

        /**
         * Shared StringParser instance, used by both parse paths for trackGroupId.
         */
        private final SimpleParsers.StringParser mStringParser  = SimpleParsers.StringParser.INSTANCE;

        public Parser(final @Nonnull ObjectMapper mapper) {
            super(mapper);
        }
        /**
         * Streaming path: the parser must already be on the object's START_OBJECT token, and the
         * loop runs until isInsideObject returns false for a token.
         */
        @SuppressWarnings("unused")
        @Nonnull
        private AudioTrackInfo parseInternal(@Nonnull final JsonParser p)
                throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
            for (JsonToken token = p.nextToken(); JsonValidator.isInsideObject(token); token = p.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = p.getCurrentName();
                // Steps from the field name onto its value, so the null check and the StringParser
                // both see the value token.
                p.nextToken();
                JsonToken fieldToken = p.getCurrentToken();
                try {
                    switch (fieldName) {
                    case "trackGroupId":
                        // If trackGroupId appears twice, the later value replaces the earlier one.
                        builder.trackGroupId = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                        break;
                    default:
                        // Skips the nested object or array of an unknown field in one step, so
                        // inner names, even a nested trackGroupId, are not read as this object's
                        // fields.
                        p.skipChildren();
                        break;
                    }
                } catch (final JsonContractException e) {
                    // After a failed value, the parser is moved past it if it still sits on a
                    // container start. The error is then logged and parsing goes on, leaving
                    // trackGroupId as it was before.
                    p.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing AudioTrackInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
        @SuppressWarnings("unused")
        @Nonnull
        private AudioTrackInfo parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // A node that is not an object is rejected before any field is read; in this tree
            // path, unknown fields are simply not matched by the switch and need no skipping.
            JsonParsingUtils.throwIfNotObject(node, "AudioTrackInfo");
            Builder builder = new Builder();
            for (Iterator<String> iter = node.fieldNames(); iter.hasNext();) {
                String fieldName = iter.next();
                JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "trackGroupId":
                            builder.trackGroupId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The failure is logged and the loop moves to the next name; the field stays
                    // null and the result is still built.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing AudioTrackInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
        /**
         * Performs validation and constructs an instance of AudioTrackInfo from the passed in parser.
         *
         * @param p
         *            the JsonParser from which to de-serialize an AudioTrackInfo
         * @return the newly built AudioTrackInfo instance de-serialized from the passed in
         *         parser
         */
        @Override
        @Nonnull
        public AudioTrackInfo parse(@Nonnull final JsonParser p)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy r = ServiceTypesProxy.getInstance();
            // The trace is closed in finally, so it ends even when parsing throws.
            final Object requestHandle = r.beginTrace("AudioTrackInfo:Parse");
            try {
                return parseInternal(p);
            } finally {
                r.endTrace(requestHandle);
            }
        }
        /**
         * Performs validation and constructs an instance of AudioTrackInfo from the passed in
         * JsonNode.
         *
         * @param node
         *            the JsonNode from which to de-serialize an AudioTrackInfo
         * @return the newly built AudioTrackInfo instance de-serialized from the passed in
         *         JsonNode
         */
        @Override
        @Nonnull
        public AudioTrackInfo parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy r = ServiceTypesProxy.getInstance();
            // Tree parsing records under its own trace name, apart from the streaming path.
            final Object requestHandle = r.beginTrace("AudioTrackInfo:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                r.endTrace(requestHandle);
            }
        }

    }

}
