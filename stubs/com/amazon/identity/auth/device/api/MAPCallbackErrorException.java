// Stand-in for the sign-in client's com.amazon.identity.auth.device.api.MAPCallbackErrorException (no registry serves it).
package com.amazon.identity.auth.device.api;

import android.os.Bundle;

/**
 * Thrown by {@link MAPFuture#get()} when the call ended through {@link Callback#onError(Bundle)}.
 * Unchecked, so that {@link MAPFuture} can still be a {@link java.util.concurrent.Future}.
 */
public class MAPCallbackErrorException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final Bundle mErrorBundle;

    public MAPCallbackErrorException(final Bundle errorBundle) {
        super(errorBundle == null ? null : errorBundle.getString(LocalAccountStore.KEY_ERROR_MESSAGE));
        mErrorBundle = errorBundle;
    }

    public Bundle getErrorBundle() {
        return mErrorBundle;
    }
}
