/*
 * Holds an immutable snapshot of a household's sign-in state: its users, its profiles and its
 * video region info. The constructor checks that the inputs fit together. It also computes the
 * four region fields once, so their getters just return stored values. Most other getters pass
 * straight through to Users or Profiles.
 */
package com.amazon.avod.identity;

import com.amazon.avod.identity.VideoRegion.VideoRegionInfo;
import com.amazon.avod.profile.model.ProfileModel;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

@Immutable
public class HouseholdInfo implements Serializable {
    private final Users mUsers;
    private final Profiles mProfiles;
    private final VideoRegionInfo mVideoRegionInfo;
    private final Optional<CountryCode> mVideoCountryOfRecord;
    private final Optional<String> mAvMarketplace;
    private final Optional<String> mVideoCountryOfRecordString;
    private final Optional<String> mCurrentCountryString;

    /**
     * A null argument throws NullPointerException with the parameter's name. When no current user
     * is present, profiles with status AVAILABLE throw IllegalArgumentException, so available
     * profiles always imply a signed-in account.
     */
    public HouseholdInfo(@Nonnull Users users, @Nonnull Profiles profiles, @Nonnull VideoRegionInfo videoRegionInfo) {
        this.mUsers = Preconditions.checkNotNull(users, "users");
        this.mProfiles = Preconditions.checkNotNull(profiles, "profiles");
        this.mVideoRegionInfo = Preconditions.checkNotNull(videoRegionInfo, "videoRegionInfo");
        if (!this.mUsers.getCurrentUser().isPresent()) {
            Preconditions.checkArgument(this.mProfiles.getStatus() != Profiles.Status.AVAILABLE, "Cannot have available profiles without a signed in account.");
        }

        // The four derived fields are present or absent together, depending only on videoRegion.
        // For example, a VideoRegionInfo that carries just an absenceReason gives four absent
        // Optionals. Optional.of throws NullPointerException if a region getter returns null, so
        // such a region fails construction here.
        Optional<VideoRegion> mVideoRegion = this.mVideoRegionInfo.videoRegion;
        this.mVideoCountryOfRecord = mVideoRegion.isPresent() ? Optional.of(mVideoRegion.get().getVideoCountryOfRecord()) : Optional.absent();
        this.mAvMarketplace = mVideoRegion.isPresent() ? Optional.of(mVideoRegion.get().getAvMarketplace()) : Optional.absent();
        this.mVideoCountryOfRecordString = mVideoRegion.isPresent() ? Optional.of(mVideoRegion.get().getVideoCountryOfRecordString()) : Optional.absent();
        this.mCurrentCountryString = mVideoRegion.isPresent() ? Optional.of(mVideoRegion.get().getCurrentCountry()) : Optional.absent();
    }

    @Deprecated
    @Nonnull
    public ImmutableSet<User> getAllRegisteredUsers() {
        return this.mUsers.getAllRegisteredUsers();
    }

    @Nonnull
    public Optional<String> getAvMarketplace() {
        return this.mAvMarketplace;
    }

    @Nonnull
    public Optional<String> getCurrentCountryString() {
        return this.mCurrentCountryString;
    }

    @Nonnull
    public Optional<ProfileModel> getCurrentProfile() {
        return this.mProfiles.getCurrentProfile();
    }

    @Nonnull
    public Optional<User> getCurrentUser() {
        return this.mUsers.getCurrentUser();
    }

    @Deprecated
    @Nonnull
    public Optional<User> getDevicePrimaryUser() {
        return this.mUsers.getDevicePrimaryUser();
    }

    @Nonnull
    public Profiles getProfiles() {
        return this.mProfiles;
    }

    @Deprecated
    @Nonnull
    public Optional<User> getRegisteredUser(@Nonnull String customerId) {
        return this.mUsers.getRegisteredUser(customerId);
    }

    @Nonnull
    public Users getUsers() {
        return this.mUsers;
    }

    @Nonnull
    public Optional<CountryCode> getVideoCountryOfRecord() {
        return this.mVideoCountryOfRecord;
    }

    @Nonnull
    public Optional<String> getVideoCountryOfRecordString() {
        return this.mVideoCountryOfRecordString;
    }

    /**
     * Reads from the same region info the derived fields were built from, so this and those fields
     * always agree on presence.
     */
    @Nonnull
    public Optional<VideoRegion> getVideoRegion() {
        return this.mVideoRegionInfo.videoRegion;
    }

    @Nonnull
    public Optional<VideoRegionError> getVideoRegionAbsenceReason() {
        return this.mVideoRegionInfo.absenceReason;
    }

    @Nonnull
    public VideoRegionInfo getVideoRegionInfo() {
        return this.mVideoRegionInfo;
    }

    /**
     * True exactly when getAvMarketplace, getCurrentCountryString and both country-of-record
     * getters return present values.
     */
    public boolean hasValidVideoRegion() {
        return this.getVideoRegion().isPresent();
    }

    @Override
    public String toString() {
        // Prints only the three constructor inputs, because every derived field can be read from
        // the region info.
        return MoreObjects.toStringHelper(this.getClass().getSimpleName()).add("users", this.mUsers).add("profiles", this.mProfiles).add("videoRegion", this.mVideoRegionInfo).toString();
    }
}
