/*
 * Holds one collection read from JSON. A CollectionV2 carries its own five optional fields on top
 * of those kept by CollectionBase, is assembled through a mutable Builder, and is produced by
 * Parser from either a streaming JsonParser or a JsonNode tree. Both parse paths walk the object's
 * fields, hand each known field to a sub-parser built once in the Parser constructor, store the
 * result on the builder, and then check version and type before calling build. A field whose value
 * breaks its contract is reported through ServiceTypesProxy and skipped rather than aborting the
 * object, so the result can be partial. Each public parse runs inside a trace span.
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
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class CollectionV2 extends CollectionBase {

    public final Optional<ImmutableMap<String, ImmutableList<Action>>> itemTypeToActionMap;
    public final Optional<String> subtext;
    public final Optional<String> text;
    public final Optional<ItemsBase> items;
    public final Optional<ImmutableMap<CollectionActionType, Action>> collectionActions;

    /**
     * Every builder field that is null, whether it was never set or was sent as JSON null, becomes
     * Optional.absent here, so callers test presence with isPresent rather than with null checks.
     */
    protected CollectionV2(final Builder builder) {
        super(builder);
        this.itemTypeToActionMap = Optional.fromNullable(builder.itemTypeToActionMap);
        this.subtext = Optional.fromNullable(builder.subtext);
        this.text = Optional.fromNullable(builder.text);
        this.items = Optional.fromNullable(builder.items);
        this.collectionActions = Optional.fromNullable(builder.collectionActions);
    }

    /**
     * Compares the base fields through super.equals first, then each of the five fields declared
     * here in order, and stops at the first mismatch.
     */
    public boolean equals(final Object obj) {
         if (obj == this) {
             return true;
         } else if (!(obj instanceof CollectionV2)) {
             return false;
         } else {
             CollectionV2 other = (CollectionV2)obj;
             return !super.equals(obj) ? false : (!Objects.equal(this.itemTypeToActionMap, other.itemTypeToActionMap) ? false : (!Objects.equal(this.subtext, other.subtext) ? false : (!Objects.equal(this.text, other.text) ? false : (!Objects.equal(this.items, other.items) ? false : Objects.equal(this.collectionActions, other.collectionActions)))));
         }
     }

    /**
     * Folds the base hash in with the same five fields equals compares, so equal objects hash
     * alike.
     */
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), this.itemTypeToActionMap, this.subtext, this.text, this.items, this.collectionActions);
    }

    /**
     * Lists only the five fields declared in this class; inherited ones such as id, version and
     * type do not appear in the output.
     */
    public String toString() {
        return MoreObjects.toStringHelper((Object)this).add("itemTypeToActionMap", this.itemTypeToActionMap).add("subtext", this.subtext).add("text", this.text).add("items", this.items).add("collectionActions", this.collectionActions).toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends CollectionBase.Builder {
        public ImmutableMap<String, ImmutableList<Action>> itemTypeToActionMap;
        public String subtext;
        public String text;
        public ItemsBase items;
        public ImmutableMap<CollectionActionType, Action> collectionActions;

        public Builder() {
        }

        public CollectionV2 build() {
            return new CollectionV2(this);
        }
    }

    /**
     * The sub-parsers are created once in the constructor and reused for every object this
     * instance parses.
     */
    public static class Parser extends JacksonJsonParserBase<CollectionV2> {
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final MapParser<CollectionActionType, Action> mCollectionActionMapParser;
        private final Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mStringParser;
        private final Blueprint.Parser mBlueprintParser;
        private final ItemsBase.Parser mItemsBaseParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // Keys stay plain strings, while each value is a JSON array whose elements are each
            // parsed as an Action into an ImmutableList.
            this.mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(objectMapper)));
            // Keys go through EnumParser to become CollectionActionType values, and each value is
            // a single Action rather than a list.
            this.mCollectionActionMapParser = MapParser.newParser(EnumParser.newParser(CollectionActionType.class), new Action.Parser(objectMapper));
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mBlueprintParser = new Blueprint.Parser(objectMapper);
            this.mItemsBaseParser = new ItemsBase.Parser(objectMapper);
        }

        @Nonnull
        private CollectionV2 parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Streaming path: the parser must already sit on the object's START_OBJECT token, and
            // the loop then reads tokens until isInsideObject reports that the object has ended.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            String curFieldName;

            // Example: {"version":2,"type":"row","text":null,"extra":[1,2]} yields version 2 and
            // type "row". The text field is absent because of the null, extra is skipped by the
            // default branch, and every other field is absent.
            for(JsonToken nextToken = jp.nextToken(); JsonValidator.isInsideObject(nextToken); nextToken = jp.nextToken()) {
                if (nextToken == JsonToken.FIELD_NAME) {
                    curFieldName = jp.getCurrentName();
                    // Steps from the field name onto its value, so each branch starts with the
                    // value as the current token, and curToken can be tested for VALUE_NULL before
                    // any sub-parser is called.
                    jp.nextToken();
                    JsonToken curToken = jp.getCurrentToken();

                    try {
                        switch (curFieldName){
                            case "analytics":
                                // A JSON null leaves the builder field null, which the constructor
                                // turns into an absent Optional, so "analytics": null and a
                                // missing analytics key give the same result.
                                builder.analytics = curToken == JsonToken.VALUE_NULL ? null : this.mAnalyticsParser.parse(jp);
                                break;
                            case "itemTypeToActionMap":
                                builder.itemTypeToActionMap = curToken == JsonToken.VALUE_NULL ? null : this.mItemTypeToActionMapParser.parse(jp);
                                break;
                            case "subtext":
                                builder.subtext = curToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jp);
                                break;
                            case "text":
                                builder.text = curToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jp);
                                break;
                            case "version":
                                // required primitive int
                                if (curToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(jp);
                                break;
                            case "blueprint":
                                builder.blueprint = curToken == JsonToken.VALUE_NULL ? null : this.mBlueprintParser.parse(jp);
                                break;
                            case "debugAttributes":
                                builder.debugAttributes = curToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jp);
                                break;
                            case "id":
                                builder.id = curToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jp);
                                break;
                            case "items":
                                builder.items = curToken == JsonToken.VALUE_NULL ? null : this.mItemsBaseParser.parse(jp);
                                break;
                            case "collectionActions":
                                builder.collectionActions = curToken == JsonToken.VALUE_NULL ? null : this.mCollectionActionMapParser.parse(jp);
                                break;
                            case "type":
                                // required json scalar
                                builder.type = curToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jp);
                                break;
                            default:
                                // Keys that match no case are stepped over with skipChildren,
                                // which skips a nested object or array. For a scalar, the current
                                // token is already the whole value.
                                jp.skipChildren();
                        }

                    } catch (JsonContractException e) {
                        // After a failed field, skipChildren is called before the failure is
                        // reported with the field name, and the loop moves on to the next token.
                        // One bad field therefore yields an object without it instead of an
                        // exception.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, curFieldName + " failed to parse when parsing CollectionV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // The two fields the comments mark as required go to the shared null check, along with
            // this parser and the field name; version is boxed because the check takes an object.
            JsonParsingUtils.checkNotNull(Integer.valueOf(builder.version), this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }

        @Nonnull
        private CollectionV2 parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "CollectionV2");
            Builder builder = new Builder();
            Iterator fieldNames = jsonNode.fieldNames();

            while(fieldNames.hasNext()) {
                String fieldName = (String)fieldNames.next();
                JsonNode fieldValueJson = jsonNode.get(fieldName);

                try {
                    switch (fieldName) {
                        case "analytics":
                            builder.analytics = fieldValueJson.isNull() ? null : this.mAnalyticsParser.parse(fieldValueJson);
                            break;
                        case "itemTypeToActionMap":
                            builder.itemTypeToActionMap = fieldValueJson.isNull() ? null : this.mItemTypeToActionMapParser.parse(fieldValueJson);
                            break;
                        case "subtext":
                            builder.subtext = fieldValueJson.isNull() ? null : this.mStringParser.parse(fieldValueJson);
                            break;
                        case "text":
                            builder.text = fieldValueJson.isNull() ? null : this.mStringParser.parse(fieldValueJson);
                            break;
                        case "version":
                            // required primitive
                            if (fieldValueJson.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldValueJson);
                            break;
                        case "blueprint":
                            builder.blueprint = fieldValueJson.isNull() ? null : this.mBlueprintParser.parse(fieldValueJson);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = fieldValueJson.isNull() ? null : this.mStringParser.parse(fieldValueJson);
                            break;
                        case "id":
                            builder.id = fieldValueJson.isNull() ? null : this.mStringParser.parse(fieldValueJson);
                            break;
                        case "items":
                            builder.items = fieldValueJson.isNull() ? null : this.mItemsBaseParser.parse(fieldValueJson);
                            break;
                        case "collectionActions":
                            builder.collectionActions = fieldValueJson.isNull() ? null : this.mCollectionActionMapParser.parse(fieldValueJson);
                            break;
                        case "type":
                            // required json scalar
                            builder.type = fieldValueJson.isNull() ? null : this.mStringParser.parse(fieldValueJson);
                            break;
                    }
                } catch (JsonContractException e) {
                    // With a tree there is no token position to move past, so a failure is only
                    // reported before the loop goes on to the next field name.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing CollectionV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(Integer.valueOf(builder.version), this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }

        @Nonnull
        public CollectionV2 parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object traceToken = serviceTypesProxy.beginTrace("CollectionV2:Parse");

            CollectionV2 result;
            try {
                result = this.parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }

            return result;
        }

        @Nonnull
        public CollectionV2 parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object traceToken = serviceTypesProxy.beginTrace("CollectionV2:ParseTree");

            CollectionV2 result;
            try {
                result = this.parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }

            return result;
        }
    }
}
