package com.amazon.identity.auth.accounts;

import android.os.Bundle;

import com.amazon.identity.auth.device.api.Callback;

/**
 * Reports errors to sign-in callbacks in the Bundle form they read.
 */
public final class CallbackErrorHelper {
    public static final String KEY_ERROR_CODE = "com.amazon.dcp.sso.ErrorCode";
    public static final String KEY_ERROR_MESSAGE = "com.amazon.dcp.sso.ErrorMessage";

    private CallbackErrorHelper() {
    }

    /**
     * Calls {@link Callback#onError} with the code and message; a null callback is skipped.
     */
    public static void onError(final Callback callback, final int errorCode, final String errorMessage) {
        if (callback == null) {
            return;
        }
        final Bundle error = new Bundle();
        error.putInt(KEY_ERROR_CODE, errorCode);
        error.putString(KEY_ERROR_MESSAGE, errorMessage);
        callback.onError(error);
    }
}
