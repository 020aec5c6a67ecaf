/*
 * Handles a QA intent by discarding the current user's OAuth token and fetching a replacement on a
 * background task, since fetching can block. Nothing happens if no user is logged in.
 */
package com.amazon.avod.http.internal;

import android.content.Intent;

import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.qahooks.QATestFeature;
import com.amazon.avod.threading.ATVAndroidAsyncTask;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * QA feature to reset the oauth token
 */
public class QAResetOAuthTokenFeature implements QATestFeature {

    private final Identity mIdentity;

    public QAResetOAuthTokenFeature() {
        this(Identity.getInstance());
    }

    @VisibleForTesting
    QAResetOAuthTokenFeature(@Nonnull final Identity identity) {
        mIdentity = Preconditions.checkNotNull(identity, "identity");
    }

    @Override
    public void handleIntent(final Intent intent) {
        DLog.logf("Resetting OAuth token.");
        // Kick off an async task to invalidate the oauth token on a background thread.
        new ResetOAuthTokenTask().execute();
    }

    // Asynchronous because fetching the token may block.
    private class ResetOAuthTokenTask extends ATVAndroidAsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(final Void... params) {
            // Fetch the currently logged in user
            final Optional<User> currentUser = mIdentity.getHouseholdInfo().getCurrentUser();
            if (currentUser.isPresent()) {
                final TokenKey currentAccount = TokenKey.forAccount(currentUser.get());
                // Reads the current token, fetching one if the cache holds none that is valid,
                // then marks exactly that token rejected in the cache.
                mIdentity.getBearerTokenCache().invalidateBearerToken(currentAccount, mIdentity.getBearerTokenCache().getBearerToken(currentAccount));
                // When the previous call returned a token, that token is now rejected, so this
                // call goes to the fetcher with force refresh set and caches the result.
                mIdentity.getBearerTokenCache().getBearerToken(currentAccount);
            }
            return null;
        }
    }
}
