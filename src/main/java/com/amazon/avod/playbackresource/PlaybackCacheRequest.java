/*
 * Immutable value object that identifies one playback-resource lookup by title, video material
 * type, user, consumption type and X-Ray playback mode, and serves as the key of the playback item
 * cache. All five fields are null-checked at construction and never change afterwards. equals and
 * hashCode both use exactly these five fields, so two separately built requests with the same
 * values find the same cache entry.
 */
package com.amazon.avod.playbackresource;

import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.identity.User;
import com.amazon.avod.xray.XRayPlaybackMode;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Represents a getPlaybackResources request whose result should be handled by PlaybackItemCache.
 */
public class PlaybackCacheRequest {
    private final String mTitleId;
    private final User mUser;
    private final VideoMaterialType mVideoMaterialType;
    private final ConsumptionType mConsumptionType;
    private final XRayPlaybackMode mXRayPlaybackMode;

    /**
     * @param titleId           {@code titleId}, cannot be {@code null}.
     * @param videoMaterialType The video material type, cannot be {@code null}.
     * @param user              The {@link User} requesting the resources, cannot be {@code null}.
     * @param consumptionType   The consumption type, cannot be {@code null}.
     * @param xrayPlaybackMode  The type of XRay played on this TitleId, cannot be {@code null}.
     */
    public PlaybackCacheRequest(@Nonnull final String titleId,
                     @Nonnull final VideoMaterialType videoMaterialType,
                     @Nonnull final User user,
                     @Nonnull final ConsumptionType consumptionType,
                     @Nonnull final XRayPlaybackMode xrayPlaybackMode) {
        // Each checkNotNull throws a NullPointerException naming the argument, so a request can
        // never be built with a missing field, and that is what lets every getter be marked
        // Nonnull.
        mTitleId = checkNotNull(titleId, "titleId");
        mUser = checkNotNull(user, "user");
        mVideoMaterialType = checkNotNull(videoMaterialType, "videoMaterialType");
        mConsumptionType = checkNotNull(consumptionType, "consumptionType");
        mXRayPlaybackMode = checkNotNull(xrayPlaybackMode, "xrayPlaybackMode");
    }

    @Override
    public boolean equals(final Object object) {
        // instanceof is false for null and for unrelated types, so those return false without
        // attempting the cast; subclasses of this type still pass the check.
        boolean isEqual = object instanceof PlaybackCacheRequest;
        if (isEqual) {
            final PlaybackCacheRequest other = (PlaybackCacheRequest) object;

            // All five fields must match. For example, the same title and user requested as
            // Streaming and under another consumption type are different requests and get separate
            // cache entries.
            isEqual = this.getTitleId().equals(other.getTitleId()) &&
                      this.getVideoMaterialType().equals(other.getVideoMaterialType()) &&
                      this.getUser().equals(other.getUser()) &&
                      this.getConsumptionType().equals(other.getConsumptionType()) &&
                      this.getXRayPlaybackMode().equals(other.getXRayPlaybackMode());
        }
        return isEqual;
    }

    @Nonnull
    public ConsumptionType getConsumptionType() {
        return mConsumptionType;
    }

    @Nonnull
    public String getTitleId() {
        return mTitleId;
    }

    @Nonnull
    public User getUser() {
        return mUser;
    }

    @Nonnull
    public VideoMaterialType getVideoMaterialType() {
        return mVideoMaterialType;
    }

    @Nonnull
    public XRayPlaybackMode getXRayPlaybackMode() {
        return mXRayPlaybackMode;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal requests always land in the
        // same hash bucket, which the cache lookup relies on.
        return Objects.hashCode(
                getTitleId(),
                getVideoMaterialType(),
                getUser(),
                getConsumptionType(),
                getXRayPlaybackMode());
    }

    @Override
    public String toString() {
        // The user is left out of this text, and the consumption type and X-Ray mode are shown
        // through their getValue results rather than the objects themselves.
        return MoreObjects.toStringHelper(this)
                .add("titleId", mTitleId)
                .add("videoMaterialType", mVideoMaterialType)
                .add("consumptionType", mConsumptionType.getValue())
                .add("xrayPlaybackMode", mXRayPlaybackMode.getValue())
                .toString();
    }
}
