/*
 * Holds a PIN check request: the PIN plus the customer and marketplace values inherited from
 * CustomerRequest. It can be read from JSON through either a streaming Jackson parser or a
 * JsonNode tree. Both paths copy the pin, customerId and marketplaceId keys into a mutable Builder
 * and turn a JSON null into a Java null. They report any field that breaks the contract and keep
 * going, then check marketplaceId and pin before building. The constructor itself refuses a null
 * pin, and equality and hashing combine the inherited state with the PIN.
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * PIN validation request.
 */

public class ValidatePinRequest extends CustomerRequest {
    /**
     * pin (aka PIN code) as credential.
     */
    public final String pin;

    private ValidatePinRequest(final Builder builder) {
        // The superclass constructor runs first and reads the shared customer fields from the same
        // builder. If pin is still null, Preconditions then throws a NullPointerException with the
        // given message; this happens with new Builder().build(), for example.
        super(builder);
        pin = Preconditions.checkNotNull(builder.pin, "Unexpected null field: pin");
    }

    /**
     * Builder class for ValidatePinRequest.
     */
    @VisibleForTesting @NotThreadSafe
    public static class Builder extends CustomerRequest.Builder {
        /**
         * Stays null until set, and build fails while it is null.
         */
        public String pin;

        /**
         * @return ValidatePinRequest instance
         */
        public ValidatePinRequest build() {
            return new ValidatePinRequest(this);
        }
    }

    /**
     * Parser for ValidatePinRequest.
     */
    public static class Parser extends JacksonJsonParserBase<ValidatePinRequest> {
        /**
         * All three fields hold the same StringParser.INSTANCE, one for each JSON key read below.
         */
        private final SimpleParsers.StringParser mpinValueParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mlegacyCustomerIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mmarketplaceIdParser = SimpleParsers.StringParser.INSTANCE;
        
        /**
         * Creates a Parser to parse JSON, using the given mapper for internal
         * parsing.
         *
         * @param mapper
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull
        private ValidatePinRequest parseInternal(@Nonnull final JsonParser parser) throws IOException,
                JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must be on the object's opening brace before the loop moves to the first
            // key.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps from the key to its value so that a JSON null can be detected before
                    // the string parser is called.
                    parser.nextToken();
                    final JsonToken value = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                        case "pin":
                            // A JSON null becomes a Java null without calling the string parser.
                            // The checks after the loop then deal with a missing PIN.
                            builder.pin = (value == JsonToken.VALUE_NULL) ? null : mpinValueParser.parse(parser);
                            break;
                        case "customerId":
                            // Fills the inherited customerId field. Unlike pin and marketplaceId,
                            // it is not checked after the loop, so it may remain null.
                            builder.customerId = (value == JsonToken.VALUE_NULL) ? null : mlegacyCustomerIdParser.parse(parser);
                            break;
                        case "marketplaceId":
                            // If a key repeats, each occurrence overwrites the one before it, so
                            // the last value for each key is the one kept.
                            builder.marketplaceId = (value == JsonToken.VALUE_NULL) ? null : mmarketplaceIdParser.parse(parser);
                            break;    
                        default:
                            // For an object or array value, skipChildren jumps to its matching end
                            // token, so the loop resumes at the next key. A scalar value is left
                            // as it is.
                            parser.skipChildren();
                            break;
                        }
                    } catch (final JsonContractException e) {
                        // When a string parser throws, the rest of the value is skipped and the
                        // failure reported. The builder field keeps whatever it held before, which
                        // is null unless the key appeared earlier.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing ValidatePinRequest" + " so we may drop this from the response (if field was required)." + " Will try to continue parsing.");
                    }
                }
            }
            // The required-field checks run only after the whole object has been read, so key
            // order does not matter. For example, {"pin":"1234","marketplaceId":"m"} reaches this
            // point with the same builder contents as the same keys in reverse order.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.pin, this, "pin");
            return builder.build();
        }

        @Nonnull
        private ValidatePinRequest parseInternal(@Nonnull final JsonNode node) throws IOException,
                JsonContractException {
            // Rejects non-object nodes before any field is looked up by name.
            JsonParsingUtils.throwIfNotObject(node, "ValidatePinRequest");
            final Builder builder = new Builder();
            for (final Iterator<String> iterator = node.fieldNames(); iterator.hasNext();) {
                final String fieldName = iterator.next();
                final JsonNode element = node.get(fieldName);
                try {
                    switch (fieldName) {
                    case "pin":
                        // Tree values are read by name, so unknown keys fall through to the empty
                        // default case and need no skipping.
                        builder.pin = (element.isNull()) ? null : mpinValueParser.parse(element);
                        break;
                    case "customerId":
                        builder.customerId = (element.isNull()) ? null : mlegacyCustomerIdParser.parse(element);
                        break;
                    case "marketplaceId":
                        builder.marketplaceId = (element.isNull()) ? null : mmarketplaceIdParser.parse(element);
                        break;   
                    default:
                        break;
                    }
                } catch (final JsonContractException e) {
                    // The failure is reported and not rethrown, so the remaining field names are
                    // still visited.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing ValidatePinRequest" 
                         + " so we may drop this from the response (if field was required)." + " Will try to continue parsing.");
                }
            }
            // Same required-field checks, in the same order, as the streaming path.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.pin, this, "pin");
            return builder.build();
        }

        @Nonnull
        @Override
        public ValidatePinRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException,
                JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            // A separate trace name from the tree path, so the two kinds of parse can be told
            // apart.
            final Object trace = instance.beginTrace("ValidatePinRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                // Runs even when parseInternal throws, so each trace that is begun is also ended.
                instance.endTrace(trace);
            }
        }

        @Nonnull
        @Override
        public ValidatePinRequest parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            final Object trace = instance.beginTrace("ValidatePinRequest:ParseTree");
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
        } else if (!(rhs instanceof ValidatePinRequest)) {
            return false;
        } else {
            final ValidatePinRequest that = (ValidatePinRequest) rhs;
            // The instanceof test does not compare inherited state, so super.equals covers the
            // customer fields. The PIN is then compared with a null-tolerant equal.
            return super.equals(rhs) && Objects.equal(this.pin, that.pin);
        }
    }

    @Override
    public int hashCode() {
        // Combines the inherited hash with the PIN, so requests that are equal under equals also
        // have equal hashes.
        return Objects.hashCode(super.hashCode(), pin);
    }

    @Override
    public String toString() {
        // Only pin is listed; the inherited customer and marketplace fields do not appear in this
        // string.
        return MoreObjects.toStringHelper(this)
        .add("pin", pin)
        .toString();
    }
}
