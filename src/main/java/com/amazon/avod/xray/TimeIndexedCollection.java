/*
 * Holds a time-indexed collection of IdBasedItem entries, a TimingModel and a list of
 * TimedItemChanges, plus the id, type, version and other fields inherited from CollectionBase, and
 * builds it from JSON. The Parser reads either a streaming JsonParser or an already built JsonNode
 * tree. Both paths fill a mutable Builder field by field, log and skip any field whose value
 * breaks its contract, check the required fields, and then call build(). The private constructor
 * throws NullPointerException when items, timingModel or partitionedChangeList is null, so
 * instances come only from Builder.build().
 */
package com.amazon.avod.xray;

import com.amazon.atv.discovery.Analytics;
import com.amazon.atv.discovery.Blueprint;
import com.amazon.atv.discovery.CollectionBase;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A collection of items indexed by time, together with its timing model and partitioned change list.
 */
public class TimeIndexedCollection extends CollectionBase {

    /**
     * The items field.
     */
    @Nonnull
    public final ImmutableList<IdBasedItem> items;

    /**
     * The Builder is first passed to the CollectionBase constructor. Guava's checkNotNull then
     * throws NullPointerException, with the given message, if any of the three fields declared
     * here is still null.
     */
    private TimeIndexedCollection(@Nonnull final Builder builder) {
        super(builder);
        items = Preconditions.checkNotNull(builder.items, "Unexpected null field: items");
        timingModel = Preconditions.checkNotNull(builder.timingModel, "Unexpected null field: timingModel");
        partitionedChangeList = Preconditions.checkNotNull(builder.partitionedChangeList, "Unexpected null field: partitionedChangeList");
    }

    /**
     * The timingModel field.
     */
    @Nonnull
    public final TimingModel timingModel;

    /*
     * The partitionedChangeList field.
     */
    @Nonnull
    public final ImmutableList<TimedItemChanges> partitionedChangeList;

    @Override
    public boolean equals(final Object other) {
        // Equal only when other is a TimeIndexedCollection that also passes super.equals and whose
        // three fields match; Objects.equal treats two nulls as equal.
        if (other == this) {
            return true;
        }
        if (!(other instanceof TimeIndexedCollection)) {
            return false;
        }
        final TimeIndexedCollection _that = (TimeIndexedCollection)other;
        return super.equals(other) && Objects.equal(items, _that.items) && Objects.equal(timingModel, _that.timingModel) && Objects.equal(partitionedChangeList, _that.partitionedChangeList);
    }

    @Override
    public int hashCode() {
        // Combines the inherited hash with the same three fields that equals() compares.
        return Objects.hashCode(super.hashCode(), items, timingModel, partitionedChangeList);
    }

    @Override
    public String toString() {
        // Only the three fields declared here are printed; inherited fields such as id, type and
        // version do not appear.
        return MoreObjects.toStringHelper(this).add("items", items).add("timingModel", timingModel).add("partitionedChangeList", partitionedChangeList).toString();
    }

    /**
     * Mutable holder that the parsers fill one field at a time. Its three reference fields start
     * null, and build() fails if any of them is still null, so direct callers such as tests must
     * set all three. The id, type, version, analytics, blueprint and debugAttributes fields come
     * from CollectionBase.Builder.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends CollectionBase.Builder {
        @Nonnull
        public ImmutableList<IdBasedItem> items;
        @Nonnull
        public TimingModel timingModel;
        @Nonnull
        public ImmutableList<TimedItemChanges> partitionedChangeList;

        @Nonnull
        public TimeIndexedCollection build() {
            return new TimeIndexedCollection(this);
        }
    }

    /**
     * One child parser per nested type is created in the constructor and reused on every parse
     * call; all of them share the same ObjectMapper.
     */
    public static class Parser extends JacksonJsonParserBase<TimeIndexedCollection> {
        @Nonnull
        private final TimingModel.Parser mTimingModelParser;
        @Nonnull
        private final ListParser<IdBasedItem> mIdBasedItemListParser;
        @Nonnull
        private final ListParser<TimedItemChanges> mPartitionedChangeListParser;
        @Nonnull
        private final Analytics.Parser mAnalyticsParser;
        @Nonnull
        private final SimpleParsers.StringParser mStringParser;
        @Nonnull
        private final Blueprint.Parser mBlueprintParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mTimingModelParser = new TimingModel.Parser(objectMapper);
            mIdBasedItemListParser = ListParser.newParser(new IdBasedItem.Parser(objectMapper));
            mPartitionedChangeListParser = ListParser.newParser(new TimedItemChanges.Parser(objectMapper));
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mBlueprintParser = new Blueprint.Parser(objectMapper);
        }

