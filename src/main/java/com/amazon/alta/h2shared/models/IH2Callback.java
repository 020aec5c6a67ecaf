package com.amazon.alta.h2shared.models;

import com.amazon.alta.h2shared.aidl.getsharedbenefits.GetSharedBenefitsResponse;
import com.amazon.alta.h2shared.aidl.getuser.UserResponse;
import com.amazon.alta.h2shared.aidl.getusers.GetUsersResponse;

/**
 * Receives the response of a household request, on the caller's main thread.
 *
 * @param <RSP> the response type
 */
public interface IH2Callback<RSP extends H2Response> {

    void onResult(RSP response);

    /** Receives a {@link UserResponse}. */
    interface IUserCallback extends IH2Callback<UserResponse> {
    }

    /** Receives a {@link GetUsersResponse}. */
    interface IGetUsersCallback extends IH2Callback<GetUsersResponse> {
    }

    /** Receives a {@link GetSharedBenefitsResponse}. */
    interface IGetSharedBenefitsCallback extends IH2Callback<GetSharedBenefitsResponse> {
    }

    /** Receives the status-only {@link H2Response}. */
    interface IH2StatusCallback extends IH2Callback<H2Response> {
    }
}
