package com.amazon.avod.whispercache;

import android.content.Context;

import javax.annotation.Nonnull;

/**
 * Initiator responsible for launching an instance of {@link WhisperCacheIntentService} to update a
 * {@link Cache} when its related {@link Command} expires or is otherwise outdated.
 */
public interface WhisperCacheIntentInitiator {

    /**
     * The Command is passed together with the page language and country codes it applies to. All
     * four arguments must be non-null.
     */
    void launchWhisperCacheIntentService(@Nonnull final Context context,
                                         @Nonnull final String pageLanguageCode,
                                         @Nonnull final String pageCountryCode,
                                         @Nonnull final Command command);
}
