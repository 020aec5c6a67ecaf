package com.amazon.avod.drm.db;

import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Class encapsulating the rights a user has to view a particular piece of DRM protected content
 */
@Immutable
public class DrmStoredRights {
    /**
     * Placeholder for an expiry time or viewing hours that do not apply to a license.
     */
    public static final long MEANINGLESS = -1;

    /**
     * The types of offline playback rights/license governing the use of DRM-protected content.
     */
    public enum LicenseType {
        ETERNAL("eternal"),

        FIXED_PERIOD("fixed_period", "started"),

        EXPIRES_AFTER_FIRST_USE("expires_after_first_use", "unstarted"),

        MISSING("missing");

        /**
         * mNameInDB is the persisted string that fromString maps back, so renaming one makes
         * existing stored rows read back as MISSING. toQosNote prints mNameShort instead.
         */
        private final String mNameInDB;
        private final String mNameShort;

        LicenseType(final String name) {
            this(name, name);
        }

        LicenseType(final String nameInDb, final String nameShort) {
            mNameInDB = nameInDb;
            mNameShort = nameShort;
        }

        @Nonnull
        public static LicenseType fromString(@Nullable final String licenseTypeString) {
            // A null or unrecognised string yields MISSING with a log line instead of an
            // exception; ImmutableMap.get returns null for a null key.
            LicenseType licenseType = NAME_MAP.get(licenseTypeString);
            if (licenseType == null) {
                DLog.logf("Unknown licenseType, LicenseType for licenseTypeString %s not found in map. returning MISSING license",
                        licenseTypeString);
                licenseType = MISSING;
            }
            return licenseType;
        }

        /**
         * ImmutableMap.Builder.build throws on duplicate keys, so each DB name must be distinct or
         * initialization of this enum fails.
         */
        private static final ImmutableMap<String, LicenseType> NAME_MAP = new ImmutableMap.Builder<String, LicenseType>()
                        .put(LicenseType.ETERNAL.mNameInDB, LicenseType.ETERNAL)
                        .put(LicenseType.FIXED_PERIOD.mNameInDB, LicenseType.FIXED_PERIOD)
                        .put(LicenseType.EXPIRES_AFTER_FIRST_USE.mNameInDB, LicenseType.EXPIRES_AFTER_FIRST_USE)
                        .put(LicenseType.MISSING.mNameInDB, LicenseType.MISSING)
                        .build();

        @Nonnull
        public String getDBName() {
            return mNameInDB;
        }

        @Nonnull
        public String getNameShort() {
            return mNameShort;
        }

        @Override
        public String toString() {
            return getDBName();
        }
    }

    /**
     * Margin in seconds before expiry within which expirable rights count as expiring soon.
     */
    private static final long MIN_VIEWING_PERIOD_SECONDS = 30;

    /**
     * What type of offline playback license are these rights:
     * a Missing, Eternal, Fixed Period, or Expires After First Use license.
     */
    private final LicenseType mLicenseType;

    /**
     * The timestamp on which they expire in seconds since the Epoch. For Eternal rights this is set
     * to {@link #MEANINGLESS}.
     */
    private final long mExpiryTimeInSeconds;

    /**
     * The number of hours for which the content is viewable once started. For other rights types
     * this is {@link #MEANINGLESS}.
     */
    private final long mViewingHours;

