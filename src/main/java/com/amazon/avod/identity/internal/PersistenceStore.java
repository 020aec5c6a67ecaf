/*
 * Stores a small set of identity strings in a private SharedPreferences file and reads them back
 * as an optional IdentityPersistenceData. initialize must run first: it opens the preferences
 * under the latch, and both public load and save check that latch before touching
 * mPreferencesEditor. A save puts every field into one editor and commits once, stopping at the
 * first failed step. Reads and writes catch exceptions per key and log them, turning a failure
 * into null or false. Null fields are written as empty strings, and the data class turns empty
 * strings back into null.
 */
package com.amazon.avod.identity.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.avod.core.InitializationException;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides persistent storage for internal identity data.
 */
public class PersistenceStore {
    /**
     * Each field is stored under its own key; renaming a key leaves values saved under the old
     * name unread.
     */
    private static final String KEY_AV_MARKETPLACE = "current_pfm_id";
    private static final String KEY_DIRECTED_ID = "current_directed_id";
    private static final String KEY_PROFILE_ID = "current_profile_id";
    private static final String KEY_CURRENT_COUNTRY = "current_country";
    private static final String KEY_VCR = "vcr";

    private static final String IDENTITY_PREFERENCES = "IdentityPreferences";

    private final InitializationLatch mInitializationLatch = new InitializationLatch("PersistenceStore");
    private SharedPreferences mPreferencesEditor;

    @Nonnull
    private static Optional<IdentityPersistenceData> loadLastKnownIdentityData(@Nonnull final SharedPreferences prefs) {
        final String avMarketplace = safeReadString(prefs, KEY_AV_MARKETPLACE);
        final String directedId = safeReadString(prefs, KEY_DIRECTED_ID);
        final String profileId = safeReadString(prefs, KEY_PROFILE_ID);
        final String currentCountry = safeReadString(prefs, KEY_CURRENT_COUNTRY);
        final String vcr = safeReadString(prefs, KEY_VCR);

        final Optional<IdentityPersistenceData> retVal;
        // Only these two keys decide presence. After saving data whose marketplace and directed ID
        // are both null, each key holds "", which is not null, so a present value comes back with
        // those fields null again via emptyToNull.
        if (avMarketplace == null && directedId == null) {
            retVal = Optional.absent();
        } else {
            retVal = Optional.of(new IdentityPersistenceData(avMarketplace, directedId, profileId, currentCountry, vcr));
        }

        DLog.logf("Last known value: %s", retVal);
        return retVal;
    }

    @Nullable
    private static String safeReadString(@Nonnull final SharedPreferences prefs, @Nonnull final String key) {
        try {
            // The null default makes a missing key read as null. The catch path also returns null,
            // so callers cannot tell a missing key from a failed read.
            return prefs.getString(key, null);
        } catch (final Exception ex) {
            DLog.exceptionf(ex, "%s caught in %s while reading storage for key=[%s].", ex.getClass().getSimpleName(), PersistenceStore.class.getSimpleName(), key);
        }

        return null;
    }

    /**
     * True only means the value was placed in the editor; nothing reaches storage until the caller
     * commits.
     */
    private static boolean safeWriteString(@Nonnull final SharedPreferences.Editor editor, @Nonnull final String key, @Nullable final String value) {
        try {
            // Null values are stored as empty strings.
            editor.putString(key, Strings.nullToEmpty(value));
            return true;
        } catch (final Exception ex) {
            DLog.exceptionf(ex, "%s caught in %s while writing storage for key=[%s].", ex.getClass().getSimpleName(), PersistenceStore.class.getSimpleName(), key);
        }

        return false;
    }

    public void initialize(@Nonnull final Context context) throws InitializationException {
        // The latch gets a 30 ms budget for opening the preferences file.
        mInitializationLatch.start(30, TimeUnit.MILLISECONDS);

        try {
            mPreferencesEditor = context.getSharedPreferences(IDENTITY_PREFERENCES, Context.MODE_PRIVATE);
        } finally {
            // The latch is completed even if getSharedPreferences throws; that exception still
            // propagates to the caller.
            mInitializationLatch.complete();
        }
    }

