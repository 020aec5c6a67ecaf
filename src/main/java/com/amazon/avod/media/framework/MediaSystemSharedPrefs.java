package com.amazon.avod.media.framework;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Provides a single instance of the SharedPreferences object, so we don't need
 * to pass it around throughout our entire codebase.
 */
@ThreadSafe
public class MediaSystemSharedPrefs {
    /**
     * This is the public string that can be placed into the value of an InternalPreference to indicate that a CDM is
     * not operational and should not be played on.
     */
    public static final String RENDERER_SCHEME_STATUS_BLACKLISTED = "BLACKLISTED";

    /**
     * This is the public string that can be placed into the value of an InternalPreference to indicate that a CDM is
     * operational and can play.
     */
    public static final String RENDERER_SCHEME_STATUS_OPERATIONAL = "OPERATIONAL";

    /**
     * This is the preferences file name. Changing it makes previously stored values unreachable.
     */
    public static final String MEDIA_SYSTEM_PREFS_NAME = "MediaSystemSharedPrefs";

    /**
     * Null until initialize(). Until then, readFromPrefs() and writeToPrefs() throw
     * IllegalStateException.
     */
    private SharedPreferences mSharedPreferences;

    private MediaSystemSharedPrefs() {
        // Empty constructor to make this a true singleton.
    }

    @Nonnull
    public static MediaSystemSharedPrefs getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Initialize the shared preferences for this instance.
     *
     * @param context The non-null context to be used.
     */
    public void initialize(@Nonnull final Context context) {
        // initialize() may run again. Passing the same name returns the same preferences file.
        Preconditions.checkNotNull(context, "context");

        mSharedPreferences = Preconditions.checkNotNull(
                context.getSharedPreferences(MEDIA_SYSTEM_PREFS_NAME, Context.MODE_PRIVATE), "sharedPreferences");
    }

    /**
     * Reads a value from the preferences indicating the operational status.
     *
     * @param key The key to obtain a value.
     * @return The value.
     */
    @Nullable
    public String readFromPrefs(@Nonnull final String key) {
        // Locking on this serializes reads with writeToPrefs().
        synchronized (this) {
            // If we're calling this, we should already be initialized.
            Preconditions.checkState(mSharedPreferences != null,
                    "Cannot call readFromPrefs() until initialize() is called.");
            Preconditions.checkNotNull(key, "key");

            // Returns null when the key is absent. A non-string value stored under the key makes
            // SharedPreferences throw ClassCastException.
            return mSharedPreferences.getString(key, null);
        }
    }

    /**
     * Writes a value to the preferences indicating the operational status.
     *
     * @param key The key to which the value will be stored.
     * @param value The value to be stored.
     */
    public void writeToPrefs(@Nonnull final String key, @Nonnull final String value) {
        synchronized (this) {
            // If we're calling this, we should already be initialized.
            Preconditions.checkState(mSharedPreferences != null,
                    "Cannot call writeToPrefs() until initialize() is called.");
            Preconditions.checkNotNull(key, "key");
            Preconditions.checkNotNull(value, "value");

            final SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(key, value);

            // commit() writes to disk synchronously while this lock is held. Its boolean result is
            // ignored, so a failed write goes unreported.
            editor.commit();
        }
    }

    /**
     * Same holder idiom: INSTANCE is created once, on the first getInstance() call.
     */
    static class SingletonHolder {
        private static final MediaSystemSharedPrefs INSTANCE = new MediaSystemSharedPrefs();
    }
}
