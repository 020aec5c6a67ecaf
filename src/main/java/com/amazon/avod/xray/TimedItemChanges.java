/*
 * Holds a list of TimedItemChange entries, a required TimeRange and an optional list of initial
 * item ids, built through a mutable Builder and filled from JSON by a Parser. The Parser composes
 * element parsers: a ListParser wrapping TimedItemChange.Parser, a ListParser of strings, and
 * TimeRange.Parser. All three are created once in its constructor with the same ObjectMapper. The
 * streaming and tree paths mirror each other: fields are read by name, unknown ones are ignored,
 * and a failing field is reported via ServiceTypesProxy and left unset. After that,
 * changesCollection and timeRange are required before build().
 */
package com.amazon.avod.xray;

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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

@SuppressWarnings("unused")
public class TimedItemChanges {
    public final ImmutableList<TimedItemChange> changesCollection;
    public final TimeRange timeRange;
    /**
     * Absent when the JSON omits initialItemIds, sends null, or the list fails to parse; an empty
     * JSON array stays present and empty, so callers must tell the two apart.
     */
    public final Optional<ImmutableList<String>> initialItemIds;

    private TimedItemChanges(@Nonnull final Builder builder) {
        // changesCollection and timeRange are mandatory; a null in either makes build() throw
        // NullPointerException with the given message.
        this.changesCollection = Preconditions.checkNotNull(builder.changesCollection, "Unexpected null field: changesCollection");
        this.timeRange = Preconditions.checkNotNull(builder.timeRange, "Unexpected null field: timeRange");
        // fromNullable turns a null Builder field into Optional.absent() instead of throwing,
        // which is what makes initialItemIds the only optional field.
        this.initialItemIds = Optional.fromNullable(builder.initialItemIds);
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TimedItemChanges)) {
            return false;
         }
        TimedItemChanges that = (TimedItemChanges)obj;
        // Compares the Optional wrappers, so an absent initialItemIds never equals a present empty
        // list.
        return Objects.equal(this.changesCollection, that.changesCollection)
                && Objects.equal(this.timeRange, that.timeRange)
                && Objects.equal(this.initialItemIds, that.initialItemIds);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping the equals/hashCode contract.
        return Objects.hashCode(this.changesCollection,
                                this.timeRange,
                                this.initialItemIds);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("changesCollection", this.changesCollection)
                .add("timeRange", this.timeRange)
                .add("initialItemIds", this.initialItemIds)
                .toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        /**
         * Typed as ImmutableList, so code building by hand must supply immutable lists; only
         * initialItemIds may be left null.
         */
        public ImmutableList<TimedItemChange> changesCollection;
        public TimeRange timeRange;
        public ImmutableList<String> initialItemIds;

        public TimedItemChanges build() {
            return new TimedItemChanges(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<TimedItemChanges> {
        private final ListParser<TimedItemChange> mTimedItemChangeListParser;
        private final ListParser<String> mInitialItemIdListParser;
        private final TimeRange.Parser mTimeRangeParser;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            // Each array element is handed to a TimedItemChange.Parser, so every element goes
            // through that parser's own trace, field handling and required checks.
            this.mTimedItemChangeListParser = ListParser.newParser(new TimedItemChange.Parser(objectMapper));
            this.mInitialItemIdListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            this.mTimeRangeParser = new TimeRange.Parser(objectMapper);
        }

        @Nonnull
        private TimedItemChanges parseInternal(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder values = new Builder();
            // The stream must already sit on this object's START_OBJECT, for example when called
            // as a nested value by an enclosing parser.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            // The whole array is parsed in one call; if the list parser throws
                            // JsonContractException, changesCollection stays null and the required
                            // check after the loop fails.
                            case "changesCollection": values.changesCollection = valueToken == JsonToken.VALUE_NULL ? null : mTimedItemChangeListParser.parse(parser);
                                break;
                            case "timeRange": values.timeRange = valueToken == JsonToken.VALUE_NULL ? null : mTimeRangeParser.parse(parser);
                                break;
                            // A JSON null and a missing field both leave initialItemIds null,
                            // which the constructor turns into absent.
                            case "initialItemIds": values.initialItemIds = valueToken == JsonToken.VALUE_NULL ? null : mInitialItemIdListParser.parse(parser);
                                break;
                            default:
                                 // Skips an unknown field's nested object or array in full so the
                                 // loop resumes at the next field name.
                                 parser.skipChildren();
                                 break;
                        }

                    } catch (JsonContractException e) {
                        // Skips the rest of the failed value before reporting, so parsing
                        // continues at the next field.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing TimedItemChanges so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Only the two required fields are checked; a null initialItemIds is allowed through
            // to the constructor.
            JsonParsingUtils.checkNotNull(values.changesCollection, this, "changesCollection");
            JsonParsingUtils.checkNotNull(values.timeRange, this, "timeRange");
            return values.build();
        }

        @Nonnull
        private TimedItemChanges parseInternal(@Nonnull JsonNode rootNode) throws IOException, JsonContractException {
            // Tree path: the root must be a JSON object, and unknown field names fall to the empty
            // default case.
            JsonParsingUtils.throwIfNotObject(rootNode, "TimedItemChanges");

            Builder values = new Builder();
            for (Iterator<String> fieldNames = rootNode.fieldNames(); fieldNames.hasNext();) {
                String fieldName = fieldNames.next();
                // Each value is a complete subtree, so a failed field only needs reporting, not
                // skipping.
                JsonNode valueToken = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "changesCollection": values.changesCollection = valueToken.isNull() ? null : mTimedItemChangeListParser.parse(valueToken);
                            break;
                        case "timeRange": values.timeRange = valueToken.isNull() ? null : mTimeRangeParser.parse(valueToken);
                            break;
                        case "initialItemIds": values.initialItemIds = valueToken.isNull() ? null : mInitialItemIdListParser.parse(valueToken);
                            break;
                        default:
                            break;
                    }

                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing TimedItemChanges so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(values.changesCollection, this, "changesCollection");
            JsonParsingUtils.checkNotNull(values.timeRange, this, "timeRange");
            return values.build();
        }

        @Override
        @Nonnull
        public TimedItemChanges parse(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace ends in finally, so it closes even when parsing throws; "ParseTree" below
            // tags the tree path.
            final Object tracer = serviceTypesProxy.beginTrace("TimedItemChanges:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(tracer);
            }
        }

        @Override
        @Nonnull
        public TimedItemChanges parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object tracer = serviceTypesProxy.beginTrace("TimedItemChanges:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(tracer);
            }
        }
    }
}
