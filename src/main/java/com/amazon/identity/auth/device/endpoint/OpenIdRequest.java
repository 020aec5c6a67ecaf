package com.amazon.identity.auth.device.endpoint;

/**
 * A request to the sign-in portal.
 */
public final class OpenIdRequest {
    private OpenIdRequest() {
    }

    /**
     * Which page of the portal a request is for.
     */
    public enum REQUEST_TYPE {
        SIGN_IN,
        REGISTER,
        CONFIRM_CREDENTIALS,
        AUTHENTICATE
    }
}
