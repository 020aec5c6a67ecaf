/*
 * Reads a JSON object with optional "backward", "forward" and "pause" entries into an immutable
 * value whose three fields are each an Optional<TimeShiftChild>. Parser accepts either a streaming
 * JsonParser or an already-built JsonNode tree. Both paths fill a Builder key by key, hand each
 * nested object to one shared TimeShiftChild.Parser, and finish with build(), which turns null
 * builder fields into absent Optionals. A JsonContractException on one key is reported through
 * ServiceTypesProxy and parsing goes on, so a bad entry leaves only that field absent.
 */
package com.amazon.atvplaybackresource;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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

public class TimeShift {
    /**
     * Absent when the key was missing, held JSON null or failed to parse, so these three cases
     * cannot be told apart afterwards; the same holds for forward and pause.
     */
    public final Optional<TimeShiftChild> backward;
    public final Optional<TimeShiftChild> forward;
    public final Optional<TimeShiftChild> pause;

    private TimeShift(final Builder builder) {
        // fromNullable maps a builder field left at null to Optional.absent(), so build() does not
        // fail on missing data.
        backward = Optional.fromNullable(builder.backward);
        forward = Optional.fromNullable(builder.forward);
        pause = Optional.fromNullable(builder.pause);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof TimeShift)) {
            return false;
        }
        final TimeShift other = (TimeShift) obj;
        // Equality and hashCode use all three Optionals, so results parsed from {"pause":null} and
        // from {} are equal, since each has three absent fields.
        return Objects.equal(backward, other.backward)
                && Objects.equal(forward, other.forward)
                && Objects.equal(pause, other.pause);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(backward, forward, pause);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("backward", backward)
                .add("forward", forward)
                .add("pause", pause)
                .toString();
    }

    /**
     * Builder for TimeShift.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * These public fields are read by the constructor during build(); changing them afterwards
         * does not alter an instance already built.
         */
        public TimeShiftChild backward;
        public TimeShiftChild forward;
        public TimeShiftChild pause;

        public TimeShift build() {
            return new TimeShift(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<TimeShift> {
        /**
         * One TimeShiftChild.Parser, created from the same ObjectMapper, serves all three keys in
         * both parse paths.
         */
        private final TimeShiftChild.Parser mTimeShiftChildParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mTimeShiftChildParser = new TimeShiftChild.Parser(objectMapper);
        }

        /**
         * Precondition: the parser's current token must already be the object's START_OBJECT,
         * which checkEqual tests before any field is read; on return the current token is the
         * first one isInsideObject rejected.
         */
        @Nonnull
        private TimeShift parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final TimeShift.Builder builder = new TimeShift.Builder();
            /* START_OBJECT */
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // The if acts only on FIELD_NAME tokens; each value is consumed inside the body so
            // that the loop's nextToken lands on the next field name.
            for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Step from the name to its value, whose first token decides whether it is
                    // JSON null or goes to the child parser.
                    parser.nextToken();
                    currentToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "backward": {
                                // Example:
                                // {"backward":{"enabled":true},"pause":null,"extra":[1,2]} sets
                                // backward from the child parser, leaves pause null and skips
                                // extra, so build() gives backward present and forward and pause
                                // absent. A repeated key overwrites the earlier value.
                                builder.backward = (currentToken == JsonToken.VALUE_NULL) ? null : mTimeShiftChildParser.parse(parser);
                                break;
                            }
                            case "forward": {
                                builder.forward = (currentToken == JsonToken.VALUE_NULL) ? null : mTimeShiftChildParser.parse(parser);
                                break;
                            }
                            case "pause": {
                                builder.pause = (currentToken == JsonToken.VALUE_NULL) ? null : mTimeShiftChildParser.parse(parser);
                                break;
                            }
                            default: {
                                // skipChildren jumps over a whole object or array value so its
                                // inner tokens never reach this loop; for a scalar value it does
                                // nothing.
                                parser.skipChildren();
                            }
                        }
                    } catch (final JsonContractException jce) {
                        // Where the current token opens an object or array, skips the rest of it,
                        // then reports and continues; the builder field keeps whatever it held
                        // before this key.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce,
                                fieldName + " failed to parse when parsing TimeShift so we may drop this from the response (if field was required). " +
                                        "Will try to continue parsing.");
                    }
                }
            }
            return builder.build();
        }

        /**
         * Tree variant: throwIfNotObject rejects a non-object node before anything is read, and
         * every key comes from fieldNames(), so node.get(key) returns that key's child.
         */
        @Nonnull
        private TimeShift parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "TimeShift");

            final TimeShift.Builder builder = new TimeShift.Builder();
            JsonNode childNode;
            final Iterator<String> it = node.fieldNames();
            while (it.hasNext()) {
                final String key = it.next();
                childNode = node.get(key);
                try {
                    switch (key) {
                        case "backward": {
                            builder.backward = (childNode.isNull()) ? null : mTimeShiftChildParser.parse(childNode);
                            break;
                        }
                        case "forward": {
                            builder.forward = (childNode.isNull()) ? null : mTimeShiftChildParser.parse(childNode);
                            break;
                        }
                        case "pause": {
                            builder.pause = (childNode.isNull()) ? null : mTimeShiftChildParser.parse(childNode);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                } catch (final JsonContractException jce) {
                    // Unlike the streaming path, nothing needs skipping after a failure, because
                    // the next key comes straight from the iterator.
                    ServiceTypesProxy.getInstance().exception(jce,
                            key + " failed to parse when parsing TimeShift so we may drop this from the response (if field was required). " +
                                    "Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        @Override
        public TimeShift parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // endTrace sits in finally, so the span closes whether parseInternal returns or
            // throws; the label "Parse" marks the streaming path and "ParseTree" the tree path.
            final Object traceToken = serviceTypesProxy.beginTrace("TimeShift:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        @Nonnull
        @Override
        public TimeShift parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object traceToken = serviceTypesProxy.beginTrace("TimeShift:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }
    }
}
