package com.amazon.atv.parentalcontrols;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Base of the international parental controls requests. It holds no fields of its own, so two
 * requests are equal here when they are of the same class; subclasses compare their fields on top.
 */
public abstract class InternationalRequest {
    protected InternationalRequest(@Nonnull final Builder builder) {
        Preconditions.checkNotNull(builder, "builder");
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        return o == this || (o != null && o.getClass() == getClass());
    }

    @Override
    public int hashCode() {
        return getClass().getName().hashCode();
    }

    /**
     * Builder of a request; the parsers fill the subclass builders' fields.
     */
    @NotThreadSafe
    public abstract static class Builder {
    }
}
