/*
 * Key and parameters for one playback resources lookup: a title, a video material type, an
 * optional audio track and a playback token, plus the priority held by its superclass. Equality
 * and hashing use only the title and material type, so requests that differ in priority, audio
 * track or token map to the same cache entry. The cache name and the metric prefix both come from
 * the title alone. Every constructor chains into the five-argument one, and CRITICAL is the
 * default priority.
 */
package com.amazon.avod.media.service.cache;

import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.cache.PrioritizedRequest;
import com.amazon.avod.http.RequestPriority;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PlayerResourcesCacheRequest extends PrioritizedRequest {
    private final String mTitleId;
    private final VideoMaterialType mVideoMaterialType;
    @Nullable
    private final String mAudioTrackId;
    @Nullable
    private final String mPlaybackToken;

    public PlayerResourcesCacheRequest(@Nonnull final String titleId, @Nonnull final VideoMaterialType videoMaterialType,
            @Nonnull final String playbackToken) {
        // The cast is needed because a bare null would match both the audio-track overload and the
        // RequestPriority overload; with it, this request gets CRITICAL priority and no audio
        // track.
        this(titleId, videoMaterialType, (String)null, playbackToken);
    }

    public PlayerResourcesCacheRequest(@Nonnull final String titleId, @Nonnull final VideoMaterialType videoMaterialType,
            @Nullable final String audioTrackId, @Nonnull final String playbackToken) {
        this(titleId, videoMaterialType, RequestPriority.CRITICAL, audioTrackId, playbackToken);
    }

    public PlayerResourcesCacheRequest(@Nonnull final String titleId, @Nonnull final VideoMaterialType videoMaterialType,
            @Nonnull final RequestPriority requestPriority, @Nonnull final String playbackToken) {
        this(titleId, videoMaterialType, requestPriority, null, playbackToken);
    }

    public PlayerResourcesCacheRequest(@Nonnull final String titleId, @Nonnull final VideoMaterialType videoMaterialType,
                                       @Nonnull final RequestPriority requestPriority, @Nullable String mAudioTrackId,
                                       @Nonnull final String playbackToken) {
        // Priority, title and material type must be non-null and fail here with a
        // NullPointerException; the audio track may be null, and the playback token is stored as
        // given.
        super(Preconditions.checkNotNull(requestPriority, "requestPriority"));
        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        mVideoMaterialType = Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
        // The parameter shadows the field, so this. is required to assign the field.
        this.mAudioTrackId = mAudioTrackId;
        this.mPlaybackToken = playbackToken;
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof PlayerResourcesCacheRequest)) {
            return false;
        }
        PlayerResourcesCacheRequest otherRequest = (PlayerResourcesCacheRequest) other;
        // Only title and material type are compared, matching hashCode below; a request recreated
        // with another priority, or carrying another audio track or token, is equal to this one.
        return getTitleId().equals(otherRequest.getTitleId())
            && getVideoMaterialType().equals(otherRequest.getVideoMaterialType());
    }

    @Nullable
    public String getAudioTrackId() {
        return mAudioTrackId;
    }

    @Override
    public String getCacheName() {
        // For title abc this gives PlayerResourcesItemCache:abc, the same string getMetricPrefix
        // returns and the name PlayerResourcesItemCache gives its underlying cache.
        return PlayerResourcesItemCache.CACHE_NAME_PREFIX + mTitleId;
    }

    @Override
    public String getMetricPrefix() {
        return PlayerResourcesItemCache.CACHE_NAME_PREFIX + mTitleId;
    }

    public String getPlaybackToken() {
        return mPlaybackToken;
    }

    @Nonnull
    public String getTitleId() {
        return mTitleId;
    }

    @Nonnull
    public VideoMaterialType getVideoMaterialType() {
        return mVideoMaterialType;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getTitleId(), getVideoMaterialType());
    }

    @Nonnull
    @Override
    public PlayerResourcesCacheRequest recreateWithPriority(@Nonnull final RequestPriority priority) {
        Preconditions.checkNotNull(priority, "requestPriority");
        // All fields but the priority are copied, so the result equals this request under equals
        // and hashCode.
        return new PlayerResourcesCacheRequest(mTitleId, mVideoMaterialType, priority, mAudioTrackId, mPlaybackToken);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("titleId", mTitleId)
                .add("videoMaterialType", mVideoMaterialType)
                .add("mAudioTrackId", mAudioTrackId)
                .add("mPlaybackToken", mPlaybackToken)
                .toString();
    }
}
