package com.amazon.avod.locale;

import javax.annotation.Nullable;

/**
 * Strings that replace the packaged string resources of the app for one locale. Each method
 * returns null when the resource has no override, and the packaged string is used then.
 */
public interface StringOverrides {
    @Nullable
    String getStringOverride(int resId);

    /**
     * @return the override formatted with the arguments, or null
     */
    @Nullable
    String getStringOverride(int resId, Object... formatArgs);

    /**
     * @return the plural form of the override for the quantity, or null
     */
    @Nullable
    String getQuantityStringOverride(int resId, int quantity);

    /**
     * @return the plural form of the override for the quantity, formatted with the arguments, or null
     */
    @Nullable
    String getQuantityStringOverride(int resId, int quantity, Object... formatArgs);
}
