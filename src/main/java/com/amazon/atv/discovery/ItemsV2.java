/*
 * Holds one page of items with a per-page maximum and an optional next-page link typed as
 * PaginationActionBase, reusing the item list and version slots from ItemsBase. Its Builder
 * collects values, and build passes them to the private constructor, which relies on the base
 * constructor to reject a null item list. The nested Parser accepts either a streaming JsonParser
 * or a JsonNode tree and delegates the item list and link to sub-parsers it creates once in its
 * constructor. It reports contract failures for single fields through ServiceTypesProxy and keeps
 * going.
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Universal container for list of items regardless of type.
 *
 */
public class ItemsV2 extends ItemsBase {

    /**
     * The required 'maxItems' field.
     *
     * The maximum number of items allowed per page.
     */
    public final int maxItems;

    /**
     * The optional 'paginationLink' field.
     *
     * Next page link for fetching the next batch of items.
     */
    public final Optional<PaginationActionBase> paginationLink;

    /**
     * The base constructor throws if itemList is null; maxItems is copied as is (0 if it was never
     * set), and a null link becomes absent.
     */
    private ItemsV2(final Builder builder) {
        super(builder);

        this.maxItems = builder.maxItems;
        this.paginationLink = Optional.fromNullable(builder.paginationLink);
    }

    /**
     * Matches only another ItemsV2 with equal base fields, maxItems and link; an Items instance
     * with the same base fields fails the instanceof check.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
          return true;
        }
        if (!(other instanceof ItemsV2)) {
          return false;
        }
        final ItemsV2 localOther = (ItemsV2) other;
        return super.equals(other)
            && Objects.equal(this.maxItems, localOther.maxItems)
            && Objects.equal(this.paginationLink, localOther.paginationLink);
    }

    /**
     * Includes the base hash so that hashing stays consistent with equals, which also compares
     * base fields.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), maxItems, paginationLink);
    }

    /**
     * The output shows maxItems and paginationLink only.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("maxItems", this.maxItems)
            .add("paginationLink", this.paginationLink)
            .toString();
    }

    /**
     * This class is not thread-safe!
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends ItemsBase.Builder{

        /**
         * Written directly by the parser; a payload without maxItems leaves 0.
         */
        public int maxItems;
        public PaginationActionBase paginationLink;

