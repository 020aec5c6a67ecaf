/*
 * Immutable per-profile permission entry deserialized by Jackson, pairing a profile ID with
 * whether that profile may be disassociated and whether it may be edited, each as an action plus a
 * reason.
 */
package com.amazon.avod.profile.manager;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Represents the ability to disassociate or edit a profile.
 */
@Immutable
class ActiveProfilePermission {
    private final String mProfileId;
    private final DisassociateProfilePermission mDisassociateProfilePermission;
    private final EditProfilePermission mEditProfilePermission;

    /**
     * Jackson maps profileId, disassociateProfilePermission and editProfilePermission onto these
     * parameters; if any is absent or null, a NullPointerException is thrown, so an entry never
     * holds a partial permission set.
     */
    @JsonCreator
    public ActiveProfilePermission(
            @JsonProperty("profileId") @Nonnull String profileId,
            @JsonProperty("disassociateProfilePermission") @Nonnull DisassociateProfilePermission disassociateProfilePermission,
            @JsonProperty("editProfilePermission") @Nonnull EditProfilePermission editProfilePermission
    ) {
        mProfileId = Preconditions.checkNotNull(profileId, "profileId");
        mDisassociateProfilePermission = Preconditions.checkNotNull(disassociateProfilePermission, "disassociateProfilePermission");
        mEditProfilePermission = Preconditions.checkNotNull(editProfilePermission, "editProfilePermission");
    }

    /**
     * The accessors are package-private, as is the class itself, even though the constructor is
     * public.
     */
    @Nonnull
    DisassociateProfilePermission getDisassociateProfilePermission() { return mDisassociateProfilePermission; }

    @Nonnull
    EditProfilePermission getEditProfilePermission() { return mEditProfilePermission; }

    @Nonnull
    String getProfileId() { return mProfileId; }
}
