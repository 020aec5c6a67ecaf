/*
 * Holds an immutable start and end time as two longs and builds it from JSON. The Parser accepts
 * either a streaming JsonParser or a JsonNode tree. Both paths copy startTime and endTime into a
 * mutable Builder, log and skip a field whose value is null or fails to parse, and finish with
 * build(). Because the Builder fields are primitive longs, a field that is never set reaches the
 * new TimeRange as 0.
 */
package com.amazon.avod.xray;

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

/**
 * The TimeRange object defines a time range with a start time and end time.
 */
public class TimeRange {

    /**
     * Time when the time range begins.
     */
    public final long startTime;

    /**
     * Time when the time range ends.
     */
    public final long endTime;


    /**
     * No null checks are needed here because both values are primitive longs copied straight from
     * the Builder.
     */
    private TimeRange(@Nonnull final Builder builder) {
        startTime = builder.startTime;
        endTime = builder.endTime;
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof TimeRange)) {
            return false;
        }
        final TimeRange _that = (TimeRange)other;
        // Objects.equal boxes each long and compares by value, so two ranges are equal exactly
        // when both start and end match.
        return Objects.equal(startTime, _that.startTime) && Objects.equal(endTime, _that.endTime);
    }

    @Override
    public int hashCode() {
        // Hashes the two boxed values in order, consistent with equals().
        return Objects.hashCode(startTime, endTime);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("startTime", startTime).add("endTime", endTime).toString();
    }

    /**
     * Both fields start at Java's default 0. build() copies whatever values are set at that
     * moment.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public long startTime;
        public long endTime;

        @Nonnull
        public TimeRange build() {
            return new TimeRange(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<TimeRange> {
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private TimeRange parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException,
                JsonContractException {

            final TimeRange.Builder builder = new TimeRange.Builder();
            // The streaming path requires the parser to sit on START_OBJECT. Fields are then read
            // in document order until isInsideObject reports the end of the object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            for(JsonToken token = jsonParser.nextToken(); JsonValidator.isInsideObject(token); token = jsonParser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Steps from the field name onto its value, so the null test and
                    // parsePrimitiveLong both see the value token.
                    jsonParser.nextToken();
                    token = jsonParser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "startTime":
                                // A JSON null cannot be stored in a long, so it is raised as a
                                // contract failure, caught below and logged. For example,
                                // {"startTime": null, "endTime": 90} leaves builder.startTime at 0
                                // and builder.endTime at 90.
                                if (token == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field startTime can't be null");
                                }
                                // If the same key appears twice, the later value overwrites the
                                // earlier one in the Builder.
                                builder.startTime = SimpleParsers.parsePrimitiveLong(jsonParser);
                                break;
                            case "endTime":
                                if (token == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field endTime can't be null");
                                }
                                builder.endTime = SimpleParsers.parsePrimitiveLong(jsonParser);
                                break;
                            default:
                                // Unknown fields are skipped whole when they are an object or
                                // array, so the next nextToken lands on the following field name
                                // or the closing brace.
                                jsonParser.skipChildren();
                        }
                    } catch (JsonContractException contractException) {
                        // Moves past the failed value only if the parser still sits on a container
                        // start, then logs and continues with the next field.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance()
                                .exception(contractException,
                                        fieldName +
                                        " failed to parse when parsing TimeRange so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            JsonParsingUtils.checkNotNull(builder.startTime, this, "startTime");
            JsonParsingUtils.checkNotNull(builder.endTime, this, "endTime");

            return builder.build();
        }

        @Nonnull
        private TimeRange parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {

            // On the tree path the value must be an object node. Unknown fields are ignored, and
            // no token skipping is needed after a failure.
            JsonParsingUtils.throwIfNotObject(jsonNode, "TimeRange");
            final TimeRange.Builder builder = new TimeRange.Builder();
            for (Iterator<String> iterator = jsonNode.fieldNames(); iterator.hasNext();) {
                String fieldName = iterator.next();
                // A JSON null value comes back from get as a NullNode, so isNull() is the null
                // test.
                JsonNode curr = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "startTime":
                            // Same null rule as the streaming path: the failure is logged and
                            // startTime keeps its previous value.
                            if (curr.isNull()) {
                                throw new JsonContractException("primitive field startTime can't be null");
                            }
                            builder.startTime = SimpleParsers.parsePrimitiveLong(curr);
                            break;
                        case "endTime":
                            if (curr.isNull()) {
                                throw new JsonContractException("primitive field endTime can't be null");
                            }
                            builder.endTime = SimpleParsers.parsePrimitiveLong(curr);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException contractException) {
                    // Logs the failure with the field name and keeps iterating over the remaining
                    // fields.
                    ServiceTypesProxy.getInstance()
                            .exception(contractException,
                                    fieldName +
                                    " failed to parse when parsing TimeRange so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.startTime, this, "startTime");
            JsonParsingUtils.checkNotNull(builder.endTime, this, "endTime");

            return builder.build();
        }

        @Nonnull
        @Override
        public TimeRange parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException,
                JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Wraps parsing in a named trace. endTrace runs in finally, so the trace closes even
            // when parsing throws.
            final Object tr = proxy.beginTrace("TimeRange:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(tr);
            }
        }

        @Nonnull
        @Override
        public TimeRange parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Uses a separate trace name for the tree path, closed the same way in finally.
            final Object tr = proxy.beginTrace("TimeRange:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(tr);
            }
        }
    }
}
