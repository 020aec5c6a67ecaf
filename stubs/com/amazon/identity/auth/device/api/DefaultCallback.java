// Stand-in for the sign-in client's com.amazon.identity.auth.device.api.DefaultCallback (no registry serves it).
package com.amazon.identity.auth.device.api;

import android.os.Bundle;
import android.util.Log;

/**
 * A {@link Callback} that logs the outcome; callers override what they want to handle.
 */
public class DefaultCallback implements Callback {
    private static final String TAG = "MAPDefaultCallback";

    @Override
    public void onSuccess(final Bundle result) {
        Log.i(TAG, "Success: " + result);
    }

    @Override
    public void onError(final Bundle error) {
        Log.w(TAG, "Error: " + error);
    }
}
