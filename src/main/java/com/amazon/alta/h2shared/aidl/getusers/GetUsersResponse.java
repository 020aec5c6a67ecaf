package com.amazon.alta.h2shared.aidl.getusers;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.alta.h2shared.models.AmazonUser;
import com.amazon.alta.h2shared.models.H2Response;

import java.util.ArrayList;
import java.util.List;

/**
 * H2 response containing a list of all users in the Alta Household.
 */
public class GetUsersResponse extends H2Response {

    /*
     * The list of household members
     */
    private List<AmazonUser> mHouseholdMembers;

    /**
     * Creates via Parcel de-serialization.
     */
    public static final Parcelable.Creator<GetUsersResponse> CREATOR =
        new Parcelable.Creator<GetUsersResponse>() {

            @Override
            public GetUsersResponse createFromParcel(final Parcel in) {
                return new GetUsersResponse(in);
            }

            @Override
            public GetUsersResponse[] newArray(final int size) {
                return new GetUsersResponse[size];
            }
        };

    /*
        Creates an empty response.
     */
    public GetUsersResponse() {
    }

    /**
     * Constructor that initializes all the fields from Parcel de-serialization.
     * @param in Parcel object that can be inverted to construct the GetUsersResponse.
     */
    private GetUsersResponse(final Parcel in) {
        // The base H2Response fields come first in the parcel; the order must match writeToParcel.
        super(in);
        mHouseholdMembers = new ArrayList<AmazonUser>();
        // The member list is always non-null after unparceling. Entries are rebuilt with this
        // class's loader.
        in.readList(mHouseholdMembers, getClass().getClassLoader());
    }

    /**
     * Constructs a household members response.
     *
     * @param householdMembers the list of household members.
     */
    public GetUsersResponse(final List<AmazonUser> householdMembers) {
        super();
        setHouseholdMembers(householdMembers);
    }

    /**
     *
     * @return the household members
     */
    public List<AmazonUser> getHouseholdMembers() {
        return mHouseholdMembers;
    }

    /**
     * Sets the household members for the Alta Household.
     *
     * @param householdMembers list of users in the Alta Household.
     */
    public void setHouseholdMembers(final List<AmazonUser> householdMembers) {
        // Keeps the given list reference without copying; null is accepted.
        mHouseholdMembers = householdMembers;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields, in the order the Parcel constructor reads.
        dest.writeList(mHouseholdMembers);
    }
}
