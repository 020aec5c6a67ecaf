/*
 * Holds one optional message string and reads it from JSON. A Parser fills a Builder from either a
 * streaming JsonParser on START_OBJECT or a JsonNode tree. It reports a "message" value that
 * breaks its contract and continues. With no required field, any object, even an empty one, builds
 * an instance whose message may be absent. Each public parse runs inside a trace span.
 */
package com.amazon.atv.featureconfig;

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
     * Absent when "message" is missing, JSON null, or failed to parse. It is never null itself.
     */
    public final Optional<String> message;
    private InternalServiceException(@Nonnull final Builder builder) {
        this.message = Optional.fromNullable(builder.message);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof InternalServiceException)) {
            return false;
        }
        InternalServiceException that = (InternalServiceException) other;
        // Equality and hashing both use only the message Optional, so two instances with absent
        // messages are equal.
        return Objects.equal(this.message, that.message);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(message);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("message", message).toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        /**
         * Left null by default, which build turns into an absent message.
         */
        public String message;
        public InternalServiceException build() {
            return new InternalServiceException(this);
        }

    }

    public static class Parser extends JacksonJsonParserBase<InternalServiceException> {

        /**
         * Despite its name, this parser reads the "message" field.
         */
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;
        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private InternalServiceException parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The stream must sit on the object's START_OBJECT token before the field loop begins.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for(JsonToken current = jp.nextToken(); JsonValidator.isInsideObject(current); current = jp.nextToken()) {
                if (current == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    // Moves onto the value so the null test and the string parser see the value,
                    // not the field name.
                    current = jp.nextToken();
                    try {
                        switch(fieldName) {
                            case "message":
                                // A repeated "message" key overwrites the earlier value, so the
                                // last one wins.
                                builder.message = (current == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse(jp));
                                break;
                            default:
                                // Unknown fields are skipped whole, including nested structures,
                                // so the loop stays aligned on field names.
                                jp.skipChildren();
                        }
                    } catch(JsonContractException jce) {
                        // After a contract failure, skips the rest of the value if the cursor is
                        // still at its start. The failure is then reported and the message left as
                        // it was.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce, fieldName+" failed to parse when parsing InternalServiceException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // No required-field checks are made, so build always receives whatever was read.
            return builder.build();
        }

        @Nonnull
        private InternalServiceException parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // Rejects a non-object node. Fields other than "message" fall to the empty default and
            // are ignored.
            JsonParsingUtils.throwIfNotObject(tree, "InternalServiceException");
            Builder builder = new Builder();
            for (Iterator<String> fieldNames = tree.fieldNames(); fieldNames.hasNext();) {
                String fieldName = fieldNames.next();
                JsonNode cur = tree.get(fieldName);
                try {
                    switch(fieldName) {
                        case "message":
                            builder.message = (cur.isNull() ? null : merrorMessageParser.parse(cur));
                            break;
                        default:
                            
                    }
                } catch(JsonContractException jce) {
                    // Reports and continues; nodes are independent, so nothing has to be skipped.
                    ServiceTypesProxy.getInstance().exception(jce, fieldName+" failed to parse when parsing InternalServiceException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public InternalServiceException parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy service = ServiceTypesProxy.getInstance();
            // The span opened here is ended in the finally block even when parseInternal throws.
            Object traceId = service.beginTrace("InternalServiceException:Parse");
            try {
                return parseInternal(jp);
            } finally {
                service.endTrace(traceId);
            }
        }

        @Override
        @Nonnull
        public InternalServiceException parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            ServiceTypesProxy service = ServiceTypesProxy.getInstance();
            // Uses a separate trace name from the streaming overload.
            Object traceId = service.beginTrace("InternalServiceException:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                service.endTrace(traceId);
            }
        }
    }

}
