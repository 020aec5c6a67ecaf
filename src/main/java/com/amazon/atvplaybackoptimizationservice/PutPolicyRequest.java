/*
 * Holds a policy put request with two required strings, payload and name, and reads it from JSON
 * by streaming a Jackson JsonParser or by walking a JsonNode tree. The public parse overloads
 * trace through ServiceTypesProxy and hand off to a private parseInternal. That method fills a new
 * Builder from the "payload" and "name" fields and ignores all others. A field that fails to parse
 * is reported and left null instead of aborting the loop. Both paths then run
 * JsonParsingUtils.checkNotNull on each required field before build(), and the constructor itself
 * rejects nulls with Preconditions.
 */
package com.amazon.atvplaybackoptimizationservice;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable.
 */
public class PutPolicyRequest {
    /**
     * Never null: the constructor throws NullPointerException with "Unexpected null field:
     * payload" if the builder's value is null.
     */
    public final String payload;
    public final String name;

    private PutPolicyRequest(@Nonnull final Builder builder) {
        // Payload is checked before name, so when both are null the failure message names payload.
        this.payload = Preconditions.checkNotNull(builder.payload, "Unexpected null field: payload");
        this.name = Preconditions.checkNotNull(builder.name, "Unexpected null field: name");
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
           return true;
        }

        if (!(o instanceof PutPolicyRequest)) {
            return false;
        }

        PutPolicyRequest other = (PutPolicyRequest)o;
        return Objects.equal(payload, other.payload) && Objects.equal(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(payload, name);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("payload", payload)
            .add("name", name)
            .toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        /**
         * Public and mutable; calling build() with either field still null throws from the
         * constructor rather than returning a partial request.
         */
        public String payload;
        public String name;

        public PutPolicyRequest build() {
            return new PutPolicyRequest(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<PutPolicyRequest> {
        /**
         * One string parser serves both fields, in both the streaming and tree paths.
         */
        private final SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private PutPolicyRequest parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
            final PutPolicyRequest.Builder builder = new PutPolicyRequest.Builder();

            // Ensure we're calling parse() with a case class
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            for (JsonToken token = jp.nextToken();
                    JsonValidator.isInsideObject(token);
                    token = jp.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String name = jp.getCurrentName();
                    // Advances to the value token, for example VALUE_STRING for "name":"p1" or
                    // VALUE_NULL for "name":null.
                    jp.nextToken();
                    final JsonToken curToken = jp.getCurrentToken();

                    try {
                        switch (name) {
                            case "payload": {
                                // A JSON null leaves payload null for the checks after the loop; a
                                // repeated "payload" key keeps the last value read.
                                builder.payload = (curToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mstringTargetParser.parse(jp)
                                ;
                                break;
                            }
                            case "name": {
                                builder.name = (curToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mstringTargetParser.parse(jp)
                                ;
                                break;
                            }
                            default: {
                                // Unknown fields, including nested objects or arrays, are skipped
                                // so parsing stays at this object's level.
                                jp.skipChildren();
                            }
                        }
                    } catch (final JsonContractException e) {
                        // If the value failed while the parser is on its opening token, the rest
                        // of it is skipped; the field stays null and is then subject to the
                        // required-field checks below.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, name + " failed to parse when parsing PutPolicyRequest"
                            + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Runs only after every field has been seen, because "payload" and "name" may appear
            // in either order; for {"name":"p1"} the payload check is reached with null.
            JsonParsingUtils.checkNotNull(builder.payload, this, "payload");
            JsonParsingUtils.checkNotNull(builder.name, this, "name");
            return builder.build();
        }

        @Nonnull
        private PutPolicyRequest parseInternal(@Nonnull final JsonNode tree) throws IOException,
                JsonContractException {
            // Input that is not a JSON object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "PutPolicyRequest");

            final PutPolicyRequest.Builder builder = new PutPolicyRequest.Builder();

            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String name = fieldNames.next();
                // The value node for the current field; for {"payload":"x","name":"p1"} this runs
                // once for each of the two names.
                final JsonNode node = tree.get(name);
                try {
                    switch (name) {
                        case "payload": {
                            // node.isNull() catches an explicit JSON null, so the string parser
                            // only handles other values.
                            builder.payload = (node.isNull())
                                ? null
                                : mstringTargetParser.parse(node)
                                ;
                            break;
                        }
                        case "name": {
                            builder.name = (node.isNull())
                                ? null
                                : mstringTargetParser.parse(node)
                                ;
                            break;
                        }
                        default: {}
                    }
                } catch (final JsonContractException e) {
                    // Only reported; a field that fails here stays null and is then subject to the
                    // required-field checks below.
                    ServiceTypesProxy.getInstance().exception(e, name + " failed to parse when parsing PutPolicyRequest"
                        + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same required-field checks as the streaming path, applied in the same order.
            JsonParsingUtils.checkNotNull(builder.payload, this, "payload");
            JsonParsingUtils.checkNotNull(builder.name, this, "name");
            return builder.build();
        }

        @Override
        @Nonnull
        public PutPolicyRequest parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException,
            JsonContractException {

            final ServiceTypesProxy st = ServiceTypesProxy.getInstance();
            final Object traceToken = st.beginTrace("PutPolicyRequest:Parse");
            try {
                return parseInternal(jp);
            } finally {
                st.endTrace(traceToken);
            }
        }

        @Override
        @Nonnull
        public PutPolicyRequest parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {

            final ServiceTypesProxy st = ServiceTypesProxy.getInstance();
            final Object traceToken = st.beginTrace("PutPolicyRequest:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                st.endTrace(traceToken);
            }
        }
    }
}
