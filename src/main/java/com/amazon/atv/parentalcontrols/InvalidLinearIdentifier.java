/*
 * Models a result holding an optional message and an optional identifier string, read from JSON
 * either as a token stream or as a JsonNode tree. Both Parser paths start from an empty Builder,
 * assign a field for each recognised key, and call build, where unset or null values become
 * absent. A JsonContractException on one field is reported through ServiceTypesProxy, and that
 * field is left as it was. IOException and Jackson parse errors stop the whole parse. Each public
 * parse call is wrapped in a trace begun and ended through the proxy.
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

public class InvalidLinearIdentifier {
    public final Optional<String> message;
    /**
     * Present only when a non-null identifier key was parsed without error; otherwise absent.
     */
    public final Optional<String> identifier;

    // Construction (intentionally not public)
    private InvalidLinearIdentifier(final Builder builder) {
        this.message = Optional.fromNullable(builder.message);
        this.identifier = Optional.fromNullable(builder.identifier);
    }

    // Instance Method Overrides

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof InvalidLinearIdentifier)) {
            return false;
        }
        final InvalidLinearIdentifier other = (InvalidLinearIdentifier) obj;
        // Compares field by field through Optional.equals; an instance with only a message never
        // equals one that also holds an identifier.
        return Objects.equal(this.message, other.message)
                && Objects.equal(this.identifier, other.identifier);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(message, identifier);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("message", message)
            .add("identifier", identifier)
            .toString();
    }

    /**
     * Not for sharing across threads; each parse call creates its own Builder, so the Parser keeps
     * no per-call state beyond its two final parser fields.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public String message;
        public String identifier;

        public InvalidLinearIdentifier build() {
            return new InvalidLinearIdentifier(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<InvalidLinearIdentifier> {
        private final SimpleParsers.StringParser messageParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser identifierParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper jackson) {
            super(jackson);
        }

        @Nonnull
        private InvalidLinearIdentifier parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The streaming path depends on this starting token: the caller must hand over jp
            // already on START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken token = jp.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                // Tokens other than FIELD_NAME met inside the loop are passed over by the
                // nextToken at the bottom.
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // After this step the current token is the value; testing it against
                    // VALUE_NULL before parsing keeps a JSON null away from the string parsers.
                    jp.nextToken();
                    final JsonToken value = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "message":
                                builder.message = value == JsonToken.VALUE_NULL ? null : messageParser.parse(jp);
                                break;
                            case "identifier":
                                builder.identifier = value == JsonToken.VALUE_NULL ? null : identifierParser.parse(jp);
                                break;
                            default:
                                // Leaves jp on the end of a skipped object or array, so the
                                // closing token of an unknown nested value is never mistaken for
                                // the end of this object.
                                jp.skipChildren();
                                break;
                        }
                    } catch (JsonContractException ajce) {
                        // Jumps over the rest of a container the failed parse stopped on, so the
                        // following nextToken lands back at this object's level.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ajce, fieldName + " failed to parse when parsing InvalidLinearIdentifier"
                                + " so we may drop this from the response (if field was required). Will try"
                                + " to continue parsing.");
                    } // Let other exception types escape
                }
                // Reads the next name or the token that ends the object, which the loop condition
                // then tests.
                token = jp.nextToken();
            }
            return builder.build();
        }

        @Nonnull
        private InvalidLinearIdentifier parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // Runs before any field is read; the loop below walks only top-level names, so nested
            // values need no skipping here.
            JsonParsingUtils.throwIfNotObject(tree, "InvalidLinearIdentifier");
            final Builder builder = new Builder();
            final Iterator<String> fieldNamesIterator = tree.fieldNames();
            while (fieldNamesIterator.hasNext()) {
                final String fieldName = fieldNamesIterator.next();
                final JsonNode value = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "message":
                            builder.message = value.isNull() ? null : messageParser.parse(value);
                            break;
                        case "identifier":
                            // For {"identifier":null} this stores null, and build later turns it
                            // into an absent identifier.
                            builder.identifier = value.isNull() ? null : identifierParser.parse(value);
                            break;
                        default:
                            break; // unknown properties are ignored
                    }
                } catch (JsonContractException ajce) {
                    // No skipping is needed after a failure, because the tree is already fully
                    // read; the loop simply continues with the next name.
                    ServiceTypesProxy.getInstance().exception(ajce, fieldName + " failed to parse when parsing InvalidLinearIdentifier"
                            + " so we may drop this from the response (if field was required). Will try"
                            + " to continue parsing.");
                } // Let other exception types escape
            }
            return builder.build();
        }

        @Override
        @Nonnull
        public InvalidLinearIdentifier parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("InvalidLinearIdentifier:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(trace);
            }
        }


        @Override
        @Nonnull
        public InvalidLinearIdentifier parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The label ends in ParseTree, so traces from the tree overload can be told apart from
            // the streaming ones.
            final Object trace = proxy.beginTrace("InvalidLinearIdentifier:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
