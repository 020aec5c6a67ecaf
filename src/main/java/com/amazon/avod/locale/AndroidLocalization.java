package com.amazon.avod.locale;

import android.app.Application;

import com.amazon.avod.locale.internal.ActiveActivities;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * The app's localization: which locale the application shows, and what the device's is.
 */
public interface AndroidLocalization {
    /**
     * Gives the device's list of preferred languages, most preferred first.
     */
    interface LocaleListProvider {
        @Nonnull
        ImmutableList<Locale> getLocaleList();
    }

    /**
     * Must be called on the main thread before the other methods.
     */
    void initialize(@Nonnull Application application, @Nonnull ActiveActivities activeActivities,
            @Nonnull LocaleListProvider localeListProvider);

    /**
     * @return the locale the application shows
     */
    @Nonnull
    Locale getCurrentApplicationLocale();

    /**
     * @return the device's (OS) locale
     */
    @Nonnull
    Locale getDeviceOSLocale();

    /**
     * @return the locales the application has strings for
     */
    @Nonnull
    ImmutableSet<Locale> getSupportedLocales();
}
