/*
 * Holds, in static fields shared across the process, the activity classes used for three settings
 * pages. Each override method must run before its matching getter, which otherwise throws
 * IllegalStateException. The override methods reject null with NullPointerException, and a later
 * call replaces the earlier class.
 */
package com.amazon.avod.settings;

import android.app.Activity;
import android.preference.PreferenceActivity;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Provides access to the classes to be used for the settings page intents. Each class is set by
 * calling the appropriate override method before it is requested.
 */
public class SettingsClassProvider {

    /**
     * Each field stays null until its override method runs; the getters treat null as "not set".
     */
    private static Class<? extends Activity> sWANLearnMorePage;
    private static Class<? extends PreferenceActivity> sMainSettingsPage;
    private static Class<? extends Activity> sMobileSettingsPage;

    @Nonnull
    public static Class<? extends PreferenceActivity> getMainSettingsActivity() {
        Preconditions.checkState(sMainSettingsPage != null, "Main settings page activity has not been set");
        return sMainSettingsPage;
    }

    @Nonnull
    public static Class<? extends Activity> getMobileSettingsActivity() {
        Preconditions.checkState(sMobileSettingsPage != null, "Mobile settings page activity has not been set");
        return sMobileSettingsPage;
    }


    @Nonnull
    public static Class<? extends Activity> getWANLearnMoreActivity() {
        Preconditions.checkState(sWANLearnMorePage != null, "Settings page activity has not been set");
        return sWANLearnMorePage;
    }

    /**
     * The assignment happens only after the null check passes, so a rejected call leaves the
     * previous class in place.
     */
    public static void overrideMainSettingsActivity(@Nonnull final Class<? extends PreferenceActivity> mainSettings) {
        sMainSettingsPage = Preconditions.checkNotNull(mainSettings, "mainSettings");
    }

    public static void overrideMobileSettingsActivity(@Nonnull final Class<? extends Activity> mobileSettings) {
        sMobileSettingsPage = Preconditions.checkNotNull(mobileSettings, "mobileSettings");
    }

    public static void overrideWanLearnMoreActivity(@Nonnull final Class<? extends Activity> wanSettings) {
        sWANLearnMorePage = Preconditions.checkNotNull(wanSettings, "Cannot set SettingsActivity class to null");
    }

}
