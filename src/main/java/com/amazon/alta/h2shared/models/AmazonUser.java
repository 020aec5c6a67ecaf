package com.amazon.alta.h2shared.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.UserHandle;

import com.amazon.alta.h2shared.helpers.AndroidUserHelper;
import com.amazon.alta.h2shared.helpers.ReflectionHelper;

import java.text.Collator;
import java.util.Locale;

/**
 * Extended user model used as the primary object within the system.  This should be
 * used to describe all users within the platform.
 */
public class AmazonUser extends UserMetadata implements Parcelable, Comparable<AmazonUser>, IDeepCloneable<AmazonUser> {
	/**
	 * Recreates users written by writeToParcel below.
	 */
	public static final Parcelable.Creator<AmazonUser> CREATOR = new Parcelable.Creator<AmazonUser>() {

        @Override
        public AmazonUser createFromParcel(final Parcel source) {
            return new AmazonUser(source);
        }

        @Override
        public AmazonUser[] newArray(final int size) {
            return new AmazonUser[size];
        }
	};

    /**
     * Boxed, so equals() can be called on a null Android id without unboxing it.
     */
    private static final Integer ZERO = 0;
    /**
     * Built once with the default locale when the class loads. Later locale changes do not affect
     * name ordering.
     */
    private static final Collator COLLATOR = Collator.getInstance(Locale.getDefault());

    private UserState mState;
    private String mDirectedId;
  	private String mPendingId;
	private Integer mAndroidId;
    private UserHandle mUserHandle;

    /**
     * Constructor to create an AmazonUser from a Parcel.
     *
     * @param in Parcel to create an AmazonUser from.
     */
    protected AmazonUser(final Parcel in) {
        // Read order must match writeToParcel: inherited fields, state, directed id, pending id,
        // then Android id.
        super(in);
        mState = in.readParcelable(UserState.class.getClassLoader());
        mDirectedId = in.readString();
        mPendingId = in.readString();
        final int cachedAndroidId = in.readInt();
        // -1 stands for a null Android id. A stored id of -1 therefore comes back as null.
        mAndroidId = cachedAndroidId == -1 ? null : cachedAndroidId;
    }

    public AmazonUser(final UserState state, final HouseholdRole role, final UserExperience experience, final String directedId, final String pendingId,
            final Integer androidId, final String name, final String email, final String iconRemoteLocation,
            final String iconPath, final Gender gender, final Birthdate birthdate) {
        super(role, experience, name, email, iconRemoteLocation, iconPath, gender, birthdate);

        if (state == null) {
        	throw new IllegalArgumentException("Cannot create an AmazonUser with a null state.");
        }

        mState = state;
        mDirectedId = directedId;
        mPendingId = pendingId;
        mAndroidId = androidId;
    }
    

    public AmazonUser(final UserState state, final String directedId, final String pendingId, final Integer androidId, final UserMetadata userMetadata) {
    	// The metadata argument is dereferenced before the state check, so a null userMetadata
    	// throws NullPointerException, not IllegalArgumentException.
    	this(state, userMetadata.getRole(), userMetadata.getUserExperience(), directedId, pendingId, androidId, userMetadata.getName(), userMetadata.getEmail(),
                userMetadata.getIconRemoteLocation(), userMetadata.getIconPath(), userMetadata.getGender(), userMetadata.getBirthdate());
    }

    /**
     * Creates a new user based on the contents of the provided user.
     *
     * @param user User to copy.
     * @return Newly created user based on the specified user.
     */
    public static AmazonUser copy(final AmazonUser user) {
        if (user == null) {
            return null;
        }
        // The cached UserHandle is not carried over. The copy looks it up again on first use.
        return new AmazonUser(user.getState(), user.getRole(), user.getUserExperience(), user.getDirectedId(), user.getPendingId(),
                user.getAndroidId(), user.getName(), user.getEmail(), user.getIconRemoteLocation(),
                user.getIconPath(), user.getGender(), user.getBirthdate());
    }

    /**
     * Retrieve the relevant ID of the user.  Generally this will be a
     * directed id, except in the case of a pending adult, where it is the
     * pending id.  A null user will return <code>null</code>.
     *
     * @param user AmazonUser to retrieve a User ID from.
     * @return The relevant user ID for the user.
     */
    public static String getRelevantId(final AmazonUser user) {
        if (user == null) {
            return null;
        }
        else if (user.getRole() == HouseholdRole.PENDING_ADULT) {
            return user.getPendingId();
        }
        else {
            return user.getDirectedId();
        }
    }

