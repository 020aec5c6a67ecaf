package com.amazon.avod.locale.stringbundles;

import android.content.Context;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.IllegalFormatException;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A class that attempts to retrieve string overrides from a String bundle that is
 * vended by a service call.
 */
public class ServiceVendedStringOverrides extends ResourceBasedStringOverrides {

    /**
     * Keys are resource entry names. Quantity strings additionally carry the plurality suffix.
     */
    private final ImmutableMap<String, String> mStringOverrides;
    private final Locale mLocale;
    private final boolean mShouldAppendStringIds;

    /**
     * @param context A context that is valid for the duration of this object's lifetime
     * @param stringOverrides An immutable map of formatted String overrides
     * @param locale the locale that the stringOverrides are provided for.
     */
    public ServiceVendedStringOverrides(@Nonnull final Context context,
                                        @Nonnull final ImmutableMap<String, String> stringOverrides,
                                        @Nonnull final Locale locale,
                                        final boolean shouldAppendStringIds) {
        super(context);
        mStringOverrides = Preconditions.checkNotNull(stringOverrides, "stringOverrides");
        mLocale = Preconditions.checkNotNull(locale, "locale");
        mShouldAppendStringIds = shouldAppendStringIds;
    }

    /**
     * Attempt to retrieve an localized plurality string. This method will assert that a corresponding format string
     * isn't expected, and will issue a warning if there is a mismatch.
     *
     * @param resourceId A plurality string resource id.
     * @param quantity A plurality replacement value, that dictates the desired plurality form
     * @return A plurality specific string override.
     */
    @Nullable
    private String getQuantityStringOverride(final int resourceId, final int quantity, final boolean shouldAssertNotFormat) {
        final String overrideKey = getASTResourceEntryName(resourceId, quantity, shouldAssertNotFormat);
        if (null == overrideKey) {
            return null;
        }

        final String override = mStringOverrides.get(overrideKey);
        DLog.devf("Checking for string override for valid quantity resource entry %s, override: %s", overrideKey, override);

        // When appending is enabled, the key follows the text with the prefix shortened to "*".
        // For example, key "AV_MOBILE_ANDROID_PLAY" with text "Play" gives "Play [*_PLAY]".
        return mShouldAppendStringIds && override != null ? override + " [" + overrideKey.replace("AV_MOBILE_ANDROID", "*") + "]" : override;
    }

    /**
     * Attempt to retrieve an localized string. This method will assert that a corresponding format string
     * isn't expected, and will issue a warning if there is a mismatch.
     *
     * @param resourceId A string resource id.
     * @return A corresponding string override.
     */
    @Nullable
    private String getStringOverride(final int resourceId, final boolean shouldAssertNotFormattable) {
        final String overrideKey = getASTResourceEntryName(resourceId, shouldAssertNotFormattable);

        if (null == overrideKey) {
            return null;
        }

        final String override = mStringOverrides.get(overrideKey);
        DLog.devf("Checking for string override for valid resource entry %s, override: %s", overrideKey, override);

        return mShouldAppendStringIds && override != null ? override + " [" + overrideKey.replace("AV_MOBILE_ANDROID", "*") + "]" : override;
    }

    @Override
    @Nullable
    public String getQuantityStringOverride(final int resourceId, final int quantity) {
        // Passing PROHIBIT_FORMAT_STRING makes a format-named resource queried without arguments
        // log a warning.
        return getQuantityStringOverride(resourceId, quantity, PROHIBIT_FORMAT_STRING);
    }

    @Override
    @Nullable
    public String getQuantityStringOverride(final int resourceId, final int quantity, final Object... formatArgs) {
        final String ret;
        final String qty = getQuantityStringOverride(resourceId, quantity, ALLOW_FORMAT_STRING);

        if (null != qty) {
            String formatted;
            try {
                final String stringFormat = qty;
                // The override's locale, not the device default, drives locale-sensitive
                // formatting. Any IllegalFormatException is caught, whether from a bad pattern or
                // from arguments that don't match it. It disables this ID's override for the rest
                // of the process, because the type cache is static.
                formatted = String.format(mLocale, stringFormat, formatArgs);
            } catch (final IllegalFormatException illegalFormatException) {
                //Invalidate this format string so that we can immediately fall through to the default handling going forward. This
                //will reduce the frequency of exception raised messages in the future.
                markFormatAsInvalid(resourceId, quantity);
                // Null tells the caller to fall back to the default resource string.
                formatted = null;
            }
            ret = formatted;
        } else {
            ret = null;
        }
        return ret;
    }

    @Override
    @Nullable
    public String getStringOverride(final int resourceId) {
        return getStringOverride(resourceId, PROHIBIT_FORMAT_STRING);
    }

    @Override
    @Nullable
    public String getStringOverride(final int resourceId, final Object... formatArgs) {
        final String ret;
        final String normal = getStringOverride(resourceId, ALLOW_FORMAT_STRING);
        if (null != normal) {
            String formatted;
            try {
                final String stringFormat = normal;
                // Same rules as the quantity variant: formatting uses the override's locale, and
                // any IllegalFormatException disables overrides for this resource ID.
                formatted = String.format(mLocale, stringFormat, formatArgs);
            } catch (final IllegalFormatException illegalFormatException) {
                //Invalidate this format string so that we can immediately fall through to the default handling going forward. This
                //will reduce the frequency of exception raised messages in the future.
                markFormatAsInvalid(resourceId);
                formatted = null;
            }

            ret = formatted;
        } else {
            ret = null;
        }
        return ret;
    }
}
