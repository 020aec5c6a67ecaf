/*
 * Holds one page of a list of items together with paging data (start index, total count, per-page
 * maximum, optional next-page link and optional per-item actions), built immutably through a
 * Builder that inherits the item list and version slots from ItemsBase. The nested Parser fills a
 * Builder from JSON in either of two forms, a streaming JsonParser or an already-read JsonNode
 * tree. It hands nested values to the Action, Item and PaginationAction parsers it creates once in
 * its constructor. A contract failure in one field is reported through ServiceTypesProxy and
 * skipped so the remaining fields are still read, while a null item list makes build fail in the
 * base constructor.
 */
package com.amazon.atv.discovery;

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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Universal container for list of items regardless of type.
 *
 */
public class Items extends ItemsBase {

    /**
     * The optional 'itemActionList' field.
     *
     * A list of actions that may be performed on the items in the list.
     */
    public final Optional<ImmutableList<Action>> itemActionList;

    /**
     * The 'startIndex' field.
     *
     * The list of items in this container starts after this index.
     */
    public final int startIndex;

    /**
     * The required 'numItems' field.
     *
     * Total count of items as the service thinks the entire list will be.
     */
    public final int numItems;

    /**
     * The required 'maxItems' field.
     *
     * The maximum number of items per page.
     */
    public final int maxItems;

    /**
     * The optional 'paginationLink' field.
     *
     * Next page link for fetching the next batch of items.
     */
    public final Optional<PaginationAction> paginationLink;

    /**
     * Copies the builder's values; super runs a Guava checkNotNull on itemList, so build throws
     * NullPointerException when the item list was never set.
     */
    private Items(final Builder builder) {
        super(builder);

        // A null builder list or link becomes Optional.absent(), so readers test isPresent()
        // rather than comparing with null.
        this.itemActionList = Optional.fromNullable(builder.itemActionList);
        // Ints the builder never set stay at the Java default of 0; for example, a payload without
        // startIndex yields startIndex 0.
        this.startIndex = builder.startIndex;
        this.numItems = builder.numItems;
        this.maxItems = builder.maxItems;
        this.paginationLink = Optional.fromNullable(builder.paginationLink);
    }

    /**
     * Equal only to another Items whose base fields (itemList, version) and own five fields all
     * match; the Optional fields compare by their contained values.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
          return true;
        }
        if (!(other instanceof Items)) {
          return false;
        }
        final Items localOther = (Items) other;
        // Passes the same object to the base check, which compares itemList and version.
        return super.equals(other)
            && Objects.equal(this.itemActionList, localOther.itemActionList)
            && Objects.equal(this.startIndex, localOther.startIndex)
            && Objects.equal(this.numItems, localOther.numItems)
            && Objects.equal(this.maxItems, localOther.maxItems)
            && Objects.equal(this.paginationLink, localOther.paginationLink);
    }

    /**
     * Folds the base hash in first so that objects equal under equals, which also compares base
     * fields, hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), itemActionList, startIndex, numItems, maxItems, paginationLink);
    }

    /**
     * The output lists only the fields declared in this class; itemList and version are not added.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("itemActionList", this.itemActionList)
            .add("startIndex", this.startIndex)
            .add("numItems", this.numItems)
            .add("maxItems", this.maxItems)
            .add("paginationLink", this.paginationLink)
            .toString();
    }

    /**
     * This class is not thread-safe!
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends ItemsBase.Builder {

        /**
         * Left null unless set; a null here becomes an absent Optional after build.
         */
        public ImmutableList<Action> itemActionList;
        /**
         * Plain public slots that the parser writes directly; ints that are never assigned keep 0.
         */
        public int startIndex;
        public int numItems;
        public int maxItems;
        public PaginationAction paginationLink;

