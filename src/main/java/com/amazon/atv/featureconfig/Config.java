package com.amazon.atv.featureconfig;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Base of the feature configurations. It holds no fields of its own, so two configurations are
 * equal here when they are of the same class; subclasses compare their fields on top.
 */
public abstract class Config {
    protected Config(@Nonnull final Builder builder) {
        Preconditions.checkNotNull(builder, "builder");
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        return obj == this || (obj != null && obj.getClass() == getClass());
    }

    @Override
    public int hashCode() {
        return getClass().getName().hashCode();
    }

    /**
     * Builder of a feature configuration; the parsers fill the subclass builders' fields.
     */
    @NotThreadSafe
    public abstract static class Builder {
        @Nonnull
        public abstract Config build();
    }
}