    /**
     * Order: the user with Android id 0 first; then role ordinal, with a null role first; then
     * name by the default-locale collator. A null other sorts after this user. Two users both with
     * id 0 fall through to role and name.
     */
    @Override
    public int compareTo(final AmazonUser other) {
        //Default the primary comparison to "this user sorts after the other user"
        int comparisonResult = 1;
        if (other != null) {
            if (AmazonUser.ZERO.equals(this.getAndroidId())
                    && !AmazonUser.ZERO.equals(other.getAndroidId())) {
                comparisonResult = -1;
            }
            else if (!AmazonUser.ZERO.equals(this.getAndroidId())
                    && AmazonUser.ZERO.equals(other.getAndroidId())) {
                comparisonResult = 1;
            }
            else {
                if (this.getRole() != other.getRole()) {
                    comparisonResult = new EnumComparator().compare(this.getRole(), other.getRole());
                }
                else {
                    comparisonResult = AmazonUser.COLLATOR.compare(this.getName(), other.getName());
                }
            }
        }
        return comparisonResult;
    }

    /**
     * Creates a deep clone of this user.
     * @return A copy of this user.
     */
    @Override
    public AmazonUser deepClone() {
    	return AmazonUser.copy(this);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
        	return true;
        }
        if (!(o instanceof AmazonUser)) {
            return false;
        }

        final AmazonUser user = (AmazonUser) o;

        //a set directed id decides equality on its own
        if (mDirectedId != null) {
        	return mDirectedId.equals(user.mDirectedId);
        }
        if (user.mDirectedId != null) {
        	return false;
        }

        return mPendingId != null ? mPendingId.equals(user.mPendingId) : user.mPendingId == null;
    }

    /**
     * Get the Android ID of this user.
     * 
     * @return Android ID of this user, can be <code>null</code>.
     */
    public Integer getAndroidId() {
		return this.mAndroidId;
	}

	public String getDirectedId() {
		return this.mDirectedId;
	}

	public String getPendingId() {
		return this.mPendingId;
	}

    public UserState getState() {
		return this.mState;
	}

    /**
     * Find the UserHandle for this Amazon user.
     *
     * @param context Context to find the userHandle with.
     * @return UserHandle that represents this user.
     */
	public UserHandle getUserHandle(final Context context) {
        // The handle is cached per user and cleared by setAndroidId. A failed lookup leaves it
        // null, so the next call tries again with a fresh AndroidUserHelper.
        UserHandle userHandle = null;
        if (this.mAndroidId != null) {
            if (mUserHandle == null) {
                final AndroidUserHelper androidUserHelper = new AndroidUserHelper(context,  new ReflectionHelper());
                final AndroidUserHelper.AndroidUserInfo androidUserInfo = androidUserHelper.getAndroidUser(mAndroidId);
                if (androidUserInfo != null) {
                    this.mUserHandle = androidUserInfo.getUserHandle();
                }
            }
            userHandle = mUserHandle;
        }
        return userHandle;
	}

	/**
	 * Returns UserMetadata from this user.
	 * 
	 * @return UserMetadata associated with this user.
	 */
	public UserMetadata getUserMetadata() {
		// Builds a new UserMetadata from the inherited fields only. State, ids and the Android id
		// are left out.
		return new UserMetadata(super.getRole(), super.getUserExperience(), super.getName(), 
		        super.getEmail(), super.getIconRemoteLocation(), super.getIconPath(),
		        super.getGender(), super.getBirthdate());
	}
	
    @Override
    public int hashCode() {
        // Uses only the ids that equals() compares.
        if (mDirectedId != null) {
            return mDirectedId.hashCode();
        }
        return mPendingId != null ? mPendingId.hashCode() : 0;
    }

	/**
	 * Set the ID of the current Android user.  Setting a
	 * null Android ID will set the Android ID of this user
	 * to null.
	 * 
	 * @param androidId New Android ID value, can be <code>null</code>.
	 */
	public void setAndroidId(final Integer androidId) {
        mAndroidId = androidId;
        // The cached handle belonged to the old id, so it is dropped and looked up again on next
        // use.
        mUserHandle = null;
	}

	public void setDirectedId(final String directedId) {
		this.mDirectedId = directedId;
	}

	public void setPendingId(final String pendingId) {
		this.mPendingId = pendingId;
	}

	public void setState(final UserState state) {
		this.mState = state;
	}
	
	/**
	 * Set the metadata associated with the AmazonUser.  See {@value UserMetadata}
	 * 
	 * @param userMetadata Metadata to set on the user.
	 */
	@Override
    public void setUserMetadata(final UserMetadata userMetadata) {
        super.setUserMetadata(userMetadata);
    }
	
	@Override
    public String toString() {
        return "AmazonUser (userId=" + getRelevantId(this) + ")";
	}

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Field order here is what the Parcel constructor reads back. Change both together.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mState, flags);
        dest.writeString(mDirectedId);
        dest.writeString(mPendingId);
        dest.writeInt(mAndroidId == null ? -1 : mAndroidId);
    }
    
}
