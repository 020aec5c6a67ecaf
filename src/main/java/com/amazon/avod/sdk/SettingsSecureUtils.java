/*
 * Reads and writes integer and boolean entries in Settings.Secure through a ContentResolver,
 * storing a boolean as the int 1 or 0.
 */
package com.amazon.avod.sdk;

import android.content.ContentResolver;
import android.provider.Settings;
import android.text.TextUtils;

import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Convenience methods that make it easier to work with settings.secure.
 */
public class SettingsSecureUtils {

    public static int get(final ContentResolver resolver, final String key, final int def) {
        return Settings.Secure.getInt(resolver, key, def);
    }

    public static boolean get(final ContentResolver resolver, final String key, final boolean def) {
        // The default is turned into 1 or 0 so a missing key yields def; a read is true only when
        // the stored int is exactly 1, so a stored 2 reads as false.
        final int defInt = def ? 1 : 0;
        return Settings.Secure.getInt(resolver, key, defInt) == 1;
    }

    public static boolean put(final @Nonnull ContentResolver resolver, final @Nonnull String key,
            final int value) {
        Preconditions.checkNotNull(resolver, "resolver");
        Preconditions.checkNotNull(key, "key");
        // An empty string passes checkNotNull, so it is checked separately and reported through
        // Preconditions2.fail.
        if (TextUtils.isEmpty(key)) {
            Preconditions2.fail("Settings.Secure key cannot be empty");
        }

        return Settings.Secure.putInt(resolver, key, value);
    }

    public static boolean put(final @Nonnull ContentResolver resolver, final @Nonnull String key,
            final boolean value) {
        Preconditions.checkNotNull(resolver, "resolver");
        Preconditions.checkNotNull(key, "key");
        if (TextUtils.isEmpty(key)) {
            Preconditions2.fail("Settings.Secure key cannot be empty");
        }

        return Settings.Secure.putInt(resolver, key, value ? 1 : 0);
    }
}