    /**
     * Caller beware - this constructor does not verify whether the date represent a reasonable
     * value
     *
     * @param licenseType Whether the rights are for a fixed period or first play
     * or for eternity.
     * @param expiryTimeSeconds If licenseType is "fixedPeriod" or "expireOnStart" then this is the
     * expiry date date, in seconds after epoch. For any other types of
     * license this parameter should be set to {@link #MEANINGLESS}.
     * @param viewingHours The number of hours for which a rental should be viewable, only has meaning
     * for expireOnStart licenseType.
     */
    @VisibleForTesting
    DrmStoredRights(@Nonnull final LicenseType licenseType,
                    final long expiryTimeSeconds,
                    final long viewingHours) {
        Preconditions.checkNotNull(licenseType, "Bad DRM content rights [%s]: null license type field", this);

        // Whatever expiry and viewing hours come in are replaced with MEANINGLESS, so all MISSING
        // rights are equal regardless of the persisted values.
        if (licenseType == LicenseType.MISSING) {
            DLog.logf("Returning Missing license, passed in expiry time %s, passed in viewing hours %s", expiryTimeSeconds, viewingHours);
            mLicenseType = licenseType;
            mExpiryTimeInSeconds = MEANINGLESS;
            mViewingHours = MEANINGLESS;
        } else {
            // Only the exact value -1 means unset; zero or any other negative passes as a real
            // expiry time and is not range-checked.
            final boolean valueSet = expiryTimeSeconds != MEANINGLESS;
            if (licenseType == LicenseType.FIXED_PERIOD) {
                // FIXED_PERIOD needs an expiry and ETERNAL must not have one;
                // EXPIRES_AFTER_FIRST_USE is not checked either way. These checks throw
                // IllegalStateException, not IllegalArgumentException.
                Preconditions.checkState(valueSet, "Bad content rights: '%s' license with no expiry time", licenseType);
            }
            if (licenseType == LicenseType.ETERNAL) {
                Preconditions.checkState(!valueSet, "Bad content rights: '%s' license with expiry time = %ss", licenseType, expiryTimeSeconds);
            }
            // Viewing hours are set exactly for EXPIRES_AFTER_FIRST_USE licenses.
            Preconditions.checkState((viewingHours != MEANINGLESS) == (licenseType == LicenseType.EXPIRES_AFTER_FIRST_USE),
                    "Bad content rights: '%s' license with viewing hours = %s", licenseType, viewingHours);
            mLicenseType = licenseType;
            mExpiryTimeInSeconds = expiryTimeSeconds;
            mViewingHours = viewingHours;
        }
    }

    /**
     * Rebuilds rights from persisted data.
     */
    @Nonnull
    public static DrmStoredRights fromPersistedData(final @Nonnull LicenseType licenseType,
                                                    final long expiryTimeSeconds,
                                                    final long viewingHours) {
        return new DrmStoredRights(licenseType, expiryTimeSeconds, viewingHours);
    }

    /**
     * Rights that never expire.
     */
    @Nonnull
    public static DrmStoredRights newEternalLicense() {
        // Expiry and viewing hours both MEANINGLESS is the only combination ETERNAL accepts.
        return new DrmStoredRights(LicenseType.ETERNAL, MEANINGLESS, MEANINGLESS);
    }

    /**
     * Expiring rights which entitle the user to start viewing before an absolute date and then
     * watch within a certain viewing period.
     * @param expiryTimeSeconds When the rights expire absolutely. (Not a short-term expiry.)
     * @param viewingHours Hours from start of first viewing.
     */
    @Nonnull
    public static DrmStoredRights newExpiresAfterFirstUseLicense(final long expiryTimeSeconds, final long viewingHours) {
        return new DrmStoredRights(LicenseType.EXPIRES_AFTER_FIRST_USE, expiryTimeSeconds, viewingHours);
    }

    /**
     * Rights that entitle the user to start and complete viewing prior to expiry.
     * @param expiryTimeSeconds The expiry time in seconds since the epoch.
     */
    @Nonnull
    public static DrmStoredRights newFixedPeriodLicense(final long expiryTimeSeconds) {
        // Viewing hours must be MEANINGLESS for any type but EXPIRES_AFTER_FIRST_USE, so the value
        // is fixed here.
        return new DrmStoredRights(LicenseType.FIXED_PERIOD, expiryTimeSeconds, MEANINGLESS);
    }

    @Nonnull
    public static DrmStoredRights newMissingLicense() {
        return new DrmStoredRights(LicenseType.MISSING, MEANINGLESS, MEANINGLESS);
    }

