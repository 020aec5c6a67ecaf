/*
 * Models a Collection subclass that adds no fields of its own. Its Builder's build makes a
 * VerticalList, and its Parser fills that Builder from JSON. The Parser reads either a streaming
 * JsonParser or a JsonNode tree. Both paths map the same field names onto the builder, log and
 * skip fields that break the contract, and require version and type before build. equals and
 * hashCode defer to Collection, and toString prints no fields. VerticalGroup extends both this
 * class and its Builder, but its Parser repeats this field table rather than reusing it. A new
 * Collection field therefore has to be handled in both parsers, on each of their two parse paths.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
* Contains a vertical list of items.
*/
@SuppressWarnings({
    "null",
    "unused",
    "cast",
    "EqualsWhichDoesntCheckParameterClass",
    "ConstantConditions",
})
public class VerticalList extends Collection {

    // Protected so that subclass constructors such as VerticalGroup's can chain through it; it
    // passes the builder straight to the Collection constructor.
    protected VerticalList(VerticalList.Builder builder) {
        super(builder);
    }

    /**
     * Compares the specified object with this object for equality. Returns true if the given object has the same field values.
     * @param obj object to compare for equality
     * @return true if {@code obj} is a {@code VerticalList} that has the same data as this {@code VerticalList}
     */
    @Override
    public boolean equals(Object obj) {
        // Identity short-circuit; the instanceof test below returns false for null and for
        // non-VerticalList objects.
        if (obj == this) {
            return true;
        } else if (!(obj instanceof VerticalList)){
            return false;
        }
        VerticalList another = (VerticalList) obj;
        // Once the type test passes, equality is decided entirely by Collection.equals.
        return super.equals(obj);
    }

    /**
     * Returns the hash code of this {@code VerticalList}.
     * @return hash code of this {@code VerticalList}
     */
    @Override
    public int hashCode() {
        // Objects.hashCode wraps the single value in an array, so a Collection hash of 5 becomes
        // 31+5 = 36. Equal objects still hash alike.
        return Objects.hashCode(
            super.hashCode());
    }

    /**
     * Returns string representation of this {@code VerticalList} in user-friendly format.
     * @return string representation of this {@code VerticalList}
     */
    @Override
    public String toString() {
        // No fields are added, so the result is just the simple class name followed by braces,
        // e.g. VerticalList{}.
        return MoreObjects.toStringHelper(this)
            .toString();
    }

