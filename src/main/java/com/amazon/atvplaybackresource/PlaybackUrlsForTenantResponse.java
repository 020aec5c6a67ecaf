/*
 * Holds the outcome of a tenant playback URL request, an optional PRSException error and an
 * optional list of PlaybackUrls, and parses it from JSON. Neither field is required: the
 * constructor wraps both in Optional, so an empty object {} yields a response with both absent.
 * Parser hands the error value to a PRSException.Parser and the list to a ListParser over
 * PlaybackUrls.Parser, both created once in its constructor from the same ObjectMapper. The
 * streaming and tree paths apply the same field rules, and a field that breaks its contract is
 * logged and left absent instead of failing the whole parse.
 */
package com.amazon.atvplaybackresource;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.urlvending.PlaybackUrls;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

public class PlaybackUrlsForTenantResponse {
    /**
     * Absent when the JSON had no error key, gave it as null, or held a value that failed to
     * parse.
     */
    public final Optional<PRSException> error;
    /**
     * Absent when playbackUrlsList is missing, null or failed to parse; callers must handle this
     * separately from a present list.
     */
    public final Optional<ImmutableList<PlaybackUrls>> playbackUrlsList;

    /**
     * Performs no checks, so both fields absent and both fields present are equally accepted.
     */
    private PlaybackUrlsForTenantResponse(Builder builder) {
        this.error = Optional.fromNullable(builder.error);
        this.playbackUrlsList = Optional.fromNullable(builder.playbackUrlsList);
    }

    @Override
    public boolean equals(final Object other) {
        if(other == this) {
            return true;
        }
        if(!(other instanceof PlaybackUrlsForTenantResponse)) {
           return false;
        }
        PlaybackUrlsForTenantResponse o = (PlaybackUrlsForTenantResponse) other;
        // Two responses are equal only when both the error and the list match, including whether
        // each is present.
        return (Objects.equal(this.error, o.error) &&
                Objects.equal(this.playbackUrlsList, o.playbackUrlsList));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.error, this.playbackUrlsList);
    }

    @Override
    public String toString() {
        return MoreObjects
            .toStringHelper(this)
            .add("error", this.error)
            .add("playbackUrlsList", this.playbackUrlsList)
            .toString();
    }

    /**
     * Mutable holder with public fields and no validation. Each build call snapshots the current
     * values into a new response.
     */
    @com.google.common.annotations.VisibleForTesting()
    @javax.annotation.concurrent.NotThreadSafe()
    public static class Builder {
        public PRSException error;
        public ImmutableList<PlaybackUrls> playbackUrlsList;

        public PlaybackUrlsForTenantResponse build() {
            return new PlaybackUrlsForTenantResponse(Builder.this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<PlaybackUrlsForTenantResponse> {
        private final com.amazon.avod.util.json.ListParser<PlaybackUrls> mPlaybackUrlsListParser;
        private final PRSException.Parser mPRSExceptionParser;
        /**
         * The child parsers are built once here and reused by every parse call on this Parser,
         * each tied to the ObjectMapper passed in.
         */
        public Parser(@javax.annotation.Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mPlaybackUrlsListParser = com.amazon.avod.util.json.ListParser.newParser(new PlaybackUrls.Parser(objectMapper));
            mPRSExceptionParser = new PRSException.Parser(objectMapper);;
        }

        @javax.annotation.Nonnull
        private PlaybackUrlsForTenantResponse parseInternal(@javax.annotation.Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            PlaybackUrlsForTenantResponse.Builder builder = new PlaybackUrlsForTenantResponse.Builder();
            // The cursor must already be on the response object's opening brace.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken jsonToken = parser.nextToken();

            while (JsonValidator.isInsideObject(jsonToken))
            {
                if (jsonToken == JsonToken.FIELD_NAME)
                {
                    final String name = parser.getCurrentName();
                    // Moves onto the field's value; nextToken is the token the null checks below
                    // test.
                    jsonToken = parser.nextToken();
                    JsonToken nextToken = parser.getCurrentToken();
                    try
                    {
                        switch (name)
                        {
                            case "error":
                                // The nested PRSException parser reads the whole error object. A
                                // JSON null skips that parser and leaves error absent after build.
                                builder.error = nextToken == JsonToken.VALUE_NULL ? null : mPRSExceptionParser.parse(parser);
                                break;
                            case "playbackUrlsList":
                                // The list parser reads the whole array. A JSON null leaves the
                                // list absent rather than empty.
                                builder.playbackUrlsList = nextToken == JsonToken.VALUE_NULL ? null : mPlaybackUrlsListParser.parse(parser);
                                break;
                        default:
                                // Unknown keys are skipped whole, including nested objects or
                                // arrays, so the loop resumes at the next field name.
                                parser.skipChildren();
                                break;
                        }
                    }

                    catch (final JsonContractException e)
                    {
                        // Skips the rest of the failing value when the cursor is still on its
                        // opening token, logs the failure, and continues. That field stays as it
                        // was, absent unless a duplicate key set it before.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, name + " failed to parse when parsing PlaybackUrlsForTenantResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                jsonToken = parser.nextToken();
            }

            // There is no required-field check, so whatever was read, even nothing, becomes a
            // response.
            return builder.build();
        }

        @javax.annotation.Nonnull
        private PlaybackUrlsForTenantResponse parseInternal(@javax.annotation.Nonnull final JsonNode node) throws IOException, JsonContractException
        {
            // A non-object node is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "PlaybackUrlsForTenantResponse");
            PlaybackUrlsForTenantResponse.Builder builder = new PlaybackUrlsForTenantResponse.Builder();

            Iterator<String> nodeIterator = node.fieldNames();
            while (nodeIterator.hasNext())
            {
                final String name = nodeIterator.next();
                final JsonNode obj = node.get(name);
                try
                {
                    switch (name)
                    {
                        case "error":
                            // Same null handling as the streaming path, read from the tree node
                            // instead of the token stream.
                            builder.error = obj.isNull() ? null : mPRSExceptionParser.parse(obj);
                            break;
                        case "playbackUrlsList":
                            builder.playbackUrlsList = obj.isNull() ? null : mPlaybackUrlsListParser.parse(obj);
                            break;
                    }
                    }
                    catch (final JsonContractException e)
                    {
                        // Logs the failure and moves on to the next name; the tree needs no
                        // skipping.
                        ServiceTypesProxy.getInstance().exception(e, name + " failed to parse when parsing PlaybackUrlsForTenantResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

            return builder.build();
        }

        @Override
        @javax.annotation.Nonnull
        public PlaybackUrlsForTenantResponse parse(@javax.annotation.Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Opens a trace that the finally block always closes, whether parsing returns or
            // throws.
            final Object _traceStr = serviceTypesProxy.beginTrace("PlaybackUrlsForTenantResponse:Parse");
            try
            {
                return parseInternal(parser);
            }
            finally
            {
                serviceTypesProxy.endTrace(_traceStr);
            }
        }

        @Override
        @javax.annotation.Nonnull
        public PlaybackUrlsForTenantResponse parse(@javax.annotation.Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object _traceStr = serviceTypesProxy.beginTrace("PlaybackUrlsForTenantResponse:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                serviceTypesProxy.endTrace(_traceStr);
            }
        }
    }
}
