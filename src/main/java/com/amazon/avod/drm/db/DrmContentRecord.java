package com.amazon.avod.drm.db;

import com.amazon.avod.drm.playready.PlayReadyHeader;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A simple class encapsulating the data elements of a DRM content record.
 * <p>
 * An instance of this class is immutable and can be safely passed around from one thread to
 * another, or retained as an object of any indefinite lifetime.
 *
 * @deprecated  Should be deleted at the earliest opportunity as it uses a deprecated concept.
 */
@Deprecated
public class DrmContentRecord {

    /**
     * Required arguments must never be {@code null}.
     */
    private final String mAsin;

    /**
     * Required arguments must never be {@code null}.
     */
    private final String mDrmAssetId;

    /**
     * Required arguments must never be {@code null}.
     */
    private final DrmContentRights mRights;

    /**
     * Create a new {@code DrmContentRecord} with the given data elements.  If any required
     * argument is {@code null}, a NullPointerException will be thrown.
     *
     * @param asin  DRM content ASIN.  Required, must never be {@code null}.
     * @param drmAssetId  DRM asset ID.  Required, must never be {@code null}.
     * @param rights  Initial content rights.  Required, must never be {@code null}.
     */
    public DrmContentRecord(@Nonnull final String asin, @Nonnull final String drmAssetId,
            @Nonnull final DrmContentRights rights) {

        // All checks run before any field is assigned, so a null argument fails construction
        // before any field is set.
        Preconditions.checkNotNull(asin, "Bad DRM content record: null ASIN field");
        Preconditions.checkNotNull(drmAssetId, "Bad DRM content record: null DRM asset ID field");
        Preconditions.checkNotNull(rights, "Bad DRM content record: null content rights field");

        mAsin = asin;
        mDrmAssetId = drmAssetId;
        mRights = rights;
    }

    /**
     * Create a new {@code DrmContentRecord} with the given data elements.  If any required
     * argument is {@code null}, an exception will be thrown.
     *
     * @param asin  DRM content ASIN.  Required, must never be {@code null}.
     * @param drmAssetId  DRM asset ID.  Required, must never be {@code null}.
     * @param licenseType  Content license type.  Required, must never be {@code null}.
     * @param expiryTimeInSeconds  Content expiry date in UTC seconds since the epoch.  Optional,
     * only meaningful for certain types of licenses.
     * @param viewingPeriodHours  Content viewing period in hours, measured from first playback.
     * Optional, only meaningful for certain types of licenses.
     */
    public DrmContentRecord(@Nonnull final String asin, @Nonnull final String drmAssetId,
            @Nonnull final String licenseType, final long expiryTimeInSeconds,
            final long viewingPeriodHours) {

        // The license type string is converted by the DrmContentRights public constructor.
        this(asin, drmAssetId, new DrmContentRights(licenseType, expiryTimeInSeconds, viewingPeriodHours));
    }

    @Override
    public boolean equals(final Object that) {
        // Compares exact classes, so an instance never equals an instance of a subclass.
        if (this == that) {
            return true;
        } else if (that == null || this.getClass() != that.getClass()) {
            return false;
        }
        final DrmContentRecord rhs = (DrmContentRecord) that;
        return Objects.equal(mAsin, rhs.mAsin)
                && Objects.equal(mDrmAssetId, rhs.mDrmAssetId)
                && Objects.equal(mRights, rhs.mRights);
    }

    /**
     * @return  The DRM content ASIN for this content record.  Never {@code null}.
     */
    public String getAsin() {
        return mAsin;
    }

    /**
     * @return  The DRM asset ID for this content record.  Never {@code null}.
     */
    public String getDrmAssetId() {
        return mDrmAssetId;
    }

    /**
     * @return  The current content rights for this content record.  Never {@code null}.
     */
    public DrmContentRights getRights() {
        return mRights;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals(), keeping equal records' hash codes equal.
        return Objects.hashCode(mAsin, mDrmAssetId, mRights);
    }

    @Override
    public String toString() {
        // Parses the asset ID as a base64 PlayReady header to print its key ID. The ASIN is
        // printed unmasked.
        return "ASIN " + mAsin
           + ": KID " + PlayReadyHeader.fromBase64(mDrmAssetId).getKeyIDAsString()
           + ": " + (mRights != null ? mRights.toString() : "no rights specified");
    }
}
