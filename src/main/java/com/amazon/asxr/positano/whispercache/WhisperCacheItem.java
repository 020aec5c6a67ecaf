package com.amazon.asxr.positano.whispercache;

import com.amazon.avod.core.constants.UrlType;
import com.amazon.avod.identity.User;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.profile.model.ProfileModel;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An item to be cached in the WhisperCacheSystem, together with the user, optional profile,
 * UrlType and timecode of the cache request.
 */
public class WhisperCacheItem
{
    private final String mTitleId;
    private final User mUser;
    private final Optional<ProfileModel> mProfile;
    private final PlaybackResources mPlaybackResources;
    private final UrlType mUrlType;
    private final long mTimecodeMillis;

    /**
     * The profile may be null and is stored as Optional.absent(). Every other reference argument
     * is checked for null and throws NullPointerException.
     */
    public WhisperCacheItem(
            @Nonnull final String titleId,
            @Nonnull final User user,
            @Nullable final ProfileModel profile,
            @Nonnull final PlaybackResources playbackResources,
            @Nonnull final UrlType urlType,
            final long timecodeMillis
    ) {
        // -1 marks an invalid timecode
        Preconditions.checkArgument(timecodeMillis >= 0 || timecodeMillis == -1L,
                "Timecode must be nonnegative or INVALID_TIMECODE");
        // The timecode is checked first, so a value such as -5 throws IllegalArgumentException
        // before any null argument is reported. Only 0 and above, or exactly -1, are accepted.
        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        mUser = Preconditions.checkNotNull(user, "user");
        mProfile = Optional.fromNullable(profile);
        mPlaybackResources = Preconditions.checkNotNull(playbackResources, "playbackResources");
        mUrlType = Preconditions.checkNotNull(urlType, "urlType");
        mTimecodeMillis = timecodeMillis;
    }

    /**
     * @return the PlaybackResources to be cached
     */
    @Nonnull
    public PlaybackResources getPlaybackResources() { return mPlaybackResources; }

    /**
     * @return the profile of this cache request. Optional.absent() if there is no profile to be associated
     */
    @Nonnull
    public Optional<ProfileModel> getProfile() {return mProfile; }

    /**
     * @return a non-negative timecode to be used upon caching,
     * or -1 (INVALID_TIMECODE) if timecode should be disregarded upon caching
     */
    public long getTimecodeMillis() { return mTimecodeMillis; }

    /**
     * @return the titleId of this cache request
     */
    @Nonnull
    public String getTitleId() { return mTitleId; }

    /**
     * @return the UrlType of this cache request
     */
    @Nonnull
    public UrlType getUrlType() { return mUrlType; }

    /**
     * @return the user of this cache request
     */
    @Nonnull
    public User getUser() { return mUser; }

    @Override
    @Nonnull
    public String toString()
    {
        // Only the playback resources and the URL type are printed. Title, user, profile and
        // timecode do not appear in logs.
        return MoreObjects.toStringHelper(WhisperCacheItem.class)
                .add("PlaybackResources", mPlaybackResources)
                .add("Url Type", mUrlType)
                .toString();
    }
}
