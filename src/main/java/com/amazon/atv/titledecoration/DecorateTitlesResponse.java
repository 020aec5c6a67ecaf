/*
 * Turns a JSON object into an immutable response that holds an optional list of per-title
 * decoration results. The nested Parser has two entry points: one reads tokens from a streaming
 * JsonParser, the other walks a JsonNode tree that is already built. Both fill a mutable Builder
 * field by field and then freeze it through the private constructor. Each list element is handed
 * to a DecorationResult.Parser wrapped in a ListParser. A JsonContractException on a field is
 * reported through ServiceTypesProxy and swallowed, so a bad field leaves the list absent instead
 * of failing the whole parse.
 */
package com.amazon.atv.titledecoration;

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
 * 
 * The response holding the results of decorating titles.
 * 
 * 
 */
public class DecorateTitlesResponse {
    /**
     * A list of title decoration results
     */
    @Nonnull
    public final Optional<ImmutableList<DecorationResult>> decorationResults;

    /**
     * A null builder field becomes Optional.absent(). A JSON null, a missing key and a key whose
     * parse failed therefore all look the same to callers.
     */
    private DecorateTitlesResponse(@Nonnull final Builder builder) {
        decorationResults = Optional.fromNullable(builder.decorationResults);
    }

    /**
     * Two responses are equal when their Optionals are equal: both absent, or both present with
     * equal lists.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof DecorateTitlesResponse)) {
            return false;
        } else {
            final DecorateTitlesResponse other = (DecorateTitlesResponse) obj;
            return Objects.equal(decorationResults, other.decorationResults);
        }
    }

    /**
     * Hashes the same single field that equals compares, so equal responses hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(decorationResults);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("decorationResults", decorationResults)
                .toString();
    }

    /**
     * Holds the list as a plain nullable field until build is called. Each build reads whatever
     * the field holds at that moment, so one builder can produce several responses.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public ImmutableList<DecorationResult> decorationResults;

        public DecorateTitlesResponse build() {
            return new DecorateTitlesResponse(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<DecorateTitlesResponse> {
        /**
         * Field parsers
         */
        private final ListParser<DecorationResult> mDecorationResultListParser;

        /**
         * Constructor for the parser.
         *
         * @param mapper the ObjectMapper to use
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // The element parser is built once per Parser with the same mapper and reused for
            // every list parsed.
            mDecorationResultListParser = ListParser.newParser(new DecorationResult.Parser(mapper));
        }

        @Nonnull
        private DecorateTitlesResponse parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            final DecorateTitlesResponse.Builder builder = new DecorateTitlesResponse.Builder();

            String currFieldName;
            JsonToken currToken;

            // Parsing object
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Precondition: the parser must already sit on the object's START_OBJECT, which
            // checkEqual enforces. This nextToken moves to the first token inside the object.
            currToken = parser.nextToken();
            while (JsonValidator.isInsideObject(currToken)) {
                if (currToken == JsonToken.FIELD_NAME) {
                    currFieldName = parser.getCurrentName();
                    // Advancing here leaves the parser on the field's value, which is the position
                    // the null check and the list parser start from.
                    currToken = parser.nextToken();

                    try {
                        switch (currFieldName) {
                            case "decorationResults":
                                // A JSON null is stored as null without calling the list parser.
                                // If the key appears twice, the later value overwrites the earlier
                                // one.
                                builder.decorationResults = currToken == JsonToken.VALUE_NULL ? null : mDecorationResultListParser.parse(parser);
                                break;
                            default:
                                // Unknown keys are passed over. skipChildren jumps to the end of a
                                // nested object or array and does nothing for a scalar, so the
                                // nextToken below moves to the next field name or the closing
                                // brace.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // When the parser is still on the bad value's opening token, this skips
                        // the rest of that value before parsing goes on. The builder field keeps
                        // its earlier value because the assignment never ran.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, currFieldName
                                + " failed to parse when parsing DecorateTitlesResponse so we may drop this from the response (if field was required). Will try to continue parsing.");

                    }
                }

                // Moves past the value just handled. Any token that is not a FIELD_NAME is stepped
                // over by this line alone.
                currToken = parser.nextToken();
            }

            return builder.build();
        }

        @Nonnull
        private DecorateTitlesResponse parseInternal(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {

            // Parsing json object
            JsonParsingUtils.throwIfNotObject(jsonNode, "DecorateTitlesResponse");
            final DecorateTitlesResponse.Builder builder = new DecorateTitlesResponse.Builder();

            // Only keys present in the node are visited. A key missing from the JSON leaves
            // decorationResults null, so the built response holds an absent list.
            final Iterator<String> fields = jsonNode.fieldNames();
            String currFieldName;
            JsonNode currField;

            while (fields.hasNext()) {
                currFieldName = fields.next();
                currField = jsonNode.get(currFieldName);

                try {
                    switch (currFieldName) {
                        case "decorationResults":
                            // isNull is true only for an explicit JSON null, which is stored as
                            // null rather than parsed.
                            builder.decorationResults = currField.isNull() ? null : mDecorationResultListParser.parse(currField);
                            break;
                        default:
                            // Do nothing.
                            break;
                    }
                } catch (final JsonContractException e) {
                    // No skipping is needed because the tree is already fully read. The error is
                    // reported and the loop goes on with the next key.
                    ServiceTypesProxy.getInstance().exception(e, currFieldName
                            + " failed to parse when parsing DecorateTitlesResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        /**
         * Wraps the streaming parse in a trace. The finally block ends the trace whether
         * parseInternal returns or throws.
         */
        @Nonnull
        @Override
        public DecorateTitlesResponse parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy st = ServiceTypesProxy.getInstance();
            final Object token = st.beginTrace("DecorateTitlesResponse:Parse");

            try {
                return parseInternal(parser);
            } finally {
                st.endTrace(token);
            }

        }

        /**
         * Uses the same tracing pattern for the tree path, under its own label.
         */
        @Nonnull
        @Override
        public DecorateTitlesResponse parse(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            final ServiceTypesProxy st = ServiceTypesProxy.getInstance();
            final Object token = st.beginTrace("DecorateTitlesResponse:ParseTree");

            try {
                return parseInternal(jsonNode);
            } finally {
                st.endTrace(token);
            }

        }
    }
}