    /**
     * Builds {@code VerticalList} instances.
     * Reusing builder and creating new instance with it can be dangerous:
     * all new instances reference same instances of mutable structures (maps, lists, ...).
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Collection.Builder {

        public Builder(){}

        /**
         * Build the {@code VerticalList} instance based on the data present in this builder.
         * @return {code VerticalList} instance
         */
        @Nonnull
        public VerticalList build() {
            // VerticalGroup.Builder overrides this to return a VerticalGroup instead.
            return new VerticalList(this);
        }
    }

    /**
     * Parses strings formatted using {@code VerticalList} data format.
     */
    public static class Parser extends JacksonJsonParserBase<VerticalList> {
        /**
         * The sub-parsers are built once per Parser and reused for every parse call. They cover
         * every field listed in the switches below.
         */
        @Nonnull
        private final TimeToLive.Parser mTimeToLiveParser;
        @Nonnull
        private final EnumParser<CollectionType> mCollectionTypeParser;
        @Nonnull
        private final NavigationalAction.Parser mNavigationalActionParser;
        @Nonnull
        private final Items.Parser mItemsParser;
        @Nonnull
        private final ListParser<Action> mActionListParser;
        @Nonnull
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        @Nonnull
        private final Analytics.Parser mAnalyticsParser;
        @Nonnull
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        @Nonnull
        private final PresentationData.Parser mPresentationDataParser;
        @Nonnull
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Creates {@code VerticalList} parser
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mTimeToLiveParser = new TimeToLive.Parser(mapper);
            mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
            mNavigationalActionParser = new NavigationalAction.Parser(mapper);
            mItemsParser = new Items.Parser(mapper);
            mActionListParser = ListParser.newParser(new Action.Parser(mapper));
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(mapper));
            mAnalyticsParser = new Analytics.Parser(mapper);
            // Keys are read as strings and values as lists of Action. This uses a separate
            // Action.Parser instance from mActionListParser.
            mItemTypeToActionMapParser = MapParser.newParser(
                SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(mapper)));
            mPresentationDataParser = new PresentationData.Parser(mapper);
            // A single shared string parser serves text, collectionId, subtext and
            // debugAttributes.
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public VerticalList parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is closed in finally, so it ends even when parsing throws. This path is
            // labelled VerticalList:Parse; the tree path uses VerticalList:ParseTree.
            final Object trace = proxy.beginTrace("VerticalList:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private VerticalList parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final VerticalList.Builder builder = new VerticalList.Builder();
            // Precondition: the parser must already be positioned on the object's START_OBJECT
            // token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Reads tokens until JsonValidator.isInsideObject rejects one. Each value is fully
            // consumed below, so the next token read is a field name or the end of the object.
            for (JsonToken nextToken = parser.nextToken(); JsonValidator.isInsideObject(nextToken); nextToken = parser.nextToken()) {
                // Only field names start a field; other tokens at this level are passed over.
                if (nextToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Advances onto the value so fieldToken can be tested against VALUE_NULL before
                // any sub-parser runs.
                parser.nextToken();
                final JsonToken fieldToken = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                        // A JSON null for the primitive version raises a contract error. The catch
                        // logs it and leaves version unset, so the check after the loop rejects
                        // the object.
                        case "version": if (fieldToken == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field version can't be null");
                        } builder.version = SimpleParsers.parsePrimitiveInt(parser); break;
                        // An explicit null leaves type null, which then fails the required-field
                        // check after the loop.
                        case "type": builder.type = fieldToken == JsonToken.VALUE_NULL ? null : mCollectionTypeParser.parse(parser); break;
                        case "presentationData": builder.presentationData = fieldToken == JsonToken.VALUE_NULL ? null : mPresentationDataParser.parse(parser); break;
                        case "text": builder.text = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser); break;
                        case "collectionId": builder.collectionId = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser); break;
                        case "timeToLive": builder.timeToLive = fieldToken == JsonToken.VALUE_NULL ? null : mTimeToLiveParser.parse(parser); break;
                        case "subtext": builder.subtext = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser); break;
                        case "zoomInLink": builder.zoomInLink = fieldToken == JsonToken.VALUE_NULL ? null : mNavigationalActionParser.parse(parser); break;
                        case "zoomOutLink": builder.zoomOutLink = fieldToken == JsonToken.VALUE_NULL ? null : mNavigationalActionParser.parse(parser); break;
                        case "items": builder.items = fieldToken == JsonToken.VALUE_NULL ? null : mItemsParser.parse(parser); break;
                        case "collectionActionList": builder.collectionActionList = fieldToken == JsonToken.VALUE_NULL ? null : mActionListParser.parse(parser); break;
                        case "analytics": builder.analytics = fieldToken == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(parser); break;
                        case "itemTypeToActionMap": builder.itemTypeToActionMap = fieldToken == JsonToken.VALUE_NULL ? null : mItemTypeToActionMapParser.parse(parser); break;
                        case "actionConsequences": builder.actionConsequences = fieldToken == JsonToken.VALUE_NULL ? null : mActionConsequencesParser.parse(parser); break;
                        case "debugAttributes": builder.debugAttributes = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser); break;
                        // Unknown names, including collections, are skipped here. skipChildren
                        // passes over an object or array value, and a scalar is stepped over by
                        // the loop's next nextToken.
                        default: parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // skipChildren passes over the failed value if the parser is still on its
                    // opening token. The error is then logged and parsing continues with the next
                    // field.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing VerticalList so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Required fields are checked only after the whole object is read, so their position
            // in the input does not matter. A missing or null version or type is rejected here.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return builder.build();
        }

        @Override
        @Nonnull
        public VerticalList parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Same begin/end tracing as the streaming path, under the label
            // VerticalList:ParseTree.
            final Object trace = proxy.beginTrace("VerticalList:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private VerticalList parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "VerticalList");
            final VerticalList.Builder builder = new VerticalList.Builder();
            for (final Iterator<String> iter = node.fieldNames(); iter.hasNext(); ) {
                final String fieldName = iter.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    // There is no default branch, so unknown field names in the tree are ignored
                    // without any skipping.
                    switch (fieldName) {
                        case "version": if (fieldNode.isNull()) {
                            throw new JsonContractException("primitive field version can't be null");
                        } builder.version = SimpleParsers.parsePrimitiveInt(fieldNode); break;
                        case "type": builder.type = fieldNode.isNull() ? null : mCollectionTypeParser.parse(fieldNode); break;
                        case "presentationData": builder.presentationData = fieldNode.isNull() ? null : mPresentationDataParser.parse(fieldNode); break;
                        case "text": builder.text = fieldNode.isNull() ? null : mStringParser.parse(fieldNode); break;
                        case "collectionId": builder.collectionId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode); break;
                        case "timeToLive": builder.timeToLive = fieldNode.isNull() ? null : mTimeToLiveParser.parse(fieldNode); break;
                        case "subtext": builder.subtext = fieldNode.isNull() ? null : mStringParser.parse(fieldNode); break;
                        case "zoomInLink": builder.zoomInLink = fieldNode.isNull() ? null : mNavigationalActionParser.parse(fieldNode); break;
                        case "zoomOutLink": builder.zoomOutLink = fieldNode.isNull() ? null : mNavigationalActionParser.parse(fieldNode); break;
                        case "items": builder.items = fieldNode.isNull() ? null : mItemsParser.parse(fieldNode); break;
                        case "collectionActionList": builder.collectionActionList = fieldNode.isNull() ? null : mActionListParser.parse(fieldNode); break;
                        case "analytics": builder.analytics = fieldNode.isNull() ? null : mAnalyticsParser.parse(fieldNode); break;
                        case "itemTypeToActionMap": builder.itemTypeToActionMap = fieldNode.isNull() ? null : mItemTypeToActionMapParser.parse(fieldNode); break;
                        case "actionConsequences": builder.actionConsequences = fieldNode.isNull() ? null : mActionConsequencesParser.parse(fieldNode); break;
                        case "debugAttributes": builder.debugAttributes = fieldNode.isNull() ? null : mStringParser.parse(fieldNode); break;
                    }
                } catch (JsonContractException e) {
                    // Nothing needs skipping in a tree. The failing field stays unset on the
                    // builder, and parsing moves to the next name.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing VerticalList so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // The same required-field rule as the streaming path: version and type must both be
            // set before build.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return builder.build();
        }
    }
}
