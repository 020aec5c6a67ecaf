package com.amazon.avod.drm.db;

import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A data class that is a convenience wrapper for various DRM-related interpretations of stored
 * rights such as errors and license state.
 */
public class DrmRecord {
    /** Designator for records representing stored playback rights that have not been refreshed yet. */
    public static final long NO_LICENSE_REFRESH_TIMESTAMP = 0;

    private final DrmScheme mDrmScheme;
    private final RendererSchemeType mRendererSchemeType;
    private final String mOfflineKeyId;
    private final DrmStoredRights mDrmStoredRights;
    private final MediaErrorCode mMediaErrorCode;
    private final long mLastLicenseRefreshSecs;

    private DrmRecord(@Nonnull final DrmScheme drmScheme,
                      @Nonnull final RendererSchemeType rendererSchemeType,
                      @Nullable final String offlineKeyId,
                      @Nonnull final DrmStoredRights drmStoredRights,
                      @Nullable final MediaErrorCode mediaErrorCode,
                      @Nonnegative final long lastLicenseRefreshSecs) {
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
        mRendererSchemeType = Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");
        mOfflineKeyId = offlineKeyId;
        mDrmStoredRights = Preconditions.checkNotNull(drmStoredRights, "drmStoredRights");
        mMediaErrorCode = mediaErrorCode;
        // Zero, NO_LICENSE_REFRESH_TIMESTAMP, marks rights never refreshed, and forMissingRights
        // always passes it.
        mLastLicenseRefreshSecs = Preconditions2.checkNonNegativeWeakly(
                lastLicenseRefreshSecs, NO_LICENSE_REFRESH_TIMESTAMP, "lastLicenseRefreshSecs");

        // Enforce invariants on the combinations of data used for a record.
        if (mDrmStoredRights.isMissing()) {
            // Missing rights must always carry an error code; forMissingRights takes a non-null
            // errorCode, which satisfies this.
            Preconditions.checkArgument(mMediaErrorCode != null, "mediaErrorCode is required when license is missing");
        }
        // Key id rules by case: missing rights carry none, MEDIACODEC_MEDIADRM with rights needs
        // one, and any other renderer should carry none. An empty string counts as absent in every
        // branch.
        if (mDrmStoredRights.isMissing()) {
            Preconditions.checkArgument(Strings.isNullOrEmpty(mOfflineKeyId), "offlineKeyId has no meaning when license is missing");
        } else if (mRendererSchemeType == RendererSchemeType.MEDIACODEC_MEDIADRM) {
            // Valid licenses used with MediaDRM require an offline key id.
            Preconditions.checkArgument(!Strings.isNullOrEmpty(mOfflineKeyId), "offlineKeyId cannot be absent with a valid license when using %s", mRendererSchemeType);
        } else {
            // Unlike the other branches, this goes through the weak check from Preconditions2
            // rather than Preconditions.checkArgument.
            Preconditions2.checkArgumentWeakly(Strings.isNullOrEmpty(mOfflineKeyId), "offlineKeyId not usable with %s", mRendererSchemeType);
        }
    }

    /**
     * @return A newly allocated record describing the lack of offline-playback or streaming rights,
     *   i.e. an "error code".
     */
    @Nonnull
    public static DrmRecord forMissingRights(@Nonnull final DrmScheme drmScheme,
                                             @Nonnull final RendererSchemeType rendererSchemeType,
                                             @Nonnull final MediaErrorCode errorCode) {
        return new DrmRecord(drmScheme, rendererSchemeType, null,
                DrmStoredRights.newMissingLicense(), errorCode, NO_LICENSE_REFRESH_TIMESTAMP);
    }

