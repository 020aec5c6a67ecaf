/*
 * Holds the yes/no result of checking a PIN, and builds it from JSON in one of two ways: by
 * walking a streaming Jackson parser token by token, or by reading a JsonNode tree that has
 * already been built. Both paths write into a mutable Builder. A field that breaks the contract is
 * reported and passed over, so the rest of the object is still read, and the Builder is then
 * turned into an immutable response. Each public parse call is wrapped in a trace that is always
 * closed. Equality, hashing and the string form use only the valid flag.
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * PIN validation response indicating whether or not the supplied PIN was valid.
 */
public class ValidatePinResponse {
    /**
     * Whether or not the supplied PIN is matched against the PIN associated with the account.
     */
    public final boolean valid;

    private ValidatePinResponse(final Builder builder) {
        // The flag is copied out of the builder, so the response does not follow later changes to
        // the builder.
        valid = builder.valid;
    }

    /**
     * Builder for ValidatePinResponse.
     */
    @VisibleForTesting @NotThreadSafe
    public static class Builder {
        /**
         * Defaults to false, so a missing or rejected valid key produces a response with valid
         * false.
         */
        public boolean valid;
        /**
         * @return ValidatePinResponse instance
         */
        public ValidatePinResponse build() {
            // Each call creates a new response from whatever the builder holds at that moment.
            return new ValidatePinResponse(this);
        }
    }
    /**
     * Parser for ValidatePinResponse.
     */
    public static class Parser extends JacksonJsonParserBase<ValidatePinResponse> {
        /**
         * Creates a Parser to parse JSON, using the given mapper for internal parsing.
         *
         * @param mapper
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            // The mapper is passed to the base class; nothing in this parser reads it directly.
            super(mapper);
        }

        @Nonnull
        private ValidatePinResponse parseInternal(@Nonnull final JsonParser parser) throws IOException,
                JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already be on the opening brace of the object; the loop below moves
            // to the first key.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each pass handles one key. The loop stops at the first token that is no longer
            // inside this object, which the skipping below keeps equal to the object's own closing
            // brace.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the key to its value so the value's token type can be checked
                    // first.
                    parser.nextToken();
                    final JsonToken value = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                        case "valid":
                            if (value == JsonToken.VALUE_NULL) {
                                // A JSON null has no primitive boolean form, so the value is
                                // rejected. The exception is caught and reported below and the
                                // flag keeps its previous value; for example, {"valid": null, "x":
                                // 1} reports the error, skips x, and builds valid false.
                                throw new JsonContractException("primitive field valid can't be null");
                            } else {
                                // A repeated valid key overwrites the earlier value, so the last
                                // one wins.
                                builder.valid = SimpleParsers.parsePrimitiveBoolean(parser);
                            }
                            break;

                        default:
                            // For an object or array under an unknown key, skipChildren jumps to
                            // its matching end token, so the next nextToken lands on the following
                            // key. For a scalar value it does nothing.
                            parser.skipChildren();
                            break;
                        }
                    } catch (final JsonContractException e) {
                        // Skips any rest of the failed value, then reports through the proxy
                        // instead of throwing, so parsing continues with the next key.
                        parser.skipChildren();
                        ServiceTypesProxy
                            .getInstance()
                            .exception(
                                e,
                                fieldName
                                        + " failed to parse when parsing ValidatePinResponse"
                                        + " so we may drop this from the response (if field was required)."
                                        + " Will try to continue parsing.");
                    }
                }
            }
            JsonParsingUtils.checkNotNull(builder.valid, this, "valid");
            return builder.build();
        }

        @Nonnull
        private ValidatePinResponse parseInternal(@Nonnull final JsonNode node) throws IOException,
                JsonContractException {
            // Rejects any node that is not a JSON object before the field loop runs.
            JsonParsingUtils.throwIfNotObject(node, "ValidatePinResponse");
            final Builder builder = new Builder();
            // Fields are fetched by name from the tree, so unknown keys can be ignored without any
            // skipping.
            for (final Iterator<String> iterator = node.fieldNames(); iterator.hasNext();) {
                final String fieldName = iterator.next();
                final JsonNode element = node.get(fieldName);
                try {
                    switch (fieldName) {
                    case "valid":
                        // Same null rule as the streaming path: the error is reported and the flag
                        // keeps its value.
                        if (element.isNull()) {
                            throw new JsonContractException("primitive field valid can't be null");
                        } else {
                            builder.valid = SimpleParsers.parsePrimitiveBoolean(element);
                        }
                        break;

                    default:
                        break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy
                        .getInstance()
                        .exception(
                            e,
                            fieldName
                                    + " failed to parse when parsing ValidatePinResponse"
                                    + " so we may drop this from the response (if field was required)."
                                    + " Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.valid, this, "valid");
            return builder.build();
        }

        @Nonnull
        @Override
        public ValidatePinResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException,
                JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            // The trace name tells streaming parses apart from tree parses.
            final Object trace = instance.beginTrace("ValidatePinResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                // Runs even when parseInternal throws, so each trace that is begun is also ended.
                instance.endTrace(trace);
            }
        }

        @Nonnull
        @Override
        public ValidatePinResponse parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            final Object trace = instance.beginTrace("ValidatePinResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                instance.endTrace(trace);
            }
        }
    }

    @Override
    public boolean equals(final Object rhs) {
        if (rhs == this) {
            return true;
        } else if (!(rhs instanceof ValidatePinResponse)) {
            return false;
        } else {
            final ValidatePinResponse that = (ValidatePinResponse) rhs;
            // Responses are equal exactly when their valid flags match, consistent with hashCode
            // below.
            return Objects.equal(this.valid, that.valid);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(valid);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
        .add("valid", valid)
        .toString();
    }
}
