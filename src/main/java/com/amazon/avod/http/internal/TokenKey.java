package com.amazon.avod.http.internal;

import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.User;
import com.amazon.avod.profile.ProfileConfig;
import com.amazon.avod.profile.model.ProfileModel;
import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A TokenKey represents a Device's identity on the user-Level(Household, Profile)
 */

public class TokenKey {
    private final String mAccountDirectedId;
    private final String mProfileDirectedId;

    /**
     * private- only one of our various "factory" methods should be used to instantiate this class.
     * @param accountDirectedId
     * @param profileDirectedId
     */
    private TokenKey(@Nonnull final String accountDirectedId, @Nullable final String profileDirectedId) {
        // The account id is required and the profile id may be null. A null profile id marks a key
        // made for an account only.
        mAccountDirectedId = Preconditions.checkNotNull(accountDirectedId, "accountDirectedId");
        mProfileDirectedId = profileDirectedId;
    }

    @Nonnull
    private static User checkHasCurrentAccount(@Nonnull final HouseholdInfo household) {
        // Throws IllegalArgumentException rather than returning null when the household has no
        // current user.
        Preconditions.checkArgument(household.getCurrentUser().isPresent(), "The household must have a current " +
                "user (account) to create this token key.");
        return household.getCurrentUser().get();
    }

    @Nonnull
    private static ProfileModel checkHasCurrentProfile(@Nonnull final HouseholdInfo household) {
        Preconditions.checkArgument(household.getCurrentProfile().isPresent(), "The household must have a " +
                "current profile to create this token key.");
        return household.getCurrentProfile().get();
    }

    @Nonnull
    public static TokenKey forAccount(@Nonnull final User account) {
        // There is no null check on account itself. A null account id fails in the constructor
        // with a NullPointerException.
        return new TokenKey(account.getAccountId(), null);
    }

    @Nonnull
    public static TokenKey forAccount(@Nonnull final String accountDirectedId) {
        Preconditions.checkNotNull(accountDirectedId, "accountDirectedId");

        return new TokenKey(accountDirectedId, null);
    }

    @Nonnull
    public static TokenKey forCurrentAccount(@Nonnull final HouseholdInfo household) {
        Preconditions.checkNotNull(household, "household");

        return forAccount(checkHasCurrentAccount(household).getAccountId());
    }

    /**
     * @return A TokenKey that represents the current profile on the current account of the household provided.
     */
    @Nonnull
    public static TokenKey forCurrentProfile(@Nonnull final HouseholdInfo household) {
        Preconditions.checkNotNull(household, "household");

        if (ProfileConfig.getInstance().isProfileFeatureEnabled()) {
            // With the profile feature on, a household without a current profile throws here
            // instead of falling back to an account key.
            return forProfile(checkHasCurrentAccount(household).getAccountId(),
                          checkHasCurrentProfile(household).getProfileId());
        } else {
            //return forProfile() if the household has a current profile or forAccount if not.
            return household.getCurrentProfile().isPresent() ?
                    forProfile(checkHasCurrentAccount(household).getAccountId(), checkHasCurrentProfile(household).getProfileId()) :
                    forCurrentAccount(household);
        }
    }

    @Nonnull
    public static TokenKey forProfile(@Nonnull final String accountDirectedId,
                                      @Nonnull final String profileDirectedId) {
        Preconditions.checkNotNull(accountDirectedId, "accountDirectedId");
        Preconditions.checkNotNull(profileDirectedId, "profileDirectedId");

        return new TokenKey(accountDirectedId, profileDirectedId);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        final TokenKey other = (TokenKey) obj;

        // An account-only key never equals a profile key for the same account, because a null
        // profile id does not match a non-null one.
        return Objects.equal(mAccountDirectedId, other.mAccountDirectedId)
                && Objects.equal(mProfileDirectedId, other.mProfileDirectedId);
    }

    /**
     * Get the account-directed ID of the user to whom the token is assigned (NOT necessarily the current
     * user).
     */
    @Nonnull
    public String getAccountDirectedId() {
        return mAccountDirectedId;
    }

    /**
     * Get the profile-directed ID of the user to whom the token is assigned (NOT necessarily the
     * current user).
     *
     * This ID is null when the key was created for an account only.
     */
    @Nullable
    public String getProfileDirectedId() {
        return mProfileDirectedId;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal keys hash alike.
        return Objects.hashCode(mAccountDirectedId, mProfileDirectedId);
    }

    @Override
    @Nonnull
    public String toString() {
        // omitNullValues drops a field only when its masked value is null.
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("account", DLog.maskString(mAccountDirectedId))
                .add("profile", DLog.maskString(mProfileDirectedId))
                .toString();
    }
}
