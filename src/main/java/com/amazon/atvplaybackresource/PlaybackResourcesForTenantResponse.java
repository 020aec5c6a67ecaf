/*
 * Holds a tenant playback-resources reply and reads it from JSON. The reply has four optional
 * parts: playback URLs, a list of debug entries, an error and a cue-point playlist. The nested
 * Builder collects nullable values, and build() hands the builder to the private constructor,
 * which wraps each value with Optional.fromNullable, so a part that was never set, or that was
 * JSON null, reads as absent. Parser has two entry points, a streaming JsonParser and a JsonNode
 * tree; each opens a trace, walks the object's fields, sends each known field to its own
 * sub-parser and fills a fresh Builder. A field whose sub-parser throws JsonContractException is
 * reported and left unset, and the rest of the object is still read.
 */
package com.amazon.atvplaybackresource;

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

/**
 * {@code PlaybackResourcesForTenantResponse}
 */
public class PlaybackResourcesForTenantResponse {

    /**
     * These fields are never null themselves; a missing part is Optional.absent(), which the
     * constructor produces when the builder slot was null.
     */
    public final Optional< PlaybackUrlsForTenantResponse > playbackUrlsResponse;
    public final Optional< ImmutableList< DebugInfo > > debugInfos;
    public final Optional< PRSException > error;
    public final Optional< CuepointPlaylistForTenantResponse > cuepointPlaylistResponse;

    /**
     * Builder to conveniently build the immutable object.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        /**
         * Plain mutable slots that the parser fills in whatever order the JSON fields arrive; null
         * means not present, and setting a slot again replaces the earlier value.
         */
        public PlaybackUrlsForTenantResponse playbackUrlsResponse;
        public ImmutableList< DebugInfo > debugInfos;
        public PRSException error;
        public CuepointPlaylistForTenantResponse cuepointPlaylistResponse;

