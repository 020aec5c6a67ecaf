/*
 * Represents a scoreboard Item for X-Ray and builds it from JSON. It holds game info, left and
 * right teams, optional icon collections for each team, an optional expandable collection, an
 * optional blueprint and an optional id. Parser creates its sub-parsers once from the shared
 * ObjectMapper. It then either walks a streaming JsonParser or iterates a JsonNode tree, filling a
 * Builder that also carries the inherited Item fields. Required fields are checked after all keys
 * are read. The constructor then requires gameInfo, leftTeam and rightTeam again and wraps the
 * nullable fields in Optional. A field that fails to parse is logged and skipped, so the rest of
 * the object is still read.
 */
package com.amazon.avod.xray;

import com.amazon.atv.discovery.Analytics;
import com.amazon.atv.discovery.Blueprint;
import com.amazon.atv.discovery.BlueprintedItem;
import com.amazon.atv.discovery.CollectionV2;
import com.amazon.atv.discovery.Item;
import com.amazon.atv.discovery.ItemType;
import com.amazon.atv.discovery.ItemsV2;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class XRayScoreboardItem extends Item {
    
    /**
     * Never null, because the constructor throws when the builder's gameInfo is null.
     */
    @Nonnull
public final BlueprintedItem gameInfo;
    
    /**
     * Absent when the JSON left out leftTeamIcons or gave it as null. The Optional itself is never
     * null.
     */
    @Nonnull
public final Optional<CollectionV2> leftTeamIcons;
    
    /**
     * Required in the same way as gameInfo: a null leftTeam in the builder makes construction
     * throw.
     */
    @Nonnull
public final BlueprintedItem leftTeam;
    
    /**
     * Treated the same way as leftTeamIcons and read by the same CollectionV2 parser.
     */
    @Nonnull
public final Optional<CollectionV2> rightTeamIcons;
    
    @Nonnull
public final BlueprintedItem rightTeam;
    
    /**
     * Absent unless the JSON had a non-null expandableCollection, which the ItemsV2 parser reads.
     */
    @Nonnull
public final Optional<ItemsV2> expandableCollection;
    
    /**
     * Absent when the JSON had no blueprint or a null one.
     */
    @Nonnull
public final Optional<Blueprint> blueprint;
    
    /**
     * The id is held as an Optional, so a missing id and a null id both read as absent.
     */
    @Nonnull
public final Optional<String> id;


    /**
     * Runs the Item constructor first. Preconditions.checkNotNull then throws NullPointerException
     * with the given message if gameInfo, leftTeam or rightTeam is null. fromNullable turns the
     * other nulls into absent values. For example, a builder whose leftTeamIcons is null gives
     * leftTeamIcons.isPresent() == false.
     */
    private XRayScoreboardItem(@Nonnull final Builder builder) {
        super(builder);
        
            this.gameInfo = Preconditions.checkNotNull(builder.gameInfo, "Unexpected null field: gameInfo");
            this.leftTeamIcons = Optional.fromNullable(builder.leftTeamIcons);
            this.leftTeam = Preconditions.checkNotNull(builder.leftTeam, "Unexpected null field: leftTeam");
            this.rightTeamIcons = Optional.fromNullable(builder.rightTeamIcons);
            this.rightTeam = Preconditions.checkNotNull(builder.rightTeam, "Unexpected null field: rightTeam");
            this.expandableCollection = Optional.fromNullable(builder.expandableCollection);
            this.blueprint = Optional.fromNullable(builder.blueprint);
            this.id = Optional.fromNullable(builder.id);
        
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof XRayScoreboardItem)) {
            return false;
        }

        final XRayScoreboardItem that = (XRayScoreboardItem) other;

        
            // Compares base-class state and all eight fields of this class. Optionals compare by
            // presence and then by content, so two items that both lack an id are equal on that
            // field.
            return super.equals(other) &&
                    Objects.equal(this.gameInfo, that.gameInfo) &&
                    Objects.equal(this.leftTeamIcons, that.leftTeamIcons) &&
                    Objects.equal(this.leftTeam, that.leftTeam) &&
                    Objects.equal(this.rightTeamIcons, that.rightTeamIcons) &&
                    Objects.equal(this.rightTeam, that.rightTeam) &&
                    Objects.equal(this.expandableCollection, that.expandableCollection) &&
                    Objects.equal(this.blueprint, that.blueprint) &&
                    Objects.equal(this.id, that.id);
        
    }

    @Override
    public int hashCode() {
        
            // Hashes the base hash plus the same eight fields that equals compares, so equal items
            // give equal hashes.
            return Objects.hashCode(super.hashCode(),
                    this.gameInfo,
                    this.leftTeamIcons,
                    this.leftTeam,
                    this.rightTeamIcons,
                    this.rightTeam,
                    this.expandableCollection,
                    this.blueprint,
                    this.id);
        
    }

    @Override
    public String toString() {
        // Lists only this class's fields, not the inherited Item ones. An Optional prints as
        // Optional.absent() or as Optional.of(...) around its value.
        return MoreObjects.toStringHelper(this)
                
                    .add("gameInfo", gameInfo)
                    .add("leftTeamIcons", leftTeamIcons)
                    .add("leftTeam", leftTeam)
                    .add("rightTeamIcons", rightTeamIcons)
                    .add("rightTeam", rightTeam)
                    .add("expandableCollection", expandableCollection)
                    .add("blueprint", blueprint)
                    .add("id", id)
                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Item.Builder {
        
        @Nonnull
        public BlueprintedItem gameInfo;
        
        @Nonnull
        public CollectionV2 leftTeamIcons;
        
        @Nonnull
        public BlueprintedItem leftTeam;
        
        @Nonnull
        public CollectionV2 rightTeamIcons;
        
        @Nonnull
        public BlueprintedItem rightTeam;
        
        @Nonnull
        public ItemsV2 expandableCollection;
        
        @Nonnull
        public Blueprint blueprint;
        
        @Nonnull
        public String id;
        /**
         * Each call builds a new item from the builder's current values. It throws if gameInfo,
         * leftTeam or rightTeam is null.
         */
        public XRayScoreboardItem build() {
            return new XRayScoreboardItem(this);
        }

    }

    /**
     * The sub-parsers are made once for each Parser and reused by every parse call. Each call
     * creates its own Builder, so two parses never share a builder.
     */
    public static class Parser extends JacksonJsonParserBase<XRayScoreboardItem> {
    
        /** Parse a field of type CollectionV2 */
        @Nonnull private final CollectionV2.Parser mCollectionV2Parser;
    
        /** Parse a field of type ItemsV2 */
        @Nonnull private final ItemsV2.Parser mItemsV2Parser;
    
        /** Parse a field of type ItemType */
        @Nonnull private final EnumParser<ItemType> mItemTypeParser;
    
        /** Parse a field of type MapParser<String,String> */
        private final MapParser<String,String> mStringMapParser;
    
        /** Parse a field of type Analytics */
        @Nonnull private final Analytics.Parser mAnalyticsParser;
    
        /** Parse a field of type String */
        private final SimpleParsers.StringParser mStringParser;
    
        /** Parse a field of type Blueprint */
        @Nonnull private final Blueprint.Parser mBlueprintParser;
    
        /** Parse a field of type BlueprintedItem */
        @Nonnull private final BlueprintedItem.Parser mBlueprintedItemParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        
            // The object-field sub-parsers are all given the ObjectMapper passed in here. The
            // enum, map and string parsers are built without it.
            mCollectionV2Parser = new CollectionV2.Parser(objectMapper);
        
            mItemsV2Parser = new ItemsV2.Parser(objectMapper);
        
            // Reads the type field inherited from Item into an ItemType constant through the
            // generic enum parser.
            mItemTypeParser = EnumParser.newParser(ItemType.class);
        
            // metadata maps string keys to string values, so both the key and the value use the
            // string parser.
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
        
            mAnalyticsParser = new Analytics.Parser(objectMapper);
        
        mStringParser = SimpleParsers.StringParser.INSTANCE;
    
            mBlueprintParser = new Blueprint.Parser(objectMapper);
        
            mBlueprintedItemParser = new BlueprintedItem.Parser(objectMapper);
        
        }

        @Nonnull
        private XRayScoreboardItem parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final XRayScoreboardItem.Builder builder = new XRayScoreboardItem.Builder();

            // The stream must already sit on the object's opening brace. The loop then reads field
            // name and value pairs for as long as the token is still inside the object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken t = jp.nextToken();
            while (JsonValidator.isInsideObject(t)) {
                if (t == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Step onto the value, so each sub-parser below is handed the stream on the
                    // value's first token.
                    t = jp.nextToken();
                    final JsonToken currentToken = jp.getCurrentToken();
                    try {
                        switch(fieldName) {
                            
                                            case "leftTeamIcons":
                                                // leftTeamIcons and rightTeamIcons share one
                                                // CollectionV2 parser. A JSON null leaves the
                                                // builder field null, and build turns that into an
                                                // absent Optional.
                                                builder.leftTeamIcons = (currentToken == JsonToken.VALUE_NULL ? null : mCollectionV2Parser.parse(jp));
                                                break;
                            
                                            case "leftTeam":
                                                // leftTeam, rightTeam and gameInfo share the
                                                // BlueprintedItem parser. A null value is accepted
                                                // here but fails the required check after the loop.
                                                builder.leftTeam = (currentToken == JsonToken.VALUE_NULL ? null : mBlueprintedItemParser.parse(jp));
                                                break;
                            
                                            case "rightTeamIcons":
                                                builder.rightTeamIcons = (currentToken == JsonToken.VALUE_NULL ? null : mCollectionV2Parser.parse(jp));
                                                break;
                            
                                            case "expandableCollection":
                                                builder.expandableCollection = (currentToken == JsonToken.VALUE_NULL ? null : mItemsV2Parser.parse(jp));
                                                break;
                            
                                            case "blueprint":
                                                builder.blueprint = (currentToken == JsonToken.VALUE_NULL ? null : mBlueprintParser.parse(jp));
                                                break;
                            
                                            case "gameInfo":
                                                builder.gameInfo = (currentToken == JsonToken.VALUE_NULL ? null : mBlueprintedItemParser.parse(jp));
                                                break;
                            
                                            case "type":
                                                // type, version, metadata, analytics and
                                                // debugAttributes are inherited Item fields, set on
                                                // this same builder.
                                                builder.type = (currentToken == JsonToken.VALUE_NULL ? null : mItemTypeParser.parse(jp));
                                                break;
                            
                                            case "rightTeam":
                                                builder.rightTeam = (currentToken == JsonToken.VALUE_NULL ? null : mBlueprintedItemParser.parse(jp));
                                                break;
                            
                                            case "version":
                                                // version is a primitive int, so null cannot be
                                                // held. The exception is caught below, and version
                                                // keeps the builder's earlier value.
                                                if (currentToken == JsonToken.VALUE_NULL) {
                                                    throw new JsonContractException("primitive field version can't be null");
                                                }
                                                builder.version = SimpleParsers.parsePrimitiveInt(jp);
                                                break;
                            
                                            case "metadata":
                                                // A JSON null leaves metadata null. Any other value
                                                // goes to the string-to-string map parser.
                                                builder.metadata = (currentToken == JsonToken.VALUE_NULL ? null : mStringMapParser.parse(jp));
                                                break;
                            
                                            case "analytics":
                                                builder.analytics = (currentToken == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(jp));
                                                break;
                            
                                            case "id":
                                                builder.id = (currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp));
                                                break;
                            
                                            case "debugAttributes":
                                                builder.debugAttributes = (currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp));
                                                break;
                            
                            default: {
                                // Unknown keys are skipped whole, including nested objects or
                                // arrays. New fields in a response therefore do not break the read
                                // of this item.
                                jp.skipChildren();
                            }
                        }
                    } catch (JsonContractException e) {
                        // When the failed value is an object or array, skip the rest of it so the
                        // loop lands on the next field. Then log the failure and continue.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing XRayScoreboardItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                t = jp.nextToken();
            }
        
            // These checks run after the loop, so key order does not matter. They cover leftTeam,
            // gameInfo, rightTeam and the inherited type and version. The icon collections,
            // expandableCollection, blueprint, id, metadata, analytics and debugAttributes may all
            // be missing.
            JsonParsingUtils.checkNotNull(builder.leftTeam, this, "leftTeam");
        
            JsonParsingUtils.checkNotNull(builder.gameInfo, this, "gameInfo");
        
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
        
            JsonParsingUtils.checkNotNull(builder.rightTeam, this, "rightTeam");
        
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
        
            return builder.build();
        }

        @Nonnull
        private XRayScoreboardItem parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            // Tree variant: the object is already fully built, so no token positioning or skipping
            // is needed. Keys that the switch does not name are ignored.
            JsonParsingUtils.throwIfNotObject(jn, "XRayScoreboardItem");
            final XRayScoreboardItem.Builder builder = new XRayScoreboardItem.Builder();

            final Iterator<String> fieldNames = jn.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // The name comes from fieldNames, so get finds a node and node is not Java null. A
                // JSON null appears as a node whose isNull returns true.
                final JsonNode node = jn.get(fieldName);
                try {
                    switch(fieldName) {
                        
                                            case "leftTeamIcons":
                                                builder.leftTeamIcons = (node.isNull() ? null : mCollectionV2Parser.parse(node));
                                                break;
                            
                                            case "leftTeam":
                                                builder.leftTeam = (node.isNull() ? null : mBlueprintedItemParser.parse(node));
                                                break;
                            
                                            case "rightTeamIcons":
                                                builder.rightTeamIcons = (node.isNull() ? null : mCollectionV2Parser.parse(node));
                                                break;
                            
                                            case "expandableCollection":
                                                builder.expandableCollection = (node.isNull() ? null : mItemsV2Parser.parse(node));
                                                break;
                            
                                            case "blueprint":
                                                builder.blueprint = (node.isNull() ? null : mBlueprintParser.parse(node));
                                                break;
                            
                                            case "gameInfo":
                                                builder.gameInfo = (node.isNull() ? null : mBlueprintedItemParser.parse(node));
                                                break;
                            
                                            case "type":
                                                builder.type = (node.isNull() ? null : mItemTypeParser.parse(node));
                                                break;
                            
                                            case "rightTeam":
                                                builder.rightTeam = (node.isNull() ? null : mBlueprintedItemParser.parse(node));
                                                break;
                            
                                            case "version":
                                                if (node.isNull()) {
                                                    throw new JsonContractException("primitive field version can't be null");
                                                }
                                                builder.version = SimpleParsers.parsePrimitiveInt(node);
                                                break;
                            
                                            case "metadata":
                                                builder.metadata = (node.isNull() ? null : mStringMapParser.parse(node));
                                                break;
                            
                                            case "analytics":
                                                builder.analytics = (node.isNull() ? null : mAnalyticsParser.parse(node));
                                                break;
                            
                                            case "id":
                                                builder.id = (node.isNull() ? null : mStringParser.parse(node));
                                                break;
                            
                                            case "debugAttributes":
                                                builder.debugAttributes = (node.isNull() ? null : mStringParser.parse(node));
                                                break;
                            
                    }
                } catch (JsonContractException e) {
                    // Nothing needs skipping here because the tree already exists. The failure is
                    // logged and the loop moves on to the next name.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing XRayScoreboardItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
        
            // This path checks the same required set as the streaming path: leftTeam, gameInfo,
            // type, rightTeam and version.
            JsonParsingUtils.checkNotNull(builder.leftTeam, this, "leftTeam");
        
            JsonParsingUtils.checkNotNull(builder.gameInfo, this, "gameInfo");
        
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
        
            JsonParsingUtils.checkNotNull(builder.rightTeam, this, "rightTeam");
        
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
        
            return builder.build();
        }

        @Override
        @Nonnull
        public XRayScoreboardItem parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The span is closed in finally, so a parse that throws still ends its trace. The two
            // labels tell streaming parses and tree parses apart.
            final Object thisMethod = proxy.beginTrace("XRayScoreboardItem:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(thisMethod);
            }
        }
    
        @Override
        @Nonnull
        public XRayScoreboardItem parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object thisMethod = proxy.beginTrace("XRayScoreboardItem:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(thisMethod);
            }
        }
    }

}
