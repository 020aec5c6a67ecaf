/*
 * Test-only overrides that return the fixed OVERRIDE text for any resource whose inherited
 * getASTResourceEntryName lookup finds an entry name, and null otherwise, so callers fall back to
 * packaged resources. Variants without format arguments pass true to the lookup, and variants with
 * format arguments pass false.
 */
package com.amazon.avod.locale.stringbundles;

import android.content.Context;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This StringOverrideProvider is for local testing use only.  It replaces every string that has an AST resource
 * entry name with a fixed value.
 */
public class TestHardCodedStringOverrides extends ResourceBasedStringOverrides {
    /**
     * Every overridden lookup returns this same text, whatever the resource or its arguments.
     */
    private static final String OVERRIDE = "qatester";

    public TestHardCodedStringOverrides(@Nonnull final Context context) {
        super(context);
    }

    @Nullable
    @Override
    public String getQuantityStringOverride(final int resId, final int quantity) {
        return getASTResourceEntryName(resId, quantity, true) != null ? OVERRIDE : null;
    }

    @Nullable
    @Override
    public String getQuantityStringOverride(final int resId, final int quantity, final Object ... formatArgs) {
        return getASTResourceEntryName(resId, quantity, false) != null ? OVERRIDE : null;
    }

    @Nullable
    @Override
    public String getStringOverride(final int resId, final Object ... formatArgs) {
        return getASTResourceEntryName(resId, false) != null ? OVERRIDE : null;
    }

    @Nullable
    @Override
    public String getStringOverride(final int resId) {
        return getASTResourceEntryName(resId, true) != null ? OVERRIDE : null;
    }
}
