package com.amazon.atv.discovery;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Base for items that carry a navigation link and a selected flag. It is abstract, so only
 * concrete subclasses supply build().
 */
public abstract class LinkItem extends Item {

    /**
     * Get the value of the Link property.
     * @return The value of the property to return.
     */
    public final NavigationalAction link;

    /**
     * Get the value of the Selected property.
     * @return The value of the property to return.
     */
    public final boolean selected;

    protected LinkItem(final Builder builder) {
        super(builder);
        // link is required. A builder without one throws NullPointerException here, so no subclass
        // instance can exist without a link.
        this.link = Preconditions.checkNotNull(builder.link, "Unexpected null field: link");
        // Defaults to false when the builder never sets it.
        this.selected = builder.selected;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        return this == obj || (obj instanceof LinkItem) && super.equals(obj) && Objects.equal(this.link, ((LinkItem)obj).link) && Objects.equal(this.selected, ((LinkItem)obj).selected);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), link, selected);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("link", link)
            .add("selected", selected)
            .toString();
    }

    /**
     * {@code LinkItem} builder static inner class.
     */
    @VisibleForTesting
    @NotThreadSafe
    public abstract static class Builder extends Item.Builder {

        public NavigationalAction link;

        public boolean selected;

    }
}
