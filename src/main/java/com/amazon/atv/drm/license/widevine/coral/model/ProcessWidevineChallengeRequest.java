/*
 * Holds an immutable request made of a challenge byte buffer, a device type identifier, a playback
 * configuration and an optional HDCP test key flag, and reads it from JSON. Each public parse
 * method opens a trace and delegates to a private parseInternal. That method fills a mutable
 * Builder field by field and checks the three required fields. It then calls build, whose
 * constructor repeats the null checks with Guava Preconditions and wraps the flag in an Optional.
 * A field whose value fails its own parser is reported through ServiceTypesProxy and left as it
 * was, and parsing continues with the next field.
 */
package com.amazon.atv.drm.license.widevine.coral.model;

import com.amazon.atv.playbackauthority.service.model.PlaybackConfiguration;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Instances come only from Builder.build because the constructor is private, and every field is
 * final once built.
 */
public class ProcessWidevineChallengeRequest {

    /**
     * ByteBuffer equality and hash code look only at the bytes between position and limit, so
     * moving this buffer's position changes the results of equals and hashCode for this request.
     */
    @Nonnull
    public final ByteBuffer challenge;

    @Nonnull
    public final PlaybackConfiguration playbackConfiguration;

    /**
     * Absent when the JSON omits the field, sets it to null, or gives a value that fails to parse;
     * the other three fields are never null after construction.
     */
    @Nonnull
    public final Optional<Boolean> includeHdcpTestKey;

    @Nonnull
    public final DeviceTypeIdentifier deviceTypeIdentifier;

    /**
     * Checks challenge, then deviceTypeIdentifier, then playbackConfiguration, and throws
     * NullPointerException with the named field for the first one still null; includeHdcpTestKey
     * is the only builder field allowed to be null.
     */
    private ProcessWidevineChallengeRequest(final Builder builder) {
        challenge = Preconditions.checkNotNull(
            builder.challenge,
            "Unexpected null field: challenge");
        deviceTypeIdentifier = Preconditions.checkNotNull(
            builder.deviceTypeIdentifier,
            "Unexpected null field: deviceTypeIdentifier");
        playbackConfiguration = Preconditions.checkNotNull(
            builder.playbackConfiguration,
            "Unexpected null field: playbackConfiguration");
        // A null flag becomes Optional.absent(), and TRUE or FALSE becomes a present Optional
        // holding that value.
        includeHdcpTestKey = Optional.fromNullable(builder.includeHdcpTestKey);
    }

