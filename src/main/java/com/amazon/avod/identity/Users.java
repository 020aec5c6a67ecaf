package com.amazon.avod.identity;

import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Value object containing the results of a household retrieval.  It contains the relevant information from
 * the household that can then be queried through the {@link Identity} class.
 */
@Immutable
public class Users implements Serializable
{
    /**
     * No users, and a MarketplaceInfo whose pfm ID and pool are null, so
     * getExternalPreferredMarketplace is absent.
     */
    static final Users UNREGISTERED = new Users(null, null, null, ImmutableMap.<String, User>of(), new MarketplaceInfo(null, null));

    private final Optional<User> mCurrentUser;

    private final Optional<User> mPackageLevelUser;

    private final Optional<User> mDevicePrimaryUser;

    private final ImmutableMap<String, User> mAllRegisteredUsersMap;

    private final ImmutableSet<User> mAllRegisteredUsers;

    private final MarketplaceInfo mMarketplaceInfo;

    public static class MarketplaceInfo implements Serializable {
        /**
         * Either field may be null.
         */
        public final String mPfmId;
        public final String mAccountPool;

        public MarketplaceInfo(String pfmId, String accountPool) {
            mPfmId = pfmId;
            mAccountPool = accountPool;
        }
    }

    /**
     * Create a new instance of Users.
     *
     * @param currentUser - The current user.
     * @param packageLevelUser - The user or ProfileID of the user associated with the package.
     * @param ownerUser User who is linked to the household (Sometimes called Device-Level, or First Profile, or Primary)
     * @param allRegisteredUsersMap - The set of all the users associated with the device.
     * @param marketplaceInfo Basic information about the user's Marketplace and AccountPool.
     */
    public Users(@Nullable final User currentUser,
                 @Nullable final User packageLevelUser,
                 @Nullable final User ownerUser,
                 @Nonnull final ImmutableMap<String, User> allRegisteredUsersMap,
                 @Nonnull final MarketplaceInfo marketplaceInfo)
    {
        // Validation runs before any field is assigned. An inconsistent set of users throws
        // IllegalArgumentException.
        sanityCheck(currentUser, packageLevelUser, ownerUser, allRegisteredUsersMap);
        mMarketplaceInfo = Preconditions.checkNotNull(marketplaceInfo, "marketplaceInfo");
        mAllRegisteredUsersMap = allRegisteredUsersMap;
        mCurrentUser = Optional.fromNullable(currentUser);
        mPackageLevelUser = Optional.fromNullable(packageLevelUser);
        mDevicePrimaryUser = Optional.fromNullable(ownerUser);
        // Map values that are equal collapse into one set entry, so the set can be smaller than
        // the map.
        mAllRegisteredUsers = ImmutableSet.copyOf(mAllRegisteredUsersMap.values());
    }

    // Checks the users are consistent
    private void sanityCheck(@Nullable final User currentUser,
                             @Nullable final User packageLevelUser,
                             @Nullable final User devicePrimaryUser,
                             @Nonnull final ImmutableMap<String, User> allRegisteredUsersMap) 
    {
        // A null map fails with IllegalArgumentException rather than NullPointerException.
        Preconditions.checkArgument(allRegisteredUsersMap != null, "allRegisteredUsersMap shouldn't be null");

        // With an empty map, any non-null user would also fail checkUser. These checks give a
        // clearer message.
        if (allRegisteredUsersMap.isEmpty()) {
            Preconditions.checkArgument(currentUser == null, "currentUser is non-null when allRegisteredUsers is empty");
            Preconditions.checkArgument(packageLevelUser == null, "packageLevelUser is non-null when allRegisteredUsers is empty");
            Preconditions.checkArgument(devicePrimaryUser == null, "devicePrimaryUser is non-null when allRegisteredUsers is empty");
        }

        Preconditions.checkArgument(checkUser(currentUser, allRegisteredUsersMap),
                      "current user doesn't exist in all registered users map");
        Preconditions.checkArgument(checkUser(packageLevelUser, allRegisteredUsersMap),
                      "package level user doesn't exist in all registered users map");
        Preconditions.checkArgument(checkUser(devicePrimaryUser, allRegisteredUsersMap),
                      "device primary user doesn't exist in all registered users map");
    }

    private boolean checkUser(@Nullable final User user,
                              @Nonnull final ImmutableMap<String, User> allRegisteredUsersMap) 
    {
        if (user != null) {
            // Membership is by User.equals over the map values, not by key. A user stored under
            // another account key still passes.
            return allRegisteredUsersMap.values().contains(user);
        }
        return true;
    }

    /**
     * @return Set of all users that have a registered account
     */
    @Nonnull 
    public ImmutableSet<User> getAllRegisteredUsers()
    {
        return this.mAllRegisteredUsers;
    }

    /**
     * @return The current user (if present) 
     */
    @Nonnull 
    public Optional<User> getCurrentUser() 
    {
        return this.mCurrentUser;
    }

    /**
     * @return The current device primary user (if present). Sometimes called Device-Level user.
     */
    @Nonnull 
    public Optional<User> getDevicePrimaryUser() 
    {
        return this.mDevicePrimaryUser;
    }

    /**
     * Returns an absent Optional if pfmId is null or empty.
     */
    public Optional<String> getExternalPreferredMarketplace() 
    {
        // An empty pfm ID is treated the same as null.
        return Optional.fromNullable(Strings.emptyToNull(this.mMarketplaceInfo.mPfmId));
    }

    @Nonnull
    /* package */ MarketplaceInfo getMarketplaceInfo() 
    {
        return this.mMarketplaceInfo;
    }

    /**
     * @return Optional package level user associated with the package (if present)
     * 
     * @deprecated No longer in use 
     */
    @Deprecated 
    @Nonnull 
    public Optional<User> getPackageLevelUser() {
        return this.mPackageLevelUser;
    }

    /**
     * @param accountId account ID associated with the user
     * @return An optional containing the associated user, if present
     */
    @Nonnull 
    public Optional<User> getRegisteredUser(@Nonnull final String accountId)
    {
        Preconditions.checkNotNull(accountId, "accountId");
        // Lookup is by map key, not by the User's own account ID.
        return Optional.fromNullable(this.mAllRegisteredUsersMap.get(accountId));
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this.getClass().getSimpleName())
                .add("current", DLog.maskString(mCurrentUser.orNull()))
                .add("isOwner", Objects.equal(mCurrentUser, mDevicePrimaryUser))
                .add("device", DLog.maskString(mDevicePrimaryUser.orNull()))
                .add("externalMarketplace", mMarketplaceInfo.mPfmId)
                .toString();
    }

}
