/*
 * Extends a related-collection blueprinted item with an icons collection and turns JSON into it.
 * Parser builds one sub-parser per field type up front. Through either a streaming JsonParser or a
 * JsonNode tree, it fills a Builder that inherits the base item's fields and adds icons. Each
 * public parse opens a ServiceTypesProxy trace, runs the matching private parseInternal, and
 * closes the trace in finally. Field errors are logged and skipped. After the loop the required
 * fields are checked, and build() passes the builder to the private constructor, which lets the
 * superclass take the inherited fields before icons is checked.
 */
package com.amazon.avod.xray;

import com.amazon.atv.discovery.Analytics;
import com.amazon.atv.discovery.Blueprint;
import com.amazon.atv.discovery.CollectionV2;
import com.amazon.atv.discovery.Image;
import com.amazon.atv.discovery.ItemType;
import com.amazon.atv.discovery.ItemsBase;
import com.amazon.atv.discovery.NavigationalActionBase;
import com.amazon.atv.discovery.RelatedCollectionBlueprintedItem;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class RelatedCollectionWithIconsBlueprintedItem extends RelatedCollectionBlueprintedItem {

    /**
     * Never null in a built object, because the constructor rejects a null builder value.
     */
    public final CollectionV2 icons;

    /**
     * Main constructor
     */
    private RelatedCollectionWithIconsBlueprintedItem(Builder builder) {
        // The superclass constructor reads the inherited builder fields first. icons is checked
        // afterwards, so a null icons throws NullPointerException with the message below once the
        // base fields have been accepted.
        super(builder);
        icons = Preconditions.checkNotNull(builder.icons, "Unexpected null field: icons");
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof RelatedCollectionWithIconsBlueprintedItem)) {
            return false;
        }
        RelatedCollectionWithIconsBlueprintedItem that = (RelatedCollectionWithIconsBlueprintedItem) o;
        // Delegates the inherited fields to super.equals and adds icons, so both parts must match.
        return super.equals(that)
            && Objects.equal(icons, that.icons);
    }

    @Override
    public int hashCode() {
        // Folds the superclass hash and icons together, so objects that are equal under equals
        // share a hash.
        return Objects.hashCode(super.hashCode(), icons);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("icons", icons).toString();
    }

    /**
     * RelatedCollectionWithIconsBlueprintedItem parser
     */
    public static class Parser extends JacksonJsonParserBase<RelatedCollectionWithIconsBlueprintedItem> {
        /**
         * Every sub-parser is built once in the constructor and reused for each object this Parser
         * reads.
         */
        private final CollectionV2.Parser mCollectionV2Parser;
        /**
         * String-to-string map parser shared by accessibilityMap and textMap.
         */
        private final MapParser<String, String> mTextMapParser;
        private final MapParser<String, Image> mImageMapParser;
        private final MapParser<String, NavigationalActionBase> mLinkActionMapParser;
        private final EnumParser<ItemType> mItemTypeParser;
        /**
         * A second string-to-string map parser, used only for metadata.
         */
        private final MapParser<String, String> mStringMapParser;
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Shared string parser for both id and debugAttributes.
         */
        private final SimpleParsers.StringParser mStringParser;
        private final Blueprint.Parser mBlueprintParser;
        private final ItemsBase.Parser mItemsBaseParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mCollectionV2Parser = new CollectionV2.Parser(objectMapper);
            // Every map parses its keys as strings; only the value parser differs from map to map.
            mTextMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mImageMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new Image.Parser(objectMapper));
            mLinkActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new NavigationalActionBase.Parser(objectMapper));
            mItemTypeParser = EnumParser.newParser(ItemType.class);
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mBlueprintParser = new Blueprint.Parser(objectMapper);
            mItemsBaseParser = new ItemsBase.Parser(objectMapper);
        }

        /**
         * NEVER CALL THIS INTERNAL METHOD. Call parse instead, which wraps this inside a
         * trace.
         */
        @Nonnull
        private RelatedCollectionWithIconsBlueprintedItem parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The caller must already have positioned the parser on the object's opening brace.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken t = parser.nextToken();
            String fname;
            while (JsonValidator.isInsideObject(t)) {
                if (t == JsonToken.FIELD_NAME) {
                    fname = parser.getCurrentName();
                    // Moves from the field name onto its value, so each sub-parser starts on the
                    // value token.
                    t = parser.nextToken();
                    final JsonToken fieldToken = parser.getCurrentToken();
                    try {
                        switch(fname) {
                        case "icons":
                            // An explicit JSON null stores null without calling the sub-parser.
                            // Because the constructor rejects a null icons, a null here cannot
                            // reach a built object.
                            builder.icons = fieldToken == JsonToken.VALUE_NULL ? null : mCollectionV2Parser.parse(parser);
                            break;
                        case "accessibilityMap":
                            // accessibilityMap and textMap go through the same parser instance, so
                            // both follow the same key and value rules.
                            builder.accessibilityMap = fieldToken == JsonToken.VALUE_NULL ? null : mTextMapParser.parse(parser);
                            break;
                        case "imageMap":
                            builder.imageMap = fieldToken == JsonToken.VALUE_NULL ? null : mImageMapParser.parse(parser);
                            break;
                        case "id":
                            builder.id = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "relatedCollection":
                            builder.relatedCollection = fieldToken == JsonToken.VALUE_NULL ? null : mItemsBaseParser.parse(parser);
                            break;
                        case "linkActionMap":
                            builder.linkActionMap = fieldToken == JsonToken.VALUE_NULL ? null : mLinkActionMapParser.parse(parser);
                            break;
                        case "textMap":
                            builder.textMap = fieldToken == JsonToken.VALUE_NULL ? null : mTextMapParser.parse(parser);
                            break;
                        case "type":
                            // If the enum parser raises a contract exception, the catch below
                            // leaves type unassigned, and the required-field check after the loop
                            // then sees it.
                            builder.type = fieldToken == JsonToken.VALUE_NULL ? null : mItemTypeParser.parse(parser);
                            break;
                        case "version":
                            // version is a primitive int, so a JSON null cannot be stored. The
                            // exception is caught below and version keeps its earlier value. For
                            // {"version": 3, "version": null} it stays 3.
                            if (fieldToken == JsonToken.VALUE_NULL) { throw new JsonContractException("primitive field version can't be null"); }
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        case "metadata":
                            builder.metadata = fieldToken == JsonToken.VALUE_NULL ? null : mStringMapParser.parse(parser);
                            break;
                        case "blueprint":
                            builder.blueprint = fieldToken == JsonToken.VALUE_NULL ? null : mBlueprintParser.parse(parser);
                            break;
                        case "analytics":
                            builder.analytics = fieldToken == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(parser);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        default:
                            // Unknown fields are skipped. skipChildren jumps over a nested object
                            // or array and does nothing for a scalar, so the trailing nextToken
                            // reaches the next field name.
                            parser.skipChildren();
                        }
                    } catch (JsonContractException jce) {
                        // A failing field does not abort the object. Its children are skipped, the
                        // error is reported through ServiceTypesProxy, and parsing continues with
                        // the next field.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce, fname + " failed to parse when parsing RelatedCollectionWithIconsBlueprintedItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Steps past the current value, or past a non-field token, so the loop condition
                // sees the next field name or the end of the object.
                t = parser.nextToken();
            }
            // Checked here are icons, id, relatedCollection, type, version and blueprint.
            // accessibilityMap, imageMap, linkActionMap, textMap, metadata, analytics and
            // debugAttributes are not checked and may stay unset.
            JsonParsingUtils.checkNotNull(builder.icons, this, "icons");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.relatedCollection, this, "relatedCollection");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
            return builder.build();
        }

        /**
         * NEVER CALL THIS INTERNAL METHOD. Call parse instead, which wraps this inside a
         * trace.
         */
        @Nonnull
        private RelatedCollectionWithIconsBlueprintedItem parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "RelatedCollectionWithIconsBlueprintedItem");
            Builder builder = new Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                String fname = fieldNames.next();
                // The tree path fetches each field's subtree by name, so nothing has to be
                // skipped, and unknown names fall through the empty default.
                final JsonNode fieldToken = node.get(fname);
                try {
                    switch(fname) {
                    case "icons":
                        // An explicit JSON null stores null without calling the sub-parser. The
                        // same rule applies to every reference-typed field below.
                        builder.icons = fieldToken.isNull() ? null : mCollectionV2Parser.parse(fieldToken);
                        break;
                    case "accessibilityMap":
                        builder.accessibilityMap = fieldToken.isNull() ? null : mTextMapParser.parse(fieldToken);
                        break;
                    case "imageMap":
                        builder.imageMap = fieldToken.isNull() ? null : mImageMapParser.parse(fieldToken);
                        break;
                    case "id":
                        builder.id = fieldToken.isNull() ? null : mStringParser.parse(fieldToken);
                        break;
                    case "relatedCollection":
                        builder.relatedCollection = fieldToken.isNull() ? null : mItemsBaseParser.parse(fieldToken);
                        break;
                    case "linkActionMap":
                        builder.linkActionMap = fieldToken.isNull() ? null : mLinkActionMapParser.parse(fieldToken);
                        break;
                    case "textMap":
                        builder.textMap = fieldToken.isNull() ? null : mTextMapParser.parse(fieldToken);
                        break;
                    case "type":
                        builder.type = fieldToken.isNull() ? null : mItemTypeParser.parse(fieldToken);
                        break;
                    case "version":
                        // Same primitive rule as the streaming path: the exception is caught and
                        // logged, and version keeps its earlier value.
                        if (fieldToken.isNull()) { throw new JsonContractException("primitive field version can't be null"); }
                        builder.version = SimpleParsers.parsePrimitiveInt(fieldToken);
                        break;
                    case "metadata":
                        builder.metadata = fieldToken.isNull() ? null : mStringMapParser.parse(fieldToken);
                        break;
                    case "blueprint":
                        builder.blueprint = fieldToken.isNull() ? null : mBlueprintParser.parse(fieldToken);
                        break;
                    case "analytics":
                        builder.analytics = fieldToken.isNull() ? null : mAnalyticsParser.parse(fieldToken);
                        break;
                    case "debugAttributes":
                        builder.debugAttributes = fieldToken.isNull() ? null : mStringParser.parse(fieldToken);
                        break;
                    default:
                    }
                } catch (JsonContractException jce) {
                    // There is no skipChildren here, since the tree is read by name and a failed
                    // field leaves no stream position to realign.
                    ServiceTypesProxy.getInstance().exception(jce, fname + " failed to parse when parsing RelatedCollectionWithIconsBlueprintedItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Keep this list matching the streaming path, so that tree and stream input accept and
            // reject the same objects.
            JsonParsingUtils.checkNotNull(builder.icons, this, "icons");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.relatedCollection, this, "relatedCollection");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
            return builder.build();
        }

        @Override
        @Nonnull
        public RelatedCollectionWithIconsBlueprintedItem parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // The trace is ended in finally, so it closes whether parseInternal returns or throws.
            Object transaction = stp.beginTrace("RelatedCollectionWithIconsBlueprintedItem:Parse");
            try {
               return parseInternal(parser);
            } finally {
                stp.endTrace(transaction);
            }
        }

        @Override
        @Nonnull
        public RelatedCollectionWithIconsBlueprintedItem parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // A separate trace name, ParseTree, keeps tree parsing apart from streaming parsing in
            // the traces.
            Object transaction = stp.beginTrace("RelatedCollectionWithIconsBlueprintedItem:ParseTree");
            try {
               return parseInternal(node);
            } finally {
                stp.endTrace(transaction);
            }
        }
    }

    /**
     * Builder class for RelatedCollectionWithIconsBlueprintedItem
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends RelatedCollectionBlueprintedItem.Builder {
        /**
         * The only field added to the inherited builder. It stays null until the parser or a
         * caller sets it, and build() throws while it is null.
         */
        public CollectionV2 icons;

        /**
         * Main constructor
         */
        public Builder() {
        }

        @Override
        public RelatedCollectionWithIconsBlueprintedItem build() {
            // The private constructor runs the superclass constructor on the inherited fields,
            // then rejects a null icons.
            return new RelatedCollectionWithIconsBlueprintedItem(this);
        }
    }
}
