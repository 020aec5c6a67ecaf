package com.amazon.avod.locale.stringbundles;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.amazon.avod.locale.Localization;
import com.amazon.avod.locale.StringOverrides;

import javax.annotation.Nonnull;

/**
 * An Android resources object that overrides getString to injects server side strings into
 * the application.  Instantiate with a context from within an Activity [or other context object that
 * has its own locale].
 */
public class StringInjectingResources extends Resources {

    /**
     * The singleton is captured once, but the overrides are looked up on each call, as shown
     * below.
     */
    private final Localization mLocalization = Localization.getInstance();

    public StringInjectingResources(@Nonnull final AssetManager assets, @Nonnull final DisplayMetrics metrics,
            @Nonnull final Configuration config) {
        super(assets, metrics, config);
    }

    // Each lookup first asks the current application locale's string overrides and only falls back to
    // the packaged resources when no override exists.
    @Override
    public String getQuantityString(final int resId, final int quantity) throws NotFoundException {
        // The current locale's overrides are fetched on every call, so a locale change applies
        // without recreating this Resources object.
        final StringOverrides stringOverrides = mLocalization.getCurrentApplicationLocaleStringOverrides();
        final String maybeStringOverride = stringOverrides.getQuantityStringOverride(resId, quantity);
        // Null means no override exists. The packaged lookup can still throw NotFoundException for
        // an unknown id.
        return maybeStringOverride != null
                ? maybeStringOverride
                : super.getQuantityString(resId, quantity);
    }

    @Override
    public String getQuantityString(final int resId, final int quantity, final Object ... formatArgs) throws NotFoundException {
        final StringOverrides stringOverrides = mLocalization.getCurrentApplicationLocaleStringOverrides();
        // formatArgs are passed to the override provider, so a non-null result is returned without
        // further formatting here.
        final String maybeStringOverride = stringOverrides.getQuantityStringOverride(resId, quantity, formatArgs);
        return maybeStringOverride != null
                ? maybeStringOverride
                : super.getQuantityString(resId, quantity, formatArgs);
    }

    @Override
    public CharSequence getQuantityText(final int resId, final int quantity) throws NotFoundException {
        final StringOverrides stringOverrides = mLocalization.getCurrentApplicationLocaleStringOverrides();
        final CharSequence maybeStringOverride = stringOverrides.getQuantityStringOverride(resId, quantity);
        return maybeStringOverride != null
                ? maybeStringOverride
                : super.getQuantityText(resId, quantity);
    }

    @Override
    public String getString(final int resId) throws NotFoundException {
        final StringOverrides stringOverrides = mLocalization.getCurrentApplicationLocaleStringOverrides();
        final String maybeStringOverride = stringOverrides.getStringOverride(resId);
        return maybeStringOverride != null ? maybeStringOverride : super.getString(resId);
    }

    @Override
    public String getString(final int resId, final Object... formatArgs) throws NotFoundException {
        final StringOverrides stringOverrides = mLocalization.getCurrentApplicationLocaleStringOverrides();
        final String maybeStringOverride = stringOverrides.getStringOverride(resId, formatArgs);
        return maybeStringOverride != null ? maybeStringOverride : super.getString(resId, formatArgs);
    }

    @Override
    public CharSequence getText(final int resId) throws NotFoundException {
        final StringOverrides stringOverrides = mLocalization.getCurrentApplicationLocaleStringOverrides();
        final CharSequence maybeStringOverride = stringOverrides.getStringOverride(resId);
        return maybeStringOverride != null ? maybeStringOverride : super.getText(resId);
    }

    @Override
    public CharSequence getText(final int resId, final CharSequence def) throws NotFoundException {
        // Checks the overrides as getText(int) above does, so that overrides apply here too. def is
        // returned only when neither an override nor a packaged resource exists.
        final CharSequence str = mLocalization.getCurrentApplicationLocaleStringOverrides().getStringOverride(resId);
        return str != null ? str : super.getText(resId, def);
    }
}
