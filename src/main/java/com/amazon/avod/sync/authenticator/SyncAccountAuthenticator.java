/*
 * Answers the account manager's requests for the app's sync account type by refusing every
 * operation that the account cannot serve. Requests to add the account, confirm or update
 * credentials, or fetch a token each return a bundle with the unsupported-operation error code and
 * a message, built by one shared helper. Editing properties throws instead. A feature query
 * succeeds only when no features are asked for.
 */
package com.amazon.avod.sync.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.amazon.avod.util.DLog;

/**
 * The authenticator of {@code account_type}, the type of the {@link SyncAccount}. That account only carries the
 * app's syncs: {@link SyncAccount} adds and removes it explicitly and it holds no credentials. So accounts of
 * this type are not added through the system, nor have tokens, credentials or features.
 */
public class SyncAccountAuthenticator extends AbstractAccountAuthenticator {
    public SyncAccountAuthenticator(final Context context) {
        super(context);
    }

    @Override
    public Bundle editProperties(final AccountAuthenticatorResponse response, final String accountType) {
        // This is the one refusal that throws instead of returning an error bundle.
        throw new UnsupportedOperationException("The sync account has no properties");
    }

    @Override
    public Bundle addAccount(final AccountAuthenticatorResponse response, final String accountType,
            final String authTokenType, final String[] requiredFeatures, final Bundle options) {
        // The requested account type is logged before refusing, so attempts to add the account
        // through the system show in the log.
        DLog.warnf("Sync Framework: %s accounts are created by the app only", accountType);
        return errorResult("The sync account is created by the app");
    }

    @Override
    public Bundle confirmCredentials(final AccountAuthenticatorResponse response, final Account account,
            final Bundle options) {
        return errorResult("The sync account has no credentials");
    }

    @Override
    public Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account,
            final String authTokenType, final Bundle options) {
        return errorResult("The sync account has no tokens");
    }

    @Override
    public String getAuthTokenLabel(final String authTokenType) {
        // No token types exist, so there is no label to give.
        return null;
    }

    @Override
    public Bundle updateCredentials(final AccountAuthenticatorResponse response, final Account account,
            final String authTokenType, final Bundle options) {
        return errorResult("The sync account has no credentials");
    }

    @Override
    public Bundle hasFeatures(final AccountAuthenticatorResponse response, final Account account,
            final String[] features) {
        final Bundle result = new Bundle();
        // The account has no features, so the answer is true only for a null or empty list: {}
        // gives true, and {"x"} gives false.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
        return result;
    }

    /**
     * Builds the bundle that each refusing method returns: the unsupported-operation code and the
     * given message, under the account manager's error keys.
     */
    private static Bundle errorResult(final String message) {
        final Bundle result = new Bundle();
        result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
        result.putString(AccountManager.KEY_ERROR_MESSAGE, message);
        return result;
    }
}
