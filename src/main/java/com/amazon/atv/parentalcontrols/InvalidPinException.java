/*
 * Models an error response holding at most one pin string and reads it from JSON through either a
 * streaming JsonParser or a JsonNode tree. Both parse paths assign the Builder's pin only when a
 * "pin" key is seen, ignore every other key, and finish with build, which wraps the value with
 * Optional.fromNullable. A pin whose value throws JsonContractException is reported through
 * ServiceTypesProxy and left as it was, and parsing continues. The public parse methods bracket
 * the work with a proxy trace.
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

public class InvalidPinException {
    /**
     * Absent for a missing key, a JSON null or a failed parse; present otherwise.
     */
    public final Optional<String> pin;

    // Construction (intentionally not public)
    private InvalidPinException(final Builder builder) {
        this.pin = Optional.fromNullable(builder.pin);
    }

    // Instance Method Overrides

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof InvalidPinException)) {
            return false;
        }
        final InvalidPinException other = (InvalidPinException) obj;
        // Equality rests on this single field, so {} and {"pin":null} yield equal instances.
        return Objects.equal(this.pin, other.pin);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(pin);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("pin", pin)
            .toString();
    }

    /**
     * The pin field is written directly by the parsers; each build call makes a fresh instance
     * from its value at that moment.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public String pin;

        public InvalidPinException build() {
            return new InvalidPinException(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<InvalidPinException> {
        private final SimpleParsers.StringParser pinParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper jackson) {
            super(jackson);
        }

        @Nonnull
        private InvalidPinException parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the current token must be START_OBJECT; after it, nextToken yields the
            // first field name, or the end token for an empty object, which builds an instance
            // with an absent pin.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken token = jp.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Advances onto the value; its token is captured before any parsing so a null
                    // can be handled without the pin parser.
                    jp.nextToken();
                    final JsonToken value = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "pin":
                                builder.pin = value == JsonToken.VALUE_NULL ? null : pinParser.parse(jp);
                                break;
                            default:
                                // Skips the nested object or array of an unrecognised key; for
                                // scalars it is a no-op, and the nextToken below reads past them.
                                jp.skipChildren();
                                break;
                        }
                    } catch (JsonContractException ajce) {
                        // Called before reporting, so jp is moved past any container the failed
                        // parse stopped inside, and the loop stays on this object's fields.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ajce, fieldName + " failed to parse when parsing InvalidPinException"
                                + " so we may drop this from the response (if field was required). Will try"
                                + " to continue parsing.");
                    } // Let other exception types escape
                }
                token = jp.nextToken();
            }
            return builder.build();
        }

        @Nonnull
        private InvalidPinException parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // Performed before the builder is created, so the field loop only ever walks this
            // node's own names.
            JsonParsingUtils.throwIfNotObject(tree, "InvalidPinException");
            final Builder builder = new Builder();
            final Iterator<String> fieldNamesIterator = tree.fieldNames();
            while (fieldNamesIterator.hasNext()) {
                final String fieldName = fieldNamesIterator.next();
                final JsonNode value = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "pin":
                            // Only the top-level "pin" key matters; nested objects under other
                            // keys are never visited by this loop.
                            builder.pin = value.isNull() ? null : pinParser.parse(value);
                            break;
                        default:
                            break; // unknown properties are ignored
                    }
                } catch (JsonContractException ajce) {
                    // Reports the failure and keeps going; pin stays null and build turns it into
                    // absent.
                    ServiceTypesProxy.getInstance().exception(ajce, fieldName + " failed to parse when parsing InvalidPinException"
                            + " so we may drop this from the response (if field was required). Will try"
                            + " to continue parsing.");
                } // Let other exception types escape
            }
            return builder.build();
        }

        @Override
        @Nonnull
        public InvalidPinException parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is ended in finally, so a thrown IOException or JsonContractException
            // still closes it.
            final Object trace = proxy.beginTrace("InvalidPinException:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(trace);
            }
        }


        @Override
        @Nonnull
        public InvalidPinException parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("InvalidPinException:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
