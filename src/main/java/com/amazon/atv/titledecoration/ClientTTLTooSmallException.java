/*
 * Reads a JSON object into a ClientTTLTooSmallException value that holds only the "message" field
 * inherited from DecorationException. The nested Parser has two entry points, one for a streaming
 * JsonParser and one for a JsonNode tree. Each opens a ServiceTypesProxy trace, delegates to a
 * matching parseInternal that fills a new Builder, and closes the trace whatever the outcome. A
 * failed value is logged through ServiceTypesProxy rather than thrown, and since no field is
 * checked as required, build can run with message still null.
 */
package com.amazon.atv.titledecoration;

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
 * The type-safe Java representation of the {@code ClientTTLTooSmallException} type.
 */
public class ClientTTLTooSmallException extends DecorationException {

    /**
     * Private, so only code nested in this class can call it, and here that is Builder.build.
     */
    private ClientTTLTooSmallException(ClientTTLTooSmallException.Builder builder) {
        super(builder);
    }

    // Equals

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Rejects null and unrelated types, and lets this class or any subtype reach the
        // superclass comparison.
        if (!(obj instanceof ClientTTLTooSmallException)) {
            return false;
        }
        final ClientTTLTooSmallException other = (ClientTTLTooSmallException) obj;
        // No fields of its own exist, so equality rests wholly on DecorationException.equals.
        return super.equals(obj);
    }

    // HashCode

    @Override
    public int hashCode() {
        // Wraps the superclass hash as 31 plus it; for example 10 becomes 41, which keeps hashing
        // consistent with equals.
        return Objects.hashCode(super.hashCode());
    }

    // ToString

    @Override
    public String toString() {
        // Shows no fields and yields just ClientTTLTooSmallException{}.
        return MoreObjects.toStringHelper(this)
                .toString();
    }

    /**
     * Adds nothing to DecorationException.Builder except a build method that returns this concrete
     * type.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder
            extends DecorationException.Builder {

        @Override
        public ClientTTLTooSmallException build() {
            return new ClientTTLTooSmallException(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<ClientTTLTooSmallException> {

        @Override
        @Nonnull
        public ClientTTLTooSmallException parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            // The trace name tells streaming parses apart from tree parses, which use
            // ":ParseTree".
            final Object traceToken = typesProxy.beginTrace("ClientTTLTooSmallException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                // Runs in finally so the trace is closed even when parsing throws.
                typesProxy.endTrace(traceToken);
            }
        }

        @Override
        @Nonnull
        public ClientTTLTooSmallException parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            final Object traceToken = typesProxy.beginTrace("ClientTTLTooSmallException:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                typesProxy.endTrace(traceToken);
            }
        }

        @Nonnull
        private ClientTTLTooSmallException parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ClientTTLTooSmallException.Builder builder = new ClientTTLTooSmallException.Builder();

            // Precondition: the current token must already be START_OBJECT, so callers advance the
            // parser onto the object first.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Loops while JsonValidator.isInsideObject accepts the token, stepping past anything
            // that is not a field name.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // Moves from the field name onto its value token; value records that token so a
                // null can be told apart before parsing.
                parser.nextToken();
                final JsonToken value = parser.getCurrentToken();

                try {
                    switch(fieldName) {
                         case "message":
                            // An explicit null skips the string parser and stores null, and a
                            // later duplicate key replaces an earlier value.
                            builder.message = (value == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser));
                            break;
                        default :
                            // Skips an unknown key's value as a whole, so the fields of a nested
                            // object cannot be mistaken for "message".
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // After a contract failure, skipChildren passes over a failed container value
                    // so the loop resumes at the next field.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing ClientTTLTooSmallException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Nonnull
        private ClientTTLTooSmallException parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            // Non-object roots fail here before any field is examined.
            JsonParsingUtils.throwIfNotObject(rootNode, "ClientTTLTooSmallException");
            final ClientTTLTooSmallException.Builder builder = new ClientTTLTooSmallException.Builder();

            for (final Iterator<String> it = rootNode.fieldNames(); it.hasNext();) {
                final String fieldName = it.next();
                // Each field name is looked up again to get its value node.
                final JsonNode node = rootNode.get(fieldName);

                try {
                    switch(fieldName) {
                         case "message":
                            builder.message = (node.isNull() ? null : mStringParser.parse(node));
                            break;
                        // Unknown keys need no action, since nothing has to be consumed from a
                        // tree.
                        default :
                    }
                } catch (JsonContractException e) {
                    // Logs the failure and leaves the field unset, so parsing continues with the
                    // next key.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing ClientTTLTooSmallException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        /**
         * Points at the StringParser singleton, which both parse paths use for "message".
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }
    }
}
