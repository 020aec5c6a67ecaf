/*
 * Wraps a purchase response made of an optional signature and an optional
 * CdpPurchaseResponseMessage, and reads it from JSON. The Parser decodes signature through an
 * EnumParser for Signature and hands message to a nested CdpPurchaseResponseMessage.Parser built
 * from the same ObjectMapper. It does so either while streaming tokens from a JsonParser or while
 * walking a JsonNode tree. Values gather in a mutable Builder, fields that fail are logged and
 * stepped past, and the constructor turns whatever is still null into Optional.absent(). Each
 * public parse is bracketed by a ServiceTypesProxy trace.
 */
package com.amazon.atv.purchase;

import com.amazon.atv.purchase.activity.Signature;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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

public class CdpPurchaseResponse {
    /**
     * The signature of the response, if present.
     */
    public final Optional<Signature> signature;

    /**
     * A CdpPurchaseResponseMessage that contains the actual response.
     */
    public final Optional<CdpPurchaseResponseMessage> message;

    /**
     * A purchase response made of an optional signature and message.
     */
    private CdpPurchaseResponse(final Builder builder) {
        // signature and message are set on their own: a response may carry either one without the
        // other, and nothing here checks one against the other.
        this.signature = Optional.fromNullable(builder.signature);
        this.message = Optional.fromNullable(builder.message);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) return true;
        if (!(other instanceof CdpPurchaseResponse)) return false;
        final CdpPurchaseResponse obj = (CdpPurchaseResponse) other;
        // Equal only when both the signature and the nested message match, with two absent values
        // counting as equal.
        return Objects.equal(this.signature, obj.signature)
            && Objects.equal(this.message, obj.message);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.signature, this.message);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("signature", this.signature)
            .add("message", this.message)
            .toString();
    }

    /**
     * Both fields may stay null; build accepts an empty Builder and returns a response with both
     * parts absent.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public CdpPurchaseResponseMessage message;
        public Signature signature;

        public CdpPurchaseResponse build() {
            return new CdpPurchaseResponse(this);
        }
    }

    /**
     * Instances created by this parser are immutable.
     */
    public static class Parser extends JacksonJsonParserBase<CdpPurchaseResponse> {
        /**
         * Created once in the constructor and reused on every call, while each call makes its own
         * Builder.
         */
        private final CdpPurchaseResponseMessage.Parser mCdpPurchaseResponseMessageParser;

        private final EnumParser<Signature> msignatureParser;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            this.mCdpPurchaseResponseMessageParser = new CdpPurchaseResponseMessage.Parser(objectMapper);
            // Signature values are read as enum constants of Signature, not as objects.
            this.msignatureParser = EnumParser.newParser(Signature.class);
        }

        @Nonnull
        private CdpPurchaseResponse parseInternal(@Nonnull final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the stream is already on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Reads one token per pass until isInsideObject rejects one, leaving the stream on
            // that token for the caller.
            for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String currentFieldName = parser.getCurrentName();
                    parser.nextToken();
                    final JsonToken currentFieldToken = parser.getCurrentToken();

                    try {
                        switch (currentFieldName) {
                            case "signature":
                                builder.signature = (currentFieldToken == JsonToken.VALUE_NULL) ? null
                                            : msignatureParser.parse(parser);
                                break;
                            case "message":
                                builder.message = (currentFieldToken == JsonToken.VALUE_NULL) ? null
                                            : mCdpPurchaseResponseMessageParser.parse(parser);
                                break;
                            default:
                                // Unknown keys are skipped whole; skipChildren does nothing when
                                // the value is a scalar.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // skipChildren only moves the stream if it still sits on a START_OBJECT or
                        // START_ARRAY; the field keeps its earlier value and the loop continues.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, currentFieldName
                                + " failed to parse when parsing CdpPurchaseResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Returns even when both fields are missing; for example {"other": 1} gives a response
            // with signature and message both absent.
            return builder.build();
        }

        @Nonnull
        private CdpPurchaseResponse parseInternal(@Nonnull final JsonNode tree)
        throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "CdpPurchaseResponse");
            final Builder builder = new Builder();

            for (Iterator<String> it = tree.fieldNames(); it.hasNext(); ) {
                final String currentFieldName = it.next();

                final JsonNode currentField = tree.get(currentFieldName);
                try {
                    // Names other than signature and message match no case and are ignored; no
                    // skipping is needed on a tree.
                    switch (currentFieldName) {
                        case "signature":
                            builder.signature = (currentField.isNull()) ? null
                                    : msignatureParser.parse(currentField);
                            break;
                        case "message":
                            builder.message = (currentField.isNull()) ? null
                                    : mCdpPurchaseResponseMessageParser.parse(currentField);
                            break;
                    }
                } catch (JsonContractException e) {
                    // The failed field stays unset, and the other field can still be read from the
                    // remaining names.
                    ServiceTypesProxy.getInstance().exception(e, currentFieldName
                            + " failed to parse when parsing CdpPurchaseResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public CdpPurchaseResponse parse(@Nonnull final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Ending the trace in finally closes it even when parsing throws.
            final Object token = proxy.beginTrace("CdpPurchaseResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }

        @Override
        @Nonnull
        public CdpPurchaseResponse parse(@Nonnull final JsonNode tree)
        throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Tree parses are traced under their own label, apart from streaming parses.
            final Object token = proxy.beginTrace("CdpPurchaseResponse:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(token);
            }
        }
    }

}
