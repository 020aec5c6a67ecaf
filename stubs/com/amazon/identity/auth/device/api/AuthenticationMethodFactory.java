// Stand-in for the sign-in client's com.amazon.identity.auth.device.api.AuthenticationMethodFactory (no registry serves it).
package com.amazon.identity.auth.device.api;

import android.content.Context;

/**
 * Makes {@link AuthenticationMethod}s for one account (null: the device's primary account).
 */
public class AuthenticationMethodFactory {
    private final Context mContext;
    private final String mDirectedId;

    public AuthenticationMethodFactory(final Context context, final String directedId) {
        mContext = context;
        mDirectedId = directedId;
    }

    public AuthenticationMethod newAuthenticationMethod(final AuthenticationType type) {
        final String account = mDirectedId != null ? mDirectedId : LocalAccountStore.get(mContext).getPrimary();
        return new AuthenticationMethod(mContext, account, type);
    }
}
