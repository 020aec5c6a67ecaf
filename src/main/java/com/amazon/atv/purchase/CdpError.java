/*
 * Carries an error's optional code, message and debug message and reads them from JSON. Its Parser
 * has a streaming path over a JsonParser and a tree path over a JsonNode. Both assign each known
 * field into a mutable Builder, log any field that breaks its contract and keep going, and never
 * require a field. The constructor wraps each Builder value with Optional.fromNullable, so
 * missing, null and failed fields all end up absent. Each public parse runs its parseInternal
 * inside a begin/end trace through ServiceTypesProxy.
 */
package com.amazon.atv.purchase;

import com.amazon.atv.purchase.activity.ErrorCode;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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

public class CdpError {
    /**
     * An optional message used for debugging.
     */
    public final Optional<String> debugMessage;

    /**
     * An optional code identifying the error.
     */
    public final Optional<ErrorCode> code;

    /**
     * An optional message describing the error.
     */
    public final Optional<String> message;

    /**
     * An object containing information about the error.
     */
    private CdpError(final Builder builder) {
        // Absent and null are not told apart: {"code": null} and {} both give code as
        // Optional.absent().
        this.debugMessage = Optional.fromNullable(builder.debugMessage);
        this.code = Optional.fromNullable(builder.code);
        this.message = Optional.fromNullable(builder.message);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) return true;
        if (!(other instanceof CdpError)) return false;
        final CdpError obj = (CdpError) other;
        // All three Optionals must match, so two errors that differ only in debugMessage are not
        // equal.
        return Objects.equal(this.debugMessage, obj.debugMessage)
            && Objects.equal(this.code, obj.code)
            && Objects.equal(this.message, obj.message);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.debugMessage, this.code, this.message);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("debugMessage", this.debugMessage)
            .add("code", this.code)
            .add("message", this.message)
            .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public ErrorCode code;
        public String debugMessage;
        public String message;

        public CdpError build() {
            return new CdpError(this);
        }
    }

    /**
     * Instances created by this parser are immutable.
     */
    public static class Parser extends JacksonJsonParserBase<CdpError> {
        /**
         * One shared StringParser instance reads both debugMessage and message.
         */
        private final SimpleParsers.StringParser
            merrorMessageStringParser = SimpleParsers.StringParser.INSTANCE;

        private final EnumParser<ErrorCode>
            mcdpErrorCodeParser = EnumParser.newParser(ErrorCode.class);

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private CdpError parseInternal(@Nonnull final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the stream is already on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Reads one token per pass and stops once isInsideObject rejects a token, leaving the
            // stream on it for the caller.
            for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String currentFieldName = parser.getCurrentName();
                    // Moves onto the value so each case reads, or skips, from the value's first
                    // token.
                    parser.nextToken();
                    final JsonToken currentFieldToken = parser.getCurrentToken();

                    try {
                        switch (currentFieldName) {
                            case "debugMessage":
                                // A JSON null stores null, which the constructor later turns into
                                // an absent debugMessage.
                                builder.debugMessage = (currentFieldToken == JsonToken.VALUE_NULL) ? null
                                            : merrorMessageStringParser.parse(parser);
                                break;
                            case "code":
                                builder.code = (currentFieldToken == JsonToken.VALUE_NULL) ? null
                                            : mcdpErrorCodeParser.parse(parser);
                                break;
                            case "message":
                                builder.message = (currentFieldToken == JsonToken.VALUE_NULL) ? null
                                            : merrorMessageStringParser.parse(parser);
                                break;
                            default:
                                // Unknown keys are skipped whole, so a nested object or array
                                // under an unknown name does not derail the loop.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // For example, if code fails to parse while debugMessage and message are
                        // fine, the result holds both messages and an absent code.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, currentFieldName
                                + " failed to parse when parsing CdpError so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // No field is checked here, unlike types with required fields, so any object that
            // reaches this line yields a CdpError.
            return builder.build();
        }

        @Nonnull
        private CdpError parseInternal(@Nonnull final JsonNode tree)
        throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "CdpError");
            final Builder builder = new Builder();

            for (Iterator<String> it = tree.fieldNames(); it.hasNext(); ) {
                final String currentFieldName = it.next();

                final JsonNode currentField = tree.get(currentFieldName);
                try {
                    // Names other than the three known ones match no case and are ignored; the
                    // tree is already in memory, so nothing needs skipping.
                    switch (currentFieldName) {
                        case "debugMessage":
                            builder.debugMessage = (currentField.isNull()) ? null
                                    : merrorMessageStringParser.parse(currentField);
                            break;
                        case "code":
                            builder.code = (currentField.isNull()) ? null
                                    : mcdpErrorCodeParser.parse(currentField);
                            break;
                        case "message":
                            builder.message = (currentField.isNull()) ? null
                                    : merrorMessageStringParser.parse(currentField);
                            break;
                    }
                } catch (JsonContractException e) {
                    // Logging replaces the exception, so the loop carries on with the remaining
                    // field names.
                    ServiceTypesProxy.getInstance().exception(e, currentFieldName
                            + " failed to parse when parsing CdpError so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public CdpError parse(@Nonnull final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace closes in finally whether parseInternal returns or throws.
            final Object token = proxy.beginTrace("CdpError:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }

        @Override
        @Nonnull
        public CdpError parse(@Nonnull final JsonNode tree)
        throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Tree parses use their own trace label, apart from streaming parses.
            final Object token = proxy.beginTrace("CdpError:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(token);
            }
        }
    }

}