    @Override
    public boolean equals(final Object o) {
        // Starts as true so the same-instance case returns without comparing fields; null or any
        // other type fails the instanceof test and gives false.
        boolean result = true;
        if (o != this) {
            if (!(o instanceof ProcessWidevineChallengeRequest)) {
                result = false;
            } else {
                final ProcessWidevineChallengeRequest that = (ProcessWidevineChallengeRequest) o;
                result = Objects.equal(this.challenge, that.challenge)
                && Objects.equal(this.deviceTypeIdentifier, that.deviceTypeIdentifier)
                && Objects.equal(this.playbackConfiguration, that.playbackConfiguration)
                && Objects.equal(this.includeHdcpTestKey, that.includeHdcpTestKey);
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal requests get equal hash
        // codes.
        return Objects.hashCode(
            this.challenge,
            this.deviceTypeIdentifier,
            this.playbackConfiguration,
            this.includeHdcpTestKey);
    }

    @Override
    public String toString() {
        // The challenge entry shows ByteBuffer's own toString, which gives position, limit and
        // capacity rather than the bytes.
        return MoreObjects.toStringHelper(this)
            .add("challenge", challenge)
            .add("deviceTypeIdentifier", deviceTypeIdentifier)
            .add("playbackConfiguration", playbackConfiguration)
            .add("includeHdcpTestKey", includeHdcpTestKey)
            .toString();
    }

    /**
     * Public mutable fields are set directly by the parsers or by tests, with no synchronization.
     * build passes the same references on without copying, so the built request shares this
     * challenge buffer.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public ByteBuffer challenge;
        public PlaybackConfiguration playbackConfiguration;
        public Boolean includeHdcpTestKey;
        public DeviceTypeIdentifier deviceTypeIdentifier;

        public ProcessWidevineChallengeRequest build() {
            return new ProcessWidevineChallengeRequest(this);
        }
    }

    /**Parser which can simply parse a {@link ProcessWidevineChallengeRequest}*/
    public static class Parser extends JacksonJsonParserBase<ProcessWidevineChallengeRequest> {

        private final SimpleParsers.BlobParser mWidevineChallengeParser = SimpleParsers.BlobParser.INSTANCE;
        private final PlaybackConfiguration.Parser mPlaybackConfigurationParser;
        private final SimpleParsers.BooleanParser mIncludeHdcpTestKeyParser;
        private final DeviceTypeIdentifier.Parser mDeviceTypeIdentifierParser;

        /**
         * The blob and boolean parsers are shared singletons, while the playback configuration and
         * device type parsers are created per Parser with the same ObjectMapper.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mPlaybackConfigurationParser = new PlaybackConfiguration.Parser(objectMapper);
            mIncludeHdcpTestKeyParser = SimpleParsers.BooleanParser.INSTANCE;
            mDeviceTypeIdentifierParser = new DeviceTypeIdentifier.Parser(objectMapper);
        }

        @Nonnull
        private ProcessWidevineChallengeRequest parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // All builder fields start null, so a field the JSON never mentions stays null until
            // the required checks below.
            final Builder builder = new Builder();

            // The caller must have moved the parser onto START_OBJECT before calling parse, and
            // JsonValidator checks this before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each pass reads one token and only FIELD_NAME tokens are acted on; nested values are
            // consumed inside the branch, so the next token is the following field name or the end
            // of the object.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps onto the value, so the current token is its first one, for example
                    // START_OBJECT for a nested object or VALUE_NULL for a JSON null.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "challenge":
                                // A JSON null sets the field to null without calling the blob
                                // parser. A repeated key overwrites the earlier value, so a
                                // challenge followed by a second challenge set to null ends as
                                // null and fails the required check.
                                builder.challenge = (valueToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mWidevineChallengeParser.parse(parser);
                                break;
                            case "deviceTypeIdentifier":
                                builder.deviceTypeIdentifier = (valueToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mDeviceTypeIdentifierParser.parse(parser);
                                break;
                            case "playbackConfiguration":
                                builder.playbackConfiguration = (valueToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mPlaybackConfigurationParser.parse(parser);
                                break;
                            case "includeHdcpTestKey":
                                builder.includeHdcpTestKey = (valueToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mIncludeHdcpTestKeyParser.parse(parser);
                                break;
                            default:
                                // Unknown fields are skipped. skipChildren jumps to the matching
                                // end of an object or array and does nothing for a scalar, so the
                                // loop's next token is the following field.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // If the current token is still the failed value's opening bracket,
                        // skipChildren consumes the rest of that value. The field keeps what it
                        // held before, which is null if it was never set.
                        parser.skipChildren();
                        // The exception is reported and not rethrown, so one bad field does not
                        // stop the others from being read.
                        ServiceTypesProxy.getInstance()
                            .exception(e, fieldName + " failed to parse when parsing "
                            + "ProcessWidevineChallengeRequest so we may drop this from the "
                            + "response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Runs only after the whole object is read, so a challenge, deviceTypeIdentifier or
            // playbackConfiguration that was missing, null or unparsable is caught here;
            // includeHdcpTestKey is optional and not checked.
            JsonParsingUtils.checkNotNull(builder.challenge, this, "challenge");
            JsonParsingUtils.checkNotNull(builder.deviceTypeIdentifier, this, "deviceTypeIdentifier");
            JsonParsingUtils.checkNotNull(builder.playbackConfiguration, this, "playbackConfiguration");
            return builder.build();
        }

        @Nonnull
        private ProcessWidevineChallengeRequest parseInternal(@Nonnull final JsonNode root)
                throws IOException, JsonContractException {
            // Rejects a root that is not an object before iterating. There is no stream cursor to
            // manage, so unknown fields need only a break and a failed field needs no skipping.
            JsonParsingUtils.throwIfNotObject(root, "ProcessWidevineChallengeRequest");
            final Builder builder = new Builder();

            for (final Iterator<String> iter = root.fieldNames(); iter.hasNext();) {
                final String fieldName = iter.next();
                final JsonNode valueNode = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "challenge":
                            // isNull is true only for an explicit JSON null, and a field absent
                            // from the object never enters this loop.
                            builder.challenge = valueNode.isNull()
                                ? null
                                : mWidevineChallengeParser.parse(valueNode);
                            break;
                        case "deviceTypeIdentifier":
                            builder.deviceTypeIdentifier = valueNode.isNull()
                                ? null
                                : mDeviceTypeIdentifierParser.parse(valueNode);
                            break;
                        case "playbackConfiguration":
                            builder.playbackConfiguration = valueNode.isNull()
                                ? null
                                : mPlaybackConfigurationParser.parse(valueNode);
                            break;
                        case "includeHdcpTestKey":
                            builder.includeHdcpTestKey = valueNode.isNull()
                                ? null
                                : mIncludeHdcpTestKeyParser.parse(valueNode);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance()
                        .exception(e, fieldName + " failed to parse when parsing"
                        + " ProcessWidevineChallengeRequest so we may drop this from the"
                        + " response (if field was required). Will try to continue parsing.");
                }
            }
            // Same required-field checks as the streaming path, applied after every field of the
            // tree has been visited.
            JsonParsingUtils.checkNotNull(builder.challenge, this, "challenge");
            JsonParsingUtils.checkNotNull(builder.deviceTypeIdentifier, this, "deviceTypeIdentifier");
            JsonParsingUtils.checkNotNull(builder.playbackConfiguration, this, "playbackConfiguration");
            return builder.build();
        }

        @Override
        @Nonnull
        public ProcessWidevineChallengeRequest parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy servicesProxy = ServiceTypesProxy.getInstance();
            // The finally block ends this trace with the same cookie whether parseInternal returns
            // or throws.
            final Object traceCookie = servicesProxy.beginTrace("ProcessWidevineChallengeRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                servicesProxy.endTrace(traceCookie);
            }
        }

        @Override
        @Nonnull
        public ProcessWidevineChallengeRequest parse(@Nonnull final JsonNode root)
                throws IOException, JsonContractException {
            final ServiceTypesProxy servicesProxy = ServiceTypesProxy.getInstance();
            // The ParseTree label separates tree parses from streaming ones in the trace output.
            final Object traceCookie = servicesProxy.beginTrace("ProcessWidevineChallengeRequest:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                servicesProxy.endTrace(traceCookie);
            }
        }
    }
}