    /**
     * @return The last known identity data, if any. Absent when neither a marketplace nor a directed ID is stored.
     */
    @Nonnull
    public Optional<IdentityPersistenceData> loadLastKnownIdentityData() {
        // This fails when initialize has not run, since mPreferencesEditor would still be unset.
        mInitializationLatch.checkInitialized();
        return loadLastKnownIdentityData(mPreferencesEditor);
    }

    /**
     * Persists the identity data of the user.
     *
     * @param newData See {@link IdentityPersistenceData} for restrictions on field nullability.
     * @return True if the data was persisted successfully, false otherwise.
     */
    public boolean saveIdentityData(@Nonnull final IdentityPersistenceData newData) {
        Preconditions.checkNotNull(newData, "newData");

        mInitializationLatch.checkInitialized();

        final SharedPreferences.Editor editor = mPreferencesEditor.edit();
        // Because && short-circuits, the first put that fails skips the remaining puts and the
        // commit, so none of the new values are stored. commit writes synchronously, and its
        // result becomes the return value.
        final boolean retVal = safeWriteString(editor, KEY_AV_MARKETPLACE, newData.getAvMarketplace())
                && safeWriteString(editor, KEY_DIRECTED_ID, newData.getDirectedId())
                && safeWriteString(editor, KEY_PROFILE_ID, newData.getProfileId())
                && safeWriteString(editor, KEY_CURRENT_COUNTRY, newData.getCurrentCountry())
                && safeWriteString(editor, KEY_VCR, newData.getVideoCountryOfRecord())
                && editor.commit();

        DLog.logf(retVal ? "Successfully saved new value: %s" : "Failed to save new value: %s", newData);
        return retVal;
    }

    /**
     * Container for identity data needing persistence.
     */
    public static class IdentityPersistenceData {
        private final String mAvMarketplace;
        private final String mDirectedId;
        private final String mProfileId;
        private final String mCurrentCountry;
        private final String mVCR;

        /**
         * @param avMarketplace   Optional; null if unknown
         * @param directedId      Optional; null if unknown
         * @param profileId       Optional; null if unknown
         * @param currentCountry  Optional; null if unknown
         * @param videoCor        Optional; null if unknown
         */
        public IdentityPersistenceData(@Nullable final String avMarketplace, @Nullable final String directedId, @Nullable final String profileId,
                                       @Nullable final String currentCountry, @Nullable final String videoCor) {
            // Normalizing "" to null makes an empty string and null mean the same unknown value,
            // which matches how saves write null as "".
            mAvMarketplace = Strings.emptyToNull(avMarketplace);
            mDirectedId = Strings.emptyToNull(directedId);
            mProfileId = Strings.emptyToNull(profileId);
            mCurrentCountry = Strings.emptyToNull(currentCountry);
            mVCR = Strings.emptyToNull(videoCor);
        }

        @Nullable
        public String getAvMarketplace() {
            return mAvMarketplace;
        }

        @Nullable
        public String getCurrentCountry() {
            return mCurrentCountry;
        }

        @Nullable
        public String getDirectedId() {
            return mDirectedId;
        }

        @Nullable
        public String getProfileId() {
            return mProfileId;
        }

        @Nullable
        public String getVideoCountryOfRecord() {
            return mVCR;
        }

        @Override
        public String toString() {
            // The directed ID and profile ID are masked because load and save both write this
            // string to the log.
            return MoreObjects.toStringHelper(getClass().getSimpleName())
                    .add("userId", DLog.maskString(mDirectedId))
                    .add("profileId", DLog.maskString(mProfileId))
                    .add("marketplace", mAvMarketplace)
                    .add("currentCountry", mCurrentCountry)
                    .add("vcr", mVCR)
                    .toString();
        }
    }
}
