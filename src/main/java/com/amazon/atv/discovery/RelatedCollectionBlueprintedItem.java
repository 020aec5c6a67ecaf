/*
 * Turns a JSON object into an immutable item that wraps a nested ItemsBase and also carries the
 * fields it inherits from BlueprintedItem, and gives that item value equality. The nested Parser
 * accepts either a streaming JsonParser standing on the object's start token or an already built
 * JsonNode tree. Both paths fill a mutable Builder one field at a time and hand each nested value
 * to a child parser created once in the Parser constructor. A field that breaks the contract is
 * reported and parsing carries on. The required fields are checked only after every field has been
 * read, and then build is called. Each public parse call is bracketed by a ServiceTypesProxy
 * trace.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A piece of content to be rendered generically using a provided  {@link Blueprint}.
 *
 * This is a composite blueprint which wraps around an ItemsBase.
 * The parsing of this object is done by a composite that simply delegates the parsing of the wrapped ItemsBase to the
 * ItemsBase parser.
 */
public class RelatedCollectionBlueprintedItem extends BlueprintedItem
{
    /**
     * Never null once constructed, because the constructor rejects a builder whose
     * relatedCollection is unset.
     */
    public final ItemsBase relatedCollection;

    /**
     * Constructor.
     */
    protected RelatedCollectionBlueprintedItem(@Nonnull final Builder builder)
    {
        // The parent constructor receives the same builder, so one builder carries both the
        // inherited fields and relatedCollection.
        super(builder);
        // Guava throws NullPointerException with this message when the builder's relatedCollection
        // is null. The Parser passes the same field to JsonParsingUtils.checkNotNull before it
        // calls build.
        this.relatedCollection = Preconditions.checkNotNull(builder.relatedCollection, "Unexpected null field: relatedCollection");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(@Nullable final Object obj)
    {
        // Comparing an item with itself returns true without looking at relatedCollection or the
        // parent state.
        if (obj == this)
        {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false. Instances of subclasses
        // pass this check.
        if (!(obj instanceof RelatedCollectionBlueprintedItem))
        {
            return false;
        }

        RelatedCollectionBlueprintedItem other = (RelatedCollectionBlueprintedItem) obj;
        // Both the inherited state, through super.equals, and the wrapped collection must match.
        // Objects.equal counts two nulls as equal and otherwise calls equals on this item's value.
        return super.equals(obj) && Objects.equal(this.relatedCollection, other.relatedCollection);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Hashes the same two parts that equals compares, the parent hash and relatedCollection,
        // so equal items get equal hashes.
        return Objects.hashCode(super.hashCode(), relatedCollection);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String toString()
    {
        // Only relatedCollection is printed and the inherited fields are left out, so the output
        // reads RelatedCollectionBlueprintedItem{relatedCollection=...}.
        return MoreObjects.toStringHelper(this)
                .add("relatedCollection", this.relatedCollection)
                .toString();
    }


    /**
     * Mutable holder with public fields that the Parser assigns directly, meant for use from one
     * thread at a time. build reads relatedCollection when it is called, so reassigning that field
     * on the builder afterwards does not change an item already built.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends BlueprintedItem.Builder
    {
        /**
         * Must be non-null when build is called, or the constructor throws.
         */
        public ItemsBase relatedCollection;

        /**
         * {@inheritDoc}
        */
        @Override
        public RelatedCollectionBlueprintedItem build() { return new RelatedCollectionBlueprintedItem(this); }
    }

    /**
     * Each Parser instance creates its child parsers once and reuses them for every item it
     * parses.
     */
    public static class Parser extends JacksonJsonParserBase<RelatedCollectionBlueprintedItem>
    {
        /**
         * Parses objects of string keys to string values. It serves both accessibilityMap and
         * textMap.
         */
        private final MapParser<String, String> mTextMapParser;
        private final MapParser<String, Image> mImageMapParser;
        private final MapParser<String, NavigationalActionBase> mLinkActionMapParser;
        private final EnumParser<ItemType> mItemTypeParser;
        /**
         * Built the same way as mTextMapParser and used only for metadata.
         */
        private final MapParser<String, String> mStringMapParser;
        private final Analytics.Parser mAnalyticsParser;
        private final StringParser mStringParser;
        private final Blueprint.Parser mBlueprintParser;
        /**
         * The wrapped relatedCollection value is parsed entirely by this delegate, so the shapes
         * it accepts are decided there.
         */
        private final ItemsBase.Parser mItemsBaseParser;

        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper);
            mTextMapParser = MapParser.newParser(StringParser.INSTANCE, StringParser.INSTANCE);
            mImageMapParser = MapParser.newParser(StringParser.INSTANCE, new Image.Parser(objectMapper));
            mLinkActionMapParser = MapParser.newParser(StringParser.INSTANCE, new NavigationalActionBase.Parser(objectMapper));
            mItemTypeParser = EnumParser.newParser(ItemType.class);
            mStringMapParser = MapParser.newParser(StringParser.INSTANCE, StringParser.INSTANCE);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mStringParser = StringParser.INSTANCE;
            mBlueprintParser = new Blueprint.Parser(objectMapper);
            mItemsBaseParser = new ItemsBase.Parser(objectMapper);
        }

        /**
         * Streaming path. The parser must stand on this object's START_OBJECT token, and the
         * method reads tokens up to the matching end of that object.
         */
        @Nonnull
        private RelatedCollectionBlueprintedItem parseInternal(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            final RelatedCollectionBlueprintedItem.Builder builder = new RelatedCollectionBlueprintedItem.Builder();

            // Fails at once if the current token is not START_OBJECT, so the caller must have
            // moved the parser onto the object before calling parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();
            // Each pass handles one field name and its value. Tokens that are not field names are
            // only stepped over, and the loop runs while JsonValidator.isInsideObject accepts the
            // token.
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps from the FIELD_NAME onto its value, so each child parser starts on the
                    // value's first token, for example START_OBJECT for a nested object.
                    parser.nextToken();
                    JsonToken valueToken = parser.getCurrentToken();

                    try {
                        // An explicit JSON null leaves the builder field null, which is the same
                        // outcome as an absent field. If a name appears twice, the later value
                        // overwrites the earlier one.
                        switch (fieldName) {
                            case "accessibilityMap":
                                builder.accessibilityMap = valueToken == JsonToken.VALUE_NULL ? null : this.mTextMapParser.parse(parser);
                                break;
                            case "type":
                                builder.type = valueToken == JsonToken.VALUE_NULL ? null : this.mItemTypeParser.parse(parser);
                                break;
                            case "imageMap":
                                builder.imageMap = valueToken == JsonToken.VALUE_NULL ? null : this.mImageMapParser.parse(parser);
                                break;
                            case "version":
                                // version is not allowed to be null. The exception is caught below
                                // and reported, and version then stays unset until the
                                // required-field check after the loop.
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field " + "version" + " can't be null");
                                }

                                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            case "id":
                                builder.id = valueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                                break;
                                // Parsing the wrapped ItemsBase using its parser
                            case "relatedCollection":
                                // An explicit null still gets through here. The relatedCollection
                                // check after the loop is where that case is handled.
                                builder.relatedCollection = valueToken == JsonToken.VALUE_NULL ? null : this.mItemsBaseParser.parse(parser);
                                break;
                            case "linkActionMap":
                                builder.linkActionMap = valueToken == JsonToken.VALUE_NULL ? null : this.mLinkActionMapParser.parse(parser);
                                break;
                            case "textMap":
                                builder.textMap = valueToken == JsonToken.VALUE_NULL ? null : this.mTextMapParser.parse(parser);
                                break;
                            case "metadata":
                                builder.metadata = valueToken == JsonToken.VALUE_NULL ? null : this.mStringMapParser.parse(parser);
                                break;
                            case "blueprint":
                                builder.blueprint = valueToken == JsonToken.VALUE_NULL ? null : this.mBlueprintParser.parse(parser);
                                break;
                            case "analytics":
                                builder.analytics = valueToken == JsonToken.VALUE_NULL ? null : this.mAnalyticsParser.parse(parser);
                                break;
                            case "debugAttributes":
                                builder.debugAttributes = valueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                                break;
                            // Unknown names go to skipChildren, which jumps over a nested object
                            // or array and does nothing for a scalar. The following nextToken then
                            // lands on the next field.
                            default:
                                // ignore unknown field names
                                parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // A failing field does not abort the item. skipChildren moves past the
                        // value when the parser still stands on that value's start token, then the
                        // failure is reported and the loop continues.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e,
                            fieldName + " failed to parse when parsing RelatedCollectionBlueprintedItem so we may drop this from the response (if field was required). Will try to continue parsing."
                        );
                    }
                }

