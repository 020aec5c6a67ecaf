/*
 * Holds one selectable filter value as an immutable object and reads it from JSON. A mutable
 * Builder collects the fields, and build() hands it to the private constructor, which rejects
 * missing required fields and wraps optional ones in Guava Optional. The nested Parser fills a
 * Builder either by streaming tokens from a JsonParser or by walking a JsonNode tree. Both paths
 * apply the same per-field rules, run inside a ServiceTypesProxy trace, report and skip a field
 * that breaks its contract, then check the four required fields before building.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.avod.util.json.SimpleParsers.StringParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * This is a value of a filter.
 */
public class FilterValue {

    /** The filter analytics. */
    public final Optional<Analytics> analytics;

    /** The filter parameters. */
    public final ImmutableMap<String, String> parameters;

    /** The filter prefetch policy. */
    public final Optional<PrefetchPolicy> prefetchPolicy;

    /** The filter item count. */
    public final int expectedItemCount;

    /** The filter value. */
    public final String value;

    /** The filter id. */
    public final String id;

    /** The filter reference tag. */
    public final Optional<String> refTag;

    /** The filter debug attribute. */
    public final Optional<String> debugAttribute;

    /** If the filter is currently applied. */
    public final boolean currentlyApplied;

    /** The filter text. */
    public final String text;

    /** If the filter value is enabled. */
    public final boolean enabled;

    /**
     * parameters, value, id and text are required and throw NullPointerException with "Unexpected
     * null field: ..." when null; analytics, prefetchPolicy, refTag and debugAttribute become
     * Optional.absent() when null; the three primitives are copied as they are, so unset ones
     * arrive as 0 or false.
     */
    private FilterValue(@Nonnull final Builder builder) {
        analytics = Optional.fromNullable(builder.analytics);
        parameters = Preconditions.checkNotNull(builder.parameters, "Unexpected null field: parameters");
        prefetchPolicy = Optional.fromNullable(builder.prefetchPolicy);
        expectedItemCount = builder.expectedItemCount;
        value = Preconditions.checkNotNull(builder.value, "Unexpected null field: value");
        id = Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
        refTag = Optional.fromNullable(builder.refTag);
        debugAttribute = Optional.fromNullable(builder.debugAttribute);
        currentlyApplied = builder.currentlyApplied;
        text = Preconditions.checkNotNull(builder.text, "Unexpected null field: text");
        enabled = builder.enabled;
    }

