/*
 * Wraps a single boolean result and builds it from a streaming JsonParser or a JsonNode tree. Both
 * paths start from a Builder whose primitive value defaults to false. As a result, a missing key,
 * a JSON null, or a value rejected with JsonContractException all leave the built response at
 * false. A null or rejected value is reported through ServiceTypesProxy.exception and does not
 * fail the parse; other keys are ignored. The public parse methods wrap each path in a
 * ServiceTypesProxy trace.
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class SetCustomerPreferenceResponse {
    /**
     * A primitive, so a response whose value was never set reads false. Callers cannot tell a
     * missing value from an explicit false.
     */
    public final boolean value;

    private SetCustomerPreferenceResponse(@Nonnull final Builder builder) {
        value = builder.value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof SetCustomerPreferenceResponse)) { return false; }
        final SetCustomerPreferenceResponse other = (SetCustomerPreferenceResponse) obj;
        // Objects.equal boxes both booleans, so this is a plain comparison of the two flags.
        return Objects.equal(value, other.value);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode puts the flag in a one-element array and hashes it as Arrays.hashCode
        // does: 31 + 1231 = 1262 for true and 31 + 1237 = 1268 for false.
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        // Using MoreObjects from Guava
        return MoreObjects.toStringHelper(this)
            .add("value", value)
            .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Stays false unless a parse path assigns it.
         */
        public boolean value;

        @Nonnull
        public SetCustomerPreferenceResponse build() {
            return new SetCustomerPreferenceResponse(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<SetCustomerPreferenceResponse> {
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull
        private SetCustomerPreferenceResponse parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            String fieldName;
            JsonToken jsonToken;
            // The caller must leave the parser on START_OBJECT; each pass of the loop below
            // handles one key and its value.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            jsonToken = jsonParser.nextToken();
            while (JsonValidator.isInsideObject(jsonToken)) {
                if (jsonToken == JsonToken.FIELD_NAME) {
                    fieldName = jsonParser.getCurrentName();
                    jsonToken = jsonParser.nextToken();
                    final JsonToken valueToken = jsonParser.getCurrentToken();
                    try {
                        switch(fieldName) {
                            case ("value"):
                                // A null cannot go into a primitive, so it becomes a
                                // JsonContractException; the catch below logs it and leaves value
                                // unchanged. For example, {"value": true, "value": null} still
                                // builds true, and {"value": null} alone builds false.
                                if (valueToken == JsonToken.VALUE_NULL) { throw new JsonContractException("primitive field value can't be null"); }
                                builder.value = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                                break;
                            default:
                                // Unknown keys are skipped: skipChildren jumps over a nested
                                // object or array, and does nothing for a scalar.
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e)  {
                        // skipChildren does nothing on a null token. After a value has been
                        // rejected, it passes over any container the parser still sits on, so the
                        // loop resumes at the next key.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SetCustomerPreferenceResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                jsonToken = jsonParser.nextToken();
            }

            return builder.build();
        }

        @Nonnull
        private SetCustomerPreferenceResponse parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Tree path: the node must be a JSON object. It follows the same rules as the
            // streaming path, so the same input yields the same flag.
            JsonParsingUtils.throwIfNotObject(jsonNode, "SetCustomerPreferenceResponse");
            final Builder builder = new Builder();

            final Iterator<String> keys = jsonNode.fieldNames();
            while (keys.hasNext()) {
                final String fieldName = keys.next();
                final JsonNode fieldNode = jsonNode.get(fieldName);
                try {
                    switch(fieldName) {
                        case ("value"):
                            // A null node is turned into the same JsonContractException as in the
                            // streaming path and logged, so value stays at its default of false.
                            if (fieldNode.isNull()) { throw new JsonContractException("primitive field value can't be null"); }
                            builder.value = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                            break;
                        default:
                            // Keys other than value are ignored.
                            break;
                    }
                } catch (final JsonContractException e)  {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SetCustomerPreferenceResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @Nonnull
        public SetCustomerPreferenceResponse parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // endTrace runs in finally, so the trace closes even when the JSON reader throws.
            final Object traceToken = proxy.beginTrace("SetCustomerPreferenceResponse:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @Nonnull
        public SetCustomerPreferenceResponse parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Uses the ParseTree label so that tree parsing is traced apart from streaming
            // parsing.
            final Object traceToken = proxy.beginTrace("SetCustomerPreferenceResponse:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceToken);
            }
        }
    }
}
