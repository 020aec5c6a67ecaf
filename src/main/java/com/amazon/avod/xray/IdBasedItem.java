/*
 * Pairs a nested discovery Item with a string id, both required. Equality, hashing and printing
 * cover both fields. The nested Parser reads either a streaming JsonParser or a JsonNode tree and
 * hands the "item" value to an Item.Parser built on the same ObjectMapper. Unknown keys are
 * ignored, and a key whose value fails to parse is reported and then skipped. Once the keys are
 * read, both fields are required before build runs the constructor's null checks.
 */
package com.amazon.avod.xray;

import com.amazon.atv.discovery.Item;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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

public class IdBasedItem {

    /**
     * The constructor checks this for null, so every built instance holds an item.
     */
    @Nonnull
    public final Item item;
    @Nonnull
    public final String id;

    /**
     * Item is checked first, so a builder missing both fields fails naming item.
     */
    private IdBasedItem(@Nonnull IdBasedItem.Builder builder) {
        item = Preconditions.checkNotNull(builder.item, "Unexpected null field: item");
        id = Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        @Nonnull
        public Item item;
        @Nonnull
        public String id;

        @Nonnull
        public IdBasedItem build() {
            return new IdBasedItem(this);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof IdBasedItem)) {
            return false;
        }

        IdBasedItem other = (IdBasedItem) o;
        // Both fields take part, and hashCode below uses the same pair, so equal values share a
        // hash.
        return Objects.equal(this.item, other.item)
            && Objects.equal(this.id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(item, id);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("item", item)
            .add("id", id)
            .toString();
    }

    public static class Parser extends JacksonJsonParserBase<IdBasedItem> {

        /**
         * Built once per parser with the same ObjectMapper and reused for every "item" value.
         */
        @Nonnull private final Item.Parser mItemParser;
        @Nonnull private final SimpleParsers.StringParser mStringParser;

        public Parser(final @Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            mItemParser = new Item.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Requires the parser to be on START_OBJECT. The loop advances one token per pass and
         * handles only field names.
         */
        @Nonnull
        private IdBasedItem parseInternal(final @Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final IdBasedItem.Builder builder = new IdBasedItem.Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken token = jp.nextToken();

            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    // Moves to the value so the nested item parser starts on its first token.
                    final String fieldName = jp.getCurrentName();
                    token = jp.nextToken();
                    final JsonToken value = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "item":
                                // The nested parser reads the whole item value from the stream; a
                                // JSON null stores null and fails the required check below.
                                builder.item = value == JsonToken.VALUE_NULL ? null : mItemParser.parse(jp);
                                break;
                            case "id":
                                // With a repeated key, the last value wins, and a null there
                                // replaces any earlier id.
                                builder.id = value == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            default:
                                // Skips an unknown key's object or array to its end, so the next
                                // pass starts at the following key.
                                jp.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // Skips the rest of the value that failed, then reports it and continues,
                        // leaving the field as it was before this key.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing IdBasedItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                token = jp.nextToken();
            }

            // Both required checks run after all keys are read, so the order of keys does not
            // matter. An item that failed above and was only reported still stops the object here.
            JsonParsingUtils.checkNotNull(builder.item, this, "item");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            return builder.build();
        }

        /**
         * The tree version of the same rules. The nested Item.Parser gets the value node, and
         * unknown keys need no skipping.
         */
        @Nonnull
        private IdBasedItem parseInternal(final @Nonnull JsonNode root) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(root, "IdBasedItem");

            final IdBasedItem.Builder builder = new IdBasedItem.Builder();

            final Iterator<String> itr = root.fieldNames();
            while (itr.hasNext()) {
                final String fieldName = itr.next();
                final JsonNode value = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "item":
                            // A JSON null node stores null; any other node, whatever its kind,
                            // goes to the item parser.
                            builder.item = value.isNull() ? null : mItemParser.parse(value);
                            break;
                        case "id":
                            builder.id = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Reports the failure and moves to the next name; the field keeps its previous
                    // value.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing IdBasedItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.item, this, "item");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            return builder.build();
        }

        @Override
        @Nonnull
        public IdBasedItem parse(final @Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace begun here always ends in the finally block, even when the nested parse
            // throws.
            final Object token = proxy.beginTrace("IdBasedItem:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(token);
            }
        }

        @Override
        @Nonnull
        public IdBasedItem parse(final @Nonnull JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Its own trace name sets tree parsing apart from streaming parsing.
            final Object token = proxy.beginTrace("IdBasedItem:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                proxy.endTrace(token);
            }
        }
    }
}
