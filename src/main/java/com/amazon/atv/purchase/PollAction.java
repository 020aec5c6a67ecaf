/*
 * Holds a single poll delay in milliseconds and reads it from JSON. Callers set the Builder's
 * public field and call build, which copies the value into an immutable PollAction; equals,
 * hashCode and toString all use only that field. The nested Parser has two entry points: one walks
 * a streaming JsonParser token by token, and one reads a JsonNode tree that is already built. Each
 * entry point wraps its private parseInternal in a ServiceTypesProxy trace. A field that fails to
 * parse is passed to ServiceTypesProxy.exception and skipped, so the rest of the object is still
 * read.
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class PollAction {

    /**
     * The field is a primitive, so it can never be null, and a builder that is never assigned
     * leaves it at 0.
     */
    public final long sleepDurationMilliseconds;

    private PollAction(@Nonnull final Builder builder) {
        this.sleepDurationMilliseconds = builder.sleepDurationMilliseconds;
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof PollAction)) {
            return false;
        } else {
            final PollAction otherObject = (PollAction) other;
            // Objects.equal boxes both longs and compares them with Long.equals, so equal numeric
            // values compare as equal.
            return Objects.equal(this.sleepDurationMilliseconds, otherObject.sleepDurationMilliseconds);
        }
    }

    @Override
    public int hashCode() {
        // Guava's varargs hashCode hashes a one-element array, so a delay of 5 ms gives 31 * 1 +
        // Long.hashCode(5) = 36.
        return Objects.hashCode(this.sleepDurationMilliseconds);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("sleepDurationMilliseconds", sleepDurationMilliseconds)
                .toString();
    }

    /**
     * Builder for PollAction objects.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * The parsers assign this field directly. build only reads it and never resets it, so the
         * same builder can produce several equal objects.
         */
        public long sleepDurationMilliseconds;

        /**
         * @return a new PollAction object
         */
        public PollAction build() {
            return new PollAction(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<PollAction> {
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull
        private PollAction parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            // A new builder is made on every call, so the Parser keeps no parse state between
            // calls.
            final Builder targetBuilder = new Builder();

            // Precondition: the caller must already have moved jp onto the object's START_OBJECT
            // token. nextToken then reaches the first field name, or goes straight past the object
            // when it is {}.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken currentToken = jp.nextToken();

            while (JsonValidator.isInsideObject(currentToken)) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Moves from the field name to its value, so the value parser and skipChildren
                    // both start on the value token itself.
                    currentToken = jp.nextToken();
                    final JsonToken fieldValueToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "sleepDurationMilliseconds":
                                // A long cannot hold null, so a JSON null becomes a
                                // JsonContractException. The catch below reports it, and the
                                // builder keeps its previous value.
                                if (fieldValueToken == JsonToken.VALUE_NULL) { throw new JsonContractException("primitive field sleepDurationMilliseconds can't be null"); }
                                targetBuilder.sleepDurationMilliseconds = SimpleParsers.parsePrimitiveLong(jp);
                                break;
                            default:
                                // For an unknown field, skipChildren jumps from a nested object or
                                // array to its closing token and does nothing on a scalar. Either
                                // way, the nextToken at the bottom of the loop lands on the next
                                // field name. For example, in
                                // {"x":[1,2],"sleepDurationMilliseconds":3} the array is skipped
                                // whole and 3 is still read.
                                jp.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // When the cursor is still on a container start, this moves past the rest
                        // of the failed value. The error is then reported with the field name, and
                        // the loop continues instead of failing the whole object.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing "
                            + "PollAction so we may drop this from the response (if field was required). Will try to "
                            + "continue parsing.");
                    }
                }
                // Steps from the value's last token to the next field name or to the object's end.
                // If a field name repeats, the later value overwrites the earlier one.
                currentToken = jp.nextToken();
            }
            JsonParsingUtils.checkNotNull(targetBuilder.sleepDurationMilliseconds, this,
                "sleepDurationMilliseconds");
            return targetBuilder.build();
        }

        @Nonnull
        private PollAction parseInternal(@Nonnull final JsonNode jp) throws IOException, JsonContractException {
            // In the tree form every value is already a complete node, so unknown or failed fields
            // need no skipping. Only a non-object root is rejected here, through throwIfNotObject.
            JsonParsingUtils.throwIfNotObject(jp, "PollAction");

            final Builder targetBuilder = new Builder();

            for (final Iterator<String> fieldIterator = jp.fieldNames(); fieldIterator.hasNext();) {
                final String fieldName = fieldIterator.next();
                final JsonNode fieldValueToken = jp.get(fieldName);
                try {
                    switch (fieldName) {
                        case "sleepDurationMilliseconds":
                            if (fieldValueToken.isNull()) { throw new JsonContractException("primitive field sleepDurationMilliseconds can't be null"); }
                            targetBuilder.sleepDurationMilliseconds = SimpleParsers.parsePrimitiveLong(fieldValueToken);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing "
                            + "PollAction so we may drop this from the response (if field was required). Will "
                            + "try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(targetBuilder.sleepDurationMilliseconds, this,
                    "sleepDurationMilliseconds");

            return targetBuilder.build();
        }

        @Override
        @Nonnull
        public PollAction parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The streaming path traces as "PollAction:Parse" and the tree path as
            // "PollAction:ParseTree". The finally block ends the trace whether parseInternal
            // returns or throws.
            final Object trace = serviceTypesProxy.beginTrace("PollAction:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public PollAction parse(@Nonnull final JsonNode jp) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object trace = serviceTypesProxy.beginTrace("PollAction:ParseTree");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

    }
}
