/*
 * Models an error response that carries at most one message string, and builds it from JSON either
 * token by token from a streaming JsonParser or from a JsonNode tree. Both Parser paths fill a
 * mutable Builder and then call build, where Optional.fromNullable turns an unset field into
 * absent. A JsonContractException on a field is reported through ServiceTypesProxy, and parsing
 * carries on. The public parse methods wrap the work in a trace that the proxy begins and a
 * finally block ends.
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

public class InvalidClientException {
    /**
     * Absent when the key was missing, held JSON null, or failed to parse, so callers cannot tell
     * these three cases apart.
     */
    public final Optional<String> message;

    // Construction (intentionally not public)
    private InvalidClientException(final Builder builder) {
        this.message = Optional.fromNullable(builder.message);
    }

    // Instance Method Overrides

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof InvalidClientException)) {
            return false;
        }
        final InvalidClientException other = (InvalidClientException) obj;
        // Optional compares contents, so objects parsed from {} and from {"message":null} are
        // equal, both holding absent.
        return Objects.equal(this.message, other.message);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(message);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("message", message)
            .toString();
    }

    /**
     * Parsers write the public field directly; build reads its current value into a new instance
     * with a final field each time it is called.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public String message;

        public InvalidClientException build() {
            return new InvalidClientException(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<InvalidClientException> {
        private final SimpleParsers.StringParser messageParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper jackson) {
            super(jackson);
        }

        @Nonnull
        private InvalidClientException parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: jp must already sit on the object's START_OBJECT; the nextToken that
            // follows then lands on the first field name or on the closing token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken token = jp.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Moves from the name to its value and keeps that token, so a JSON null is
                    // stored as null without calling the string parser.
                    jp.nextToken();
                    final JsonToken value = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "message":
                                builder.message = value == JsonToken.VALUE_NULL ? null : messageParser.parse(jp);
                                break;
                            default:
                                // skipChildren jumps past a nested object or array to its matching
                                // end, so its inner names are not read as this object's fields;
                                // for a scalar value it does nothing.
                                jp.skipChildren();
                                break;
                        }
                    } catch (JsonContractException ajce) {
                        // Realigns jp if the failed parse stopped on an object or array start, so
                        // the nextToken below resumes at this object's next field; the field keeps
                        // its earlier value.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ajce, fieldName + " failed to parse when parsing InvalidClientException"
                                + " so we may drop this from the response (if field was required). Will try"
                                + " to continue parsing.");
                    } // Let other exception types escape
                }
                token = jp.nextToken();
            }
            return builder.build();
        }

        @Nonnull
        private InvalidClientException parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "InvalidClientException");
            final Builder builder = new Builder();
            final Iterator<String> fieldNamesIterator = tree.fieldNames();
            while (fieldNamesIterator.hasNext()) {
                final String fieldName = fieldNamesIterator.next();
                // The name comes from the tree's own iterator, so get returns a node, and a JSON
                // null arrives as a null node that isNull detects.
                final JsonNode value = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "message":
                            builder.message = value.isNull() ? null : messageParser.parse(value);
                            break;
                        default:
                            break; // unknown properties are ignored
                    }
                } catch (JsonContractException ajce) {
                    ServiceTypesProxy.getInstance().exception(ajce, fieldName + " failed to parse when parsing InvalidClientException"
                            + " so we may drop this from the response (if field was required). Will try"
                            + " to continue parsing.");
                } // Let other exception types escape
            }
            return builder.build();
        }

        @Override
        @Nonnull
        public InvalidClientException parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The finally block ends the trace whether parseInternal returns or throws; the tree
            // overload uses a separate label.
            final Object trace = proxy.beginTrace("InvalidClientException:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(trace);
            }
        }


        @Override
        @Nonnull
        public InvalidClientException parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("InvalidClientException:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
