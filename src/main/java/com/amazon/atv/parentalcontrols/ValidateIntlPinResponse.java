/*
 * Holds the yes/no result of checking an international PIN, and builds it from JSON in one of two
 * ways: by walking a streaming Jackson parser token by token, or by reading a JsonNode tree that
 * has already been built. Both paths fill a mutable Builder. When a field breaks the contract,
 * they report it and carry on instead of aborting, then turn the Builder into an immutable
 * response. Each public parse call is wrapped in a trace that is closed in a finally block.
 * Equality, hashing and the string form all depend only on the valid flag.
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
 * International PIN validation response indicating whether or not the supplied PIN was valid.
 */
public class ValidateIntlPinResponse {
    /**
     * Whether or not the supplied PIN is matched against the PIN associated with the account.
     */
    public final boolean valid;

    private ValidateIntlPinResponse(final Builder builder) {
        // The flag is copied out of the builder, so changing the builder afterwards does not alter
        // a response already built.
        valid = builder.valid;
    }

    /**
     * Builder for ValidateIntlPinResponse.
     */
    @VisibleForTesting @NotThreadSafe
    public static class Builder {
        /**
         * Starts as false by Java's default. An object with no valid key, or one whose valid value
         * was rejected, therefore builds a response with valid set to false.
         */
        public boolean valid;
        /**
         * @return ValidateIntlPinResponse instance
         */
        public ValidateIntlPinResponse build() {
            // Each call creates a new response from the builder's current value.
            return new ValidateIntlPinResponse(this);
        }
    }
    /**
     * Parser for ValidateIntlPinResponse.
     */
    public static class Parser extends JacksonJsonParserBase<ValidateIntlPinResponse> {
        /**
         * Creates a Parser to parse JSON, using the given mapper for internal parsing.
         *
         * @param mapper
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            // The mapper goes to the base class; the parsing methods below do not use it directly.
            super(mapper);
        }

        @Nonnull
        private ValidateIntlPinResponse parseInternal(@Nonnull final JsonParser parser) throws IOException,
                JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already be on the object's opening brace; the loop then moves to the
            // first key itself.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each pass handles one key. The loop stops once the token is no longer inside this
            // object, which the skipping below keeps aligned with the object's own closing brace.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps from the key to its value so the value's token type can be checked
                    // before it is read.
                    parser.nextToken();
                    final JsonToken value = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                        case "valid":
                            if (value == JsonToken.VALUE_NULL) {
                                // A JSON null cannot go into the boolean flag. The exception is
                                // caught below and reported, and the flag keeps its earlier value;
                                // for example, {"valid": null} builds a response with valid false.
                                throw new JsonContractException("primitive field valid can't be null");
                            } else {
                                // If the key repeats, each occurrence overwrites the last, so the
                                // final one wins.
                                builder.valid = SimpleParsers.parsePrimitiveBoolean(parser);
                            }
                            break;

                        default:
                            // For an object or array value, skipChildren jumps to its matching end
                            // token, so the next nextToken lands on the following key and not
                            // inside the nested value. For a scalar value it leaves the parser
                            // where it is.
                            parser.skipChildren();
                            break;
                        }
                    } catch (final JsonContractException e) {
                        // Skips past a value that failed part-way. The failure is reported through
                        // the proxy instead of being thrown, so one bad field does not stop the
                        // rest of the object from being read.
                        parser.skipChildren();
                        ServiceTypesProxy
                            .getInstance()
                            .exception(
                                e,
                                fieldName
                                        + " failed to parse when parsing ValidateIntlPinResponse"
                                        + " so we may drop this from the response (if field was required)."
                                        + " Will try to continue parsing.");
                    }
                }
            }
            JsonParsingUtils.checkNotNull(builder.valid, this, "valid");
            return builder.build();
        }

        @Nonnull
        private ValidateIntlPinResponse parseInternal(@Nonnull final JsonNode node) throws IOException,
                JsonContractException {
            // Rejects anything that is not a JSON object before any field lookup.
            JsonParsingUtils.throwIfNotObject(node, "ValidateIntlPinResponse");
            final Builder builder = new Builder();
            // Values are looked up by name from the tree, so unknown keys need no skipping and a
            // bad value cannot throw the iteration out of position.
            for (final Iterator<String> iterator = node.fieldNames(); iterator.hasNext();) {
                final String fieldName = iterator.next();
                final JsonNode element = node.get(fieldName);
                try {
                    switch (fieldName) {
                    case "valid":
                        // Same null rule as the streaming path: the error is reported, parsing
                        // goes on, and the flag stays unchanged.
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
                                    + " failed to parse when parsing ValidateIntlPinResponse"
                                    + " so we may drop this from the response (if field was required)."
                                    + " Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.valid, this, "valid");
            return builder.build();
        }

        @Nonnull
        @Override
        public ValidateIntlPinResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException,
                JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            // The trace name tells streaming parses apart from the tree parses, which use a
            // different name.
            final Object trace = instance.beginTrace("ValidateIntlPinResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                // Runs even when parseInternal throws, so every trace that is begun is also ended.
                instance.endTrace(trace);
            }
        }

        @Nonnull
        @Override
        public ValidateIntlPinResponse parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            final Object trace = instance.beginTrace("ValidateIntlPinResponse:ParseTree");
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
        } else if (!(rhs instanceof ValidateIntlPinResponse)) {
            return false;
        } else {
            final ValidateIntlPinResponse that = (ValidateIntlPinResponse) rhs;
            // Two responses are equal exactly when their valid flags match, which keeps equals
            // consistent with hashCode.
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
