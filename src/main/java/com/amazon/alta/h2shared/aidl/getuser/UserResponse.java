package com.amazon.alta.h2shared.aidl.getuser;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.amazon.alta.h2shared.models.AmazonUser;
import com.amazon.alta.h2shared.models.H2Response;
import com.amazon.alta.h2shared.models.HouseholdError;

/**
 * Implement the UserResponse class, with parcelable constructor
 */
public final class UserResponse extends H2Response {

    /*
     * User
     */
    private AmazonUser mUser;

    /**
     * Creates via Parcel de-serialization.
     */
    public static final Parcelable.Creator<UserResponse> CREATOR =
        new Parcelable.Creator<UserResponse>() {

            @Override
            public UserResponse createFromParcel(final Parcel in) {
                return new UserResponse(in);
            }

            @Override
            public UserResponse[] newArray(final int size) {
                return new UserResponse[size];
            }
        };

    /**
     * Convenience method to get a failed response instance.
     *
     * @param message an error message.
     * @return a failed response instance.
     */
    public static UserResponse failure(final String message) {
        return failure(message, HouseholdError.UNKNOWN);
    }

    /**
     * Convenience method to get a failed response instance.
     *
     * @param message an error message.
     * @param errorCode the associated error code
     * @return a failed response instance.
     */
    public static UserResponse failure(final String message, final HouseholdError errorCode) {
        // Failures never carry a user.
        return new UserResponse(null, false, message, errorCode);
    }

    /**
     * Convenience method to get a failed response instance.
     *
     * @param logTag tag to use for logging
     * @param message an error message.
     * @param errorCode the associated error code
     * @return a failed {@link UserResponse} instance.
     */
    public static UserResponse failure(final String logTag, final String message,
                                             final HouseholdError errorCode) {
        // Logged with both code and message before the failed response is built.
        Log.e(logTag, "UserResponse error (code=" + errorCode + ", message=" + message + ")");
        return new UserResponse(null, false, message, errorCode);
    }

    /**
     * Convenience method to get an failed response instance,
     * with error code {@link HouseholdError#UNKNOWN}.
     *
     * @param logTag tag to use for logging
     * @param message an error message.
     * @return a failed {@link UserResponse} instance.
     */
    public static UserResponse failure(final String logTag, final String message) {
        return failure(logTag, message, HouseholdError.UNKNOWN);
    }

    /**
     * Convenience method to get a successful response instance.
     *
     * @param user the AmazonUser
     * @return a success {@link UserResponse} instance.
     */
    public static UserResponse success(final AmazonUser user) {
        // Success has a null error message. The error code still defaults to UNKNOWN through the
        // three-argument constructor.
        return new UserResponse(user, true, null);
    }

    /**
     * Creates a successful response without a user.
     */
    protected UserResponse() {
        // Success with no user. getUser returns null until setUser is called.
        this(null, true, null);
    }

    /**
     * Constructor that initializes all the fields from Parcel de-serialization.
     *
     * @param in Parcel object that can be inverted to construct the UserResponse.
     */
    private UserResponse(final Parcel in) {
        super(in);
        // Read after the base fields, matching writeToParcel. A null user written by the sender is
        // read back as null.
        mUser = in.readParcelable(AmazonUser.class.getClassLoader());
    }

    /**
     * Constructor with parameters to initialize all fields.
     *
     * @param user the AmazonUser
     * @param isSuccess is response a success
     * @param errorMessage if not a success, a failure message
     */
    protected UserResponse(final AmazonUser user, final boolean isSuccess,
                           final String errorMessage) {
        // The error code defaults to UNKNOWN even for successful responses.
        this(user, isSuccess, errorMessage, HouseholdError.UNKNOWN);
    }

    /**
     * Constructor with parameters to initialize all fields.
     *
     * @param user the AmazonUser
     * @param isSuccess is response a success
     * @param errorMessage if not a success, a failure message
     * @param errorCode if not a success, the error code
     */
    protected UserResponse(
        final AmazonUser user,
        final boolean isSuccess,
        final String errorMessage,
        final HouseholdError errorCode
    ) {
        super(isSuccess, errorMessage, errorCode);
        // The base state is set by super before the user is stored.
        setUser(user);
    }

    /**
     * Gets the AmazonUser
     *
     * @return The AmazonUser
     */
    public AmazonUser getUser() {
        return mUser;
    }

    @Override
    public void setFailed(final String errorMessage) {
        // Funnels into the two-argument overload, so the user is cleared on every failure path.
        setFailed(errorMessage, HouseholdError.UNKNOWN);
    }


    @Override
    public void setFailed(final String errorMessage, final HouseholdError errorCode) {
        // Cleared first so a response marked failed never carries a stale user.
        mUser = null;
        super.setFailed(errorMessage, errorCode);
    }

    /**
     * Sets the user
     *
     * @param user the {@link AmazonUser} for the response
     */
    public void setUser(final AmazonUser user) {
        mUser = user;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields. writeParcelable also handles a null user.
        dest.writeParcelable(mUser, flags);
    }
}
