/*
 * Represents the service's error for a bad encrypted marketplace identifier as a leaf under
 * TTSInvalidRequestException, adding no fields beyond the inherited optional message. Its Builder
 * only overrides build, so the inherited message field yields this type, and a private constructor
 * leaves the builder as the only way to create one. The nested Parser reads the same single
 * message field as the parent's parser, either by streaming tokens or by walking a JsonNode tree.
 * It logs and skips fields that fail rather than aborting, and wraps each pass in a trace span.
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
 *   Invalid Encrypted Marketplace Identifier Exception object returned by Transition Time Code Service.
 *
 *
 */
public class TTSInvalidEncryptedMarketplaceIdException extends TTSInvalidRequestException {

    /**
     * Builder for TTSInvalidEncryptedMarketplaceIdException.
     */
    @VisibleForTesting @NotThreadSafe
    public static class Builder extends TTSInvalidRequestException.Builder {
        /**
         * Build an appropriately initialized instance.
         * @return instance of TTSInvalidEncryptedMarketplaceIdException
         **/
        public TTSInvalidEncryptedMarketplaceIdException build() {
            // The return type is narrowed to the leaf type; the message set on the inherited field
            // is carried through the constructor chain.
            return new TTSInvalidEncryptedMarketplaceIdException(this);
        }
    }

    /**
     * Private, so instances come only from the nested Builder.
     */
    private TTSInvalidEncryptedMarketplaceIdException(final TTSInvalidEncryptedMarketplaceIdException.Builder builder) {
        // All state lives in TTSException; this only forwards the builder up the chain, where the
        // message becomes an Optional.
        super(builder);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof TTSInvalidEncryptedMarketplaceIdException)) {
            // The instanceof test alone would let a subclass through, but super.equals ends in the
            // getClass comparison in TTSException, so only objects of exactly this class with
            // equal messages match.
            return false;
        } else {
            final TTSInvalidEncryptedMarketplaceIdException other = (TTSInvalidEncryptedMarketplaceIdException) obj;
            // The message comparison is left to the parent chain.
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        // Hashes a one-element array holding the parent hash, so the number differs from the
        // parent's, yet equal objects still hash the same.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // The output is just the class name with empty braces, e.g.
        // TTSInvalidEncryptedMarketplaceIdException{}; the message is not printed.
        return MoreObjects.toStringHelper(this).toString();
    }

    /**
     * A parser between the canonical JSON object form and TTSInvalidEncryptedMarketplaceIdException objects.
     **/
    public static class Parser extends JacksonJsonParserBase<TTSInvalidEncryptedMarketplaceIdException> {
        /**
         * The same string parser the parent uses for message; a contract failure from it is caught
         * per field.
         */
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper jsonFactory) {
            super(jsonFactory);
        }

        @Nonnull
        private TTSInvalidEncryptedMarketplaceIdException parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder resultBuilder = new Builder();
            // Requires the parser to sit on START_OBJECT already, so the caller must advance to it
            // first.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps onto the value token before reading it.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {

                        switch (fieldName) {
                            case "message":
                                // A JSON null short-circuits to null, which the constructor turns
                                // into an absent message; e.g. {"message":null} and {} parse to
                                // equal objects.
                                resultBuilder.message = valueToken == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse(parser);
                                break;
                            default:
                                // Any other key is skipped with its whole subtree, so nested
                                // content can't be mistaken for this object's fields.
                                parser.skipChildren();
                        }

                    } catch (JsonContractException ex) {
                        // Logs and continues, so the result can lack the message if that was the
                        // field that failed.
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing TTSInvalidEncryptedMarketplaceIdException so we may drop this from the response (if field was required). Will try to continue parsing.");
                        // Skips any rest of the rejected value to keep the token stream aligned
                        // with the next field name.
                        parser.skipChildren();
                    }

                }
            }
            // Returns a value even for {}, with the message absent.
            return resultBuilder.build();
        }

        @Nonnull
        private TTSInvalidEncryptedMarketplaceIdException parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Non-object input throws instead of producing an empty instance.
            JsonParsingUtils.throwIfNotObject(jsonNode, "TTSInvalidEncryptedMarketplaceIdException");
            final Builder resultBuilder = new Builder();
            for (final Iterator<String> iter = jsonNode.fieldNames(); iter.hasNext();) {
                final String fieldName = iter.next();
                JsonNode node = jsonNode.get(fieldName);
                try {


                    // There is no default branch because tree nodes need no skipping, so unknown
                    // keys are ignored.
                    switch (fieldName) {
                        case "message":
                            resultBuilder.message = node.isNull() ? null : merrorMessageParser.parse(node);
                            break;
                    }

                } catch (JsonContractException ex) {
                    // Reported and ignored; message keeps its prior value, which is null for a
                    // fresh builder.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing TTSInvalidEncryptedMarketplaceIdException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }

            }
            return resultBuilder.build();
        }

        @Override
        @Nonnull
        public TTSInvalidEncryptedMarketplaceIdException parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // The span ends in finally whether parsing returns or throws.
            final Object spanKey = stp.beginTrace("TTSInvalidEncryptedMarketplaceIdException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                stp.endTrace(spanKey);
            }
        }

        @Override
        @Nonnull
        public TTSInvalidEncryptedMarketplaceIdException parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // A separate span label marks tree input.
            final Object spanKey = stp.beginTrace("TTSInvalidEncryptedMarketplaceIdException:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                stp.endTrace(spanKey);
            }
        }
    }
}
