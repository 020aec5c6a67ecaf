/*
 * Represents the service's invalid-vcid error as a leaf under TTSInvalidRequestException that
 * holds only the inherited optional message. A Builder whose build returns this type feeds a
 * private constructor, which passes the builder up to TTSException to wrap the message. Equality
 * requires the exact same class plus equal messages. The nested Parser turns a JSON object into an
 * instance either token by token or from a JsonNode tree; fields that break their contract are
 * logged and left unset, and each parse is traced.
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
 * Invalid Vcid Exception object returned by Transition Time Code Service.
 *
 *
 */
public class TTSInvalidVcidException extends TTSInvalidRequestException {

    /**
     * Builder for TTSInvalidVcidException.
     */
    @VisibleForTesting @NotThreadSafe
    public static class Builder extends TTSInvalidRequestException.Builder {
        /**
         * Build an appropriately initialized instance.
         * @return instance of TTSInvalidVcidException
         **/
        public TTSInvalidVcidException build() {
            // Narrows the inherited build so callers get this type; the message on the inherited
            // field travels through the constructor chain.
            return new TTSInvalidVcidException(this);
        }
    }

    /**
     * Private, so the nested Builder is the only creator.
     */
    private TTSInvalidVcidException(final TTSInvalidVcidException.Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof TTSInvalidVcidException)) {
            // Other types are rejected here; for instances of this class or its subtypes,
            // super.equals applies the getClass test in TTSException, so a match needs the
            // identical class.
            return false;
        } else {
            final TTSInvalidVcidException other = (TTSInvalidVcidException) obj;
            // The message comparison is left to TTSException.
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        // The parent hash is placed in a one-element array and hashed; equal instances give equal
        // parent hashes and so equal results.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // Yields TTSInvalidVcidException{}, with no message shown.
        return MoreObjects.toStringHelper(this).toString();
    }

    /**
     * A parser between the canonical JSON object form and TTSInvalidVcidException objects.
     **/
    public static class Parser extends JacksonJsonParserBase<TTSInvalidVcidException> {
        /**
         * String parser for message, shared by both paths; its contract failures are caught per
         * field.
         */
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * The mapper is handed to JacksonJsonParserBase.
         */
        public Parser(@Nonnull final ObjectMapper jsonFactory) {
            super(jsonFactory);
        }

        @Nonnull
        private TTSInvalidVcidException parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder resultBuilder = new Builder();
            // Entry precondition: the current token must be START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Loops until JsonValidator.isInsideObject rejects the latest token; only FIELD_NAME
            // tokens do any work.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves to the value token.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {

                        switch (fieldName) {
                            case "message":
                                // Null is checked first: {"message":null} sets null, which becomes
                                // Optional.absent just as a missing key does.
                                resultBuilder.message = valueToken == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse(parser);
                                break;
                            default:
                                // The whole subtree of any other key is skipped so its tokens
                                // aren't read as fields of this object.
                                parser.skipChildren();
                        }

                    } catch (JsonContractException ex) {
                        // Failures are reported without aborting, and the remaining fields are
                        // still parsed.
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing TTSInvalidVcidException so we may drop this from the response (if field was required). Will try to continue parsing.");
                        // Skips what is left of the rejected value so the next step starts at the
                        // following field.
                        parser.skipChildren();
                    }

                }
            }
            // Returns even when every field failed.
            return resultBuilder.build();
        }

        @Nonnull
        private TTSInvalidVcidException parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Throws on non-object nodes before building anything.
            JsonParsingUtils.throwIfNotObject(jsonNode, "TTSInvalidVcidException");
            final Builder resultBuilder = new Builder();
            for (final Iterator<String> iter = jsonNode.fieldNames(); iter.hasNext();) {
                final String fieldName = iter.next();
                JsonNode node = jsonNode.get(fieldName);
                try {


                    // Unmatched keys are ignored; a tree has nothing to skip.
                    switch (fieldName) {
                        case "message":
                            resultBuilder.message = node.isNull() ? null : merrorMessageParser.parse(node);
                            break;
                    }

                } catch (JsonContractException ex) {
                    // Reported and passed over; the builder's message keeps its earlier value.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing TTSInvalidVcidException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }

            }
            return resultBuilder.build();
        }

        @Override
        @Nonnull
        public TTSInvalidVcidException parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // finally closes the span on both success and exception.
            final Object spanKey = stp.beginTrace("TTSInvalidVcidException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                stp.endTrace(spanKey);
            }
        }

        @Override
        @Nonnull
        public TTSInvalidVcidException parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // A distinct label marks tree parsing in traces.
            final Object spanKey = stp.beginTrace("TTSInvalidVcidException:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                stp.endTrace(spanKey);
            }
        }
    }
}