        /**
         * Builds a new ItemsV2 from the current slot values on every call.
         */
        public ItemsV2 build() {
            return new ItemsV2(this);
        }
    }

    /**
     * Parser for {@link ItemsV2}.
     */
    public static class Parser extends JacksonJsonParserBase<ItemsV2> {

        /**
         * Created once in the constructor and reused for every itemList and paginationLink value.
         */
        private final ListParser<Item> mItemListParser;

        private final PaginationActionBase.Parser mPaginationActionBaseParser;

        /**
         * Creates a new parser using the given object mapper.
         *
         * @param objectMapper {@link ObjectMapper} the object mapper. Must not be null.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mItemListParser = ListParser.newParser(new Item.Parser(objectMapper));
            mPaginationActionBaseParser = new PaginationActionBase.Parser(objectMapper);
        }

        /**
         * Streaming path: the caller has to place the parser on the object's START_OBJECT token;
         * fields are read until the object ends.
         */
        @Nonnull
        private ItemsV2 parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Fails at once if the parser is not on the opening brace of an object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();

            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String name = parser.getCurrentName();
                    // Steps onto the value so the checks and sub-parsers start from it.
                    parser.nextToken();
                    final JsonToken nextToken = parser.getCurrentToken();
                    try {
                        switch (name) {
                            case "maxItems":
                                // A null int is a contract failure; after the catch, maxItems
                                // keeps its earlier value, which is 0 if none was set.
                                if (nextToken == JsonToken.VALUE_NULL) {
                                     throw new JsonContractException("primitive field maxItems can't be null");
                                }
                                builder.maxItems = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            case "itemList":
                                // A JSON null stores null without calling the sub-parser, and that
                                // null then fails the itemList check at the end.
                                builder.itemList = nextToken == JsonToken.VALUE_NULL ? null : mItemListParser.parse(parser);
                                break;
                            case "version":
                                if (nextToken == JsonToken.VALUE_NULL) {
                                     throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            case "paginationLink":
                                builder.paginationLink = nextToken == JsonToken.VALUE_NULL ? null : mPaginationActionBaseParser.parse(parser);
                                break;
                            default:
                                // For an unknown field, skips its whole value, for example a
                                // nested object, so its inner names are not matched here.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException exception) {
                        // Moves past an object or array still open at the current token so the
                        // loop resumes at the next field; it has no effect on a scalar.
                        parser.skipChildren();
                        // Reports the failure instead of rethrowing, so the remaining fields are
                        // still parsed.
                        ServiceTypesProxy.getInstance().exception(exception, name + " failed to parse when parsing ItemsV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                token = parser.nextToken();
            }

            // Runs after all fields are read; itemList has to be non-null here because build's
            // base constructor rejects null.
            JsonParsingUtils.checkNotNull(builder.maxItems, this, "maxItems");
            JsonParsingUtils.checkNotNull(builder.itemList, this, "itemList");

            // For example, {"itemList":[],"maxItems":10,"paginationLink":null} gives maxItems 10,
            // version 0 and an absent paginationLink.
            return builder.build();
        }

        /**
         * Tree path with the same field handling; it reads each value by name from a parsed object
         * node, so no skipping is needed.
         */
        @Nonnull
        private ItemsV2 parseInternal(@Nonnull final JsonNode parser)
                throws IOException, JsonContractException {
            // Rejects any node that is not an object before reading fields.
            JsonParsingUtils.throwIfNotObject(parser, "ItemsV2");
            final Builder builder = new Builder();
            final Iterator<String> it = parser.fieldNames();

            while (it.hasNext()) {
                final String name = it.next();
                // Each field name is looked up once, and its node is passed to the matching branch
                // below.
                final JsonNode node = parser.get(name);
                try {
                    switch (name) {
                        case "maxItems":
                            if (node.isNull()) {
                                 throw new JsonContractException("primitive field maxItems can't be null");
                            }
                            builder.maxItems = SimpleParsers.parsePrimitiveInt(node);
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
                        case "paginationLink":
                            builder.paginationLink = node.isNull() ? null : mPaginationActionBaseParser.parse(node);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException exception) {
                    // Reports the failure and moves on to the next field name, leaving the field
                    // at its builder value.
                    ServiceTypesProxy.getInstance().exception(exception, name + " failed to parse when parsing ItemsV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Runs the same end checks as the streaming path before build.
            JsonParsingUtils.checkNotNull(builder.maxItems, this, "maxItems");
            JsonParsingUtils.checkNotNull(builder.itemList, this, "itemList");

            return builder.build();
        }

        /**
         * Traced as ItemsV2:Parse; the finally block ends the trace even when parsing throws.
         */
        @Nonnull @Override
        public ItemsV2 parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy metrics = ServiceTypesProxy.getInstance();
            final Object trace = metrics.beginTrace("ItemsV2:Parse");
            try {
                return parseInternal(parser);
            } finally {
                metrics.endTrace(trace);
            }
        }

        /**
         * The tree variant is traced separately as ItemsV2:ParseTree.
         */
        @Nonnull @Override
        public ItemsV2 parse(@Nonnull final JsonNode parser)
                throws IOException, JsonContractException {
            final ServiceTypesProxy metrics = ServiceTypesProxy.getInstance();
            final Object trace = metrics.beginTrace("ItemsV2:ParseTree");
            try {
                return parseInternal(parser);
            } finally {
                metrics.endTrace(trace);
            }
        }
    }
}
