/*
 * Holds a playback summary made of an optional display string and an optional playable flag, and
 * parses it from JSON. The nested Parser fills a Builder from either a streaming JsonParser or a
 * JsonNode tree, passing each known field to a shared string or boolean sub-parser, and then calls
 * build() once. No field is checked after the loop, so an empty object {} yields a summary with
 * both values absent. A field whose sub-parser fails is reported and left unset while parsing
 * continues.
 */
package com.amazon.atv.title.v1.fragment.playback.v2;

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
import javax.annotation.concurrent.NotThreadSafe;

public class PlaybackSummary {

    public final Optional<String> displayString;
    /**
     * A boxed Boolean inside an Optional has three states: present true, present false, or absent
     * when the JSON omitted it, gave null or failed to parse it.
     */
    public final Optional<Boolean> isPlayable;

    /**
     * Instances are created only through the {@link Builder}.
     */
    private PlaybackSummary(@Nonnull final Builder builder) {
        // Optional.fromNullable turns an unset builder field into an absent value, so neither
        // field is ever a null reference.
        this.displayString = Optional.fromNullable(builder.displayString);
        this.isPlayable = Optional.fromNullable(builder.isPlayable);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof PlaybackSummary)) {
            return false;
        }

        PlaybackSummary other = (PlaybackSummary) obj;

        // Compares the two Optionals by value; hashCode uses the same two fields, so equal
        // summaries hash alike.
        return Objects.equal(this.displayString, other.displayString)
                && Objects.equal(this.isPlayable, other.isPlayable);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.displayString, this.isPlayable);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("displayString", this.displayString)
                .add("isPlayable", this.isPlayable)
                .toString();
    }

    /**
     * Builder for instances of the outer class.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public String displayString;
        /**
         * Written directly by the Parser, with null meaning not set; a key repeated in the stream
         * overwrites the earlier value.
         */
        public Boolean isPlayable;

        public Builder() {
            // No specific initialization logic needed beyond the implicit super() call.
        }

        /**
         * Each call makes a new summary from the current field values, so one builder can produce
         * several instances.
         */
        public PlaybackSummary build() {
            return new PlaybackSummary(this);
        }
    }

    /**
     * Turns a JSON object into a PlaybackSummary, reporting a bad field through ServiceTypesProxy
     * instead of failing the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<PlaybackSummary> {

        // Sub-parsers
        private final SimpleParsers.BooleanParser mNullableBooleanParser;
        private final SimpleParsers.StringParser mbasicStringParser;

        /**
         * Both sub-parsers are shared singletons, so nothing is allocated per field; the mapper
         * goes only to the base class.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);

            // Instantiate sub-parsers
            mNullableBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
            mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Example: {"displayString":"x","isPlayable":null,"rank":3} gives displayString present as
         * "x", isPlayable absent through the VALUE_NULL branch, and rank skipped by the default
         * case. The parser must start on START_OBJECT.
         */
        @Nonnull
        private PlaybackSummary parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Iterate through key/value pairs.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps from the field name onto its value so the sub-parser starts on the
                    // value's first token.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();

                    // Get `fieldName`'s value found to the right of the position held by `parser`.
                    try {
                        switch (fieldName) {


                            case "displayString":
                                builder.displayString = valueToken == JsonToken.VALUE_NULL ? null : mbasicStringParser.parse(parser);
                                break;

                            case "isPlayable":
                                // A null JSON value never reaches the boolean parser, which keeps
                                // the Optional absent rather than false.
                                builder.isPlayable = valueToken == JsonToken.VALUE_NULL ? null : mNullableBooleanParser.parse(parser);
                                break;

                            default:
                                // Skip unknown fields.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // If the failure left the parser on a value's opening token, this skips
                        // that whole value so the next field is read in step.
                        parser.skipChildren();
                        final String msg;
                        msg = fieldName + " failed to parse when parsing PlaybackSummary" +
                                " so we may drop this from the response (if field was required). Will try to continue parsing.";

                        ServiceTypesProxy.getInstance().exception(e, msg);
                    }
                }
            }

            // There is no required field, so the builder is built with whatever was read, even
            // when nothing was.
            return builder.build();
        }

        /**
         * Same fields over a built JsonNode; throwIfNotObject guards the input, and unknown fields
         * are simply passed over because there is no stream position to repair.
         */
        @Nonnull
        private PlaybackSummary parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "PlaybackSummary");
            final Builder builder = new Builder();

            // Iterate through key/value pairs.
            for (final Iterator<String> fieldsIt = tree.fieldNames(); fieldsIt.hasNext();) {
                final String fieldName = fieldsIt.next();
                final JsonNode valueNode = tree.get(fieldName);

                try {
                    switch (fieldName) {


                        case "displayString":
                            builder.displayString = valueNode.isNull() ? null : mbasicStringParser.parse(valueNode);
                            break;

                        case "isPlayable":
                            builder.isPlayable = valueNode.isNull() ? null : mNullableBooleanParser.parse(valueNode);
                            break;

                        default:
                            // Ignore unknown fields.
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Unlike the streaming path, no skipping is needed; only the failed field
                    // stays unset.
                    final String msg;
                    msg = fieldName + " failed to parse when parsing PlaybackSummary" +
                            " so we may drop this from the response (if field was required). Will try to continue parsing.";

                    ServiceTypesProxy.getInstance().exception(e, msg);
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public PlaybackSummary parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // endTrace sits in finally, so the trace closes even when parseInternal throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceToken = proxy.beginTrace("PlaybackSummary:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        @Override
        @Nonnull
        public PlaybackSummary parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // A separate trace name marks tree parses apart from streaming ones.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceToken = proxy.beginTrace("PlaybackSummary:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(traceToken);
            }
        }
    }
}
