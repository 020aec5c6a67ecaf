package com.amazon.identity.auth.device.credentials;

import android.content.Context;

import com.amazon.identity.auth.device.api.MAPAccountManager;

/**
 * The account a request is signed for. Signing uses the keys the sign-in client keeps for that
 * account.
 */
public class Credentials {
    private final Context mContext;
    private final String mDirectedId;

    public Credentials(final Context context, final String directedId) {
        mContext = context;
        mDirectedId = directedId;
    }

    public Context getContext() {
        return mContext;
    }

    /** @return the account, or null when the device had no account */
    public String getDirectedId() {
        return mDirectedId;
    }

    /**
     * @return true when these credentials can no longer sign: their account is missing or was
     *         deregistered
     */
    public boolean needsRefresh() {
        return mDirectedId == null || !new MAPAccountManager(mContext).isAccountRegistered(mDirectedId);
    }
}
