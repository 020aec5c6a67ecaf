/*
 * Represents a token paired with an optional message, each held as an Optional string and fixed
 * once built. JSON becomes an instance through the nested Parser, which recognises only the
 * "message" and "token" keys and writes them into a Builder. Both keys are read by the shared
 * string parser singleton, and everything else in the object is passed over. The streaming and
 * tree routes apply the same rules: explicit nulls and missing keys give absent values, and a key
 * that fails to parse is reported and left absent while the remaining keys are still read.
 */
package com.amazon.atvplaybackresource;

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

/**
 * <p>
 * Contains a FlashAccess token and an optional message.
 * </p>
 * */
public class FlashAccessToken {
    @Nonnull
    public final Optional<String> message ;

    @Nonnull
    public final Optional<String> token ;

    /**
     * Each field is wrapped independently, so a message can be present without a token and the
     * other way round.
     */
    private FlashAccessToken(@Nonnull final Builder builder) {
        this.message = Optional.fromNullable(builder.message);
        this.token = Optional.fromNullable(builder.token);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } 
        if (!(obj instanceof FlashAccessToken)) {
            return false; 
        }
        final FlashAccessToken other = (FlashAccessToken) obj;
        // Both fields must match. Because Optional equality compares the contained strings by
        // value, two tokens with equal text and an absent message are equal.
        return Objects.equal(this.message, other.message) &&
                Objects.equal(this.token, other.token);
    }

    @Override
    public int hashCode() {
        // The varargs form hashes message and token in that order, so the hash agrees with equals
        // on the same two fields.
        return Objects.hashCode(message, token);
    }

    @Nonnull
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("message", message)
                .add("token", token)
                .toString();
    }

    /**
     * Builder for {@code FlashAccessToken}
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {

        /**
         * Both fields are public and start as null. The parser assigns them directly, and a null
         * left here means absent in the built object.
         */
        public String message;
        public String token;

        /**
         * @return A new instance of {@code FlashAccessToken} built from the current state of this builder
         * */
        @Nonnull
        public FlashAccessToken build() {
            return new FlashAccessToken(this);
        }
    }

    /**
     * Jackson parser producing a {@link FlashAccessToken}
     * */
    public static class Parser extends JacksonJsonParserBase<FlashAccessToken> {
        /**
         * Two references to the same singleton are kept, one per field, so both values go through
         * identical string decoding.
         */
        private final SimpleParsers.StringParser mmessageParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mtokenParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private FlashAccessToken parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final FlashAccessToken.Builder builder = new FlashAccessToken.Builder();
            // Requires the parser to be on START_OBJECT already. A caller holding a fresh parser
            // must call nextToken once before calling parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken currentToken = parser.nextToken();
            while (JsonValidator.isInsideObject(currentToken)) {
                // Start of a field
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the key onto its value; the string parser is then called with the
                    // parser positioned on that value.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "message":
                                // Example: {"message":null,"token":"abc"} sets message to null and
                                // token to "abc", so build gives an absent message and a token
                                // holding "abc".
                                builder.message = (valueToken == JsonToken.VALUE_NULL)
                                        ? null
                                        : this.mmessageParser.parse(parser);
                                break;
                            case "token":
                                // A repeated "token" key overwrites the earlier value, so only the
                                // last occurrence survives.
                                builder.token = (valueToken == JsonToken.VALUE_NULL)
                                        ? null
                                        : this.mtokenParser.parse(parser);
                                break;
                            default:
                                // Example: for "extra":{"a":1} this skips straight to the closing
                                // brace, so the inner "a" is never seen as a top-level field.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // After a failed string decode, this skips the rest of a container value
                        // if the parser is still on its start token, so the next field name is
                        // found correctly.
                        parser.skipChildren();
                        // Only contract failures are absorbed here; a broken stream still throws
                        // out of the method.
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing FlashAccessToken so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Moves to the next key or out of the object and ends the loop once the validator
                // reports the object is finished.
                currentToken = parser.nextToken();
            }
            return builder.build();
        }

        @Nonnull
        private FlashAccessToken parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            JsonNode node;
            String fieldName;
            // Checks that the root is an object first, because fieldNames on an array or scalar
            // would give no keys and would silently produce an empty token.
            JsonParsingUtils.throwIfNotObject(root, "FlashAccessToken");
            final FlashAccessToken.Builder builder = new FlashAccessToken.Builder();
            for (Iterator<String> it = root.fieldNames(); it.hasNext();) {
                fieldName = it.next();
                // The key comes from this node's own iterator, so the lookup always finds a node;
                // JSON null is a node whose isNull() is true.
                node = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "message":
                            builder.message = (node.isNull())
                                    ? null
                                    : this.mmessageParser.parse(node);
                            break;
                        case "token":
                            // Follows the same null rule as the message branch, so an explicit
                            // null token and a missing token both become absent.
                            builder.token = (node.isNull())
                                    ? null
                                    : this.mtokenParser.parse(node);
                            break;
                        default:
                            // unknown properties are ignored
                            break;
                    }
                } catch (final JsonContractException e) {
                    // A bad value only leaves its own field unset and does not stop the other key
                    // from being read, because each node is handled separately.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing FlashAccessToken so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }


        @Override
        @Nonnull
        public FlashAccessToken parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The streaming trace name ends in ":Parse", while the tree method uses ":ParseTree".
            final Object pmiToken = proxy.beginTrace("FlashAccessToken:Parse");

            try {
                return parseInternal(parser);

            } finally {
                proxy.endTrace(pmiToken);
            }
        }

        @Override
        @Nonnull
        public FlashAccessToken parse(@Nonnull final JsonNode root)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object pmiToken = proxy.beginTrace("FlashAccessToken:ParseTree");

            try {
                return parseInternal(root);

            } finally {
                // The finally block pairs every beginTrace with an endTrace, whether the tree
                // parse returns or throws.
                proxy.endTrace(pmiToken);
            }
        }
    }
}
