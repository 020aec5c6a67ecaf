/*
 * Carries a single optional message read from JSON. The class extends nothing and is not a
 * Throwable. Parser accepts a streaming JsonParser or a JsonNode tree and traces each call. Both
 * paths set message on a Builder, report and skip a value that fails to parse, and ignore other
 * keys. Any object, even an empty one, builds successfully.
 */
package com.amazon.atv.purchase;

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
 * Instances come only from Builder.build, because the constructor is private.
 */
public class OrderNotFoundException {
    public final Optional<String> message;

    private OrderNotFoundException(final Builder builder) {
        // A null message becomes Optional.absent(); there is no required field.
        this.message = Optional.fromNullable(builder.message);
    }

    @Override
    public boolean equals(final Object that) {
        if (that == this) {
            return true;
        }
        if (!(that instanceof OrderNotFoundException)) {
            return false;
        }
        // Equality and hashCode depend on message alone, so two instances with the same message,
        // or both absent, are equal and hash alike.
        OrderNotFoundException o = (OrderNotFoundException) that;
        return Objects.equal(this.message, o.message);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.message);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("message", this.message)
                .toString();
    }

    /**
     * Mutable and not synchronized; build reads message at the moment of the call.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public String message;

        public OrderNotFoundException build() {
            return new OrderNotFoundException(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<OrderNotFoundException> {
        /**
         * This parser reads the value under the "message" key.
         */
        private final SimpleParsers.StringParser mexceptionMessageParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mexceptionMessageParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private OrderNotFoundException parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            Builder result = new Builder();

            // The parser must start on START_OBJECT; otherwise the check fails before the loop.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            //Start main object parsing loop
            for (JsonToken t = jp.nextToken(); JsonValidator.isInsideObject(t); t = jp.nextToken()) {
                // Only FIELD_NAME tokens start a key; the loop stops once isInsideObject rejects
                // the closing token.
                if (t != JsonToken.FIELD_NAME) {
                    continue;
                }
                String key = jp.getCurrentName();
                //Move to value token
                jp.nextToken();
                // This is the value token. JSON null sets message to null directly, so {"message":
                // null} yields Optional.absent().
                JsonToken tmpvalue = jp.getCurrentToken();
                try {
                    switch (key) {
                            case "message":
                                result.message = (tmpvalue == JsonToken.VALUE_NULL) ? null : mexceptionMessageParser.parse(jp);
                                break;
                        default:
                        // skipChildren passes over a nested object or array under an unknown key,
                        // so its inner names are not matched here; for a scalar it does nothing.
                        jp.skipChildren();
                    }
                } catch (JsonContractException ex) {
                    // If the failing parser left the parser on an opening token, skipChildren
                    // jumps over the value. The message keeps any earlier value, and the loop
                    // continues.
                    jp.skipChildren();
                    ServiceTypesProxy.getInstance().exception(ex,
                            key + " failed to parse when parsing OrderNotFoundException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return result.build();
        }

        @Nonnull
        private OrderNotFoundException parseInternal(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            // Only object nodes are accepted, matching the START_OBJECT check of the streaming
            // path.
            JsonParsingUtils.throwIfNotObject(tree, "OrderNotFoundException");

            Builder result = new Builder();

            // Only top-level names are iterated, so unknown keys simply fall to the empty default.
            Iterator<String> fields = tree.fieldNames();
            while (fields.hasNext()) {
                String key = fields.next();
                JsonNode field = tree.get(key);
                try {
                    switch (key) {
                        case "message":
                            result.message = (field.isNull()) ? null : mexceptionMessageParser.parse(field);
                            break;
                        default:
                            // Intentionally left empty.
                    }
                } catch (JsonContractException ex) {
                    // The failure is reported and the message stays as it was; there is no token
                    // position to move past.
                    ServiceTypesProxy.getInstance().exception(ex,
                            key + " failed to parse when parsing OrderNotFoundException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return result.build();
        }

        @Override
        @Nonnull
        public OrderNotFoundException parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();

            // The trace is closed in finally, so it ends whether parsing returns or throws.
            final Object trace = serviceTypesProxy.beginTrace("OrderNotFoundException:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public OrderNotFoundException parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();

            // ParseTree marks tree parses apart from streaming parses in the trace output.
            final Object trace = serviceTypesProxy.beginTrace("OrderNotFoundException:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }
    }

}
