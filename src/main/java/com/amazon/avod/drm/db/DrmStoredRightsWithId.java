package com.amazon.avod.drm.db;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The rights of an acquired license together with the key id the license is stored under.
 */
public class DrmStoredRightsWithId {
    private final DrmStoredRights mDrmStoredRights;
    private final String mOfflineKeyId;

    public DrmStoredRightsWithId(@Nonnull final DrmStoredRights drmStoredRights, @Nullable final String offlineKeyId) {
        mDrmStoredRights = Preconditions.checkNotNull(drmStoredRights, "drmStoredRights");
        mOfflineKeyId = offlineKeyId;
    }

    @Nonnull
    public DrmStoredRights getDrmStoredRights() {
        return mDrmStoredRights;
    }

    /**
     * @return the key id of an offline license, null when the framework needs none.
     */
    @Nullable
    public String getOfflineKeyId() {
        return mOfflineKeyId;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("rights", mDrmStoredRights)
                .add("offlineKeyId", mOfflineKeyId)
                .toString();
    }
}
