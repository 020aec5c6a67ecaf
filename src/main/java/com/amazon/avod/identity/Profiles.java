package com.amazon.avod.identity;

import com.amazon.avod.profile.model.GetProfilesResponse;
import com.amazon.avod.profile.model.ProfileModel;
import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Profiles for the given user. Constant and Thread-safe.
 */
@Immutable
public class Profiles implements Serializable {
    /**
     * Status of the profiles data.
    */
    public enum Status {
        /**
         * The profiles data is available to the app.
         */
        AVAILABLE,
        /**
         * Profiles are not valid because user is not registered.
         */
        UNAVAILABLE_NOT_REGISTERED,
        /**
         * The profiles feature is turned off.
         */
        UNAVAILABLE_FEATURE_TURNED_OFF,
        /**
         * Profiles are not loaded yet or there was an error loading the profiles.
         */
        UNAVAILABLE_FAILED_TO_LOAD,
    }

    private final Status mStatus;
    private final Optional<ProfileModel> mCurrentProfile;
    private final Optional<ProfileModel> mDefaultProfile;
    private final ImmutableSet<ProfileModel> mProfiles;
    private final ImmutableMap<String, ProfileModel> mProfileLookup;
    private final boolean mCanCreateProfileHint;

    /**
     * Constructor used for cases where the Status is not {@link Status#AVAILABLE}.
     */
    Profiles(@Nonnull final Status unavailableStatus) {
        mStatus = Preconditions.checkNotNull(unavailableStatus, "unavailableStatus");
        // For AVAILABLE this throws IllegalStateException, not IllegalArgumentException.
        Preconditions.checkState(unavailableStatus != Status.AVAILABLE,
                "cannot use %s for this constructor - check the Factory logic",
                unavailableStatus);

        mCurrentProfile = Optional.absent();
        mDefaultProfile = Optional.absent();
        mProfiles = ImmutableSet.of();
        mProfileLookup = ImmutableMap.of();
        mCanCreateProfileHint = false;
    }

    /**
     * Constructor to be used for cases where profiles' data is available. This constructor should
     * only be called from the Factory class.
     */
    Profiles(
            @Nonnull final Optional<ProfileModel> currentProfile,
            @Nonnull final Optional<ProfileModel> defaultProfile,
            @Nonnull final ImmutableSet<ProfileModel> profiles,
            @Nonnull final ImmutableMap<String, ProfileModel> profileLookup,
            final boolean canCreateProfileHint) {
        mStatus = Status.AVAILABLE;
        mCurrentProfile = Preconditions.checkNotNull(currentProfile, "currentProfile");
        mDefaultProfile = Preconditions.checkNotNull(defaultProfile, "defaultProfile");
        mProfiles = Preconditions.checkNotNull(profiles, "profiles");
        mProfileLookup = Preconditions.checkNotNull(profileLookup, "profileLookup");
        mCanCreateProfileHint = canCreateProfileHint;

        // These are the invariants for AVAILABLE data: a default profile exists, the set is
        // non-empty, and the lookup has one entry per profile. The checks run after the fields are
        // assigned, but they throw from the constructor, so no instance that breaks them is
        // returned.
        Preconditions.checkState(defaultProfile.isPresent(),
                "defaultProfile must be present - check the Factory logic");
        Preconditions.checkState(profiles.size() > 0,
                "profiles data must be present - check the Factory logic");
        Preconditions.checkState(profiles.size() == profileLookup.size(),
                "mismatch in collections - check the Factory logic");
    }

    /**
     * @return the complete set of profiles for the user.
     */
    @Nonnull
    public ImmutableSet<ProfileModel> getAllProfiles() {
        return mProfiles;
    }

    /**
     * Returns the hint for whether the user can create more profiles.
     */
    public boolean getCanCreateProfileHint() {
        return mCanCreateProfileHint;
    }

    /**
     * @return The currently selected profile for the user; absent if none has been selected.
     */
    @Nonnull
    public Optional<ProfileModel> getCurrentProfile() {
        return mCurrentProfile;
    }

