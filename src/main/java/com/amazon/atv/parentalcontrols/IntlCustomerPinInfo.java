/*
 * Describes a customer's PIN: whether one is set up, its optional usages and length, and whether
 * usages were defined. A Parser builds it from streaming JSON or a JsonNode tree. The constructor
 * requires none of the fields: missing booleans default to false, and missing objects become
 * absent Optionals. Parsing fills a Builder key by key, logging and skipping any field that fails,
 * and each parse entry point wraps its work in a ServiceTypesProxy trace that is closed in a
 * finally block.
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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

public class IntlCustomerPinInfo {
    /**
     * False when the key is absent or its value is null, because both cases leave the builder's
     * default.
     */
    public final boolean pinSetup;
    @Nonnull
    public final Optional<IntlPinUsages> usages;
    /**
     * Absent for a missing key or a JSON null; otherwise holds the Integer read by
     * SimpleParsers.IntegerParser.
     */
    @Nonnull
    public final Optional<Integer> length;
    /**
     * Read from its own key, separately from usages; the two are not checked against each other
     * here.
     */
    public final boolean usagesDefined;

    /**
     * Wraps the nullable builder fields in Optional and checks nothing, so any builder state
     * yields an instance.
     */
    private IntlCustomerPinInfo(@Nonnull final IntlCustomerPinInfo.Builder builder) {
        this.pinSetup = builder.pinSetup;
        this.usages = Optional.fromNullable(builder.usages);
        this.length = Optional.fromNullable(builder.length);
        this.usagesDefined = builder.usagesDefined;
    }

    /**
     * Compares all four fields, autoboxing the booleans through Objects.equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof IntlCustomerPinInfo)) {
            return false;
        }
        final IntlCustomerPinInfo other = (IntlCustomerPinInfo)obj;
        return Objects.equal(pinSetup, other.pinSetup) &&
               Objects.equal(usages, other.usages) &&
               Objects.equal(length, other.length) &&
               Objects.equal(usagesDefined, other.usagesDefined);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(pinSetup, usages, length, usagesDefined);
    }

    @Override
    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("pinSetup", pinSetup)
            .add("usages", usages)
            .add("length", length)
            .add("usagesDefined", usagesDefined)
            .toString();
    }

    /**
     * All fields start false or null, which matches a JSON object that has none of the keys.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public boolean pinSetup;
        @Nullable
        public IntlPinUsages usages;
        @Nullable
        public Integer length;
        public boolean usagesDefined;

        public Builder() {
        }

        @Nonnull
        public IntlCustomerPinInfo build() {
            return new IntlCustomerPinInfo(this);
        }
    }

    /**
     * Holds one usages parser and the shared IntegerParser instance, both reused across parse
     * calls.
     */
    public static class Parser extends JacksonJsonParserBase<IntlCustomerPinInfo> {
        private final IntlPinUsages.Parser mIntlPinUsagesParser;
        private final SimpleParsers.IntegerParser mnullableIntegerParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mIntlPinUsagesParser = new IntlPinUsages.Parser(objectMapper);
            this.mnullableIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
        }

        /**
         * Streaming entry point: the parser must already be on the object's START_OBJECT token.
         */
        @Override
        @Nonnull
        public IntlCustomerPinInfo parse(@Nonnull final JsonParser jsonParser) throws
            IOException,
            JsonParseException,
            JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object token = serviceTypesProxy.beginTrace(IntlCustomerPinInfo.class.getSimpleName() + ":Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        @Override
        @Nonnull
        public IntlCustomerPinInfo parse(@Nonnull final JsonNode jsonNode) throws
            IOException,
            JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object token = serviceTypesProxy.beginTrace(IntlCustomerPinInfo.class.getSimpleName() + ":ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        /**
         * Example: {"pinSetup":true,"length":4,"usagesDefined":null} gives pinSetup true and
         * length Optional.of(4). The null usagesDefined raises a contract exception that is caught
         * and logged, so that flag stays false, and usages, never seen, ends absent.
         */
        @Nonnull
        private IntlCustomerPinInfo parseInternal(@Nonnull final JsonParser jsonParser) throws
            IOException,
            JsonParseException,
            JsonContractException {
            final IntlCustomerPinInfo.Builder buildObj = new IntlCustomerPinInfo.Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            JsonToken parserToken = jsonParser.nextToken();
            while (JsonValidator.isInsideObject(parserToken)) {
                if (parserToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();

                    // Moves from the field name onto its value, so each parser starts on the
                    // value's first token.
                    parserToken = jsonParser.nextToken();
                    final JsonToken fieldToken = jsonParser.getCurrentToken();
                    // A field that fails to parse is reported and skipped so the remaining fields still get parsed.
                    try {
                        switch (fieldName) {
                            case "pinSetup":
                                // A JSON null cannot set a primitive, so it becomes a contract
                                // failure that the catch below logs, leaving pinSetup false.
                                if (fieldToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field pinSetup can't be null");
                                } else {
                                    buildObj.pinSetup = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                                }
                                break;
                            case "usages":
                                buildObj.usages = fieldToken == JsonToken.VALUE_NULL ? null : mIntlPinUsagesParser.parse(jsonParser);
                                break;
                            case "length":
                                // A null length is stored as null and later wrapped as an absent
                                // Optional.
                                buildObj.length = fieldToken == JsonToken.VALUE_NULL ? null : mnullableIntegerParser.parse(jsonParser);
                                break;
                            case "usagesDefined":
                                // Same rule as pinSetup: a null value cannot set the primitive, so
                                // usagesDefined keeps false.
                                if (fieldToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field usagesDefined can't be null");
                                } else {
                                    buildObj.usagesDefined = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                                }
                                break;
                            default:
                                // Unrecognized keys are skipped, including nested objects or
                                // arrays, so the next nextToken reaches the following field.
                                jsonParser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // Skips the rest of a failed value when the current token still opens an
                        // object or array, then logs the failure.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing " +
                            IntlCustomerPinInfo.class.getSimpleName() + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                parserToken = jsonParser.nextToken();
            }

            JsonParsingUtils.checkNotNull(Boolean.valueOf(buildObj.pinSetup), this, "pinSetup");

            return buildObj.build();
        }

        /**
         * Tree path: iterates the node's keys. Unknown keys fall through the switch, and null
         * handling matches the streaming path, so both paths give equal results for the same JSON.
         */
        @Nonnull
        private IntlCustomerPinInfo parseInternal(@Nonnull final JsonNode jsonNode) throws
            IOException,
            JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "IntlCustomerPinInfo");

            final IntlCustomerPinInfo.Builder buildObj = new IntlCustomerPinInfo.Builder();

            for (final Iterator<String> fields = jsonNode.fieldNames(); fields.hasNext();) {
                final String fieldName = fields.next();
                final JsonNode fieldValue = jsonNode.get(fieldName);
                // A field that fails to parse is reported and skipped so the remaining fields still get parsed.
                try {
                    switch (fieldName) {
                        case "pinSetup":
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field pinSetup can't be null");
                            } else {
                                buildObj.pinSetup = SimpleParsers.parsePrimitiveBoolean(fieldValue);
                            }
                            break;
                        case "usages":
                            buildObj.usages = fieldValue.isNull() ? null : mIntlPinUsagesParser.parse(fieldValue);
                            break;
                        case "length":
                            buildObj.length = fieldValue.isNull() ? null : mnullableIntegerParser.parse(fieldValue);
                            break;
                        case "usagesDefined":
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field usagesDefined can't be null");
                            } else {
                                buildObj.usagesDefined = SimpleParsers.parsePrimitiveBoolean(fieldValue);
                            }
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing " +
                            IntlCustomerPinInfo.class.getSimpleName() + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(Boolean.valueOf(buildObj.pinSetup), this, "pinSetup");

            return buildObj.build();
        }
    }
}
