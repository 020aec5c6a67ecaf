package com.amazon.identity.auth.device.credentials;

import android.content.Context;

import com.amazon.identity.auth.device.api.MAPAccountManager;

/**
 * Makes {@link Credentials}.
 */
public final class CredentialsFactory {
    private CredentialsFactory() {
    }

    /** @return the credentials of the named account */
    public static Credentials fromAccount(final Context context, final String directedId) {
        return new Credentials(context, directedId);
    }

    /** @return the credentials of the device's primary account */
    public static Credentials createDefault(final Context context) {
        return new Credentials(context, new MAPAccountManager(context).getAccount());
    }
}
