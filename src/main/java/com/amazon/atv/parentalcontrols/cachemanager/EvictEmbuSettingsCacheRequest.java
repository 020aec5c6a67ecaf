/*
 * Turns a JSON object carrying a customerId string into an immutable request value, either by
 * streaming tokens from a JsonParser or by walking a JsonNode tree that is already built. Both
 * public parse methods wrap their private parseInternal counterpart in a ServiceTypesProxy trace.
 * Each counterpart fills a mutable Builder field by field and checks the required customerId
 * before calling build(). The private constructor checks the builder's customerId for null a
 * second time, so hand-built requests are held to the same rule.
 */
package com.amazon.atv.parentalcontrols.cachemanager;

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
 * Request to evict cached eMBU settings for a customer.
 */
public class EvictEmbuSettingsCacheRequest {

    /**
     * Holds one string parser for the customerId field, and a single Parser instance serves both
     * the streaming and the tree entry points.
     */
    public static class Parser extends JacksonJsonParserBase<EvictEmbuSettingsCacheRequest> {

        @Nonnull
        private final SimpleParsers.StringParser customerIdParser;

        /**
         * The ObjectMapper goes only to the base class, and the string parser is the shared
         * StringParser.INSTANCE.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.customerIdParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Expects the parser to sit on the object's opening token when called. It reads name and
         * value pairs until the validator reports that the object has ended, and it skips names it
         * does not know.
         */
        @Nonnull
        private EvictEmbuSettingsCacheRequest parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder result;
            result = new Builder();

            // Fails fast when the current token is not START_OBJECT, for example when the caller
            // has not yet advanced onto the object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            for (JsonToken jsonToken = jsonParser.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken = jsonParser.nextToken()) {
                if (jsonToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Moves from the field name onto its value, so that the value parser and
                    // skipChildren both start at the value's first token.
                    jsonParser.nextToken();
                    final JsonToken fieldValue = jsonParser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "customerId":
                                // A JSON null stores null without calling the string parser. A
                                // repeated customerId key overwrites the earlier value, because
                                // this is plain assignment.
                                result.customerId = fieldValue == JsonToken.VALUE_NULL ? null
                                    : this.customerIdParser.parse(jsonParser);
                                break;
                            default:
                                // Unknown fields are passed over whole: skipChildren jumps to the
                                // matching end of an object or array and does nothing for a
                                // scalar.
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // If a value was rejected while the parser still sits on its opening
                        // token, skipping here moves past it before the loop resumes. The failure
                        // is reported rather than rethrown, so one bad field does not stop the
                        // rest.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e,
                            fieldName + " failed to parse when parsing EvictEmbuSettingsCacheRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // The required-field check runs after the loop, so customerId may appear anywhere in
            // the object. A missing, null or unparsable value leaves customerId null at this point
            // unless an earlier key set it.
            JsonParsingUtils.checkNotNull(result.customerId, this, "customerId");

            return result.build();
        }

        /**
         * Tree-based twin of the streaming method. The same field rules apply, but values are read
         * from child nodes, so nothing needs skipping.
         */
        @Nonnull
        private EvictEmbuSettingsCacheRequest parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "EvictEmbuSettingsCacheRequest");
            final Builder result = new Builder();
            final Iterator<String> it = jsonNode.fieldNames();
            while (it.hasNext()) {
                final String fieldName = it.next();
                final JsonNode fieldValue = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "customerId":
                            // As in the streaming path, an explicit JSON null maps to null and is
                            // caught by the check after the loop.
                            result.customerId = fieldValue.isNull() ? null
                                : this.customerIdParser.parse(fieldValue);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The failure is reported and swallowed, so customerId stays unset and the
                    // check below decides the outcome.
                    ServiceTypesProxy.getInstance().exception(e,
                        fieldName + " failed to parse when parsing EvictEmbuSettingsCacheRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(result.customerId, this, "customerId");
            return result.build();
        }

        /**
         * Brackets the streaming parse in a trace named for this type. The finally block ends the
         * trace whether parsing returns or throws.
         */
        @Nonnull
        @Override
        public EvictEmbuSettingsCacheRequest parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            final Object handle = instance.beginTrace("EvictEmbuSettingsCacheRequest:Parse");
            try {
                return this.parseInternal(jsonParser);
            } finally {
                instance.endTrace(handle);
            }
        }

        /**
         * Uses the same tracing as the streaming entry point but under a ParseTree label, so the
         * two paths can be told apart in traces.
         */
        @Nonnull
        @Override
        public EvictEmbuSettingsCacheRequest parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            final Object handle = instance.beginTrace("EvictEmbuSettingsCacheRequest:ParseTree");
            try {
                return this.parseInternal(jsonNode);
            } finally {
                instance.endTrace(handle);
            }
        }
    }

    /**
     * Mutable staging object with public fields, filled by the parsers. It is not thread safe, and
     * build() accepts any state, leaving validation to the constructor.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String customerId;

        public EvictEmbuSettingsCacheRequest build() {
            return new EvictEmbuSettingsCacheRequest(this);
        }
    }

    /**
     * Customer id whose eMBU settings must be evicted.
     */
    @Nonnull
    public final String customerId;

    /**
     * Equality and hashing use customerId only, through Guava's null-tolerant helpers.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof EvictEmbuSettingsCacheRequest)) {
            return false;
        }
        final EvictEmbuSettingsCacheRequest that = (EvictEmbuSettingsCacheRequest)obj;
        return Objects.equal(customerId, that.customerId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(customerId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("customerId", customerId)
                .toString();
    }

    /**
     * Guava's checkNotNull throws NullPointerException with the given message when the builder's
     * customerId is null, for example for new Builder().build().
     */
    private EvictEmbuSettingsCacheRequest(final Builder builder) {
        this.customerId = Preconditions.checkNotNull(builder.customerId, "Unexpected null field: customerId");
    }
}
