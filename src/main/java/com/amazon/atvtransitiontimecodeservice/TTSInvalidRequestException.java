/*
 * The middle type of the error hierarchy: it extends TTSException with no fields of its own and is
 * the parent of the encrypted-marketplace and vcid error types. Its constructor is protected and
 * takes its own Builder, so subclass builders can pass through it to the message handling in
 * TTSException. Equality and hashing defer to or wrap the parent. The Parser repeats the parent's
 * logic for the single message field, producing this type from either a streaming JsonParser or a
 * JsonNode tree and timing each call with a ServiceTypesProxy span.
 */
package com.amazon.atvtransitiontimecodeservice;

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
 *
 * Invalid Request Exception object returned by Transition Time Code Service.
 *
 *
 */
public class TTSInvalidRequestException extends TTSException {

    /**
     * Builder for TTSInvalidRequestException.
     */
    @VisibleForTesting @NotThreadSafe
    public static class Builder extends TTSException.Builder {
        /**
         * Build an appropriately initialized instance.
         * @return instance of TTSInvalidRequestException
         **/
        public TTSInvalidRequestException build() {
            // Subclass builders override this to return their own type; called on this builder it
            // yields a plain invalid-request error.
            return new TTSInvalidRequestException(this);
        }
    }

    /**
     * Protected rather than private so TTSInvalidVcidException and
     * TTSInvalidEncryptedMarketplaceIdException can chain through it with their builders.
     */
    protected TTSInvalidRequestException(final TTSInvalidRequestException.Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof TTSInvalidRequestException)) {
            // instanceof lets subclasses past this check, but super.equals compares getClass, so a
            // TTSInvalidVcidException never equals a TTSInvalidRequestException even when the
            // messages match.
            return false;
        } else {
            final TTSInvalidRequestException other = (TTSInvalidRequestException) obj;
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        // Wraps the parent hash in an array hash; this stays consistent with equals because equal
        // objects share the parent hash.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // Prints only TTSInvalidRequestException{}, leaving out the message that the parent's
        // toString shows.
        return MoreObjects.toStringHelper(this).toString();
    }

    /**
     * A parser between the canonical JSON object form and TTSInvalidRequestException objects.
     **/
    public static class Parser extends JacksonJsonParserBase<TTSInvalidRequestException> {

        /**
         * Parses message strings; it is kept as a field so both parse paths share it.
         */
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper jsonFactory) {
            super(jsonFactory);
        }

        @Nonnull
        private TTSInvalidRequestException parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder resultBuilder = new Builder();
            // Input must already be at START_OBJECT; otherwise the check fails before any field is
            // read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Walks the object token by token until JsonValidator.isInsideObject rejects one;
            // non-field tokens are passed over by the FIELD_NAME test.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps onto the value so that it is the current token the switch reads.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {

                        switch (fieldName) {
                            case "message":
                                // A null value sets null directly instead of going to the string
                                // parser, and it ends up as Optional.absent.
                                resultBuilder.message = valueToken == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse(parser);
                                break;
                            default:
                                // Unrecognised keys lose their entire value, including nested
                                // objects or arrays.
                                parser.skipChildren();
                        }

                    } catch (JsonContractException ex) {
                        // Parsing goes on after logging; the builder keeps whatever message it
                        // already had, null if none.
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing TTSInvalidRequestException so we may drop this from the response (if field was required). Will try to continue parsing.");
                        // Realigns the stream past the rest of the rejected value.
                        parser.skipChildren();
                    }

                }
            }
            // This builder's build returns this class, not a subclass.
            return resultBuilder.build();
        }

        @Nonnull
        private TTSInvalidRequestException parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Only JSON objects are accepted; other node types throw.
            JsonParsingUtils.throwIfNotObject(jsonNode, "TTSInvalidRequestException");
            final Builder resultBuilder = new Builder();
            for (final Iterator<String> iter = jsonNode.fieldNames(); iter.hasNext();) {
                final String fieldName = iter.next();
                JsonNode node = jsonNode.get(fieldName);
                try {


                    // Keys other than message fall through with no action, since a tree needs no
                    // skipping.
                    switch (fieldName) {
                        case "message":
                            resultBuilder.message = node.isNull() ? null : merrorMessageParser.parse(node);
                            break;
                    }

                } catch (JsonContractException ex) {
                    // Logged and dropped; the loop proceeds with the next key.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing TTSInvalidRequestException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }

            }
            return resultBuilder.build();
        }

        @Override
        @Nonnull
        public TTSInvalidRequestException parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // The trace span covers the whole streaming parse and closes in finally.
            final Object spanKey = stp.beginTrace("TTSInvalidRequestException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                stp.endTrace(spanKey);
            }
        }

        @Override
        @Nonnull
        public TTSInvalidRequestException parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // Tree input is traced under its own label.
            final Object spanKey = stp.beginTrace("TTSInvalidRequestException:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                stp.endTrace(spanKey);
            }
        }
    }
}
