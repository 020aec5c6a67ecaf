/*
 * Models the error body the service returns as a value holding one optional message, and builds it
 * from JSON either by streaming a Jackson JsonParser or by walking an already built JsonNode tree.
 * Both paths fill a mutable Builder, and its build hands the builder to the constructor, which
 * turns a null message into Optional.absent. A field that fails its contract is logged through
 * ServiceTypesProxy and left unset instead of ending the parse. The public parse methods wrap each
 * pass in a trace span that is closed in a finally block.
 */
package com.amazon.atvtransitiontimecodeservice;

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

/**
 *
 * Basic exception object returned by Transition Time Code Service.
 *
 *
 */
public class TTSException {

    /**
     * Not required value that elaborate on the error.
     */
    public final Optional<String> message;

    /**
     * Builder for TTSException.
     */
    @VisibleForTesting @NotThreadSafe
    public static class Builder {
        /**
         * Raw, nullable value that the constructor copies into the instance; it stays null when
         * the JSON has no message or has a null one.
         */
        public String message;
        /**
         * Build an appropriately initialized instance.
         * @return instance of TTSException
         **/
        public TTSException build() {
            // Each call builds a new instance from the builder's current message, so one builder
            // can be reused after changing the field.
            return new TTSException(this);
        }
    }

    /**
     * Protected so subclasses can pass their own builders up; the builder's message is read once
     * here, so later changes to the builder don't reach this object.
     */
    protected TTSException(final TTSException.Builder builder) {
        // fromNullable maps null to absent, e.g. a missing message field gives Optional.absent()
        // while "bad id" gives Optional.of("bad id").
        message = Optional.fromNullable(builder.message);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null || obj.getClass() != getClass()) {
            // An exact class match is required, so a TTSException never equals a
            // TTSInvalidRequestException carrying the same message.
            return false;
        } else {
            final TTSException other = (TTSException) obj;
            // Optional equality compares contents, so two absent messages count as equal.
            return Objects.equal(message, other.message);
        }
    }

    @Override
    public int hashCode() {
        // The hash depends only on message, which keeps it consistent with equals.
        return Objects.hashCode(this.message);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("message", this.message)
                .toString();
    }

    /**
     * A parser between the canonical JSON object form and TTSException objects.
     **/
    public static class Parser extends JacksonJsonParserBase<TTSException> {
        /**
         * Shared string parser used for the message value in both parse paths; a
         * JsonContractException from it is caught per field by the loops.
         */
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * The mapper goes to the base class; the parse methods here read only from the parser or
         * node passed to them.
         */
        public Parser(@Nonnull final ObjectMapper jsonFactory) {
            super(jsonFactory);
        }

        @Nonnull
        private TTSException parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder resultBuilder = new Builder();
            // The caller must position the parser on the object's START_OBJECT token; any other
            // current token is rejected before a field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Reads one token per step and stops at the first token JsonValidator.isInsideObject
            // rejects; tokens that are not field names fail the test below and are passed over.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the field name to its value so the switch sees the value as the
                    // current token.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {

                        switch (fieldName) {
                            case "message":
                                // A JSON null is checked before the string parser is called,
                                // giving null and so an absent message.
                                resultBuilder.message = valueToken == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse(parser);
                                break;
                            default:
                                // Unknown fields are skipped whole: skipChildren jumps over a
                                // nested object or array to its end token and does nothing on a
                                // scalar, so nested keys are never read as fields of this object.
                                parser.skipChildren();
                        }

                    } catch (JsonContractException ex) {
                        // The error is reported, not rethrown, so one bad field doesn't discard
                        // the rest; the builder keeps its earlier value for that field.
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing TTSException so we may drop this from the response (if field was required). Will try to continue parsing.");
                        // Moves past whatever remains of the rejected value so the loop resumes at
                        // the next field.
                        parser.skipChildren();
                    }

                }
            }
            // An instance is built even if every field failed or was missing, e.g. {} gives one
            // with an absent message.
            return resultBuilder.build();
        }

        @Nonnull
        private TTSException parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects non-object nodes up front, so an array or scalar yields an exception rather
            // than an empty result.
            JsonParsingUtils.throwIfNotObject(jsonNode, "TTSException");
            final Builder resultBuilder = new Builder();
            for (final Iterator<String> iter = jsonNode.fieldNames(); iter.hasNext();) {
                final String fieldName = iter.next();
                JsonNode node = jsonNode.get(fieldName);
                try {


                    // There is no default branch: the tree is already built, so fields other than
                    // message need no skipping and simply fall through.
                    switch (fieldName) {
                        case "message":
                            resultBuilder.message = node.isNull() ? null : merrorMessageParser.parse(node);
                            break;
                    }

                } catch (JsonContractException ex) {
                    // Unlike the streaming path there is nothing to skip after a failure; the loop
                    // just moves on to the next name.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing TTSException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }

            }
            return resultBuilder.build();
        }

        @Override
        @Nonnull
        public TTSException parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // The span opens before parsing and closes in finally, so it ends even when
            // parseInternal throws.
            final Object spanKey = stp.beginTrace("TTSException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                stp.endTrace(spanKey);
            }
        }

        @Override
        @Nonnull
        public TTSException parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // Tree parsing uses its own span name, so traces can tell the two input forms apart.
            final Object spanKey = stp.beginTrace("TTSException:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                stp.endTrace(spanKey);
            }
        }
    }
}
