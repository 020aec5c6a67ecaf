package com.amazon.alta.h2shared.aidl.getsharedbenefits;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.alta.h2shared.models.Beneficiary;
import com.amazon.alta.h2shared.models.H2Response;

import java.util.ArrayList;
import java.util.List;

/**
 * H2 response containing the shared benefits given all users.
 */
public class GetSharedBenefitsResponse extends H2Response {

    /*
     * The list of beneficiaries with shared benefits
     */
    private List<Beneficiary> mBeneficiaries;

    /**
     * Creates via Parcel de-serialization.
     */
    public static final Parcelable.Creator<GetSharedBenefitsResponse> CREATOR =
        new Parcelable.Creator<GetSharedBenefitsResponse>() {

            @Override
            public GetSharedBenefitsResponse createFromParcel(final Parcel in) {
                return new GetSharedBenefitsResponse(in);
            }

            @Override
            public GetSharedBenefitsResponse[] newArray(final int size) {
                return new GetSharedBenefitsResponse[size];
            }
        };

    /*
        Creates an empty response.
     */
    public GetSharedBenefitsResponse() {
    }

    /**
     * Constructor that initializes all the fields from Parcel de-serialization.
     * @param in Parcel object that can be inverted to construct the GetSharedBenefitsResponse.
     */
    private GetSharedBenefitsResponse(final Parcel in) {
        // The base H2Response fields come first in the parcel, so super(in) must read them before
        // the list. The order must match writeToParcel.
        super(in);
        mBeneficiaries = new ArrayList<Beneficiary>();
        // The list is always non-null after unparceling, even when the sender held none. Entries
        // are rebuilt with this class's loader.
        in.readList(mBeneficiaries, getClass().getClassLoader());
    }

    /**
     * Constructs a shared benefits response.
     * @param beneficiaries the list of beneficiaries.
     */
    public GetSharedBenefitsResponse(final List<Beneficiary> beneficiaries) {
        super();
        setBeneficiaries(beneficiaries);
    }

    /**
     *
     * @return beneficiaries with shared benefits given to all users in the Alta Household.
     */
    public List<Beneficiary> getSharedBeneficiaries() {
        return mBeneficiaries;
    }

    /**
     * Sets the beneficiaries with shared benefits for the Alta Household
     * @param beneficiaries list of beneficiaries for the user
     */
    public void setBeneficiaries(final List<Beneficiary> beneficiaries) {
        // Stores the caller's list reference as given, and null is accepted. Later changes to that
        // list show through getSharedBeneficiaries.
        mBeneficiaries = beneficiaries;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields, in the order the Parcel constructor reads them back.
        dest.writeList(mBeneficiaries);
    }
}
