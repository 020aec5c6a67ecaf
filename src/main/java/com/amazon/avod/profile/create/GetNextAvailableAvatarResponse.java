/*
 * Immutable holder, built by Jackson from JSON, for the two avatars the service assigns to new
 * household profiles: one adult avatar and one child avatar.
 */
package com.amazon.avod.profile.create;

import com.amazon.avod.profile.model.Avatar;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Represents a pair of assigned avatars for new household profiles: an adult and child.
 */
@Immutable
public class GetNextAvailableAvatarResponse {

    private final Avatar mAdultAvatar;
    private final Avatar mChildAvatar;

    /**
     * Jackson fills this package-private constructor from the adultAvatar and childAvatar
     * properties; a missing or null property throws NullPointerException.
     */
    @JsonCreator
    GetNextAvailableAvatarResponse(@JsonProperty("adultAvatar") @Nonnull final Avatar adultAvatar,
                                   @JsonProperty("childAvatar") @Nonnull final Avatar childAvatar) {

        mAdultAvatar = Preconditions.checkNotNull(adultAvatar, "adultAvatar");
        mChildAvatar = Preconditions.checkNotNull(childAvatar, "childAvatar");
    }

    /**
     * The getters are package-private, so only code in this package reads the avatars.
     */
    @Nonnull
    Avatar getAdultAvatar() {
        return mAdultAvatar;
    }

    @Nonnull
    Avatar getChildAvatar() {
        return mChildAvatar;
    }
}
