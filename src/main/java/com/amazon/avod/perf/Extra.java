package com.amazon.avod.perf;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Tells apart triggers of the same {@link Marker} (for example the screen a page load came from).
 * Matched by reference, like markers.
 */
public class Extra {
    private final String mName;

    public Extra(@Nonnull final String name) {
        mName = Preconditions.checkNotNull(name, "name");
    }

    @Nonnull
    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return String.format("Extra:%s", mName);
    }
}