                // Moves from the last token of the value just handled to the next FIELD_NAME or to
                // this object's END_OBJECT.
                token = parser.nextToken();
            }

            // type, version, id, relatedCollection and blueprint are checked only here, so the
            // order of fields in the JSON does not matter. A field whose parse failed in the catch
            // above reaches this point unset, and the other fields are optional.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.relatedCollection, this, "relatedCollection");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");

            return builder.build();
        }

        /**
         * Tree path. It applies the same field names, null handling and required fields as the
         * streaming path to an already parsed JsonNode.
         */
        @Nonnull
        private RelatedCollectionBlueprintedItem parseInternal(@Nonnull final JsonNode in)
            throws IOException, JsonContractException {
            // Rejects any node that is not a JSON object before its field names are walked.
            JsonParsingUtils.throwIfNotObject(in,"RelatedCollectionBlueprintedItem");

            final RelatedCollectionBlueprintedItem.Builder builder = new RelatedCollectionBlueprintedItem.Builder();

            // The loop walks names rather than tokens, so an unknown or failed field needs no
            // skipping to keep the position right.
            Iterator<String> fieldNames = in.fieldNames();
            while(fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                final JsonNode valueNode = in.get(fieldName);

                try {
                    switch (fieldName) {
                        case "accessibilityMap":
                            builder.accessibilityMap =  valueNode.isNull() ? null : this.mTextMapParser.parse(valueNode);

                            break;
                        case "type":
                            builder.type =  valueNode.isNull() ? null : this.mItemTypeParser.parse(valueNode);

                            break;
                        case "imageMap":
                            builder.imageMap =  valueNode.isNull() ? null : this.mImageMapParser.parse(valueNode);

                            break;
                        case "version":
                            // As in the streaming path, a null version is reported through the
                            // catch and then left unset for the final check.
                            if (valueNode.isNull()) {
                                throw new JsonContractException("primitive field " + "version" + " can't be null");
                            }

                            builder.version = SimpleParsers.parsePrimitiveInt(valueNode);

                            break;
                        case "id":
                            builder.id =  valueNode.isNull() ? null : this.mStringParser.parse(valueNode);

                            break;
                        // Parsing the wrapped ItemsBase using its parser
                        case "relatedCollection":
                            builder.relatedCollection =  valueNode.isNull() ? null : this.mItemsBaseParser.parse(valueNode);

                            break;

                        case "linkActionMap":
                            builder.linkActionMap =  valueNode.isNull() ? null : this.mLinkActionMapParser.parse(valueNode);

                            break;
                        case "textMap":
                            builder.textMap =  valueNode.isNull() ? null : this.mTextMapParser.parse(valueNode);

                            break;
                        case "metadata":
                            builder.metadata =  valueNode.isNull() ? null : this.mStringMapParser.parse(valueNode);

                            break;
                        case "blueprint":
                            builder.blueprint =  valueNode.isNull() ? null : this.mBlueprintParser.parse(valueNode);

                            break;
                        case "analytics":
                            builder.analytics =  valueNode.isNull() ? null : this.mAnalyticsParser.parse(valueNode);

                            break;
                        case "debugAttributes":
                            builder.debugAttributes =  valueNode.isNull() ? null : this.mStringParser.parse(valueNode);

                            break;
                        default:
                    }
                } catch (JsonContractException e) {
                    // Reports the failure and moves on to the next name. The field keeps whatever
                    // the builder already held, which is null unless it was set earlier.
                    ServiceTypesProxy.getInstance().exception(e,
                        fieldName + " failed to parse when parsing RelatedCollectionBlueprintedItem so we may drop this from the response (if field was required). Will try to continue parsing."
                    );
                }
            }

            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.relatedCollection, this, "relatedCollection");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");

            return builder.build();
        }

        /**
         * Streaming entry point. The finally runs endTrace for the matching beginTrace whether
         * parseInternal returns or throws.
         */
        @Override
        @Nonnull
        public RelatedCollectionBlueprintedItem parse(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy stp =  ServiceTypesProxy.getInstance();
            Object traceHandle = stp.beginTrace("RelatedCollectionBlueprintedItem:Parse");
            try {
                return this.parseInternal(parser);
            } finally {
                stp.endTrace(traceHandle);
            }
        }

        /**
         * Tree entry point, traced under a name of its own so that it is distinct from the
         * streaming path's trace.
         */
        @Nonnull
        @Override
            public RelatedCollectionBlueprintedItem parse(@Nonnull JsonNode in) throws IOException, JsonContractException {
            final ServiceTypesProxy stp =  ServiceTypesProxy.getInstance();
            Object traceHandle = stp.beginTrace("RelatedCollectionBlueprintedItem:ParseTree");
            try {
                return this.parseInternal(in);
            } finally {
                stp.endTrace(traceHandle);
            }
        }
    }
}
