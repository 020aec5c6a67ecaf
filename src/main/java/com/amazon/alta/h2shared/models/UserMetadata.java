/*
 * Holds one household member's profile as a Parcelable value: role, user experience, name, email,
 * remote icon location, local icon path, gender and birthdate. The public constructor and the role
 * and experience setters reject null for those two fields; the other fields may be null. An icon
 * URL set through the constructor, setIconRemoteLocation or setUserMetadata is passed through
 * AvatarSortOrderUtils, which strips a leading five-digit sort order before storage. hashCode
 * covers all eight fields, while cloudHashCode leaves out the local icon path. writeToParcel and
 * the Parcel constructor share one fixed field order.
 */
package com.amazon.alta.h2shared.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.alta.h2shared.utils.AvatarSortOrderUtils;

public class UserMetadata implements Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them, so reordering either side
     * assigns values to the wrong fields. Unlike the public constructor, it neither checks role or
     * userExperience for null nor strips a sort order from the icon URL.
     */
    protected UserMetadata(Parcel in) {
        mRole = in.readParcelable(HouseholdRole.class.getClassLoader());
        mUserExperience = in.readParcelable(UserExperience.class.getClassLoader());
        mName = in.readString();
        mEmail = in.readString();
        mIconUrl = in.readString();
        mIconPath = in.readString();
        mGender = in.readParcelable(Gender.class.getClassLoader());
        mBirthdate = in.readParcelable(Birthdate.class.getClassLoader());
    }

    /**
     * Throws IllegalArgumentException before assigning anything when role or userExperience is
     * null.
     */
    public UserMetadata(HouseholdRole role,
                        UserExperience userExperience,
                        String name,
                        String email,
                        String iconUrl,
                        String iconPath,
                        Gender gender,
                        Birthdate birthdate) {

        if (role == null) {
            throw new IllegalArgumentException("Cannot create a UserMetadata with a null role.");
        }

        if (userExperience == null) {
            throw new IllegalArgumentException("Cannot create a UserMetadata with a null userExperience.");
        }

        mRole = role;
        mUserExperience = userExperience;
        mName = name;
        mEmail = email;
        // Goes through the setter, so a prefixed value such as "00003abc.png" is stored as
        // "abc.png".
        setIconRemoteLocation(iconUrl);
        mIconPath = iconPath;
        mGender = gender;
        mBirthdate = birthdate;
    }

    /**
     * Combines the same fields as hashCode except mIconPath, so two instances that differ only in
     * their local icon path share this value. Each null field contributes 0. The running result
     * starts at 31 plus the birthdate hash and is multiplied by 31 before each later field is
     * added, wrapping on int overflow.
     */
    public int cloudHashCode() {
        int birthdateHash = this.mBirthdate == null? 0 : this.mBirthdate.hashCode();
        int emailHash = this.mEmail == null? 0 : this.mEmail.hashCode();
        int genderHash = this.mGender == null? 0 : this.mGender.hashCode();
        int iconUrlHash = this.mIconUrl == null? 0 : this.mIconUrl.hashCode();
        int nameHash = this.mName == null? 0 : this.mName.hashCode();
        int roleHash = this.mRole == null? 0 : this.mRole.hashCode();
        int userExperienceHash = this.mUserExperience == null? 0 : this.mUserExperience.hashCode();

        int result = 31 + birthdateHash;
        result = 31 * result + emailHash;
        result = 31 * result + genderHash;
        result = 31 * result + iconUrlHash;
        result = 31 * result + nameHash;
        result = 31 * result + roleHash;
        result = 31 * result + userExperienceHash;

        return result;
    }

    /**
     * Builds a new instance from the same field references through the public constructor.
     * Parcelable members such as role and birthdate are therefore shared with this instance, not
     * cloned. The constructor throws if role or userExperience is null, and the icon URL goes
     * through sort-order stripping again.
     */
    public UserMetadata copy() {
        return new UserMetadata(mRole, mUserExperience, mName, mEmail, mIconUrl, mIconPath, mGender, mBirthdate);
    }

    @Override
    public int describeContents() {
        // writeToParcel writes no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        UserMetadata that = (UserMetadata) o;

        if (mBirthdate != null ? !mBirthdate.equals(that.mBirthdate) : that.mBirthdate != null) {
            return false;
        }
        if (mEmail != null ? !mEmail.equals(that.mEmail) : that.mEmail != null) {
            return false;
        }
        // Gender is compared with != rather than equals, so a match needs the same Gender object,
        // or null on both sides.
        if (mGender != that.mGender) {
            return false;
        }
        if (mIconPath != null ? !mIconPath.equals(that.mIconPath) : that.mIconPath != null) {
            return false;
        }
        if (mIconUrl != null ? !mIconUrl.equals(that.mIconUrl) : that.mIconUrl != null) {
            return false;
        }
        if (mName != null ? !mName.equals(that.mName) : that.mName != null) {
            return false;
        }
        if (mRole != null ? !mRole.equals(that.mRole) : that.mRole != null) {
            return false;
        }
        return mUserExperience != null
                ? mUserExperience.equals(that.mUserExperience)
                : that.mUserExperience == null;
    }

    public Birthdate getBirthdate() {
        return mBirthdate;
    }

    public String getEmail() {
        return mEmail;
    }

    public Gender getGender() {
        return mGender;
    }

    public String getIconPath() {
        return mIconPath;
    }

    public String getIconRemoteLocation() {
        return mIconUrl;
    }

    public String getName() {
        return mName;
    }

    public HouseholdRole getRole() {
        return mRole;
    }

    public UserExperience getUserExperience() {
        return mUserExperience;
    }

    @Override
    public int hashCode() {
        // Uses the same 31-multiplier scheme as cloudHashCode but adds mIconPath between gender
        // and icon URL. This keeps it consistent with equals, which also compares all eight
        // fields.
        int birthdateHash = this.mBirthdate == null? 0 : this.mBirthdate.hashCode();
        int emailHash = this.mEmail == null? 0 : this.mEmail.hashCode();
        int genderHash = this.mGender == null? 0 : this.mGender.hashCode();
        int iconPathHash = this.mIconPath == null? 0 : this.mIconPath.hashCode();
        int iconUrlHash = this.mIconUrl == null? 0 : this.mIconUrl.hashCode();
        int nameHash = this.mName == null? 0 : this.mName.hashCode();
        int roleHash = this.mRole == null? 0 : this.mRole.hashCode();
        int userExperienceHash = this.mUserExperience == null? 0 : this.mUserExperience.hashCode();

        int result = 31 + birthdateHash;
        result = 31 * result + emailHash;
        result = 31 * result + genderHash;
        result = 31 * result + iconPathHash;
        result = 31 * result + iconUrlHash;
        result = 31 * result + nameHash;
        result = 31 * result + roleHash;
        result = 31 * result + userExperienceHash;

        return result;
    }

    public void setBirthdate(Birthdate birthdate) {
        this.mBirthdate = birthdate;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public void setGender(Gender gender) {
        this.mGender = gender;
    }

    public void setIconPath(String iconPath) {
        this.mIconPath = iconPath;
    }

    /**
     * Strips the five-character prefix only when hasSortOrder accepts it. "00003abc.png" becomes
     * "abc.png", while "12345" (no text after the digits) and null are stored unchanged.
     */
    public void setIconRemoteLocation(String iconUrl) {

        if (AvatarSortOrderUtils.hasSortOrder(iconUrl)) {
            iconUrl = AvatarSortOrderUtils.removeSortOrder(iconUrl);
        }

        this.mIconUrl = iconUrl;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setRole(HouseholdRole role) {
        if (role == null) {
            throw new IllegalArgumentException("Cannot create a UserMetadata with a null role.");
        }

        this.mRole = role;
    }

    public void setUserExperience(UserExperience userExperience) {
        if (userExperience == null) {
            throw new IllegalArgumentException("Cannot create a UserMetadata with a null userExperience.");
        }

        this.mUserExperience = userExperience;
    }

    /**
     * Copies other's fields into this instance through the setters, so the null checks and icon
     * URL stripping apply. A null role in other throws before anything changes. A null user
     * experience throws after the role has already been replaced. A null other throws
     * NullPointerException.
     */
    public void setUserMetadata(UserMetadata other) {
        this.setRole(other.getRole());
        this.setUserExperience(other.getUserExperience());
        this.setName(other.getName());
        this.setEmail(other.getEmail());
        this.setIconRemoteLocation(other.getIconRemoteLocation());
        this.setIconPath(other.getIconPath());
        this.setGender(other.getGender());
        this.setBirthdate(other.getBirthdate());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor; flags are
        // passed on to the nested Parcelable fields.
        dest.writeParcelable(mRole, flags);
        dest.writeParcelable(mUserExperience, flags);
        dest.writeString(mName);
        dest.writeString(mEmail);
        dest.writeString(mIconUrl);
        dest.writeString(mIconPath);
        dest.writeParcelable(mGender, flags);
        dest.writeParcelable(mBirthdate, flags);
    }

    /**
     * Android's Parcel machinery looks up this static CREATOR field to rebuild instances through
     * the Parcel constructor.
     */
    public static final Creator<UserMetadata> CREATOR = new Creator<UserMetadata>() {
        @Override
        public UserMetadata createFromParcel(Parcel in) {
            return new UserMetadata(in);
        }

        @Override
        public UserMetadata[] newArray(int size) {
            return new UserMetadata[size];
        }
    };

    private HouseholdRole mRole;
    private UserExperience mUserExperience;
    private String mName;
    private String mEmail;
    /**
     * Remote icon location, stored without its sort-order prefix when set through the constructor
     * or a setter.
     */
    private String mIconUrl;
    private String mIconPath;
    private Gender mGender;
    private Birthdate mBirthdate;
}
