/*
 * Describes a customer's PIN state and parses it from JSON: whether a PIN is set up, whether
 * usages are defined, the optional PinUsages detail and the optional PIN length. Parser.parse, for
 * either a streaming JsonParser or a JsonNode tree, wraps its work in a trace span and hands off
 * to the matching parseInternal, which fills a fresh Builder field by field. A field whose value
 * raises JsonContractException is logged and skipped so the rest of the object still parses.
 * pinSetup is checked after the loop, and build then wraps the nullable fields in Optional.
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
import javax.annotation.concurrent.NotThreadSafe;

/**
 * This class holds global information about a customer's pin.
 */
public class CustomerPinInfo {

    /**
     * A top level indicator to determine if a customer's pin has been setup.
     */
    public final boolean pinSetup;

    /**
     * A top level indicator to determine if a customer has setup pin usages for specific actions.
     */
    public final boolean usagesDefined;

    /** Internal storage for the value of the field "usages". */
    public final Optional<PinUsages> usages;

    /** Internal storage for the value of the field "length". */
    public final Optional<Integer> length;

    /**
     * Construct an immutable {@code CustomerPinInfo} (via a {@link Builder}).
     */
    private CustomerPinInfo(Builder builder) {
        // Primitive flags are copied as they are, so an absent pinSetup or usagesDefined becomes
        // false. No null check is needed here because every field is either primitive or wrapped
        // in Optional.
        this.pinSetup = builder.pinSetup;
        this.usagesDefined = builder.usagesDefined;
        // fromNullable turns a missing or JSON-null usages into Optional.absent(), so callers test
        // isPresent() instead of checking for null.
        this.usages = Optional.fromNullable(builder.usages);
        // Same for length: {"length": 4} gives Optional.of(4), while {"length": null} or no length
        // key gives absent.
        this.length = Optional.fromNullable(builder.length);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof CustomerPinInfo)) {
            return false;
        }
        CustomerPinInfo other = (CustomerPinInfo) object;
        // Equality covers all four fields. Optional.equals treats two absent values as equal and
        // compares present values with their own equals.
        return (Objects.equal(this.pinSetup, other.pinSetup))
                && (Objects.equal(this.usagesDefined, other.usagesDefined))
                && (Objects.equal(this.usages, other.usages))
                && (Objects.equal(this.length, other.length));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                pinSetup,
                usagesDefined,
                usages,
                length);
    }

    @Override
    public String toString() {
        // Optional fields print through Guava's Optional.toString, so absent values show as
        // Optional.absent() rather than null.
        return MoreObjects.toStringHelper(this)
                .add("pinSetup", pinSetup)
                .add("usagesDefined", usagesDefined)
                .add("usages", usages)
                .add("length", length)
                .toString();
    }

    /**
     * A Parser for the {@link CustomerPinInfo} object.
     */
    public static class Parser
            extends JacksonJsonParserBase<CustomerPinInfo> {

        /** Parser for the "length" field. */
        private final SimpleParsers.IntegerParser mnullableIntegerParser = SimpleParsers.IntegerParser.INSTANCE;

        /** Parser for the "usages" field. */
        private final PinUsages.Parser mPinUsagesParser;

        /**
         * Constructs a Parser for the {@link CustomerPinInfo} object.
         *
         * @param objectMapper Object mapper used to create ObjectNodes from streams and strings.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // The PinUsages parser shares the ObjectMapper and is created once per Parser, then
            // reused for every usages field.
            mPinUsagesParser = new PinUsages.Parser(objectMapper);
        }

        @Nonnull
        private CustomerPinInfo parseInternal(@Nonnull JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException
        {
            final CustomerPinInfo.Builder builder = new CustomerPinInfo.Builder();
            // Precondition: the parser is positioned on the opening brace of this object; nothing
            // has been consumed yet.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            for(JsonToken token = jsonParser.nextToken();
                    JsonValidator.isInsideObject(token);
                    token = jsonParser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String currentFieldName = jsonParser.getCurrentName();
                    // Moves from the field name onto its value token. Each case first tests that
                    // token for VALUE_NULL before handing the parser to a value parser.
                    jsonParser.nextToken();
                    final JsonToken currentToken = jsonParser.getCurrentToken();
                    try {
                        switch (currentFieldName) {
                            case "pinSetup":
                            // ------------------------------------------------- pinSetup
                            {
                                // ------------------------------------------------------------------------- pinSetup
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    // A null for a primitive flag raises a contract exception that
                                    // the catch below reports. pinSetup then keeps false, or an
                                    // earlier value if the key appeared twice.
                                    throw new JsonContractException("primitive field pinSetup can't be null");
                                }
                                builder.pinSetup = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                                break;
                            }
                            case "usagesDefined":
                            // ------------------------------------------------- usagesDefined
                            {
                                // ------------------------------------------------------------------------- usagesDefined
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    // Same for usagesDefined. Unlike pinSetup it is not checked
                                    // after the loop, so an omitted or null value simply yields
                                    // false.
                                    throw new JsonContractException("primitive field usagesDefined can't be null");
                                }
                                builder.usagesDefined = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                                break;
                            }
                            case "usages":
                            // ------------------------------------------------- usages
                            {
                                // ------------------------------------------------------------------------- usages
                                builder.usages = currentToken == JsonToken.VALUE_NULL ? null : mPinUsagesParser.parse(jsonParser);
                                // A JSON null leaves usages null, which becomes absent in the
                                // built object. A JsonContractException from PinUsages.Parser is
                                // caught below and also leaves it unset.
                                break;
                            }
                            case "length":
                            // ------------------------------------------------- length
                            {
                                // ------------------------------------------------------------------------- length
                                builder.length = currentToken == JsonToken.VALUE_NULL ? null : mnullableIntegerParser.parse(jsonParser);
                                // length goes through the IntegerParser into a boxed Integer, so a
                                // JSON null stays null, and thus absent, instead of becoming 0.
                                break;
                            }
                            // Unknown fields: skipChildren jumps over an object or array value to
                            // its matching end token and does nothing for a scalar, keeping the
                            // loop aligned on field names.
                            default:
                            {
                                // skip children of unknown object fields
                                jsonParser.skipChildren();
                            }
                        }
                    } catch (final JsonContractException jsonContractException) {
                        // Jackson's skipChildren moves only when the current token is START_OBJECT
                        // or START_ARRAY. After the report through ServiceTypesProxy, parsing
                        // resumes with the next token rather than abandoning the object.
                        jsonParser.skipChildren();
                        // Many Json parse errors are recoverable (e.g. failed to parse a dependent class, can be caught above)
                        // so report exception. This error log will help us resolve parsing errors.
                        ServiceTypesProxy.getInstance().exception(jsonContractException,
                                currentFieldName + " failed to parse when parsing CustomerPinInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Only pinSetup is checked after all fields are read. It is a primitive, so the call
            // receives an autoboxed value, which is false when the key was absent or its value was
            // null.
            JsonParsingUtils.checkNotNull(builder.pinSetup, this, "pinSetup");
            // build wraps usages and length in Optional, and the constructor has no check that
            // could make it throw.
            return builder.build();
        }
        
        @Nonnull
        private CustomerPinInfo parseInternal(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read or any Builder is
            // made.
            JsonParsingUtils.throwIfNotObject(jsonNode, "CustomerPinInfo");
            final CustomerPinInfo.Builder builder = new CustomerPinInfo.Builder();
            // Field names come from the already-built tree and each value is fetched by name with
            // get.
            Iterator<String> fieldNameItr = jsonNode.fieldNames();
            while (fieldNameItr.hasNext()) {
                JsonNode actualValueNode = null;
                final String currentName = fieldNameItr.next();
                actualValueNode = jsonNode.get(currentName);
                try {
                    switch (currentName) {
                        // ------------------------------------------------- pinSetup
                        case "pinSetup": {
                            // ------------------------------------------------------------------------- pinSetup
                            if (actualValueNode.isNull()) {
                                // Same null rule as the streaming path; the exception is reported
                                // below and continue moves on to the next name.
                                throw new JsonContractException("primitive field pinSetup can't be null");
                            }
                            builder.pinSetup = SimpleParsers.parsePrimitiveBoolean(actualValueNode);
                            break;
                        }
                        // ------------------------------------------------- usagesDefined
                        case "usagesDefined": {
                            // ------------------------------------------------------------------------- usagesDefined
                            if (actualValueNode.isNull()) {
                                throw new JsonContractException("primitive field usagesDefined can't be null");
                            }
                            builder.usagesDefined = SimpleParsers.parsePrimitiveBoolean(actualValueNode);
                            break;
                        }
                        // ------------------------------------------------- usages
                        case "usages": {
                            // ------------------------------------------------------------------------- usages
                            builder.usages = actualValueNode.isNull() ? null 
                                    : mPinUsagesParser.parse(actualValueNode);
                            break;
                        }
                        // ------------------------------------------------- length
                        case "length": {
                            // ------------------------------------------------------------------------- length
                            builder.length = actualValueNode.isNull() ? null 
                                    : mnullableIntegerParser.parse(actualValueNode);
                            // The tree path mirrors the streaming path: a JSON null keeps length
                            // null, so it is absent after build.
                            break;
                        }
                        default:
                            // Unknown names need no skipping because the tree already holds each
                            // value whole.
                            break;
                    }
                } catch (final JsonContractException jsonContractException) {
                    // Many Json parse errors are recoverable (e.g. failed to parse a dependent class, can be caught above)
                    // so report exception. This error log will help us resolve parsing errors.
                    ServiceTypesProxy.getInstance().exception(jsonContractException, currentName + " failed to parse when parsing CustomerPinInfo "
                            + "so we may drop this from the response (if field was required). Will try to continue parsing.");
                    continue;
                }
            }
            // Same post-loop check on pinSetup as the streaming path.
            JsonParsingUtils.checkNotNull(builder.pinSetup, this, "pinSetup");
            return builder.build();
        }


        @Override
        @Nonnull
        public CustomerPinInfo parse(@Nonnull JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Trace labels differ between the streaming (Parse) and tree (ParseTree) entry points.
            final Object txn = serviceTypesProxy.beginTrace("CustomerPinInfo:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                // endTrace runs in finally, so the span closes even when parseInternal throws.
                serviceTypesProxy.endTrace(txn);
            }
        }
        
        @Override
        @Nonnull
        public CustomerPinInfo parse(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object txn = serviceTypesProxy.beginTrace("CustomerPinInfo:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(txn);
            }
        }
    }

    /**
     * {@code Builder} will help to construct an immutable {@link CustomerPinInfo} instance.
     * Note that builder instances are <b>not</b> thread-safe.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        /** Internal storage for the value of the field "pinSetup". */
        public boolean pinSetup;

        /** Internal storage for the value of the field "usagesDefined". */
        public boolean usagesDefined;

        /** Internal storage for the value of the field "usages". */
        public PinUsages usages;

        /** Internal storage for the value of the field "length". */
        public Integer length;

        /**
         * Constructs an immutable instance of {@link CustomerPinInfo}.
         */
        public CustomerPinInfo build() {
            // Each call yields a new immutable instance from the builder's current values.
            return new CustomerPinInfo(this);
        }
    }
}
