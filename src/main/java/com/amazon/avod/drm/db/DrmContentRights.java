package com.amazon.avod.drm.db;

import com.amazon.avod.drm.db.DrmStoredRights.LicenseType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * A simple class encapsulating the rights elements for DRM content.
 * <p>
 * An instance of this class is immutable and can be safely passed around from one thread to
 * another, or retained as an object of any indefinite lifetime.
 *
 * @deprecated  Should be deleted at the earliest opportunity as it uses a deprecated concept.
 */
@Deprecated
public class DrmContentRights {

    /**
     * For parameters expressed as a long integer value, -1L is used to indicate that the parameter
     * is meaningless for this content.
     */
    public static final long MEANINGLESS = -1L;

    /**
     * Required argument must never be {@code null}.
     */
    private final LicenseType mLicenseType;

    /**
     * Valid numeric values, or the value MEANINGLESS indicating the parameter is not meaningful
     * for a given content.
     */
    private final long mExpiryTimeInSeconds;

    /**
     * Valid numeric values, or the value MEANINGLESS indicating the parameter is not meaningful
     * for a given content.
     */
    private final long mViewingHours;

    /**
     * Create a new {@code DrmContentRights} with the given data elements.  If the required
     * argument is {@code null}, a NullPointerException will be thrown.
     *
     * @param licenseType  Content license type.  Required, must never be {@code null}.
     * @param expiryTimeInSeconds  Content expiry date in UTC seconds since the epoch.  Optional;
     * only meaningful for certain types of licenses.  Use the value MEANINGLESS to indicate the
     * parameter is not relevant for this particular content.
     * @param viewingHours  Content viewing period in hours, measured from first playback.
     * Optional; only meaningful for certain types of licenses.  Use the value MEANINGLESS to
     * indicate the parameter is not relevant for this particular content.
     */
    @VisibleForTesting
    DrmContentRights(final LicenseType licenseType, final long expiryTimeInSeconds,
            final long viewingHours) {

        // Also rejects a null result from LicenseType.fromString() in the String constructor.
        Preconditions.checkNotNull(licenseType, "Bad DRM content rights [%s]: null license type field", this);

        mLicenseType = licenseType;
        mExpiryTimeInSeconds = expiryTimeInSeconds;
        mViewingHours = viewingHours;
    }

    /**
     * Create a new {@code DrmContentRights} with the given data elements.
     *
     * @param licenseType  License type token.  Required, must never be {@code null}.
     * @param expiryTimeInSeconds  Content expiry date in UTC seconds since the epoch.  Optional;
     * only meaningful for certain types of licenses.  Use the value MEANINGLESS to indicate the
     * parameter is not relevant for this particular content.
     * @param viewingHours  Content viewing period in hours, measured from first playback.
     * Optional; only meaningful for certain types of licenses.  Use the value MEANINGLESS to
     * indicate the parameter is not relevant for this particular content.
     */
    public DrmContentRights(@Nonnull final String licenseType, final long expiryTimeInSeconds,
            final long viewingHours) {

        // Conversion happens before the delegated null check, so an unrecognised type that maps to
        // null fails with a NullPointerException.
        this(LicenseType.fromString(licenseType), expiryTimeInSeconds, viewingHours);
    }

    @Override
    public boolean equals(final Object that) {
        if (this == that) {
            return true;
        } else if (that == null || this.getClass() != that.getClass()) {
            return false;
        }
        final DrmContentRights rhs = (DrmContentRights) that;
        // Objects.equal boxes the longs and compares values, so two MEANINGLESS fields compare
        // equal.
        return Objects.equal(mLicenseType, rhs.mLicenseType)
               && Objects.equal(mExpiryTimeInSeconds, rhs.mExpiryTimeInSeconds)
               && Objects.equal(mViewingHours, rhs.mViewingHours);
    }

    /**
     * @return  Content expiry time in UTC seconds since the epoch.  The value MEANINGLESS will
     * be returned for content for which the parameter is not relevant.
     */
    public long getExpiryTimeInSeconds() {
        return mExpiryTimeInSeconds;
    }

    /**
     * @return  The current content license type.  Never {@code null}.
     */
    public LicenseType getLicenseType() {
        return mLicenseType;
    }

    /**
     * @return  Content maximum viewing period from first playback in hours.  The value MEANINGLESS
     * will be returned for content for which the parameter is not relevant.
     */
    public long getViewingHours() {
        return mViewingHours;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mLicenseType, mExpiryTimeInSeconds, mViewingHours);
    }

    /**
     * @return  A new {@code DrmStoredRights} instance based on the current DRM content rights.
     */
    public DrmStoredRights toDrmStoredRights() {

        // MEANINGLESS values are passed through unchanged, not translated.
        return new DrmStoredRights(mLicenseType, mExpiryTimeInSeconds, mViewingHours);
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();

        builder.append("type '").append(mLicenseType).append("'");
        // Only exactly -1 is the sentinel. Any other value, including other negatives, is
        // formatted as a date.
        if (mExpiryTimeInSeconds != MEANINGLESS) {
            // A new SimpleDateFormat is made per call because the class is not thread-safe, and
            // instances are shared across threads. The output uses the JVM default time zone.
            final SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd 'at' hh:mm z", Locale.US);
            // Converts seconds to milliseconds in long arithmetic: 1,500,000,000 s becomes
            // 1,500,000,000,000 ms.
            builder.append(": valid until ").append(format.format(new Date(mExpiryTimeInSeconds * 1000L)));
        }
        if (mViewingHours != MEANINGLESS) {
            // Hours are printed as stored, with no conversion.
            builder.append(": viewable for ").append(mViewingHours).append(" hours");
        }
        return builder.toString();
    }
}
