package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Universal container for list of items regardless of type.
 *
 */
public abstract class ItemsBase {

    /**
     * The required 'itemList' field.
     *
     * List of items.
     */
    public final ImmutableList<Item> itemList;

    /**
     * The optional 'version' field.
     *
     * The version of the contract that the provided object conforms to.
     */
    public final int version;

    /**
     * Every subclass passes through here, so no ItemsBase ever holds a null itemList. A version
     * the parser never set stays 0.
     */
    protected ItemsBase(final Builder builder) {
        this.itemList = Preconditions.checkNotNull(builder.itemList, "Unexpected null field: itemList");
        this.version = builder.version;
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
          return true;
        }
        // Accepts any ItemsBase subtype and compares itemList and version only. Subclasses call
        // this first and then compare their own fields.
        if (!(other instanceof ItemsBase)) {
          return false;
        }
        final ItemsBase localOther = (ItemsBase) other;
        return Objects.equal(this.itemList, localOther.itemList)
            && Objects.equal(this.version, localOther.version);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(itemList, version);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("itemList", this.itemList)
            .add("version", this.version)
            .toString();
    }

    /**
     * This class is not thread-safe!
     */
    @NotThreadSafe
    @VisibleForTesting
    public static abstract class Builder {

        /**
         * Public fields set directly by the parsers. Subclasses add their own fields and a build
         * method.
         */
        public ImmutableList<Item> itemList;
        public int version;
    }

    /**
     * This class should be thread-safe!.
     */
    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<ItemsBase> {

        /**
         * Creates a new parser using the given object mapper.
         *
         * @param objectMapper {@link ObjectMapper} the object mapper which will be
         * used to resolve polymorphism type. Must not be null.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            // The concrete subclass parser is chosen through the
            // ITEMSBASE_TYPE_PARSER_MAP_FUNCTION type map.
            super(objectMapper, ParserConstants.ITEMSBASE_TYPE_PARSER_MAP_FUNCTION);
        }
    }

}
