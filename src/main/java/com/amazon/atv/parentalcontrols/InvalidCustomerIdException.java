/*
 * Models an error response carrying an optional message and an optional customer id, both strings,
 * and builds it from JSON through a streaming JsonParser or a JsonNode tree. Each Parser path sets
 * Builder fields as matching keys appear, in any order, then calls build, which wraps each one
 * with Optional.fromNullable. Keys other than the two known ones are ignored. A field that throws
 * JsonContractException is reported through ServiceTypesProxy while the remaining fields are still
 * read. Both public parse methods run inside a trace opened and closed through the proxy.
 */
package com.amazon.atv.parentalcontrols;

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

public class InvalidCustomerIdException {
    public final Optional<String> message;
    /**
     * Set independently of message: an input such as {"customerId":"x"} still leaves message
     * absent.
     */
    public final Optional<String> customerId;

    // Construction (intentionally not public)
    private InvalidCustomerIdException(final Builder builder) {
        this.message = Optional.fromNullable(builder.message);
        this.customerId = Optional.fromNullable(builder.customerId);
    }

    // Instance Method Overrides

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof InvalidCustomerIdException)) {
            return false;
        }
        final InvalidCustomerIdException other = (InvalidCustomerIdException) obj;
        // Both fields must match; absent equals absent, so two instances built from empty objects
        // are equal.
        return Objects.equal(this.message, other.message)
                && Objects.equal(this.customerId, other.customerId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(message, customerId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("message", message)
            .add("customerId", customerId)
            .toString();
    }

    /**
     * Mutable holder that the parsers fill; a field never assigned stays null and becomes absent
     * at build.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public String message;
        public String customerId;

        public InvalidCustomerIdException build() {
            return new InvalidCustomerIdException(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<InvalidCustomerIdException> {
        private final SimpleParsers.StringParser messageParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * Same shared StringParser instance as messageParser; the two keys get separate fields,
         * but the parsing is identical.
         */
        private final SimpleParsers.StringParser customerIdParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper jackson) {
            super(jackson);
        }

        @Nonnull
        private InvalidCustomerIdException parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Fails unless jp is positioned on START_OBJECT, so callers must advance onto the
            // object before calling parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken token = jp.nextToken();
            // Only FIELD_NAME tokens are acted on; each pass consumes one name and its value, so
            // the nextToken at the end of the body moves to the next name or to the end.
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    jp.nextToken();
                    final JsonToken value = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "message":
                                builder.message = value == JsonToken.VALUE_NULL ? null : messageParser.parse(jp);
                                break;
                            case "customerId":
                                // If the same key appears twice in the stream, the later
                                // assignment overwrites the earlier one.
                                builder.customerId = value == JsonToken.VALUE_NULL ? null : customerIdParser.parse(jp);
                                break;
                            default:
                                // Skips the nested content of unknown keys; without it, the inner
                                // keys of an unknown object, such as a nested "message", would be
                                // read at this level and overwrite the real fields.
                                jp.skipChildren();
                                break;
                        }
                    } catch (JsonContractException ajce) {
                        // If parsing stopped on a container's start token, skipping it keeps the
                        // loop at this object's level; on a scalar this call has no effect.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ajce, fieldName + " failed to parse when parsing InvalidCustomerIdException"
                                + " so we may drop this from the response (if field was required). Will try"
                                + " to continue parsing.");
                    } // Let other exception types escape
                }
                token = jp.nextToken();
            }
            return builder.build();
        }

        @Nonnull
        private InvalidCustomerIdException parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "InvalidCustomerIdException");
            final Builder builder = new Builder();
            final Iterator<String> fieldNamesIterator = tree.fieldNames();
            while (fieldNamesIterator.hasNext()) {
                final String fieldName = fieldNamesIterator.next();
                final JsonNode value = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "message":
                            builder.message = value.isNull() ? null : messageParser.parse(value);
                            break;
                        case "customerId":
                            // A JSON null gives null and so an absent customerId, just as a
                            // missing key does.
                            builder.customerId = value.isNull() ? null : customerIdParser.parse(value);
                            break;
                        default:
                            break; // unknown properties are ignored
                    }
                } catch (JsonContractException ajce) {
                    // The iterator yields each name once, so the failed field simply stays null
                    // and the loop moves on to the next name.
                    ServiceTypesProxy.getInstance().exception(ajce, fieldName + " failed to parse when parsing InvalidCustomerIdException"
                            + " so we may drop this from the response (if field was required). Will try"
                            + " to continue parsing.");
                } // Let other exception types escape
            }
            return builder.build();
        }

        @Override
        @Nonnull
        public InvalidCustomerIdException parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The finally clause closes the trace even when parseInternal throws an IOException or
            // a JsonContractException.
            final Object trace = proxy.beginTrace("InvalidCustomerIdException:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(trace);
            }
        }


        @Override
        @Nonnull
        public InvalidCustomerIdException parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("InvalidCustomerIdException:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
