/*
 * Wraps a map from string keys to TTSResponse values, parsed from a streaming JsonParser or a
 * JsonNode tree. The Parser builds one MapParser in its constructor that pairs a string key parser
 * with a TTSResponse.Parser sharing the same ObjectMapper, and both parse paths hand the
 * "timecodes" value to it. A missing, null or failed "timecodes" field leaves the Builder field
 * null, which build turns into Optional.absent(), and a JsonContractException there is reported
 * through ServiceTypesProxy instead of thrown. All other fields are ignored.
 */
package com.amazon.atvtransitiontimecodeservice;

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

public class TTSBatchResponse {

    /**
     * Absent covers three cases: "timecodes" missing, an explicit JSON null, or a value that
     * failed with JsonContractException.
     */
    public final Optional<ImmutableMap<String, TTSResponse>> timecodes;

    private TTSBatchResponse(Builder builder) {
        this.timecodes = Optional.fromNullable(builder.timecodes);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof TTSBatchResponse)) {
            return false;
        }

        TTSBatchResponse other = (TTSBatchResponse) obj;
        // Map equality compares entries regardless of their order, with each TTSResponse compared
        // by its own equals.
        return Objects.equal(this.timecodes, other.timecodes);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(timecodes);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("timecodes", this.timecodes)
            .toString();
    }

    public static class Parser extends JacksonJsonParserBase<TTSBatchResponse> {

        private final MapParser<String, TTSResponse> mbatchMapParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            // The map parser needs the mapper for its TTSResponse value parser, so it is built
            // here rather than at the field declaration.
            super(mapper);
            mbatchMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new TTSResponse.Parser(mapper));
        }

        @Nonnull
        private TTSBatchResponse parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();
            // Parsing must start on the response object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken nextToken = parser.nextToken();
            while (JsonValidator.isInsideObject(nextToken)) {
                if (nextToken == JsonToken.FIELD_NAME) {
                    final String currentName = parser.getCurrentName();
                    // Moves to the value; for "timecodes" this is the map's START_OBJECT, which
                    // the MapParser then consumes.
                    nextToken = parser.nextToken();
                    JsonToken currentToken = parser.getCurrentToken();
                    try {
                        switch (currentName) {
                            case "timecodes":
                                // Example: {"timecodes": {"v1": {}}} yields a one-entry map keyed
                                // "v1", while {"timecodes": null} yields absent; a repeated
                                // "timecodes" key keeps the last value.
                                builder.timecodes = currentToken == JsonToken.VALUE_NULL ? null : mbatchMapParser.parse(parser);
                                break;
                            default:
                                // An unknown object or array is skipped to its end token so the
                                // following nextToken reaches the next field.
                                parser.skipChildren();
                                // Unknown element, forward compatible
                        }
                    } catch (final JsonContractException ex) {
                        // When the MapParser throws, builder.timecodes is not assigned, so the
                        // whole map is absent rather than partly filled; skipChildren jumps past
                        // the rest if the parser still sits on a start token.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, currentName + " failed to parse when parsing TTSBatchResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                nextToken = parser.nextToken();
            }

            return builder.build();
        }

        @Nonnull
        private TTSBatchResponse parseInternal(@Nonnull final JsonNode elementRoot)
                throws IOException, JsonContractException {

            // Throws for a non-object root before any field is read.
            JsonParsingUtils.throwIfNotObject(elementRoot, "TTSBatchResponse");

            final Builder builder = new Builder();

            // Iterates top-level names of the already parsed tree, so unknown names need no
            // skipping.
            for (Iterator<String> elements = elementRoot.fieldNames(); elements.hasNext();) {
                final String currentName = elements.next();
                final JsonNode currentElement = elementRoot.get(currentName);
                try {
                    switch (currentName) {
                        case "timecodes":
                            builder.timecodes = currentElement.isNull() ? null : mbatchMapParser.parse(currentElement);
                            break;
                        default:
                            // Unknown element, forward compatible
                            break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.getInstance().exception(ex, currentName + " failed to parse when parsing TTSBatchResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Nonnull
        @Override
        public TTSBatchResponse parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The span closes in finally even when parsing fails.
            final Object span = serviceTypesProxy.beginTrace("TTSBatchResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(span);
            }
        }
        @Nonnull
        @Override
        public TTSBatchResponse parse(@Nonnull final JsonNode elementRoot)
                throws IOException, JsonContractException {

            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object span = serviceTypesProxy.beginTrace("TTSBatchResponse:ParseTree");
            try {
                return parseInternal(elementRoot);
            } finally {
                serviceTypesProxy.endTrace(span);
            }
        }
    }

    /**
     * Its single public field is written by the Parser; each build call makes a new response from
     * the current value.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {

        public ImmutableMap<String, TTSResponse> timecodes;

        public TTSBatchResponse build() {
            return new TTSBatchResponse(this);
        }
    }
}