        /**
         * Construct the final object from this builder.
         *
         * @return A final instance of the object built from this builder.
         */
        public PlaybackResourcesForTenantResponse build() {
            // The constructor reads the four slots once into final fields, so changing this
            // builder after build() does not alter the object already built.
            return new PlaybackResourcesForTenantResponse(this);
        }
    }

    /**
     * Private constructor (only builder can create new instances).
     */
    private PlaybackResourcesForTenantResponse(@Nonnull final Builder builder) {
        this.playbackUrlsResponse = Optional.fromNullable(builder.playbackUrlsResponse);
        this.debugInfos = Optional.fromNullable(builder.debugInfos);
        this.error = Optional.fromNullable(builder.error);
        this.cuepointPlaylistResponse = Optional.fromNullable(builder.cuepointPlaylistResponse);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof PlaybackResourcesForTenantResponse)) {
            return false;
        }

        final PlaybackResourcesForTenantResponse that = (PlaybackResourcesForTenantResponse)obj;

        // Two replies are equal when all four Optionals are equal: an absent part matches only an
        // absent part, and present values are compared with their own equals.
        return Objects.equal(this.playbackUrlsResponse, that.playbackUrlsResponse) &&
               Objects.equal(this.debugInfos, that.debugInfos) &&
               Objects.equal(this.error, that.error) &&
               Objects.equal(this.cuepointPlaylistResponse, that.cuepointPlaylistResponse);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the four fields that equals compares, so equal replies always get equal
        // hash codes.
        return Objects.hashCode(
                /* instance fields */
                this.playbackUrlsResponse,
                this.debugInfos,
                this.error,
                this.cuepointPlaylistResponse
           );
    }

    @Override
    public String toString() {
        // Each part is printed as its Optional, so an unset part shows as Optional.absent() rather
        // than null.
        return MoreObjects.toStringHelper(this)
                /* instance fields */
                .add("playbackUrlsResponse", this.playbackUrlsResponse)
                .add("debugInfos", this.debugInfos)
                .add("error", this.error)
                .add("cuepointPlaylistResponse", this.cuepointPlaylistResponse)
                .toString();
    }

    /**
     * {@code Parser} for {@code PlaybackResourcesForTenantResponse}.
     */
    public static class Parser extends JacksonJsonParserBase< PlaybackResourcesForTenantResponse > {

        /**
         * One sub-parser for each non-scalar field type, built once per Parser from the same
         * mapper and reused on every parse call.
         */
        private final PlaybackUrlsForTenantResponse.Parser mPlaybackUrlsForTenantResponseParser;
        private final ListParser< DebugInfo > mDebugInfoListParser;
        private final CuepointPlaylistForTenantResponse.Parser mCuepointPlaylistForTenantResponseParser;
        private final PRSException.Parser mPRSExceptionParser;

        /**
         * Construct a {@code Parser} with the given {@code ObjectMapper}.
         * @param mapper an {@code ObjectMapper} to use to parse the given json.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);

            mPlaybackUrlsForTenantResponseParser = new PlaybackUrlsForTenantResponse.Parser(mapper);
            // debugInfos is a JSON array, so the single-item DebugInfo parser is wrapped in a
            // ListParser that applies it to each element.
            mDebugInfoListParser = ListParser.< DebugInfo > newParser(new DebugInfo.Parser(mapper));
            mCuepointPlaylistForTenantResponseParser = new CuepointPlaylistForTenantResponse.Parser(mapper);
            mPRSExceptionParser = new PRSException.Parser(mapper);

        }

        @Nonnull
        private PlaybackResourcesForTenantResponse parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // A new builder per call keeps earlier parses from leaking in; any field not seen in
            // the JSON stays null and becomes absent.
            final Builder builder = new Builder();
            /* field name */
            String fieldName = null;
            /* field value */
            JsonToken fieldValueToken = null;

            /*
             * expecting that the current token is an object begin so validate and then advance the parser.
             */
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            /* begin the first field token or the end object */
            JsonToken currentToken = parser.nextToken();
            // Each pass handles at most one field, then steps one token at the bottom of the loop;
            // for that step to land on the next field name, the parser must be left on the last
            // token of the value, which holds for nulls, scalars and skipChildren, and must hold
            // for every sub-parser.
            while (JsonValidator.isInsideObject(currentToken)) {
                // Any token other than a field name is passed over by the advance at the bottom of
                // the loop.
                if (currentToken == JsonToken.FIELD_NAME) {
                    /* should have encountered the next field token */
                    fieldName = parser.getCurrentName();

                    /* field value token */
                    currentToken = parser.nextToken();
                    // The value's first token is checked for VALUE_NULL before any sub-parser
                    // runs, so an explicit null stores null straight away without calling a
                    // sub-parser.
                    fieldValueToken = parser.getCurrentToken();

                    /*
                     * a field that fails to parse is reported and skipped, so the rest
                     * of the object can still be parsed.
                     */
                    try {
                        switch(fieldName) {
                            case "playbackUrlsResponse":
                                // In the stream a repeated key overwrites: with two
                                // "playbackUrlsResponse" entries, the later value is the one kept.
                                builder.playbackUrlsResponse = (fieldValueToken == JsonToken.VALUE_NULL) ?
                                        null : mPlaybackUrlsForTenantResponseParser.parse(parser);
                                break;
                            case "debugInfos":
                                builder.debugInfos = (fieldValueToken == JsonToken.VALUE_NULL) ?
                                        null : mDebugInfoListParser.parse(parser);
                                break;
                            case "error":
                                builder.error = (fieldValueToken == JsonToken.VALUE_NULL) ?
                                        null : mPRSExceptionParser.parse(parser);
                                break;
                            case "cuepointPlaylistResponse":
                                builder.cuepointPlaylistResponse = (fieldValueToken == JsonToken.VALUE_NULL) ?
                                        null : mCuepointPlaylistForTenantResponseParser.parse(parser);
                                break;
                            default:
                                /* unknown field: skip its value */
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException j) {
                        // Only JsonContractException is caught; IOException and JsonParseException
                        // leave this method and abort the whole parse. On a caught failure the
                        // assignment never happens, so the field keeps its earlier builder value,
                        // normally null.
                        parser.skipChildren();
                        /* report the contract failure of this field and continue parsing. */
                        ServiceTypesProxy.getInstance().exception(j, fieldName
                                + " failed to parse when parsing PlaybackResourcesForTenantResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                /* advance the parser. */
                currentToken = parser.nextToken();
            }
            // A reply with no known fields, such as {}, still builds, with all four parts absent.
            return builder.build();
        }

        @Nonnull
        private PlaybackResourcesForTenantResponse parseInternal(@Nonnull final JsonNode objectNode)
                throws IOException, JsonContractException {
            /* validate that the current object node is an object node */
            JsonParsingUtils.throwIfNotObject(objectNode, "PlaybackResourcesForTenantResponse");
            // The tree is already fully in memory, so there is no token position to keep in step;
            // unknown fields are simply ignored rather than skipped.
            final Builder builder = new Builder();
            /* get the field names */
            final Iterator< String > fieldNames = objectNode.fieldNames();
            /* iterate through the fields */
            while (fieldNames.hasNext()) {
                /* grab the field name */
                final String fieldName = fieldNames.next();

                /*
                 * the child that corresponds to this field.
                 */
                final JsonNode objectNodeChild = objectNode.get(fieldName);
                // On a contract failure the assignment is not made; because an object node holds
                // each key once, the field stays null and ends up absent.
                try {
                    switch(fieldName) {
                        case "playbackUrlsResponse":
                            // isNull() is true only for an explicit JSON null; a missing key never
                            // reaches this loop, because only the field names present are
                            // iterated.
                            builder.playbackUrlsResponse = (objectNodeChild.isNull()) ?
                                    null : mPlaybackUrlsForTenantResponseParser.parse(objectNodeChild);
                            break;
                        case "debugInfos":
                            builder.debugInfos = (objectNodeChild.isNull()) ?
                                    null : mDebugInfoListParser.parse(objectNodeChild);
                            break;
                        case "error":
                            builder.error = (objectNodeChild.isNull()) ?
                                    null : mPRSExceptionParser.parse(objectNodeChild);
                            break;
                        case "cuepointPlaylistResponse":
                            builder.cuepointPlaylistResponse = (objectNodeChild.isNull()) ?
                                    null : mCuepointPlaylistForTenantResponseParser.parse(objectNodeChild);
                            break;
                        default:
                            /* unknown field: ignore it */
                            break;
                    }
                } catch (final JsonContractException j) {
                    /* report the contract failure of this field and continue parsing. */
                    ServiceTypesProxy.getInstance().exception(j, fieldName
                            + " failed to parse when parsing PlaybackResourcesForTenantResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Override
        @Nonnull
        public PlaybackResourcesForTenantResponse parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // Both parse methods only add tracing around parseInternal, and endTrace sits in
            // finally, so the trace is closed even when parsing throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object trace = proxy.beginTrace("PlaybackResourcesForTenantResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public PlaybackResourcesForTenantResponse parse(@Nonnull final JsonNode objectNode)
                throws IOException, JsonContractException {
            // Same pattern as the streaming parse, under the ":ParseTree" trace name, so the two
            // paths can be told apart.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object trace = proxy.beginTrace("PlaybackResourcesForTenantResponse:ParseTree");
            try {
                return parseInternal(objectNode);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