        @Nonnull
        private TimeIndexedCollection parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException,
                JsonContractException {

            final TimeIndexedCollection.Builder builder = new TimeIndexedCollection.Builder();
            // The caller must leave the JsonParser on the object's START_OBJECT token; this check
            // runs before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            // Reads tokens until isInsideObject reports the object has closed. Only FIELD_NAME
            // tokens are acted on, and each one has its value read before the next nextToken.
            for(JsonToken token = jsonParser.nextToken(); JsonValidator.isInsideObject(token); token = jsonParser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Steps from the field name onto its value, so the null test and the chosen
                    // child parser both start on the value's first token.
                    jsonParser.nextToken();
                    token = jsonParser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "items":
                                // A JSON null leaves the field null instead of calling the child
                                // parser. That null then reaches the required-field checks after
                                // the loop.
                                builder.items = token == JsonToken.VALUE_NULL ? null : mIdBasedItemListParser.parse(jsonParser);
                                break;
                            case "analytics":
                                builder.analytics = token == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(jsonParser);
                                break;
                            case "timingModel":
                                builder.timingModel = token == JsonToken.VALUE_NULL ? null : mTimingModelParser.parse(jsonParser);
                                break;
                            case "version":
                                // version is parsed as a primitive int, so a JSON null cannot be
                                // stored. The exception is caught just below like any other
                                // contract failure. For example, {"version": null} logs a failure
                                // for version, leaves it unset, and parsing moves on.
                                if (token == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(jsonParser);
                                break;
                            case "blueprint":
                                builder.blueprint = token == JsonToken.VALUE_NULL ? null : mBlueprintParser.parse(jsonParser);
                                break;
                            case "debugAttributes":
                                builder.debugAttributes = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                                break;
                            case "id":
                                builder.id = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                                break;
                            case "partitionedChangeList":
                                builder.partitionedChangeList = token == JsonToken.VALUE_NULL ? null : mPartitionedChangeListParser.parse(jsonParser);
                                break;
                            case "type":
                                builder.type = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                                break;
                            default:
                                // Unknown fields are dropped. skipChildren jumps past a whole
                                // object or array value and does nothing for a scalar, so the loop
                                // stays aligned on field names.
                                jsonParser.skipChildren();
                        }
                    } catch (JsonContractException contractException) {
                        // A failing field is logged and skipped rather than failing the whole
                        // object. skipChildren moves past the value only if the parser still sits
                        // on a START_OBJECT or START_ARRAY token.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance()
                                .exception(contractException,
                                        fieldName +
                                        " failed to parse when parsing TimeIndexedCollection so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // items, timingModel, version, partitionedChangeList and type are required. A field
            // that was absent, JSON null or failed to parse is still unset here. analytics,
            // blueprint, debugAttributes and id may stay null.
            JsonParsingUtils.checkNotNull(builder.items, this, "items");
            JsonParsingUtils.checkNotNull(builder.timingModel, this, "timingModel");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.partitionedChangeList, this, "partitionedChangeList");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            // If items, timingModel or partitionedChangeList were still null here, the constructor
            // would throw NullPointerException.
            return builder.build();
        }

        @Nonnull
        private TimeIndexedCollection parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {

            // On the tree path there is no token position to keep in step, so unknown fields are
            // ignored and a failing field needs no skipChildren.
            JsonParsingUtils.throwIfNotObject(jsonNode, "TimeIndexedCollection");
            final TimeIndexedCollection.Builder builder = new TimeIndexedCollection.Builder();
            // Fields are visited in the node's own order. A field whose JSON value is null comes
            // back from get as a NullNode, which is why isNull() serves as the null test.
            for (Iterator<String> iterator = jsonNode.fieldNames(); iterator.hasNext();) {
                String fieldName = iterator.next();
                JsonNode curr = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "items":
                            builder.items = curr.isNull() ? null : mIdBasedItemListParser.parse(curr);
                            break;
                        case "analytics":
                            builder.analytics = curr.isNull() ? null : mAnalyticsParser.parse(curr);
                            break;
                        case "timingModel":
                            builder.timingModel = curr.isNull() ? null : mTimingModelParser.parse(curr);
                            break;
                        case "version":
                            // Same rule as the streaming path: a null version is reported as a
                            // contract failure for that field only.
                            if (curr.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(curr);
                            break;
                        case "blueprint":
                            builder.blueprint = curr.isNull() ? null : mBlueprintParser.parse(curr);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = curr.isNull() ? null : mStringParser.parse(curr);
                            break;
                        case "id":
                            builder.id = curr.isNull() ? null : mStringParser.parse(curr);
                            break;
                        case "partitionedChangeList":
                            builder.partitionedChangeList = curr.isNull() ? null : mPartitionedChangeListParser.parse(curr);
                            break;
                        case "type":
                            builder.type = curr.isNull() ? null : mStringParser.parse(curr);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException contractException) {
                    // Logs the failure with the field name and carries on with the remaining
                    // fields.
                    ServiceTypesProxy.getInstance()
                            .exception(contractException,
                                    fieldName +
                                    " failed to parse when parsing TimeIndexedCollection so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // The same required fields are checked as on the streaming path.
            JsonParsingUtils.checkNotNull(builder.items, this, "items");
            JsonParsingUtils.checkNotNull(builder.timingModel, this, "timingModel");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.partitionedChangeList, this, "partitionedChangeList");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return builder.build();
        }

        @Nonnull
        @Override
        public TimeIndexedCollection parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException,
                JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Wraps parsing in a named trace. endTrace runs in finally, so the trace is closed
            // even when parseInternal throws.
            final Object tr = proxy.beginTrace("TimeIndexedCollection:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(tr);
            }
        }

        @Nonnull
        @Override
        public TimeIndexedCollection parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Uses a separate trace name for the tree path, closed the same way in finally.
            final Object tr = proxy.beginTrace("TimeIndexedCollection:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(tr);
            }
        }
    }
}
