/*
 * Represents an MFA authorization that may carry an in-band action, an out-of-band action, both or
 * neither, and reads it from JSON. The Parser builds one InBand.Parser and one OutOfBand.Parser
 * from the same ObjectMapper and hands each nested value to the matching one. It does so either
 * while streaming tokens from a JsonParser or while walking a JsonNode tree. Results collect in a
 * mutable Builder, and the constructor wraps them in Guava Optional, so no field is required; a
 * nested action that fails its contract is logged and left absent.
 */
package com.amazon.atv.purchase;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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

public class AuthAction {
    /**
     * The in-band MFA action, if present.
     */
    public final Optional<InBand> InBandMFAAction;

    /**
     * The out-of-band MFA action, if present.
     */
    public final Optional<OutOfBand> OutOfBandMFAAction;

    /**
     * An action to authorize an MFA when in or out of band authentication may be required.
     */
    private AuthAction(final Builder builder) {
        // fromNullable turns a field that was never set, was set from a JSON null, or stayed unset
        // after a failed parse into Optional.absent(), so readers test isPresent instead of
        // checking for null.
        this.InBandMFAAction = Optional.fromNullable(builder.InBandMFAAction);
        this.OutOfBandMFAAction = Optional.fromNullable(builder.OutOfBandMFAAction);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) return true;
        if (!(other instanceof AuthAction)) return false;
        final AuthAction obj = (AuthAction) other;
        // Compares the Optional wrappers, which are equal when both are absent or when both hold
        // equal actions.
        return Objects.equal(this.InBandMFAAction, obj.InBandMFAAction)
            && Objects.equal(this.OutOfBandMFAAction, obj.OutOfBandMFAAction);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.InBandMFAAction, this.OutOfBandMFAAction);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("InBandMFAAction", this.InBandMFAAction)
            .add("OutOfBandMFAAction", this.OutOfBandMFAAction)
            .toString();
    }

    /**
     * Both fields may stay null; build then gives an AuthAction with both actions absent, which is
     * what an empty JSON object {} produces.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public InBand InBandMFAAction;
        public OutOfBand OutOfBandMFAAction;

        public AuthAction build() {
            return new AuthAction(this);
        }
    }

    /**
     * Instances created by this parser are immutable.
     */
    public static class Parser extends JacksonJsonParserBase<AuthAction> {
        private final OutOfBand.Parser mOutOfBandParser;

        private final InBand.Parser mInBandParser;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            // The nested parsers are created once here with the same ObjectMapper and reused for
            // every AuthAction this instance parses.
            this.mOutOfBandParser = new OutOfBand.Parser(objectMapper);
            this.mInBandParser = new InBand.Parser(objectMapper);
        }

        @Nonnull
        private AuthAction parseInternal(@Nonnull final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the stream is already on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String currentFieldName = parser.getCurrentName();
                    parser.nextToken();
                    final JsonToken currentFieldToken = parser.getCurrentToken();

                    try {
                        switch (currentFieldName) {
                            case "InBandMFAAction":
                                builder.InBandMFAAction = (currentFieldToken == JsonToken.VALUE_NULL) ? null
                                            : mInBandParser.parse(parser);
                                break;
                            case "OutOfBandMFAAction":
                                builder.OutOfBandMFAAction = (currentFieldToken == JsonToken.VALUE_NULL) ? null
                                            : mOutOfBandParser.parse(parser);
                                break;
                            default:
                                // Unknown keys are passed over whole: skipChildren skips a nested
                                // object or array, and a scalar needs no skipping.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // When a nested parse throws, skipChildren only moves the stream if it
                        // still sits on a START_OBJECT or START_ARRAY; the field keeps its earlier
                        // value (null if this is its first occurrence), and parsing goes on.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, currentFieldName
                                + " failed to parse when parsing AuthAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // No required-field check: even when both actions fail to parse, an AuthAction is
            // still returned, with both actions absent.
            return builder.build();
        }

        @Nonnull
        private AuthAction parseInternal(@Nonnull final JsonNode tree)
        throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "AuthAction");
            final Builder builder = new Builder();

            for (Iterator<String> it = tree.fieldNames(); it.hasNext(); ) {
                final String currentFieldName = it.next();

                final JsonNode currentField = tree.get(currentFieldName);
                try {
                    // Any other field name falls through the switch and is ignored, since the tree
                    // path has no stream position to advance.
                    switch (currentFieldName) {
                        case "InBandMFAAction":
                            builder.InBandMFAAction = (currentField.isNull()) ? null
                                    : mInBandParser.parse(currentField);
                            break;
                        case "OutOfBandMFAAction":
                            builder.OutOfBandMFAAction = (currentField.isNull()) ? null
                                    : mOutOfBandParser.parse(currentField);
                            break;
                    }
                } catch (JsonContractException e) {
                    // The failed field stays unset and the loop moves on to the next name, so the
                    // other action can still be read.
                    ServiceTypesProxy.getInstance().exception(e, currentFieldName
                            + " failed to parse when parsing AuthAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public AuthAction parse(@Nonnull final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Ending the trace in finally closes it even when parsing throws.
            final Object token = proxy.beginTrace("AuthAction:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }

        @Override
        @Nonnull
        public AuthAction parse(@Nonnull final JsonNode tree)
        throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Tree parses are traced under their own label, apart from streaming parses.
            final Object token = proxy.beginTrace("AuthAction:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(token);
            }
        }
    }

}
