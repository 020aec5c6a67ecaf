/*
 * Holds up to three lists of playback configurations (whispercache, streaming, download) plus an
 * unavailable-title record, each wrapped in an Optional, and builds them from JSON. The nested
 * Parser reads either a streaming JsonParser or a JsonNode tree and fills a mutable Builder one
 * field at a time. It then calls build, which turns every null Builder field into Optional.absent.
 * Both public parse methods wrap the work in a ServiceTypesProxy trace that is closed in a finally
 * block. When a nested parser throws JsonContractException, the error is logged and that field
 * stays unset, so one bad field does not fail the whole object.
 */
package com.amazon.atv.playbackauthority.service.model;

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

public class PlaybackConfigurationValue {

    /**
     * Absent when the JSON lacked this key, held an explicit null, or held a list that failed to
     * parse; after construction these three cases cannot be told apart.
     */
    public final Optional<ImmutableList<PlaybackConfiguration>> whispercachePlaybackConfigurations;

    public final Optional<ImmutableList<PlaybackConfiguration>> streamingPlaybackConfigurations;

    public final Optional<ImmutableList<PlaybackConfiguration>> downloadPlaybackConfigurations;

    public final Optional<UnavailableTitle> unavailableTitle;

    /**
     * Reads each Builder field once, so reassigning a Builder field after build does not change an
     * instance already built.
     */
    private PlaybackConfigurationValue(final Builder builder) {
        whispercachePlaybackConfigurations = Optional.fromNullable(builder.whispercachePlaybackConfigurations);
        streamingPlaybackConfigurations = Optional.fromNullable(builder.streamingPlaybackConfigurations);
        downloadPlaybackConfigurations = Optional.fromNullable(builder.downloadPlaybackConfigurations);
        unavailableTitle = Optional.fromNullable(builder.unavailableTitle);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PlaybackConfigurationValue)) {
            return false;
        }

        final PlaybackConfigurationValue that = (PlaybackConfigurationValue) obj;

        // Compares the Optional wrappers, so two absent fields are equal and two present lists
        // compare element by element in order.
        return Objects.equal(whispercachePlaybackConfigurations, that.whispercachePlaybackConfigurations)
            && Objects.equal(streamingPlaybackConfigurations, that.streamingPlaybackConfigurations)
            && Objects.equal(downloadPlaybackConfigurations, that.downloadPlaybackConfigurations)
            && Objects.equal(unavailableTitle, that.unavailableTitle);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the four fields that equals compares, which keeps equal objects at equal
        // hash codes.
        return Objects.hashCode(whispercachePlaybackConfigurations, streamingPlaybackConfigurations,
            downloadPlaybackConfigurations, unavailableTitle);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("whispercachePlaybackConfigurations", whispercachePlaybackConfigurations)
            .add("streamingPlaybackConfigurations", streamingPlaybackConfigurations)
            .add("downloadPlaybackConfigurations", downloadPlaybackConfigurations)
            .add("unavailableTitle", unavailableTitle)
            .toString();
    }

    /**
     * Fields are public and unvalidated, and any of them may stay null. Each call to build creates
     * a new instance from the current field values.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public ImmutableList<PlaybackConfiguration> whispercachePlaybackConfigurations;
        public ImmutableList<PlaybackConfiguration> streamingPlaybackConfigurations;
        public ImmutableList<PlaybackConfiguration> downloadPlaybackConfigurations;
        public UnavailableTitle unavailableTitle;

        public PlaybackConfigurationValue build() {
            return new PlaybackConfigurationValue(this);
        }
        
    }

    public static class Parser extends JacksonJsonParserBase<PlaybackConfigurationValue> {
        /**
         * A single list parser serves all three configuration lists, because they share the
         * element type PlaybackConfiguration.
         */
        private final ListParser<PlaybackConfiguration> mPlaybackConfigurationsParser;
        private final UnavailableTitle.Parser mUnavailableTitleParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mPlaybackConfigurationsParser = ListParser.newParser(new PlaybackConfiguration.Parser(objectMapper));
            mUnavailableTitleParser = new UnavailableTitle.Parser(objectMapper);
        }
        
        @Nonnull
        private PlaybackConfigurationValue parseInternal(@Nonnull final JsonParser p) throws IOException,
            JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the caller must leave the parser positioned on the object's
            // START_OBJECT token; any other token fails this check before anything is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
            JsonToken nextToken = p.nextToken();
            // Each pass expects to start on a FIELD_NAME. After a value is handled, the parser
            // sits on that value's last token, so the nextToken call at the bottom moves to the
            // next field or out of the object.
            while (JsonValidator.isInsideObject(nextToken)) {
                if (nextToken == JsonToken.FIELD_NAME) {
                    final String fieldName = p.getCurrentName();
                    // Advance to the value
                    p.nextToken();
                    final JsonToken valueToken = p.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "whispercachePlaybackConfigurations":
                                // An explicit JSON null is stored as null without calling the
                                // nested parser, and build turns it into absent. A repeated key
                                // overwrites the earlier value.
                                builder.whispercachePlaybackConfigurations = valueToken == JsonToken.VALUE_NULL ? null
                                    : mPlaybackConfigurationsParser.parse(p);
                                break;
                            case "streamingPlaybackConfigurations":
                                builder.streamingPlaybackConfigurations = valueToken == JsonToken.VALUE_NULL ? null
                                    : mPlaybackConfigurationsParser.parse(p);
                                break;
                            case "downloadPlaybackConfigurations":
                                builder.downloadPlaybackConfigurations = valueToken == JsonToken.VALUE_NULL ? null
                                    : mPlaybackConfigurationsParser.parse(p);
                                break;
                            case "unavailableTitle":
                                builder.unavailableTitle = valueToken == JsonToken.VALUE_NULL ? null
                                    : mUnavailableTitleParser.parse(p);
                                break;
                            // For an unknown field whose value is an array or object, skipChildren
                            // jumps to the matching end token so the loop resumes at the next
                            // field. For a scalar value it does nothing, since the value is a
                            // single token.
                            default:
                                // ignore the field
                                p.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // If the parser still sits on the failed value's opening token,
                        // skipChildren passes over the rest of that value before the loop
                        // continues. The builder keeps whatever it held before, which is null
                        // unless an earlier duplicate key set it.
                        p.skipChildren();
                        // The contract error is logged and swallowed, so parse still returns an
                        // object with this field absent. IOException and JsonParseException are
                        // not caught here and do propagate.
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when "
                            + "parsing PlaybackConfigurationValue so we may drop this from the response (if field was "
                            + "required). Will try to continue parsing.");
                    }
                }
                nextToken = p.nextToken();
            }
            return builder.build();
        }

        @Nonnull
        private PlaybackConfigurationValue parseInternal(@Nonnull final JsonNode pn) throws IOException,
            JsonContractException {
            // The tree form rejects a non-object node up front, taking the place of the
            // START_OBJECT check in the streaming form.
            JsonParsingUtils.throwIfNotObject(pn, "PlaybackConfigurationValue");

            final Builder builder = new Builder();
            // The tree is already fully read, so unknown fields need no skipping and are simply
            // passed over by the empty default branch.
            final Iterator<String> fieldNames = pn.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // The name comes from this node's own field iteration, so get returns that field's
                // node, which may be a NullNode.
                final JsonNode fieldNode = pn.get(fieldName);
                try {
                    switch (fieldName) {
                        case "whispercachePlaybackConfigurations":
                            builder.whispercachePlaybackConfigurations = fieldNode.isNull() ? null
                                : mPlaybackConfigurationsParser.parse(fieldNode);
                            break;
                        case "streamingPlaybackConfigurations":
                            builder.streamingPlaybackConfigurations = fieldNode.isNull() ? null
                                : mPlaybackConfigurationsParser.parse(fieldNode);
                            break;
                        case "downloadPlaybackConfigurations":
                            builder.downloadPlaybackConfigurations = fieldNode.isNull() ? null
                                : mPlaybackConfigurationsParser.parse(fieldNode);
                            break;
                        case "unavailableTitle":
                            builder.unavailableTitle = fieldNode.isNull() ? null
                                : mUnavailableTitleParser.parse(fieldNode);
                            break;
                        default:
                            // ignore the field
                    }
                } catch (final JsonContractException e) {
                    // Logs the same message as the streaming path and moves on to the next field
                    // name; the builder field keeps its earlier value.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when "
                        + "parsing PlaybackConfigurationValue so we may drop this from the response (if field was "
                        + "required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        @Override
        public PlaybackConfigurationValue parse(@Nonnull final JsonParser jp) throws IOException,
            JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace label ends in Parse here and ParseTree in the tree method, which keeps the
            // two input forms apart in traces. endTrace runs in finally, so the trace is closed
            // even when parsing throws.
            final Object traceToken = serviceTypesProxy.beginTrace("PlaybackConfigurationValue:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        @Nonnull
        @Override
        public PlaybackConfigurationValue parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Works like the streaming entry point, but hands the already-built tree to the
            // JsonNode form of parseInternal.
            final Object traceToken = serviceTypesProxy.beginTrace("PlaybackConfigurationValue:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }
    }
}