    /**
     * @return the default profile, which is the initial profile for the user. If
     * {@link #getCurrentProfile()} is a different profile, it will not be an equal
     * Optional.
     */
    @Nonnull
    public Optional<ProfileModel> getDefaultProfile() {
        return mDefaultProfile;
    }

    /**
     * @return the profile model for the given ProfileId if it exists; absent otherwise.
     */
    @Nonnull
    public Optional<ProfileModel> getProfile(@Nonnull final String profileId) {
        Preconditions.checkNotNull(profileId, "profileId");

        // the lookup map returns null for unknown IDs
        return Optional.fromNullable(mProfileLookup.get(profileId));
    }

    /**
     * @return the status of the Profiles data, indicating whether it's available
     * or not.
     */
    @Nonnull
    public Status getStatus() {
        return mStatus;
    }

    /**
     * Reports whether the current profile is the default one instead of printing both profiles.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .omitNullValues()
                          .add("currentProfile", DLog.maskString(mCurrentProfile.orNull()))
                          .add("isDefault", mCurrentProfile.isPresent()
                               ? Objects.equal(mCurrentProfile, mDefaultProfile) : null)
                          .add("numProfiles", mProfiles.size())
                          .add("canCreate", mCanCreateProfileHint)
                          .add("status", mStatus)
                          .toString();
    }

    /**
     * Factory class for the {@link Profiles} data object.
     */
    public static class Factory {
        /**
         * The {@link Profiles} object that can be used if the user is not registered.
         */
        public static final Profiles UNAVAILABLE_NOT_REGISTERED =
                new Profiles(Status.UNAVAILABLE_NOT_REGISTERED);

        /**
         * The {@link Profiles} object that can be used if the profiles' feature is not available.
         */
        public static final Profiles UNAVAILABLE_FEATURE_TURNED_OFF =
                new Profiles(Status.UNAVAILABLE_FEATURE_TURNED_OFF);

        /**
         * @return new {@link Profiles} instance based on the given profiles'
         * data and a different active profile. The profileId must exist in the
         * provided {@link Profiles} object.
         */
        @Nonnull
        public Profiles changeCurrentProfile(@Nonnull final Profiles profiles,
                                             @Nonnull final String profileId) {
            // On an unavailable Profiles the lookup is empty, so the check below always fails with
            // IllegalArgumentException.
            final Optional<ProfileModel> profileToBecomeCurrent = profiles.getProfile(profileId);

            Preconditions.checkArgument(profileToBecomeCurrent.isPresent(),
                    "Profile %s must be present in the profiles object",
                    DLog.maskString(profileId));

            // Only the current profile changes. The default, set, lookup and hint are shared with
            // the source object, and the result is always AVAILABLE.
            return new Profiles(profileToBecomeCurrent, profiles.mDefaultProfile,
                                profiles.mProfiles, profiles.mProfileLookup,
                                profiles.mCanCreateProfileHint);
        }

        /**
         * @return a new {@link Profiles} object from the given {@link GetProfilesResponse}.
         */
        @Nonnull
        public Profiles fromServiceResponse(@Nonnull final GetProfilesResponse getProfilesResponse) {
            // The current profile starts absent. Iterables.find throws NoSuchElementException when
            // no profile is marked default, including for an empty list, and takes the first one
            // when several are. Maps.uniqueIndex throws IllegalArgumentException on duplicate
            // profile IDs.
            return new Profiles(Optional.<ProfileModel> absent(),
                                Optional.of(Iterables.find(getProfilesResponse.getProfiles(), ProfileModel::isDefaultProfile)),
                                getProfilesResponse.getProfiles(),
                                Maps.uniqueIndex(getProfilesResponse.getProfiles(), ProfileModel::getProfileId),
                                getProfilesResponse.getCanCreateProfileHint());
        }

        /**
         * @return the {@link Profiles} object to be used when they failed to load
         * from the service.
         */
        @Nonnull
        public Profiles unavailableFailedToLoad(@Nullable final Exception exception) {
            return new Profiles(Status.UNAVAILABLE_FAILED_TO_LOAD);
        }
    }
}
