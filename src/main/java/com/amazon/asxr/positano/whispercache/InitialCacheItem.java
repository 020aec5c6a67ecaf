/*
 * Immutable value holding what is needed to request playback resources for one title: its id, URL
 * type, optional start timecode, user and optional profile. The constructor rejects null for every
 * argument, so the getters never return null, and a missing timecode or profile is an absent
 * Optional. PlaybackResourceFetcher reads these fields to build a playback cache request and then
 * a WhisperCacheItem.
 */
package com.amazon.asxr.positano.whispercache;

import com.amazon.avod.core.constants.UrlType;
import com.amazon.avod.identity.User;
import com.amazon.avod.profile.model.ProfileModel;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class InitialCacheItem {
    private final String mTitleId;
    private final UrlType mUrlType;
    private final Optional<Long> mTimecode;
    private final User mUser;
    private final Optional<ProfileModel> mProfile;

    public InitialCacheItem(@Nonnull final String asin, @Nonnull final UrlType urlType,
                            @Nonnull final Optional<Long> timecode,
                            @Nonnull final User user,
                            @Nonnull final Optional<ProfileModel> profile) {
        // The asin argument is stored as the title id, and a null fails with a
        // NullPointerException whose message is titleId.
        mTitleId = Preconditions.checkNotNull(asin, "titleId");
        mUrlType = Preconditions.checkNotNull(urlType, "urlType");
        mTimecode = Preconditions.checkNotNull(timecode, "timecode");
        mUser = Preconditions.checkNotNull(user, "user");
        mProfile = Preconditions.checkNotNull(profile, "profile");
    }

    @Nonnull
    public Optional<ProfileModel> getProfile() {
        return mProfile;
    }

    @Nonnull
    public Optional<Long> getTimecode() {
        return mTimecode;
    }

    @Nonnull
    public String getTitleId() {
        return mTitleId;
    }

    @Nonnull
    public UrlType getUrlType() {
        return mUrlType;
    }

    @Nonnull
    public User getUser() {
        return mUser;
    }
}
