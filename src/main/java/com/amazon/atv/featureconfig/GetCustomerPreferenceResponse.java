/*
 * Holds one optional CustomerPreference and reads it from JSON, handing the nested object to a
 * CustomerPreference.Parser built from the same ObjectMapper. Streaming and tree parses both fill
 * a Builder, report a failing field and continue. No field is required, so an empty object, or one
 * whose "customerPreference" is null or fails to parse, yields an instance whose value is absent.
 * Each public parse runs inside a trace span.
 */
package com.amazon.atv.featureconfig;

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

public class GetCustomerPreferenceResponse {

    /**
     * Absent when "customerPreference" is missing, JSON null, or failed its contract. It is never
     * null itself.
     */
    public final Optional<CustomerPreference> customerPreference;

    /**
     * Wraps the Builder's value with Optional.fromNullable and does no validation, because the
     * field is optional.
     */
    private GetCustomerPreferenceResponse(@Nonnull final Builder builder) {
        this.customerPreference = Optional.fromNullable(builder.customerPreference);
    }

    @Override
    public boolean equals( Object other ) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof GetCustomerPreferenceResponse)) {
            return false;
        }
        GetCustomerPreferenceResponse that = (GetCustomerPreferenceResponse) other;
        // Two responses are equal when both values are absent, or when both are present and equal.
        return Objects.equal(this.customerPreference, that.customerPreference);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(customerPreference);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("customerPreference", customerPreference)
                .toString();
    }

    /**
     * The single public field may be left null. build never fails for lack of data.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public CustomerPreference customerPreference;

        public GetCustomerPreferenceResponse build() {
            return new GetCustomerPreferenceResponse(this);
        }

    }

    public static class Parser extends JacksonJsonParserBase<GetCustomerPreferenceResponse> {

        private final CustomerPreference.Parser mCustomerPreferenceParser;

        public Parser( @Nonnull ObjectMapper objectMapper ) {
            super(objectMapper);
            // Created once per Parser from the same ObjectMapper and reused for every nested
            // "customerPreference" object.
            mCustomerPreferenceParser = new CustomerPreference.Parser(objectMapper);
        }

        @Nonnull
        private GetCustomerPreferenceResponse parseInternal( @Nonnull final JsonParser jp ) throws IOException, JsonParseException,
                JsonContractException {
            Builder builder = new Builder();
            // Requires the parser to sit on START_OBJECT; the nested parser is later handed jp
            // positioned on the value's own token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken current = jp.nextToken(); JsonValidator.isInsideObject(current); current = jp.nextToken()) {
                if (current == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    current = jp.nextToken();
                    try {
                        switch (fieldName) {
                            case "customerPreference":
                                // A JSON null skips the nested parser entirely and leaves the
                                // value absent.
                                builder.customerPreference = (current == JsonToken.VALUE_NULL ? null : mCustomerPreferenceParser
                                        .parse(jp));
                                break;
                            default:
                                // Unknown fields are skipped whole, including nested objects or
                                // arrays, so the loop resumes at the next field name.
                                jp.skipChildren();
                        }
                    } catch (JsonContractException jce) {
                        // On a contract failure, skipChildren moves past the rest of the value if
                        // the cursor is still at its start. The failure is then reported and the
                        // field left unset.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(
                                jce,
                                fieldName
                                        + " failed to parse when parsing GetCustomerPreferenceResponse so we may drop this from the "
                                        + "response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // There are no required-field checks, so whatever was read, even nothing, goes
            // straight into build.
            return builder.build();
        }

        @Nonnull
        private GetCustomerPreferenceResponse parseInternal( @Nonnull final JsonNode tree ) throws IOException, JsonContractException {
            // Rejects a non-object node before iterating. Unknown field names fall to the empty
            // default and are ignored.
            JsonParsingUtils.throwIfNotObject(tree, "GetCustomerPreferenceResponse");
            Builder builder = new Builder();
            for (Iterator<String> fieldNames = tree.fieldNames(); fieldNames.hasNext();) {
                String fieldName = fieldNames.next();
                JsonNode cur = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "customerPreference":
                            builder.customerPreference = (cur.isNull() ? null : mCustomerPreferenceParser.parse(cur));
                            break;
                        default:
                    }
                } catch (JsonContractException jce) {
                    // Reports the failure and keeps iterating. The tree needs no skipping, because
                    // each field is its own node.
                    ServiceTypesProxy.getInstance().exception(
                            jce,
                            fieldName
                                    + " failed to parse when parsing GetCustomerPreferenceResponse so we may drop this from the "
                                    + "response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public GetCustomerPreferenceResponse parse( @Nonnull final JsonParser jp ) throws IOException, JsonParseException,
                JsonContractException {
            ServiceTypesProxy service = ServiceTypesProxy.getInstance();
            // The span is closed in the finally block, so it ends even when parsing throws.
            Object traceId = service.beginTrace("GetCustomerPreferenceResponse:Parse");
            try {
                return parseInternal(jp);
            } finally {
                service.endTrace(traceId);
            }
        }

        @Override
        @Nonnull
        public GetCustomerPreferenceResponse parse( @Nonnull final JsonNode tree ) throws IOException, JsonContractException {
            ServiceTypesProxy service = ServiceTypesProxy.getInstance();
            // Uses a separate trace name from the streaming overload.
            Object traceId = service.beginTrace("GetCustomerPreferenceResponse:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                service.endTrace(traceId);
            }
        }
    }

}
