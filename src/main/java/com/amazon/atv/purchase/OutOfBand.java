/*
 * Holds an optional message and an optional title, both LocalizedMessage values read from JSON.
 * Parser takes either a streaming JsonParser or a JsonNode tree and wraps each call in a trace.
 * Both paths fill a mutable Builder key by key, using one LocalizedMessage parser for both fields.
 * A value that fails to parse is reported and skipped, and unknown keys are ignored. No field is
 * required, so {} builds an OutOfBand with both Optionals absent.
 */
package com.amazon.atv.purchase;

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

/**
 * Instances are made only through Builder.build, because the constructor is private.
 */
public class OutOfBand {
    public final Optional<LocalizedMessage> message;
    public final Optional<LocalizedMessage> title;

    /**
     * Null Builder fields become Optional.absent(); nothing is checked, so either field may be
     * missing.
     */
    private OutOfBand(final Builder builder) {
        this.message = Optional.fromNullable(builder.message);
        this.title = Optional.fromNullable(builder.title);
    }

    @Override
    public boolean equals(final Object that) {
        if (that == this) {
            return true;
        }
        if (!(that instanceof OutOfBand)) {
            return false;
        }
        // Equality compares message and title, and hashCode uses the same pair, keeping the two
        // consistent.
        OutOfBand o = (OutOfBand) that;
        return Objects.equal(this.message, o.message) &&
                Objects.equal(this.title, o.title);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.message, this.title);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("message", this.message)
                .add("title", this.title)
                .toString();
    }

    /**
     * build reads the fields at call time, so later changes to the Builder leave built objects
     * unchanged.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public LocalizedMessage message;
        public LocalizedMessage title;

        public OutOfBand build() {
            return new OutOfBand(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<OutOfBand> {
        private final LocalizedMessage.Parser mLocalizedMessageParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // One LocalizedMessage parser, built with the same ObjectMapper, serves both message
            // and title.
            mLocalizedMessageParser = new LocalizedMessage.Parser(objectMapper);
        }

        @Nonnull
        private OutOfBand parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            Builder result = new Builder();

            // The parser must sit on START_OBJECT when called; otherwise the check fails before
            // the loop.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            //Start main object parsing loop
            for (JsonToken t = jp.nextToken(); JsonValidator.isInsideObject(t); t = jp.nextToken()) {
                // Only FIELD_NAME tokens begin a key; the loop ends when isInsideObject rejects
                // the closing token.
                if (t != JsonToken.FIELD_NAME) {
                    continue;
                }
                String key = jp.getCurrentName();
                //Move to value token
                jp.nextToken();
                // The parser is on the value now. JSON null stores null without calling the
                // LocalizedMessage parser, so {"title": null} yields an absent title.
                JsonToken tmpvalue = jp.getCurrentToken();
                try {
                    switch (key) {
                            case "message":
                                result.message = (tmpvalue == JsonToken.VALUE_NULL) ? null : mLocalizedMessageParser.parse(jp);
                                break;
                            case "title":
                                result.title = (tmpvalue == JsonToken.VALUE_NULL) ? null : mLocalizedMessageParser.parse(jp);
                                break;
                        default:
                        // For unknown keys, skipChildren jumps over a nested object or array, so
                        // its contents are not mistaken for this object's keys.
                        jp.skipChildren();
                    }
                } catch (JsonContractException ex) {
                    // After a failed value, skipChildren moves past it only if the parser still
                    // sits on an opening token; the field keeps any earlier value, and parsing
                    // goes on.
                    jp.skipChildren();
                    ServiceTypesProxy.getInstance().exception(ex,
                            key + " failed to parse when parsing OutOfBand so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return result.build();
        }

        @Nonnull
        private OutOfBand parseInternal(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            // Tree input must be an object node, mirroring the START_OBJECT check of the streaming
            // path.
            JsonParsingUtils.throwIfNotObject(tree, "OutOfBand");

            Builder result = new Builder();

            // Only top-level names are iterated, so nested values of unknown keys need no
            // skipping.
            Iterator<String> fields = tree.fieldNames();
            while (fields.hasNext()) {
                String key = fields.next();
                JsonNode field = tree.get(key);
                try {
                    switch (key) {
                        case "message":
                            result.message = (field.isNull()) ? null : mLocalizedMessageParser.parse(field);
                            break;
                        case "title":
                            result.title = (field.isNull()) ? null : mLocalizedMessageParser.parse(field);
                            break;
                        default:
                            // Intentionally left empty.
                    }
                } catch (JsonContractException ex) {
                    // A failed field is reported and left unset, or at any earlier value, and the
                    // loop continues.
                    ServiceTypesProxy.getInstance().exception(ex,
                            key + " failed to parse when parsing OutOfBand so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return result.build();
        }

        @Override
        @Nonnull
        public OutOfBand parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();

            // endTrace runs in finally, so the trace closes even if parsing throws.
            final Object trace = serviceTypesProxy.beginTrace("OutOfBand:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public OutOfBand parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();

            // ParseTree marks tree parses apart from streaming parses in the trace output.
            final Object trace = serviceTypesProxy.beginTrace("OutOfBand:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }
    }

}
