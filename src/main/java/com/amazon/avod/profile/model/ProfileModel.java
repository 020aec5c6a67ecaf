/*
 * Immutable description of one profile as parsed from the profile-listing JSON: id, display name,
 * age group, default flag and avatar. Every reference field is required by the constructor, so the
 * getters never return null, and getAvatarId reads through to the nested Avatar instead of storing
 * its own copy. The class defines no equals or hashCode, so sets of these compare by identity;
 * GetProfilesResponseParser therefore checks duplicates by profile id rather than relying on the
 * set.
 */
package com.amazon.avod.profile.model;

import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Model object representing a profile.
 * If expanding on data fetched from this object, be sure also to expand on {@link ProfilesMocking}.
 */
@Immutable
public class ProfileModel implements Serializable {
    private final String mProfileId;
    private final String mName;
    private final ProfileAgeGroup mProfileAgeGroup;
    private final boolean mIsDefaultProfile;
    private final Avatar mAvatar;

    @JsonCreator
    public ProfileModel(@JsonProperty("profileId") @Nonnull String profileId,
                        @JsonProperty("name") @Nonnull String name,
                        @JsonProperty("profileAgeGroup") @Nonnull ProfileAgeGroup profileAgeGroup,
                        @JsonProperty("isDefaultProfile") boolean isDefaultProfile,
                        @JsonProperty("avatar") @Nonnull Avatar avatar) {
        mProfileId = Preconditions.checkNotNull(profileId, "profileId");
        mName = Preconditions.checkNotNull(name, "name");
        mProfileAgeGroup = Preconditions.checkNotNull(profileAgeGroup, "profileAgeGroup");
        // The default flag is a primitive with no check; GetProfilesResponseParser requires
        // exactly one true value across a response.
        mIsDefaultProfile = isDefaultProfile;
        mAvatar = Preconditions.checkNotNull(avatar, "avatar");
    }

    @Nonnull
    public Avatar getAvatar() {
        return mAvatar;
    }

    @Nonnull
    public String getAvatarId() {
        return mAvatar.getAvatarId();
    }

    @Nonnull
    public String getName() {
        return mName;
    }

    @Nonnull
    public ProfileAgeGroup getProfileAgeGroup() {
        return mProfileAgeGroup;
    }

    @Nonnull
    public String getProfileId() {
        return mProfileId;
    }

    public boolean isDefaultProfile() {
        return mIsDefaultProfile;
    }

    @Nonnull
    @Override
    public String toString() {
        // Holds only the masked id and the default flag; the name, age group and avatar are left
        // out of the string.
        return MoreObjects.toStringHelper(this)
                .add("id", DLog.maskString(mProfileId))
                .add("isDefault", mIsDefaultProfile)
                .toString();
    }
}
