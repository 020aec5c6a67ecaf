package com.amazon.avod.locale.internal;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.amazon.avod.util.ReflectionUtils;
import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Modifies the locale for a context's resources.
 */
public class ContextLocaleHelper {
    private static final ReflectionUtils.MethodWrapperFactory<Void>
            SET_LOCALE;

    // Android JELLY_BEAN_MR1 version code.
    private static final int ANDROID_JELLY_BEAN_MR1_VERSION_CODE = 17;

    static {
        // useReflection is true only below API 17, while SET_LOCALE is called only from API 17 on,
        // so it is always used with useReflection false.
        final boolean useReflection = Build.VERSION.SDK_INT < ANDROID_JELLY_BEAN_MR1_VERSION_CODE;

        SET_LOCALE =
                new ReflectionUtils.MethodWrapperFactory<>(
                        useReflection,
                        Configuration.class,
                        "setLocale",
                        Locale.class);
    }

    /**
     * Sets the locale for the given resources.
     * @param context The UI context that should use the given locale.
     * @param locale The desired locale.
     */
    public static void updateContextLocale(@Nonnull final Context context,
                                           @Nonnull final Locale locale) {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(locale, "locale");

        final Resources resources = context.getResources();
        final Configuration config = resources.getConfiguration();

        // When the locale already matches, nothing is written and updateConfiguration is skipped.
        if (!locale.equals(config.locale)) {
            // Configuration#setLocale is only used from JELLY_BEAN_MR1 on; older versions set the field directly.
            if (Build.VERSION.SDK_INT >= ANDROID_JELLY_BEAN_MR1_VERSION_CODE) {
                SET_LOCALE.createForInstance(config)
                    .call(locale);
            } else {
                config.locale = locale;
            }

            // Pushes the changed configuration back so resource lookups use the new locale; the
            // current display metrics are passed through unchanged.
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }
}
