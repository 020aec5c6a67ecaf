package com.amazon.avod.locale;

import android.annotation.SuppressLint;
import android.app.Application;

import com.amazon.avod.locale.internal.ActiveActivities;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * {@link AndroidLocalization} implementation that defers the locale decision to the
 * default locale of the Android Operating System. The only supported locale is the
 * default locale at initialization time.
 *
 * This is internal API and should only be accessed through {@link Localization#getInstance()}
 */
public class PlaybackLocalization implements AndroidLocalization {
    private final InitializationLatch mInitializationLatch;
    private ImmutableSet<Locale> mSupportedLocales;

    private PlaybackLocalization() {
        // The latch is named after the runtime simple class name.
        this.mInitializationLatch = new InitializationLatch(String.format("%s", this.getClass().getSimpleName()));
    }

    /**
     * @return The initialized instance of {@link PlaybackLocalization}.
     */
    @Nonnull
    public static final PlaybackLocalization getInstance() {
        return SingletonHolder.sInstance;
    }

    @Override
    @Nonnull
    public Locale getCurrentApplicationLocale() {
        // Guards against reading the locale before initialize() has completed the latch.
        this.mInitializationLatch.checkInitialized();

        // Read from the JVM default on every call, so this follows later Locale.setDefault calls,
        // while getSupportedLocales keeps the default captured during initialize().
        return Locale.getDefault();
    }

    @Override
    @Nonnull
    public Locale getDeviceOSLocale() {
        this.mInitializationLatch.checkInitialized();
        return Locale.getDefault();
    }

    @Override
    @Nonnull
    public ImmutableSet<Locale> getSupportedLocales() {
        this.mInitializationLatch.checkInitialized();

        return this.mSupportedLocales;
    }

    @Override
    public void initialize(@Nonnull final Application application,
                           @Nonnull final ActiveActivities activeActivities,
                           @Nonnull final LocaleListProvider supportedLocaleProvider) {
        // The latch is given a 30-second window. All three arguments are ignored by this
        // implementation.
        this.mInitializationLatch.start(30L, TimeUnit.SECONDS);

        final ImmutableSet.Builder<Locale> builder = ImmutableSet.builder();
        // The supported set always has exactly one element: the default locale at the moment
        // initialize() runs.
        builder.add(Locale.getDefault());

        // The set is assigned before complete(), so any caller that passes checkInitialized() sees
        // it set.
        mSupportedLocales = builder.build();
        this.mInitializationLatch.complete();
    }

    /**
     * The initialization-on-demand-holder idiom for singleton access.
     */
    @SuppressLint("StaticFieldLeak")
    private static final class SingletonHolder {
        /**
         * Created when SingletonHolder is first loaded, which is the first getInstance() call; JVM
         * class initialization makes the creation happen once even with concurrent callers.
         */
        private static volatile PlaybackLocalization sInstance = new PlaybackLocalization();
    }
}
