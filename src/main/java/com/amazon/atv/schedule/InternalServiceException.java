/*
 * Holds the optional message of an internal-service error payload and reads it from JSON, either
 * from a streaming parser or from an already-built tree. Parser fills a mutable Builder one field
 * at a time, and build() turns the collected value into an immutable instance whose message is
 * absent when the JSON had no message or an explicit null. Both public parse methods open a trace
 * through ServiceTypesProxy, delegate to the matching parseInternal, and close the trace in a
 * finally block. A field that fails to parse is reported and left unset, and the rest of the
 * object is still read.
 */
package com.amazon.atv.schedule;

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

public class InternalServiceException {

    /**
     * Never null itself, because the constructor wraps with Optional.fromNullable; absent when the
     * field was missing, null, or failed to parse.
     */
    public final Optional<String> message;

    private InternalServiceException(final Builder builder) {
        message = Optional.fromNullable(builder.message);
    }

    /**
     * Equality and hashCode both rest on the single message field, so two instances with absent
     * messages are equal and hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof InternalServiceException)) {
            return false;
        }

        InternalServiceException other = (InternalServiceException)obj;
        return Objects.equal(message, other.message);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(message);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("message", message)
            .toString();
    }

    /**
     * Mutable holder that Parser writes into; each build() makes a new instance from whatever
     * message holds at that moment, so one builder can yield several equal objects.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public String message;

        public InternalServiceException build() {
            return new InternalServiceException(this);
        }

    }

    public static class Parser extends JacksonJsonParserBase<InternalServiceException> {

        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final @Nonnull ObjectMapper om) {
            super(om);
        }

        @Nonnull
        private InternalServiceException parseInternal(final @Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();

            // The streaming parser must already sit on this object's START_OBJECT token; this
            // method does not advance onto it itself.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken token = parser.nextToken();

            while (JsonValidator.isInsideObject(token)) {

                // Only FIELD_NAME tokens start work; after a field is handled the parser rests on
                // the value's last token, so the nextToken at the loop bottom reaches the next
                // field name.
                if (token == JsonToken.FIELD_NAME) {

                    String fieldName = parser.getCurrentName();

                    parser.nextToken();

                    JsonToken valueToken = parser.getCurrentToken();

                    try {

                        switch (fieldName) {

                            case "message":
                                // An explicit JSON null stores null without calling the string
                                // parser; a repeated field overwrites, so
                                // {"message":"a","message":"b"} ends with "b".
                                builder.message = (valueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                break;

                            default:
                                // Unknown fields are ignored; skipChildren passes over a nested
                                // object or array and does nothing for a scalar, so
                                // {"code":{"x":1},"message":"m"} still yields message "m".
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException ex) {
                        // If the failed value is an object or array, its contents are skipped so
                        // the loop resumes at the next field instead of inside the bad value;
                        // builder.message keeps its earlier value.
                        parser.skipChildren();

                        // Log exception and continue
                        ServiceTypesProxy.getInstance()
                            .exception(
                                ex,
                                fieldName
                                    + " failed to parse when parsing InternalServiceException so we may drop this from the response" +
                                    " (if field was required). Will try to continue parsing."
                        );
                    }
                }

                token = parser.nextToken();
            }

            return builder.build();
        }

        @Nonnull
        private InternalServiceException parseInternal(final @Nonnull JsonNode node) throws IOException, JsonContractException {

            JsonParsingUtils.throwIfNotObject(node, "InternalServiceException");

            final Builder builder = new Builder();

            Iterator<String> iterator = node.fieldNames();

            while (iterator.hasNext()) {

                String fieldName = iterator.next();

                JsonNode valueNode = node.get(fieldName);

                try {

                    switch (fieldName) {

                        case "message":
                            // isNull is true only for an explicit JSON null; a missing field never
                            // reaches this switch, and both cases end as an absent message.
                            builder.message = (valueNode.isNull()) ? null : mStringParser.parse(valueNode);
                            break;

                        default:
                            break;
                    }
                } catch (JsonContractException ex) {

                    // Log exception and continue
                    ServiceTypesProxy.getInstance()
                        .exception(
                            ex,
                            fieldName
                                + " failed to parse when parsing InternalServiceException so we may drop this from the response" +
                                " (if field was required). Will try to continue parsing."
                    );
                }
            }

            return builder.build();
        }

        @Nonnull
        @Override
        public InternalServiceException parse(final @Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {

            // The handle from beginTrace goes back to endTrace in finally, so the trace is closed
            // whether parseInternal returns or throws.
            Object trace = ServiceTypesProxy.getInstance().beginTrace("InternalServiceException:Parse");

            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.getInstance().endTrace(trace);
            }
        }

        @Nonnull
        @Override
        public InternalServiceException parse(final @Nonnull JsonNode node) throws IOException, JsonContractException {

            Object trace = ServiceTypesProxy.getInstance().beginTrace("InternalServiceException:ParseTree");

            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.getInstance().endTrace(trace);
            }
        }
    }

}
