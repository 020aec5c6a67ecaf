/*
 * Turns a JSON object with one boolean key, isAlive, into an immutable PingOutput holding it as an
 * Optional. Parser reads a streaming JsonParser or a JsonNode tree into a mutable Builder, whose
 * build() wraps the value with Optional.fromNullable. A missing key, a JSON null, or a value that
 * fails to parse all leave isAlive absent; other keys are skipped.
 */
package com.amazon.urlvending;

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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class PingOutput {
    /**
     * Absent unless the response held a non-null isAlive that parsed; Optional.absent() is not the
     * same as false.
     */
    public final Optional<Boolean> isAlive;

    /**
     * Wraps the Builder's Boolean, so null becomes absent.
     */
    private PingOutput(@Nonnull final Builder builder) {
        isAlive = Optional.fromNullable(builder.isAlive);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
          return true;
        }

        if (!(obj instanceof PingOutput)) {
            return false;
        }

        final PingOutput other = (PingOutput) obj;
        // Equal only when both isAlive Optionals match, so absent equals absent but not
        // Optional.of(false).
        return Objects.equal(isAlive, other.isAlive);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
            isAlive);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("isAlive", isAlive)
            .toString();
    }

    /**
     * The object is immutable and cannot be constructed directly.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Boxed Boolean so that null can mean not set; it stays null unless the isAlive key
         * appears.
         */
        public Boolean isAlive;

        public PingOutput build() {
            return new PingOutput(this);
        }
    }

    /**
     * Parses {@link PingOutput}s.
     */
    public static class Parser extends JacksonJsonParserBase<PingOutput> {
        /**
         * Shared singleton with no per-parse state, reused for every object this Parser reads.
         */
        private final SimpleParsers.BooleanParser mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private PingOutput parseInternal(@Nonnull final JsonParser src) throws IOException, JsonParseException,
                JsonContractException {
            final Builder builder = new Builder();
            // src must already sit on the object's opening token; the check runs before any
            // nextToken call.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, src.getCurrentToken(), src);

            for (JsonToken token = src.nextToken(); JsonValidator.isInsideObject(token); token = src.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = src.getCurrentName();
                src.nextToken();

                final JsonToken fieldValue = src.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "isAlive" :
                            // Example: {"isAlive":true} gives Optional.of(true), while
                            // {"isAlive":null} or {} gives an absent isAlive.
                            builder.isAlive = (fieldValue == JsonToken.VALUE_NULL ? null : mBooleanParser.parse(src));
                            break;
                        default:
                            // skipChildren passes over a nested object or array under an unknown
                            // key, so its inner keys are not read as keys of this object.
                            src.skipChildren();
                    }
                } catch (JsonContractException contractException) {
                    // Moves past the failed value if it is a container, then reports the error and
                    // carries on with the next key, leaving isAlive unset.
                    src.skipChildren();
                    ServiceTypesProxy.getInstance().exception(
                        contractException,
                        fieldName + " failed to parse when parsing PingOutput so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private PingOutput parseInternal(@Nonnull final JsonNode src) throws IOException,
                JsonContractException {
            // The check runs before the Builder is made, passing the type name "PingOutput" along
            // with the node.
            JsonParsingUtils.throwIfNotObject(src, "PingOutput");
            final Builder builder = new Builder();

            final Iterator<String> fieldIter = src.fieldNames();
            while (fieldIter.hasNext()) {
                final String fieldName = fieldIter.next();
                final JsonNode fieldValue = src.get(fieldName);
                try {
                    switch (fieldName) {
                        case "isAlive" :
                            // isNull is true only for an explicit JSON null, since fieldValue
                            // comes from a key that exists.
                            builder.isAlive = (fieldValue.isNull() ? null : mBooleanParser.parse(fieldValue));
                            break;
                        default:
                            // ignore field
                    }
                } catch (JsonContractException contractException) {
                    ServiceTypesProxy.getInstance().exception(
                        contractException,
                        fieldName + " failed to parse when parsing PingOutput so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Override
        @Nonnull
        public PingOutput parse(@Nonnull final JsonParser src) throws IOException, JsonParseException,
                JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // endTrace in the finally block closes this trace even if parsing throws.
            final Object token = proxy.beginTrace("PingOutput:Parse");
            try {
                return parseInternal(src);
            } finally {
                proxy.endTrace(token);
            }
        }

        @Override
        @Nonnull
        public PingOutput parse(@Nonnull final JsonNode src) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Uses its own trace label, "PingOutput:ParseTree", to set tree parses apart from
            // streaming ones.
            final Object token = proxy.beginTrace("PingOutput:ParseTree");
            try {
                return parseInternal(src);
            } finally {
                proxy.endTrace(token);
            }
        }

    }
}
