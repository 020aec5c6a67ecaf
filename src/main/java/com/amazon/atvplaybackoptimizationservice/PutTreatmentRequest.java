/*
 * Holds a request with two required strings, payload and name, and builds it from JSON. The Parser
 * accepts either a streaming Jackson token stream or an already-built JsonNode tree. Both paths
 * fill a mutable Builder one field at a time, run null checks on both fields, and then call build.
 * A field whose value fails to parse is reported through ServiceTypesProxy and parsing goes on, so
 * only a missing or null value stops the object at the end. Each public parse call runs inside a
 * trace that is ended in a finally block.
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

public class PutTreatmentRequest {

    public final String payload;
    public final String name;

    /**
     * Reached only through Builder.build. Preconditions.checkNotNull throws NullPointerException
     * with the given message when either builder field is null, so every instance has both fields
     * set.
     */
    private PutTreatmentRequest(@Nonnull final PutTreatmentRequest.Builder builder) {
        payload = Preconditions.checkNotNull(builder.payload, "Unexpected null field: payload");
        name = Preconditions.checkNotNull(builder.name, "Unexpected null field: name");
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false. Both fields are compared by
        // value, matching the two fields hashed in hashCode.
        if (!(other instanceof PutTreatmentRequest)) {
            return false;
        }

        final PutTreatmentRequest casted = (PutTreatmentRequest) other;
        return Objects.equal(payload, casted.payload)
                && Objects.equal(name, casted.name);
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

    /**
     * Mutable holder whose public fields the parsers assign directly. It checks nothing itself, so
     * a field left null only fails when build is called. One builder should be filled and built by
     * a single thread.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public String payload;
        public String name;

        @Nonnull
        public PutTreatmentRequest build() {
            return new PutTreatmentRequest(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<PutTreatmentRequest> {

        private final SimpleParsers.StringParser stringParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            stringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private PutTreatmentRequest parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final PutTreatmentRequest.Builder builder = new PutTreatmentRequest.Builder();

            // The caller must leave the parser positioned on the object's opening token. Any other
            // current token fails here, before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken next = jp.nextToken();
            while (JsonValidator.isInsideObject(next)) {
                // Only FIELD_NAME tokens start a field. The nextToken call below moves onto that
                // field's value, so the parse and skip calls work on the value rather than on the
                // name.
                if (next == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();

                    jp.nextToken();
                    final JsonToken valueToken = jp.getCurrentToken();

                    try {
                        switch (fieldName) {
                        case "payload":
                            // A JSON null sets no string and keeps the field null. So {"payload":
                            // null} reaches the final null check just as a missing key does. If a
                            // key appears twice, the later value overwrites the earlier one.
                            builder.payload = valueToken == JsonToken.VALUE_NULL ? null : stringParser.parse(jp);
                            break;
                        case "name":
                            builder.name = valueToken == JsonToken.VALUE_NULL ? null : stringParser.parse(jp);
                            break;
                        default:
                            // Unknown keys are passed over. skipChildren jumps to the end of a
                            // nested object or array, so the loop's next nextToken lands on the
                            // following key; for a scalar value it does nothing.
                            jp.skipChildren();
                            break;
                        }
                    } catch (final JsonContractException ex) {
                        // The failure is reported rather than rethrown, so one bad field does not
                        // abort the whole object. skipChildren moves past the value first when it
                        // is a container.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse "
                                + "when parsing PutTreatmentRequest so we may drop this from the response (if field was required). "
                                + "Will try to continue parsing.");
                    }
                }

                // Moves to the next FIELD_NAME, or to the object's end, which ends the loop.
                next = jp.nextToken();
            }

            // Example: {"name":"x"} leaves payload null at this point, and the constructor's
            // Preconditions check rejects it in build.
            JsonParsingUtils.checkNotNull(builder.payload, this, "payload");
            JsonParsingUtils.checkNotNull(builder.name, this, "name");

            return builder.build();
        }

        /**
         * Tree form of the same rules. The node is checked to be an object first. Unknown keys
         * need no skipping, and a node for which isNull is true stays a Java null.
         */
        @Nonnull
        private PutTreatmentRequest parseInternal(@Nonnull final JsonNode json)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(json, "PutTreatmentRequest");
            final PutTreatmentRequest.Builder builder = new PutTreatmentRequest.Builder();

            Iterator<String> it = json.fieldNames();

            while (it.hasNext()) {
                final String fieldName = it.next();
                final JsonNode valueJson = json.get(fieldName);

                try {
                    switch (fieldName) {
                    case "payload":
                        builder.payload = valueJson.isNull() ? null : stringParser.parse(valueJson);
                        break;
                    case "name":
                        builder.name = valueJson.isNull() ? null : stringParser.parse(valueJson);
                        break;
                    default:
                        break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse "
                            + "when parsing PutTreatmentRequest so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.payload, this, "payload");
            JsonParsingUtils.checkNotNull(builder.name, this, "name");

            return builder.build();
        }

        /**
         * Opens a trace named for the streaming path. The finally block ends it whether
         * parseInternal returns or throws.
         */
        @Override
        @Nonnull
        public PutTreatmentRequest parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();

            final Object trace = serviceTypesProxy.beginTrace("PutTreatmentRequest:Parse");

            try {
                return parseInternal(jp);

            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        /**
         * The tree path uses its own trace name, ending in ParseTree, so the two input forms are
         * traced separately.
         */
        @Override
        @Nonnull
        public PutTreatmentRequest parse(@Nonnull final JsonNode json)
                throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();

            final Object trace = serviceTypesProxy.beginTrace("PutTreatmentRequest:ParseTree");

            try {
                return parseInternal(json);

            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

    }
}