    /**
     * For equality and hashing, all fields have equal importance.
     */
    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        DrmStoredRights that = (DrmStoredRights) object;
        return Objects.equal(mLicenseType, that.mLicenseType) &&
                Objects.equal(mExpiryTimeInSeconds, that.mExpiryTimeInSeconds) &&
                Objects.equal(mViewingHours, that.mViewingHours);
    }

    /**
     * Returns the seconds since Jan 1, 1970 for when this license expires.
     */
    public long getExpiryTimeInSeconds() {
        return mExpiryTimeInSeconds;
    }

    /**
     * Returns whether the rights are for a FIXED_PERIOD or for an EXPIRES_AFTER_FIRST_USE, are
     * ETERNAL or are MISSING.
     */
    @Nonnull
    public LicenseType getLicenseType() {
        return mLicenseType;
    }

    /**
     * Returns the number of hours that the user has to watch the content once it has been started
     * for the first time. This is only meaningful for EXPIRES_AFTER_FIRST_USE licenses, in all
     * other cases it returns {@link #MEANINGLESS}.
     */
    public long getViewingHours() {
        return mViewingHours;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mLicenseType, mExpiryTimeInSeconds, mViewingHours);
    }

    /**
     * Only these two types carry an expiry; for ETERNAL and MISSING, isExpired and
     * isExpiredOrExpiringSoon return false without reading the clock.
     */
    public boolean isExpirable() {
        return mLicenseType == LicenseType.FIXED_PERIOD
                || mLicenseType == LicenseType.EXPIRES_AFTER_FIRST_USE;
    }

    /**
     * Returns true if the rights can expire and the expiry time has been reached.
     */
    public boolean isExpired() {
        // Compared in whole seconds, and reaching the expiry second counts: expiry 1000 is expired
        // from now = 1000.
        return isExpirable() && TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) >= mExpiryTimeInSeconds;
    }

    /**
     * Returns true if the rights can expire and expire within the next
     * {@link #MIN_VIEWING_PERIOD_SECONDS} seconds or have already expired.
     */
    public boolean isExpiredOrExpiringSoon() {
        // Moves the cutoff 30 seconds earlier: with expiry 1000 this turns true from now = 970,
        // while isExpired stays false until 1000.
        return isExpirable() && TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
            >= mExpiryTimeInSeconds - MIN_VIEWING_PERIOD_SECONDS;
    }

    public boolean isMissing() {
        return mLicenseType == LicenseType.MISSING;
    }

    /**
     * Returns true iff the rights exist and are sufficiently not expired such that playback
     * should ever be attempted.
     */
    public boolean isPlayable() {
        // Because of the 30 second margin, rights in their last 30 seconds are unplayable even
        // though isExpired is still false. ETERNAL rights are always playable, MISSING never.
        return !isMissing() && !isExpiredOrExpiringSoon();
    }

    /**
     * For QOS note.
     */
    @Nonnull
    public String toQosNote() {
        MoreObjects.ToStringHelper licenseString = MoreObjects.toStringHelper("").addValue(mLicenseType.getNameShort());

        // Seconds are multiplied by 1000L into milliseconds for Date, and the long literal keeps
        // the product in long arithmetic. The formatter uses the default time zone, and creating
        // one per call means no formatter instance is shared between calls.
        if (mExpiryTimeInSeconds != MEANINGLESS) {
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
            licenseString.add("until", sdf.format(new Date(mExpiryTimeInSeconds * 1000L)));
        }
        if (mViewingHours != MEANINGLESS) {
            licenseString.add("viewable", String.format(Locale.US, "%dhrs", mViewingHours));
        }

        return licenseString.toString();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("type '").append(mLicenseType).append("'");
        if (mExpiryTimeInSeconds != MEANINGLESS) {
            // Unlike toQosNote, this uses the 12-hour hh field and appends the zone name.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd 'at' hh:mm z", Locale.US);
            sb.append(": valid until ").append(sdf.format(new Date(mExpiryTimeInSeconds * 1000L)));
        }
        if (mViewingHours != MEANINGLESS) {
            sb.append(": viewable for ").append(mViewingHours).append(" hours");
        }
        return sb.toString();
    }
}
