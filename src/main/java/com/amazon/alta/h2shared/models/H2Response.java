package com.amazon.alta.h2shared.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * Outcome of a household service request: success, or failure with a message and an error code.
 * Subclasses add their payload after these fields when parcelled.
 */
public class H2Response implements Parcelable {

    public static final Parcelable.Creator<H2Response> CREATOR = new Parcelable.Creator<H2Response>() {
        @Override
        public H2Response createFromParcel(final Parcel in) {
            return new H2Response(in);
        }

        @Override
        public H2Response[] newArray(final int size) {
            return new H2Response[size];
        }
    };

    private boolean mSuccess;
    private String mErrorMessage;
    private HouseholdError mErrorCode;

    /**
     * Creates a successful response.
     */
    public H2Response() {
        this(true, null, HouseholdError.UNKNOWN);
    }

    public H2Response(final boolean isSuccess, final String errorMessage, final HouseholdError errorCode) {
        mSuccess = isSuccess;
        mErrorMessage = errorMessage;
        mErrorCode = errorCode;
    }

    /**
     * Reads the fields in the order {@link #writeToParcel} writes them.
     */
    protected H2Response(final Parcel in) {
        mSuccess = in.readInt() != 0;
        mErrorMessage = in.readString();
        final String errorCode = in.readString();
        mErrorCode = errorCode == null ? null : HouseholdError.valueOf(errorCode);
    }

    /**
     * Logs the failure and returns a failed response with error code {@link HouseholdError#UNKNOWN}.
     */
    public static H2Response failure(final String logTag, final String message) {
        Log.e(logTag, "H2Response error (code=" + HouseholdError.UNKNOWN + ", message=" + message + ")");
        return new H2Response(false, message, HouseholdError.UNKNOWN);
    }

    public boolean succeeded() {
        return mSuccess;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public HouseholdError getErrorCode() {
        return mErrorCode;
    }

    public void setFailed(final String errorMessage) {
        setFailed(errorMessage, HouseholdError.UNKNOWN);
    }

    public void setFailed(final String errorMessage, final HouseholdError errorCode) {
        mSuccess = false;
        mErrorMessage = errorMessage;
        mErrorCode = errorCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(mSuccess ? 1 : 0);
        dest.writeString(mErrorMessage);
        dest.writeString(mErrorCode == null ? null : mErrorCode.name());
    }
}
