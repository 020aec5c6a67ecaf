/*
 * Holds a single long field parsed from a JSON object by a nested Parser that reads either a
 * Jackson token stream or a JsonNode tree. Both paths fill a mutable Builder whose field starts at
 * 0, so a missing key yields 0 and there is no required-field check. A null or unparseable value
 * is reported through ServiceTypesProxy and the earlier value is kept. Each public parse call runs
 * inside a trace that is always ended.
 */
package com.amazon.atvplaybackoptimizationservice;

import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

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

public class Caching {

    /**
     * Primitive, so it is never absent; it is 0 when the JSON omitted the field or its value
     * failed to parse.
     */
    public final long timeToLiveMillis;

    private Caching(final Builder builder) {
        timeToLiveMillis = builder.timeToLiveMillis;

    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Caching)) {
            return false;
        }
        final Caching rhs = (Caching)obj;
        // Objects.equal boxes both longs and compares them with Long.equals, which gives the same
        // answer as == on the primitive values.
        return Objects.equal(this.timeToLiveMillis, rhs.timeToLiveMillis);

    }

    @Override
    public int hashCode() {
        // Hashes a one-element array holding the boxed value. For timeToLiveMillis 5 the result is
        // 31 * 1 + Long.hashCode(5) = 36, and equal values always give equal hashes.
        return Objects.hashCode(timeToLiveMillis);
    }

    @Override
    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("timeToLiveMillis", timeToLiveMillis)
                .toString();

    }

    @NotThreadSafe

    @VisibleForTesting
    public static class Builder {

        /**
         * Starts at 0, the Java default for a long, and build() uses that value when the parser
         * never sets the field.
         */
        public long timeToLiveMillis;

        public Builder() {
        }

        public Caching build() {
            return new Caching(this);
        }

    }

    public static class Parser extends JacksonJsonParserBase<Caching> {

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Streaming path: the parser must be on START_OBJECT. For each field name it steps onto
         * the value and reads only timeToLiveMillis, and a repeated key overwrites the earlier
         * value.
         */
        @Nonnull
        private Caching parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Caching.Builder builder = new Caching.Builder();
            JsonToken token;
            token = jp.getCurrentToken();
            JsonValidator.checkEqual(START_OBJECT, token, jp);
            for (token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token == FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    jp.nextToken();
                    token = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "timeToLiveMillis":
                                // A JSON null cannot go into a primitive, so it becomes a
                                // JsonContractException. The catch below reports it, leaving the
                                // field at 0 or at a value from an earlier duplicate key.
                                if (token == VALUE_NULL) {
                                    throw new JsonContractException("primitive field timeToLiveMillis can't be null");
                                }builder.timeToLiveMillis = SimpleParsers.parsePrimitiveLong(jp);
                                break;
                            default:
                                // Unknown keys are ignored; skipChildren jumps over a nested
                                // object or array and does nothing for a scalar.
                                jp.skipChildren();
                        }
                    } catch (JsonContractException jsonContractException) {
                        // Skips any object or array the failed value opened so the next iteration
                        // starts at the next field name; for a null or scalar it has no effect.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jsonContractException, fieldName + " failed to parse when parsing Caching so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // No required-field check, so {} parses to a Caching whose timeToLiveMillis is 0.
            return builder.build();
        }

        @Nonnull
        private Caching parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // A root that is not an object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "Caching");
            Caching.Builder builder = new Caching.Builder();
            Iterator<String> fields = tree.fieldNames();
            while (fields.hasNext()) {
                String fieldName = fields.next();
                JsonNode value = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "timeToLiveMillis":
                        // Same null rule as the streaming path; the exception is caught and
                        // reported below, so the field keeps its default.
                        if (value.isNull()) {
                            throw new JsonContractException("primitive field timeToLiveMillis can't be null");
                        }builder.timeToLiveMillis = SimpleParsers.parsePrimitiveLong(value);
                        break;
                        default:
                    }
                } catch (JsonContractException jsonContractException) {
                    ServiceTypesProxy.getInstance().exception(jsonContractException, fieldName + " failed to parse when parsing Caching so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public Caching parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace ends in finally so it closes on exceptions too; the tree entry point uses
            // the separate name "Caching:ParseTree".
            final Object trace = serviceTypesProxy.beginTrace("Caching:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public Caching parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object trace = serviceTypesProxy.beginTrace("Caching:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }
    }

}
