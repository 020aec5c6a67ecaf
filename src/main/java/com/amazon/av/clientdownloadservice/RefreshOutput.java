/*
 * Parses the response of a refresh request into an immutable RefreshOutput. The response is a JSON
 * object whose "results" field maps strings to DownloadRefreshStatus values. Parser accepts a
 * streaming JsonParser or a built JsonNode tree, and each public parse call wraps the matching
 * parseInternal in a trace event that is always closed. Both paths fill a Builder field by field;
 * a JsonContractException in a field is logged and parsing moves on. A missing, null or failed
 * "results" field ends up as an absent Optional.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Represents result of a refresh request
 */
public class RefreshOutput {

    /**
     * Absent when "results" was missing, was JSON null, or failed to parse.
     */
    public final Optional<ImmutableMap<String,DownloadRefreshStatus>> results;

    private RefreshOutput(final Builder builder) {
        // fromNullable maps the Builder's null to Optional.absent(), so building never fails for
        // lack of results.
        results = Optional.fromNullable(builder.results);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof RefreshOutput)) {
            return false;
        } else {
            final RefreshOutput that = (RefreshOutput) obj;
            return Objects.equal(results, that.results);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(results);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
           .add("results", results)
           .toString();
    }

    /** Builder for this immutable class. */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public ImmutableMap<String,DownloadRefreshStatus> results;

        public Builder() {
        }

        public RefreshOutput build() {
            return new RefreshOutput(this);
        }
    }

    /**
     * Parser for RefreshOutput.
     */
    public static class Parser extends JacksonJsonParserBase<RefreshOutput> {

        private final MapParser<String,DownloadRefreshStatus> mDownloadRefreshStatusMapTypeParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // Keys are read as plain strings, and values go through a DownloadRefreshStatus.Parser
            // sharing the same ObjectMapper.
            mDownloadRefreshStatusMapTypeParser =
                    MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new DownloadRefreshStatus.Parser(objectMapper));
        }

        @Nonnull
        private RefreshOutput parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final RefreshOutput.Builder builder = new RefreshOutput.Builder();

            // Requires the parser to stand on the object's opening token; the loop then steps past
            // it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Walks the tokens until JsonValidator.isInsideObject rejects one, handling only
            // field-name tokens.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps onto the value, so the switch below sees the value's first token.
                    parser.nextToken();
                    final JsonToken fieldNameValue = parser.getCurrentToken();
                    try {
                        switch(fieldName) {
                            case "results":
                                // For a JSON null the map parser is skipped, so results is left
                                // null and later becomes an absent Optional.
                                builder.results = (fieldNameValue == JsonToken.VALUE_NULL) ? null : mDownloadRefreshStatusMapTypeParser.parse(parser);
                                break;
                            default:
                                // An unknown field's whole value, nested content included, is
                                // skipped so the next token read is a field name or the end.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException ex) {
                        // Jumps to the end of a still-open object or array value so parsing can
                        // continue; on a scalar token it does nothing.
                        parser.skipChildren();
                        // Logs and carries on instead of rethrowing, so one bad field does not
                        // lose the whole response.
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing RefreshOutput so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return builder.build();
        }

        @Nonnull
        private RefreshOutput parseInternal(@Nonnull final JsonNode jsonobjectnode) throws IOException, JsonContractException {
        
            // Fails early when the root node is not a JSON object.
            JsonParsingUtils.throwIfNotObject(jsonobjectnode, "RefreshOutput");
            final RefreshOutput.Builder builder = new RefreshOutput.Builder();
            for (final Iterator<String> fields = jsonobjectnode.fieldNames(); fields.hasNext();) {
                final String field = fields.next();
                final JsonNode objinternal = jsonobjectnode.get(field);

                try {
                    // Fields other than "results" fall through without action; nothing needs
                    // skipping in an already-built tree.
                    switch(field) {
                        case "results":
                            builder.results = objinternal.isNull() ? null : mDownloadRefreshStatusMapTypeParser.parse(objinternal);
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // The field stays unset, so a failed "results" becomes an absent Optional.
                    ServiceTypesProxy.getInstance().exception(ex, field + " failed to parse when parsing RefreshOutput so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }
        
        /** {@inheritDoc} */
        @Override
        @Nonnull
        public RefreshOutput parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object event = serviceTypesProxy.beginTrace("RefreshOutput:Parse");
            // The finally block ends the trace event even if parsing throws.
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(event);
            }
        }

        /** {@inheritDoc} */
        @Override
        @Nonnull
        public RefreshOutput parse(@Nonnull final JsonNode jsonobjectnode) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object event = serviceTypesProxy.beginTrace("RefreshOutput:ParseTree");
            // Traced under its own event name so tree parses can be told apart from streaming
            // ones.
            try {
                return parseInternal(jsonobjectnode);
            } finally {
                serviceTypesProxy.endTrace(event);
            }
        }
    }
}
