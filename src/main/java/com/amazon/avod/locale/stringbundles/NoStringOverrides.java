package com.amazon.avod.locale.stringbundles;

import com.amazon.avod.locale.StringOverrides;

import javax.annotation.Nullable;

/**
 * The {@link StringOverrides} of a locale that has none: every packaged string is used as it is.
 */
public class NoStringOverrides implements StringOverrides {
    @Nullable
    @Override
    public String getStringOverride(final int resId) {
        return null;
    }

    @Nullable
    @Override
    public String getStringOverride(final int resId, final Object... formatArgs) {
        return null;
    }

    @Nullable
    @Override
    public String getQuantityStringOverride(final int resId, final int quantity) {
        return null;
    }

    @Nullable
    @Override
    public String getQuantityStringOverride(final int resId, final int quantity, final Object... formatArgs) {
        return null;
    }
}
