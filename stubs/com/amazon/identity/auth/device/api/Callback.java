// Stand-in for the sign-in client's com.amazon.identity.auth.device.api.Callback (no registry serves it).
package com.amazon.identity.auth.device.api;

import android.os.Bundle;

/**
 * Receives the result of an asynchronous sign-in client call.
 */
public interface Callback {
    void onSuccess(Bundle result);

    void onError(Bundle error);
}
