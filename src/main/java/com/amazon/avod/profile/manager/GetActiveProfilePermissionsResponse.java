/*
 * Immutable top-level response for active profile permissions, deserialized by Jackson and
 * targeted by GetActiveProfilePermissionsResponseParser. It holds account-wide create and
 * associate permissions plus one ActiveProfilePermission per profile carrying that profile's
 * disassociate and edit permissions.
 */
package com.amazon.avod.profile.manager;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Represents the service response for the active profile permissions.
 */
@Immutable
public class GetActiveProfilePermissionsResponse {

    private final CreateProfilePermission mCreateProfilePermission;
    private final AssociateProfilePermission mAssociateProfilePermission;
    /**
     * Per-profile entries in the order received; each entry's profileId tells which profile it
     * describes.
     */
    private final ImmutableList<ActiveProfilePermission> mProfiles;

    /**
     * All three properties are required; a null or absent one throws NullPointerException, while
     * an empty profiles list is accepted.
     */
    @JsonCreator
    public GetActiveProfilePermissionsResponse(
            @JsonProperty("createProfilePermission") @Nonnull CreateProfilePermission createProfilePermission,
            @JsonProperty("associateProfilePermission") @Nonnull AssociateProfilePermission associateProfilePermission,
            @JsonProperty("profiles") @Nonnull ImmutableList<ActiveProfilePermission> profiles
    ) {
        mCreateProfilePermission = Preconditions.checkNotNull(createProfilePermission, "createProfilePermission");
        mAssociateProfilePermission = Preconditions.checkNotNull(associateProfilePermission, "associateProfilePermission");
        // Only nullness is checked; the list is kept as received, with no check for duplicate
        // profile IDs.
        mProfiles = Preconditions.checkNotNull(profiles, "profiles");
    }

    @Nonnull
    public AssociateProfilePermission getAssociateProfilePermission() { return mAssociateProfilePermission; }

    @Nonnull
    public CreateProfilePermission getCreateProfilePermission() { return mCreateProfilePermission; }

    /**
     * Returns the held list itself; ImmutableList keeps callers from changing it.
     */
    @Nonnull
    public ImmutableList<ActiveProfilePermission> getProfiles() { return mProfiles; }
}
