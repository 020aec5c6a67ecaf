/*
 * Holds the device's current OS locale and OS locale list in one process-wide instance. initialize
 * must run first: it starts the initialization latch and stores the locale list provider. It then
 * reads the locale from the application's configuration and the list from the provider, and
 * completes the latch. Both getters and setDeviceOSLocale call the latch check before touching
 * state. The locale and list are always written together under mLock.
 */
package com.amazon.avod.locale.internal;

import android.app.Application;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.locale.AndroidLocalization;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;

/**
 * The real difference with {@link LocalizationConfig} is that this component operates with **real** OS locales, it's not in
 * our control.
 */
public class SystemLocaleTracker {

    @Nonnull
    private final InitializationLatch mInitializationLatch;

    @Nonnull
    @GuardedBy("mLock")
    private Locale mDeviceOSLocale;

    @Nonnull
    @GuardedBy("mLock")
    private ImmutableList<Locale> mDeviceOSLocaleList;

    @Nonnull
    private final Object mLock;

    /**
     * Not final: it is assigned in initialize outside the lock and later used by setDeviceOSLocale
     * to refresh the list.
     */
    @Nonnull
    private AndroidLocalization.LocaleListProvider mLocaleListProvider;

    private static class SingletonHolder {
        /**
         * Volatile, so a replacement made by resetInstance is seen by other threads calling
         * getInstance.
         */
        private static volatile SystemLocaleTracker sInstance = new SystemLocaleTracker();
    }

    private SystemLocaleTracker() {
        mInitializationLatch = new InitializationLatch(this);
        mLock = new Object();
    }

    @Nonnull
    public static SystemLocaleTracker getInstance() {
        return SingletonHolder.sInstance;
    }

    @OnlyForTesting
    public static void resetInstance() {
        SingletonHolder.sInstance = new SystemLocaleTracker();
    }

    @Nonnull
    public Locale getDeviceOSLocale() {
        mInitializationLatch.checkInitialized();
        synchronized (mLock) {
            return mDeviceOSLocale;
        }
    }

    @Nonnull
    public ImmutableList<Locale> getDeviceOSLocaleList() {
        mInitializationLatch.checkInitialized();
        synchronized (mLock) {
            return mDeviceOSLocaleList;
        }
    }

    public void initialize(@Nonnull final Application application, @Nonnull final AndroidLocalization.LocaleListProvider localeListProvider) {
        // Starts the latch with a five-second limit before any state is set; complete is called
        // only after both locale fields are filled.
        mInitializationLatch.start(5, TimeUnit.SECONDS);

        mLocaleListProvider = Preconditions.checkNotNull(localeListProvider, "localeListProvider");

        synchronized (mLock) {
            mDeviceOSLocale = application.getResources().getConfiguration().locale;
            mDeviceOSLocaleList = mLocaleListProvider.getLocaleList();
        }
        mInitializationLatch.complete();
    }

    /**
     * Updates the tracked OS locale and refreshes the OS locale list.
     */
    public void setDeviceOSLocale(@Nonnull final Locale newLocale) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(newLocale, "newLocale");
        synchronized (mLock) {
           // Only a changed locale is logged, but the assignments below run either way, so the
           // list is refreshed even when the locale is unchanged.
           if (!newLocale.equals(mDeviceOSLocale)) {
                DLog.logf("Device OS locale changed from %s to %s", mDeviceOSLocale, newLocale);
            }
            mDeviceOSLocale = newLocale;
            mDeviceOSLocaleList = mLocaleListProvider.getLocaleList();
        }
    }
}