        /**
         * Each call creates a new Items from the current slot values, so the builder can be
         * changed and built again.
         */
        public Items build() {
            return new Items(this);
        }
    }

    /**
     * Parser for {@link Items}.
     */
    public static class Parser extends JacksonJsonParserBase<Items> {

        /**
         * Sub-parsers made once per Parser and reused for every nested paginationLink,
         * itemActionList and itemList value.
         */
        private final PaginationAction.Parser mPaginationActionParser;

        private final ListParser<Action> mActionListParser;

        private final ListParser<Item> mItemListParser;

        /**
         * Creates a new parser using the given object mapper.
         *
         * @param objectMapper {@link ObjectMapper} the object mapper. Must not be null.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mPaginationActionParser = new PaginationAction.Parser(objectMapper);
            mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            mItemListParser = ListParser.newParser(new Item.Parser(objectMapper));
        }

        /**
         * Streaming path: expects the parser to be on the object's START_OBJECT token and reads
         * field by field until the object ends, filling one Builder.
         */
        @Nonnull
        private Items parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Fails before reading anything if the caller left the parser elsewhere, for example
            // on a FIELD_NAME or an array start.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();

            // Tokens other than FIELD_NAME are passed over by the nextToken call at the bottom of
            // the loop.
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String name = parser.getCurrentName();
                    // Moves from the field name onto its value so the null checks and sub-parsers
                    // all start at the value token.
                    parser.nextToken();
                    final JsonToken nextToken = parser.getCurrentToken();
                    try {
                        switch (name) {
                            case "itemActionList":
                                // An explicit JSON null is stored as null without calling the
                                // sub-parser; field order does not matter, and if a name repeats,
                                // the later value overwrites the earlier one.
                                builder.itemActionList = nextToken == JsonToken.VALUE_NULL ? null : mActionListParser.parse(parser);
                                break;
                            case "itemList":
                                builder.itemList = nextToken == JsonToken.VALUE_NULL ? null : mItemListParser.parse(parser);
                                break;
                            case "version":
                                // An int cannot hold null, so a null value is a contract failure;
                                // the catch below reports it, and the field keeps what the builder
                                // already held, which is 0 if nothing was set.
                                if (nextToken == JsonToken.VALUE_NULL) {
                                     throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            case "startIndex":
                                if (nextToken == JsonToken.VALUE_NULL) {
                                     throw new JsonContractException("primitive field startIndex can't be null");
                                }
                                builder.startIndex = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            case "numItems":
                                if (nextToken == JsonToken.VALUE_NULL) {
                                     throw new JsonContractException("primitive field numItems can't be null");
                                }
                                builder.numItems = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            case "maxItems":
                                if (nextToken == JsonToken.VALUE_NULL) {
                                     throw new JsonContractException("primitive field maxItems can't be null");
                                }
                                builder.maxItems = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            case "paginationLink":
                                builder.paginationLink = nextToken == JsonToken.VALUE_NULL ? null : mPaginationActionParser.parse(parser);
                                break;
                            default:
                                // Unknown fields are skipped whole, so an object value such as
                                // "extra":{"a":1} is not read as fields of Items.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException exception) {
                        // If the parser still sits on an object or array start, skipChildren moves
                        // to its end so the next nextToken reaches the following field; on a
                        // scalar it does nothing.
                        parser.skipChildren();
                        // Reports the failure instead of rethrowing, so later fields are still
                        // read and the failed field keeps its builder value.
                        ServiceTypesProxy.getInstance().exception(exception, name + " failed to parse when parsing Items so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                token = parser.nextToken();
            }

            // The item list has to be set by now, since the base constructor rejects a null
            // itemList; a payload with "itemList":null or no itemList at all arrives here with
            // null.
            JsonParsingUtils.checkNotNull(builder.itemList, this, "itemList");
            JsonParsingUtils.checkNotNull(builder.numItems, this, "numItems");
            JsonParsingUtils.checkNotNull(builder.maxItems, this, "maxItems");

            // For example, {"itemList":[],"numItems":50,"maxItems":20} builds with startIndex 0,
            // version 0, numItems 50, maxItems 20, and absent itemActionList and paginationLink.
            return builder.build();
        }

        /**
         * Tree path: applies the same per-field rules as the streaming path, but looks values up
         * by name in an already-parsed object node, so no token positioning or skipping is needed.
         */
        @Nonnull
        private Items parseInternal(@Nonnull final JsonNode parser)
                throws IOException, JsonContractException {
            // Rejects arrays, scalars and other non-object nodes before any field is read.
            JsonParsingUtils.throwIfNotObject(parser, "Items");
            final Builder builder = new Builder();
            // Visits each field name of the node; names not matched below fall to the default
            // branch and are ignored.
            final Iterator<String> it = parser.fieldNames();

            while (it.hasNext()) {
                final String name = it.next();
                final JsonNode node = parser.get(name);
                try {
                    switch (name) {
                        case "itemActionList":
                            builder.itemActionList = node.isNull() ? null : mActionListParser.parse(node);
                            break;
                        case "itemList":
                            builder.itemList = node.isNull() ? null : mItemListParser.parse(node);
                            break;
                        case "version":
                            if (node.isNull()) {
                                 throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(node);
                            break;
                        case "startIndex":
                            if (node.isNull()) {
                                 throw new JsonContractException("primitive field startIndex can't be null");
                            }
                            builder.startIndex = SimpleParsers.parsePrimitiveInt(node);
                            break;
                        case "numItems":
                            if (node.isNull()) {
                                 throw new JsonContractException("primitive field numItems can't be null");
                            }
                            builder.numItems = SimpleParsers.parsePrimitiveInt(node);
                            break;
                        case "maxItems":
                            if (node.isNull()) {
                                 throw new JsonContractException("primitive field maxItems can't be null");
                            }
                            builder.maxItems = SimpleParsers.parsePrimitiveInt(node);
                            break;
                        case "paginationLink":
                            builder.paginationLink = node.isNull() ? null : mPaginationActionParser.parse(node);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException exception) {
                    // A failed field is reported and left at its builder value, and iteration
                    // moves on to the next name.
                    ServiceTypesProxy.getInstance().exception(exception, name + " failed to parse when parsing Items so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Runs the same end checks as the streaming path before build.
            JsonParsingUtils.checkNotNull(builder.itemList, this, "itemList");
            JsonParsingUtils.checkNotNull(builder.numItems, this, "numItems");
            JsonParsingUtils.checkNotNull(builder.maxItems, this, "maxItems");

            return builder.build();
        }

        /**
         * Wraps the streaming parse in a trace named Items:Parse; the finally block ends the trace
         * even when parsing throws.
         */
        @Nonnull @Override
        public Items parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy metrics = ServiceTypesProxy.getInstance();
            final Object trace = metrics.beginTrace("Items:Parse");
            try {
                return parseInternal(parser);
            } finally {
                metrics.endTrace(trace);
            }
        }

        /**
         * The tree counterpart is traced as Items:ParseTree, so the two input paths are recorded
         * under separate names.
         */
        @Nonnull @Override
        public Items parse(@Nonnull final JsonNode parser)
                throws IOException, JsonContractException {
            final ServiceTypesProxy metrics = ServiceTypesProxy.getInstance();
            final Object trace = metrics.beginTrace("Items:ParseTree");
            try {
                return parseInternal(parser);
            } finally {
                metrics.endTrace(trace);
            }
        }
    }
}
