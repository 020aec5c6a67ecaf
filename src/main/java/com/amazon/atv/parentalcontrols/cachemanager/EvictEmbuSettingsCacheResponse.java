/*
 * Turns a JSON object with a single boolean flag, presentInCache, into an immutable response
 * value, reading from either a streaming JsonParser or a JsonNode tree. Each public parse method
 * opens a ServiceTypesProxy trace, runs its private parseInternal twin, and closes the trace in a
 * finally block. Both twins fill a Builder and build it without any required-field check. As a
 * result, a missing or rejected flag falls back to the primitive default of false.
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class EvictEmbuSettingsCacheResponse {

    /**
     * Needs no field parsers of its own, because the only field is read through
     * SimpleParsers.parsePrimitiveBoolean.
     */
    public static class Parser extends JacksonJsonParserBase<EvictEmbuSettingsCacheResponse> {

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Starts on the object's opening token and reads pairs until the validator reports that
         * the object has closed.
         */
        @Nonnull
        private EvictEmbuSettingsCacheResponse parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder result;
            result = new Builder();

            // Rejects input whose current token is not START_OBJECT before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            for (JsonToken jsonToken = jsonParser.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken = jsonParser.nextToken()) {
                if (jsonToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Advances onto the value, so the boolean reader and skipChildren start at the
                    // right token.
                    jsonParser.nextToken();
                    final JsonToken fieldValue = jsonParser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "presentInCache":
                                // A primitive cannot hold null, so a JSON null is turned into a
                                // contract failure. That failure is caught just below, so for
                                // {"presentInCache": null} the result is built with false.
                                if (fieldValue == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field presentInCache can't be null");
                                } else {
                                    result.presentInCache = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                                }
                                break;
                            default:
                                // Unknown values are skipped whole, including nested objects and
                                // arrays.
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // Reporting instead of rethrowing lets parsing continue with the remaining
                        // fields after one bad value; skipChildren first moves past a value still
                        // positioned at its opening token.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e,
                            fieldName + " failed to parse when parsing EvictEmbuSettingsCacheResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // There is no required check here: an empty object {} yields presentInCache false, the
            // same as an explicit false.
            return result.build();
        }

        /**
         * Tree version of the same rules. A null node and an unparsable value both end up reported
         * and leave the flag false.
         */
        @Nonnull
        private EvictEmbuSettingsCacheResponse parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "EvictEmbuSettingsCacheResponse");
            final Builder result = new Builder();
            final Iterator<String> it = jsonNode.fieldNames();
            while (it.hasNext()) {
                final String fieldName = it.next();
                final JsonNode fieldValue = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "presentInCache":
                            // isNull is true only for an explicit JSON null node. A missing key
                            // never reaches this switch, because only the names that are present
                            // are iterated.
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field presentInCache can't be null");
                            } else {
                                result.presentInCache = SimpleParsers.parsePrimitiveBoolean(fieldValue);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e,
                        fieldName + " failed to parse when parsing EvictEmbuSettingsCacheResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return result.build();
        }

        /**
         * Wraps the streaming parse in a trace, and the finally block ends it even when parsing
         * throws.
         */
        @Nonnull
        @Override
        public EvictEmbuSettingsCacheResponse parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            final Object handle = instance.beginTrace("EvictEmbuSettingsCacheResponse:Parse");
            try {
                return this.parseInternal(jsonParser);
            } finally {
                instance.endTrace(handle);
            }
        }

        /**
         * Tree entry point, traced under a separate ParseTree label.
         */
        @Nonnull
        @Override
        public EvictEmbuSettingsCacheResponse parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            final Object handle = instance.beginTrace("EvictEmbuSettingsCacheResponse:ParseTree");
            try {
                return this.parseInternal(jsonNode);
            } finally {
                instance.endTrace(handle);
            }
        }
    }

    /**
     * Mutable staging object. presentInCache starts false, which is the value every parse falls
     * back to when the flag is absent or rejected.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public boolean presentInCache;

        public EvictEmbuSettingsCacheResponse build() {
            return new EvictEmbuSettingsCacheResponse(this);
        }
    }

    public final boolean presentInCache;

    /**
     * Equality and hashing use only the flag. Guava's helpers box the boolean, so two responses
     * with the same flag are equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof EvictEmbuSettingsCacheResponse)) {
            return false;
        }
        final EvictEmbuSettingsCacheResponse that = (EvictEmbuSettingsCacheResponse)obj;
        return Objects.equal(presentInCache, that.presentInCache);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(presentInCache);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("presentInCache", presentInCache)
                .toString();
    }

    /**
     * Copies the flag with no check, since a primitive cannot be null.
     */
    private EvictEmbuSettingsCacheResponse(final Builder builder) {
        this.presentInCache = builder.presentInCache;
    }
}
