/*
 * Abstract Widget subclass that adds no fields, so its equality and hash rest entirely on Widget's
 * state.
 */
package com.amazon.atv.discovery;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.annotation.concurrent.NotThreadSafe;

public abstract class CollectionBase extends Widget {
    protected CollectionBase(CollectionBase.Builder builder) {
        super(builder);
    }

    public boolean equals(Object o) {
        if(o == this) {
            return true;
        } else if(!(o instanceof CollectionBase)) {
            return false;
        } else {
            // The instanceof check limits equality to CollectionBase instances before deferring to
            // Widget's comparison.
            return super.equals(o);
        }
    }

    public int hashCode() {
        // Wraps super.hashCode() in a one-element array, so the value differs from Widget's own
        // hash but still follows equals.
        return Objects.hashCode(new Object[]{Integer.valueOf(super.hashCode())});
    }

    public String toString() {
        // No fields are added, so this prints only the runtime class's simple name followed by
        // empty braces.
        return MoreObjects.toStringHelper(this).toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public abstract static class Builder extends Widget.Builder {

    }
}
