/*
 * Holds a request with a single required string, refreshToken, and reads it from JSON. Parsing
 * works either from a Jackson token stream or from a JsonNode tree. Each path assigns the token to
 * a mutable Builder, checks it for null, and calls build. The private constructor refuses a null
 * token, so a request object always carries one. Other keys are ignored. A token that fails to
 * parse is reported through ServiceTypesProxy instead of being rethrown. Each public parse is
 * wrapped in a trace that is closed in a finally block.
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class RefreshPlaybackSettingsRequest {

    public final String refreshToken;

    /**
     * Preconditions.checkNotNull throws NullPointerException with the given message when the
     * builder's token is null. Every instance therefore holds a non-null refreshToken.
     */
    private RefreshPlaybackSettingsRequest(@Nonnull final RefreshPlaybackSettingsRequest.Builder builder) {
        refreshToken = Preconditions.checkNotNull(builder.refreshToken, "Unexpected null field: refreshToken");
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        // Rejects null and any other type. Equality and hashCode both depend only on refreshToken.
        if (!(other instanceof RefreshPlaybackSettingsRequest)) {
            return false;
        }

        final RefreshPlaybackSettingsRequest casted = (RefreshPlaybackSettingsRequest) other;
        return Objects.equal(refreshToken, casted.refreshToken);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(refreshToken);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("refreshToken", refreshToken)
                .toString();
    }

    /**
     * Public, unchecked field written directly by the parsers. Validation happens only in build,
     * via the constructor. A builder is meant to be used by one thread.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public String refreshToken;

        @Nonnull
        public RefreshPlaybackSettingsRequest build() {
            return new RefreshPlaybackSettingsRequest(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<RefreshPlaybackSettingsRequest> {

        private final SimpleParsers.StringParser stringParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            stringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private RefreshPlaybackSettingsRequest parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final RefreshPlaybackSettingsRequest.Builder builder = new RefreshPlaybackSettingsRequest.Builder();

            // Requires the current token to be the object's opening token. The caller positions
            // the parser before calling parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken next = jp.nextToken();
            while (JsonValidator.isInsideObject(next)) {
                if (next == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();

                    // Steps from the field name onto its value. The null test and
                    // stringParser.parse(jp) both read that value token.
                    jp.nextToken();
                    final JsonToken valueToken = jp.getCurrentToken();

                    try {
                        switch (fieldName) {
                        case "refreshToken":
                            // A JSON null keeps refreshToken null rather than calling the string
                            // parser. A repeated key overwrites the value read earlier.
                            builder.refreshToken = valueToken == JsonToken.VALUE_NULL ? null : stringParser.parse(jp);
                            break;
                        default:
                            // skipChildren passes over a nested object or array under an unknown
                            // key. Without it, the loop would walk into that value's tokens as if
                            // they belonged to this object.
                            jp.skipChildren();
                            break;
                        }
                    } catch (final JsonContractException ex) {
                        // Skips what is left of a container value and reports the error. The loop
                        // then goes on, and refreshToken stays as it was before this key.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse "
                                + "when parsing RefreshPlaybackSettingsRequest so we may drop this from the response (if field was required). "
                                + "Will try to continue parsing.");
                    }
                }

                next = jp.nextToken();
            }

            // Example: {} or {"refreshToken": null} leaves the field null here, and build then
            // fails in the constructor's Preconditions check.
            JsonParsingUtils.checkNotNull(builder.refreshToken, this, "refreshToken");

            return builder.build();
        }

        /**
         * Tree version. It rejects non-object nodes up front and walks the key names. Since the
         * tree is already built, ignored keys need no skipping.
         */
        @Nonnull
        private RefreshPlaybackSettingsRequest parseInternal(@Nonnull final JsonNode json)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(json, "RefreshPlaybackSettingsRequest");
            final RefreshPlaybackSettingsRequest.Builder builder = new RefreshPlaybackSettingsRequest.Builder();

            Iterator<String> it = json.fieldNames();

            while (it.hasNext()) {
                final String fieldName = it.next();
                final JsonNode valueJson = json.get(fieldName);

                try {
                    switch (fieldName) {
                    case "refreshToken":
                        builder.refreshToken = valueJson.isNull() ? null : stringParser.parse(valueJson);
                        break;
                    default:
                        break;
                    }
                } catch (final JsonContractException ex) {
                    // No skip is needed after a failure on a tree. The error is only reported, and
                    // the next key is read.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse "
                            + "when parsing RefreshPlaybackSettingsRequest so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.refreshToken, this, "refreshToken");

            return builder.build();
        }

        /**
         * Wraps the streaming parse in a trace. finally ends the trace even when parseInternal
         * throws.
         */
        @Override
        @Nonnull
        public RefreshPlaybackSettingsRequest parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();

            final Object trace = serviceTypesProxy.beginTrace("RefreshPlaybackSettingsRequest:Parse");

            try {
                return parseInternal(jp);

            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        /**
         * Same wrapping for the tree input, under its own trace name.
         */
        @Override
        @Nonnull
        public RefreshPlaybackSettingsRequest parse(@Nonnull final JsonNode json)
                throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();

            final Object trace = serviceTypesProxy.beginTrace("RefreshPlaybackSettingsRequest:ParseTree");

            try {
                return parseInternal(json);

            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

    }
}