    /**
     * @return A newly allocated record for given rights, checked for expiry
     */
    @Nonnull
    public static DrmRecord forRightsWithExpiryCheck(@Nonnull final DrmScheme drmScheme,
                                                     @Nonnull final RendererSchemeType rendererSchemeType,
                                                     @Nullable final String offlineKeyId,
                                                     @Nonnull final DrmStoredRights drmStoredRights,
                                                     @Nonnegative final long lastLicenseRefreshSecs) {
        // Expiry is judged once, against the clock at creation, and the record keeps
        // LICENSE_EXPIRED or null afterwards even as time passes. Missing rights are never
        // expirable, so they get a null error here and the constructor then rejects them;
        // forMissingRights is the way to build those.
        final MediaErrorCode errorCode =
                drmStoredRights.isExpired() ? DrmErrorCode.LICENSE_EXPIRED : null;
        return new DrmRecord(drmScheme, rendererSchemeType, offlineKeyId,
                drmStoredRights, errorCode, lastLicenseRefreshSecs);
    }

    /**
     * Populates a new record with persisted state.
     */
    @Nonnull
    public static DrmRecord fromPersistedData(
            @Nonnull final DrmScheme drmScheme,
            @Nonnull final RendererSchemeType rendererSchemeType,
            @Nullable final String offlineKeyId,
            @Nonnull final DrmStoredRights drmStoredRights,
            @Nullable final MediaErrorCode mediaErrorCode,
            @Nonnegative final long lastLicenseRefreshSecs) {
        // Persisted values get the same invariant checks as newly built ones, so a stored
        // combination that breaks them can throw here.
        return new DrmRecord(drmScheme, rendererSchemeType, offlineKeyId, drmStoredRights,
                mediaErrorCode, lastLicenseRefreshSecs);
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        DrmRecord that = (DrmRecord) object;
        // mLastLicenseRefreshSecs is left out, so two records that differ only in refresh time are
        // equal; hashCode uses the same five fields and has to stay in step with this.
        return Objects.equal(mDrmScheme, that.mDrmScheme) &&
                Objects.equal(mRendererSchemeType, that.mRendererSchemeType) &&
                Objects.equal(mOfflineKeyId, that.mOfflineKeyId) &&
                Objects.equal(mDrmStoredRights, that.mDrmStoredRights) &&
                Objects.equal(mMediaErrorCode, that.mMediaErrorCode);
    }

    /**
     * @return The DRM scheme of this record.
     */
    @Nonnull
    public DrmScheme getDrmScheme() {
        return mDrmScheme;
    }

    /**
     * @return The type and duration of rights if any, present for any record.
     */
    @Nonnull
    public DrmStoredRights getDrmStoredRights() {
        return mDrmStoredRights;
    }

    /**
     * @return The error code, if any.
     */
    @Nullable
    public MediaErrorCode getErrorCode() {
        return mMediaErrorCode;
    }

    /**
     * @return Time of the last license refresh in seconds.
     */
    @Nonnegative
    public long getLastLicenseRefreshSecs() {
        return mLastLicenseRefreshSecs;
    }

    /**
     * @return The reference identifier/token for DRM keys, if any.
     */
    @Nullable
    public String getOfflineKeyId() {
        return mOfflineKeyId;
    }

    /**
     * @return The type of renderer scheme of this record.
     */
    @Nonnull
    public RendererSchemeType getRendererSchemeType() {
        return mRendererSchemeType;
    }

    @Override
    public int hashCode() {
        // Same fields as equals, leaving out the refresh time.
        return Objects.hashCode(mDrmScheme, mRendererSchemeType, mOfflineKeyId, mDrmStoredRights, mMediaErrorCode);
    }

    /**
     * For QOS Note.
     */
    @Nonnull
    public String toQosNote() {
        // Null values are dropped, so a record without an error shows no error field; the key id
        // goes through DLog.maskString rather than being written as is.
        return MoreObjects.toStringHelper("")
                .omitNullValues()
                .add("scheme", mDrmScheme + "/" + mRendererSchemeType)
                .add("keyId", DLog.maskString(mOfflineKeyId))
                .add("error", mMediaErrorCode)
                .addValue(mDrmStoredRights.toQosNote())
                .toString();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper("")
                .omitNullValues()
                .add("drmScheme", mDrmScheme)
                .add("rendererScheme", mRendererSchemeType)
                .add("offlineKeyId", DLog.maskString(mOfflineKeyId))
                .add("error", mMediaErrorCode)
                .add("drmRights", mDrmStoredRights)
                .toString();
    }
}