    /**
     * Public mutable fields with no validation of their own; all checking happens when build()
     * runs the constructor, so a Builder may sit half-filled until then and must not be shared
     * across threads while it is filled.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        @Nullable
        public Analytics analytics;

        @Nonnull
        public ImmutableMap<String, String> parameters;

        @Nullable
        public PrefetchPolicy prefetchPolicy;

        public int expectedItemCount;

        @Nonnull
        public String value;

        @Nonnull
        public String id;

        @Nullable
        public String refTag;

        @Nullable
        public String debugAttribute;

        public boolean currentlyApplied;

        @Nonnull
        public String text;

        public boolean enabled;

        /**
         * Each call creates a new FilterValue from the Builder's current fields, so later changes
         * to the Builder do not affect instances already built.
         */
        public FilterValue build() {
            return new FilterValue(this);
        }
    }

    /**
     * Compares all eleven fields; the Optional fields compare by content, so an absent refTag
     * differs from a present one even when every other field matches.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof FilterValue)) {
            return false;
        }

        final FilterValue other = (FilterValue)obj;
        return Objects.equal(analytics, other.analytics)
            && Objects.equal(parameters, other.parameters)
            && Objects.equal(prefetchPolicy, other.prefetchPolicy)
            && Objects.equal(expectedItemCount, other.expectedItemCount)
            && Objects.equal(value, other.value)
            && Objects.equal(id, other.id)
            && Objects.equal(refTag, other.refTag)
            && Objects.equal(debugAttribute, other.debugAttribute)
            && Objects.equal(currentlyApplied, other.currentlyApplied)
            && Objects.equal(text, other.text)
            && Objects.equal(enabled, other.enabled);
    }

    /**
     * Hashes the same eleven fields equals compares, so equal instances always produce equal hash
     * codes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
            analytics,
            parameters,
            prefetchPolicy,
            expectedItemCount,
            value,
            id,
            refTag,
            debugAttribute,
            currentlyApplied,
            text,
            enabled);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("analytics", analytics)
            .add("parameters", parameters)
            .add("prefetchPolicy", prefetchPolicy)
            .add("expectedItemCount", expectedItemCount)
            .add("value", value)
            .add("id", id)
            .add("refTag", refTag)
            .add("debugAttribute", debugAttribute)
            .add("currentlyApplied", currentlyApplied)
            .add("text", text)
            .add("enabled", enabled)
            .toString();
    }

    /**
     * Turns a JSON object into a FilterValue, delegating nested analytics, parameters and
     * prefetchPolicy to their own parsers and strings to StringParser.
     */
    public static class Parser extends JacksonJsonParserBase<FilterValue> {

        /**
         * Creates the sub-parsers once; parameters is read as a map whose keys and values both go
         * through StringParser.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mStringMapParser = MapParser.newParser(StringParser.INSTANCE, StringParser.INSTANCE);
            mPrefetchPolicyParser = new PrefetchPolicy.Parser(objectMapper);
            mStringParser = StringParser.INSTANCE;
        }

        /**
         * Streaming entry point; the current token must already be the object's START_OBJECT when
         * this is called.
         */
        @Nonnull
        @Override
        public FilterValue parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceHandle = proxy.beginTrace("FilterValue:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                // The finally block closes the trace even when parsing throws IOException,
                // JsonParseException or an unhandled JsonContractException.
                proxy.endTrace(traceHandle);
            }
        }

        @Nonnull
        private FilterValue parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final FilterValue.Builder builder = new FilterValue.Builder();
            // Fails through JsonValidator when the parser is not positioned on START_OBJECT,
            // before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            // Loops token by token until JsonValidator.isInsideObject reports that the object has
            // ended; each field's parser consumes its own value, so the next nextToken() lands on
            // the following field name.
            for (JsonToken jsonToken = jsonParser.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken = jsonParser.nextToken()) {
                if (jsonToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Advances from the field name onto its value, so each case below sees the
                    // value's first token as currentToken.
                    jsonToken = jsonParser.nextToken();
                    // cover for null values here since we don't know whether
                    // the field was present but set to "null" or if it wasn't
                    // in the response (in the case of collections) until we
                    // get to populating the fields.
                    try {
                        final JsonToken currentToken = jsonParser.getCurrentToken();
                        switch (fieldName) {
                            case "analytics": {
                                // A JSON null leaves the field null, which the constructor turns
                                // into Optional.absent(); any other token is handed to the
                                // Analytics parser.
                                builder.analytics = currentToken == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(jsonParser);
                                break;
                            }
                            case "parameters": {
                                builder.parameters = currentToken == JsonToken.VALUE_NULL ? null : mStringMapParser.parse(jsonParser);
                                break;
                            }
                            case "prefetchPolicy": {
                                builder.prefetchPolicy = currentToken == JsonToken.VALUE_NULL ? null : mPrefetchPolicyParser.parse(jsonParser);
                                break;
                            }
                            // A primitive cannot hold null, so an explicit null throws here; the
                            // catch below reports it and the builder keeps its default of 0.
                            case "expectedItemCount": {
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field expectedItemCount can't be null");
                                }
                                builder.expectedItemCount = SimpleParsers.parsePrimitiveInt(jsonParser);
                                break;
                            }
                            case "value": {
                                builder.value = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                                break;
                            }
                            case "id": {
                                builder.id = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                                break;
                            }
                            case "refTag": {
                                builder.refTag = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                                break;
                            }
                            case "debugAttribute": {
                                builder.debugAttribute = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                                break;
                            }
                            case "currentlyApplied": {
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field currentlyApplied can't be null");
                                }
                                builder.currentlyApplied = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                                break;
                            }
                            case "text": {
                                builder.text = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                                break;
                            }
                            case "enabled": {
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field enabled can't be null");
                                }
                                builder.enabled = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                                break;
                            }
                            // Unknown fields are skipped whole: skipChildren moves past a nested
                            // object or array and does nothing for a scalar, keeping the loop
                            // aligned on the next field name.
                            default: {
                                jsonParser.skipChildren();
                                break;
                            }
                        }
                    } catch (final JsonContractException e) {
                        // Skips the rest of the value where the failure occurred so parsing can go
                        // on with the next field instead of aborting the whole object.
                        jsonParser.skipChildren();
                        // The failure is reported and swallowed, so one bad optional field does
                        // not lose the value. Example:
                        // {"id":"a","value":"v","text":"t","parameters":{},"enabled":null} reports
                        // the enabled failure and still builds a value with enabled false and
                        // expectedItemCount 0.
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing FilterValue so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // check for missing fields when they were marked as required in the contract.
            JsonParsingUtils.checkNotNull(builder.parameters, this, "parameters");
            // Together with the parameters check above, these checks cover every field the
            // constructor requires; a required field given as JSON null is set to null by its case
            // and is caught here, not earlier.
            JsonParsingUtils.checkNotNull(builder.value, this, "value");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            // If a required field is still null at this point, the constructor's Preconditions
            // check throws NullPointerException instead of returning a partly filled object.
            return builder.build();
        }

        @Nonnull
        @Override
        public FilterValue parse(@Nonnull final JsonNode jsonTree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceHandle = proxy.beginTrace("FilterValue:ParseTree");
            try {
                return parseInternal(jsonTree);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }

        @Nonnull
        private FilterValue parseInternal(@Nonnull final JsonNode jsonTree) throws IOException, JsonContractException {
            // Make sure jsonTree is an object
            JsonParsingUtils.throwIfNotObject(jsonTree, "FilterValue");
            // Fails through JsonParsingUtils before a Builder is made when the node is not a JSON
            // object.
            final FilterValue.Builder builder = new FilterValue.Builder();
            // Visits field names in the order the node holds them; a later field never depends on
            // an earlier one, so the order does not matter.
            final Iterator<String> fieldNameIterator = jsonTree.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                // get never returns null here because the name comes from the node's own field
                // list; a JSON null shows up as a node whose isNull() is true.
                final JsonNode fieldJsonNode = jsonTree.get(fieldName);
                try {
                    // This switch has no default branch, so an unrecognised field name matches no
                    // case and is ignored; no skipping is needed because the tree is already fully
                    // parsed.
                    switch (fieldName) {
                        case "analytics": {
                            builder.analytics = fieldJsonNode.isNull() ? null : mAnalyticsParser.parse(fieldJsonNode);
                            break;
                        }
                        case "parameters": {
                            builder.parameters = fieldJsonNode.isNull() ? null : mStringMapParser.parse(fieldJsonNode);
                            break;
                        }
                        case "prefetchPolicy": {
                            builder.prefetchPolicy = fieldJsonNode.isNull() ? null : mPrefetchPolicyParser.parse(fieldJsonNode);
                            break;
                        }
                        case "expectedItemCount": {
                            if (fieldJsonNode.isNull()) {
                                throw new JsonContractException("primitive field expectedItemCount can't be null");
                            }
                            builder.expectedItemCount = SimpleParsers.parsePrimitiveInt(fieldJsonNode);
                            break;
                        }
                        case "value": {
                            builder.value = fieldJsonNode.isNull() ? null : mStringParser.parse(fieldJsonNode);
                            break;
                        }
                        case "id": {
                            builder.id = fieldJsonNode.isNull() ? null : mStringParser.parse(fieldJsonNode);
                            break;
                        }
                        case "refTag": {
                            builder.refTag = fieldJsonNode.isNull() ? null : mStringParser.parse(fieldJsonNode);
                            break;
                        }
                        case "debugAttribute": {
                            builder.debugAttribute = fieldJsonNode.isNull() ? null : mStringParser.parse(fieldJsonNode);
                            break;
                        }
                        case "currentlyApplied": {
                            if (fieldJsonNode.isNull()) {
                                throw new JsonContractException("primitive field currentlyApplied can't be null");
                            }
                            builder.currentlyApplied = SimpleParsers.parsePrimitiveBoolean(fieldJsonNode);
                            break;
                        }
                        case "text": {
                            builder.text = fieldJsonNode.isNull() ? null : mStringParser.parse(fieldJsonNode);
                            break;
                        }
                        case "enabled": {
                            if (fieldJsonNode.isNull()) {
                                throw new JsonContractException("primitive field enabled can't be null");
                            }
                            builder.enabled = SimpleParsers.parsePrimitiveBoolean(fieldJsonNode);
                            break;
                        }
                    }
                } catch (final JsonContractException e) {
                    // Unlike the streaming path, no skip is needed after a failure, because moving
                    // to the next field name is independent of how far the failed field got.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing FilterValue so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // check for missing fields when they were marked as required in the contract.
            JsonParsingUtils.checkNotNull(builder.parameters, this, "parameters");
            // Same required-field checks as the streaming path, so a tree and its streamed form
            // are accepted or rejected alike.
            JsonParsingUtils.checkNotNull(builder.value, this, "value");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            // Any required field still null makes the constructor throw NullPointerException.
            return builder.build();
        }

        /**
         * Created once in the constructor and reused for every analytics object this Parser reads.
         */
        private final Analytics.Parser mAnalyticsParser;

        /**
         * Reads the parameters object as a String-to-String map; a non-string entry makes the
         * field fail and is handled by the per-field catch.
         */
        private final MapParser<String, String> mStringMapParser;

        private final PrefetchPolicy.Parser mPrefetchPolicyParser;

        /**
         * Shared StringParser.INSTANCE used for value, id, refTag, debugAttribute and text.
         */
        private final StringParser mStringParser;
    }
}
