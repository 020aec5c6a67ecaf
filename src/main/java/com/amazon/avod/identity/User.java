package com.amazon.avod.identity;

import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 *  User representing a registered user on the device.  Value object containing information specific to this
 *  entry.  Instances can be compared using equals
 */
@Immutable
public class User implements Serializable
{
    public enum Role
    {
        ADULT,
        CHILD,
        UNKNOWN
    }
    
    private final Role mRole;
    private final String mAccountId;
    private final int mAndroidId;
    
    /*
     * Create a fake adult user for use in demo mode.
     */
    public static User createFakeDemoUser() {
        // Any other User built from ADULT, "demo" and 0 equals this one.
        return new User(Role.ADULT, "demo", 0);
    }

    /**
     * Construct a new instance of User
     * @param role - User role
     * @param accountId - User account ID
     * @param androidId - User Android ID
     */
    public User(@Nonnull final Role role, @Nonnull final String accountId, final int androidId)
    {
        // Role and account ID are rejected here when null, so the getters can promise non-null
        // values.
        mRole = Preconditions.checkNotNull(role, "role");
        mAccountId = Preconditions.checkNotNull(accountId, "accountId");
        mAndroidId = androidId;
    }

    @Override
    public boolean equals(final Object o) {
        boolean isEqual = false;
        
        if (o == this) {
            isEqual = true;
        } else if (o instanceof User) {
            User other = (User) o;
            // All three fields must match. The same account ID with a different role or Android ID
            // is a different User.
            isEqual = Objects.equal(mRole, other.mRole) && Objects.equal(mAccountId, other.mAccountId) &&
                    Objects.equal(mAndroidId, other.mAndroidId);
        }
        
        return isEqual;
    }

    /**
     * @return Account ID of this user
     */
    @Nonnull
    public String getAccountId()
    {
        return mAccountId;
    }

    /**
     * @return Android ID of this user
     */
    public int getAndroidId()
    {
        return mAndroidId;
    }
    
    /**
     * @return Role user role
     */
    @Nonnull
    public Role getRole()
    {
        return mRole;
    }

    @Override
    public int hashCode()
    {
        // Uses the same three fields as equals. Users keeps them in an ImmutableSet and checks
        // membership with contains, so both methods must change together.
        return Objects.hashCode(mRole, mAccountId, mAndroidId);
    }

    /**
     * @return True if user role == ADULT, false otherwise
     */
    public boolean isAdult()
    {
        return mRole == Role.ADULT;
    }

    /**
     * @return True if user role == CHILD, false otherwise
     */
    public boolean isChild()
    {
        return mRole == Role.CHILD;
    }

    @Override
    public String toString() {
        // Only the account ID is masked before it goes into logs. Role and Android ID print as
        // they are.
        return MoreObjects.toStringHelper(this.getClass().getSimpleName())
                .add("androidId", mAndroidId)
                .add("accountId", DLog.maskString(mAccountId))
                .add("role", mRole)
                .toString();
    }
}
