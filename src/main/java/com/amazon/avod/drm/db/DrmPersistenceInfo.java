package com.amazon.avod.drm.db;

import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Immutable holder for one title's DRM persistence data. Title, owner and asset ID are non-empty;
 * the playback token may be null.
 */
public class DrmPersistenceInfo {

    @Nonnull
    private final String mAsin;
    @Nonnull
    private final String mOwnerId;
    @Nonnull
    private final Optional<Boolean> mIsDash;
    @Nonnull
    private final String mDrmAssetId;
    @Nonnull
    private final Optional<DrmRecord> mDrmRecord;
    @Nullable
    private final String mPlaybackToken;

    /**
     * Create a new {@code DrmPersistenceInfo} with the given data elements.  If any required
     * argument is {@code null} or empty, an exception will be thrown.
     *
     * @param asin  DRM content ASIN.  Required, must never be {@code null}.
     * @param drmAssetId  DRM asset ID.  Required, must never be {@code null}.
     * @param drmRecord  the loaded rights for that Asset ID.
     */
    public DrmPersistenceInfo(@Nonnull final String asin, @Nonnull final String ownerId,
                              @Nonnull final Optional<Boolean> isDash, @Nonnull final String drmAssetId,
                              @Nonnull final Optional<DrmRecord> drmRecord, @Nullable final String playbackToken) {
        // Null or empty strings raise IllegalArgumentException, not NullPointerException.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(asin), "null or empty asin");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(drmAssetId), "null or empty drmAssetId");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(ownerId), "null or empty ownerId");

        mAsin = asin;
        mOwnerId = ownerId;
        mDrmAssetId = drmAssetId;
        // The Optionals must be non-null; absence is expressed with Optional.absent().
        mIsDash = Preconditions.checkNotNull(isDash, "isDash");
        mDrmRecord = Preconditions.checkNotNull(drmRecord, "drmRecord");
        // The playback token is not checked, so null or empty is accepted.
        mPlaybackToken = playbackToken;
    }

    /**
     * @return  The DRM content ASIN for this content record.  Never {@code null}.
     */
    @Nonnull
    public String getAsin() {
        return mAsin;
    }

    /**
     * @return  The DRM asset ID for this content record.  Never {@code null}.
     */
    @Nonnull
    public String getDrmAssetId() {
        return mDrmAssetId;
    }

    /**
     * @return  The current content rights for this content record.  Never {@code null}.
     */
    @Nonnull
    public Optional<DrmRecord> getDrmRecord() {
        return mDrmRecord;
    }

    /**
     * @return  The DRM owner ID for this content record.  Never {@code null}.
     */
    @Nonnull
    public String getOwnerId() {
        return mOwnerId;
    }

    /**
     * @return The playback token associated with this content, if it exists. May be {@code null}.
     */
    @Nullable
    public String getPlaybackToken() {
        return mPlaybackToken;
    }

    @Nonnull
    public Optional<Boolean> isDash() {
        return mIsDash;
    }

    @Override
    public String toString() {
        // Owner and asset ID are masked; title and playback token are not. omitNullValues() drops
        // an absent isDash, an absent record and a null token.
        return MoreObjects.toStringHelper("")
                .omitNullValues()
                .add("titleId", mAsin)
                .add("owner", DLog.maskString(mOwnerId))
                .add("isDash", mIsDash.orNull())
                .add("assetId", DLog.maskString(mDrmAssetId))
                .add("record", mDrmRecord.orNull())
                .add("playbackToken", mPlaybackToken)
                .toString();
    }
}
