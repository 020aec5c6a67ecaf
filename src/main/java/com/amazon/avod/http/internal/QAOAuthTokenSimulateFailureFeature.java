/*
 * Lets a QA intent switch the simulated MAP failure mode and then forces the current user's token
 * through a new fetch. The "command" extra is matched case-insensitively to a
 * QASimulatedFailureMode, and a missing or unknown value becomes OFF. The work runs on a
 * background task because getting a token can block. Without a current user nothing changes, not
 * even the mode.
 */
package com.amazon.avod.http.internal;

import android.content.Intent;

import com.amazon.avod.http.internal.BearerTokenFetcher.QASimulatedFailureMode;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.qahooks.QATestFeature;
import com.amazon.avod.threading.ATVAndroidAsyncTask;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Enums;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * QA feature to allow simulation of failures getting the access token
 */
public class QAOAuthTokenSimulateFailureFeature implements QATestFeature {
    private static final String TAG = "BearerTokenFetcher-QASimulatedFailureMode";
    private static final String COMMAND_KEY = "command";

    private final Identity mIdentity;

    public QAOAuthTokenSimulateFailureFeature() {
        this(Identity.getInstance());
    }

    @VisibleForTesting
    QAOAuthTokenSimulateFailureFeature(@Nonnull final Identity identity) {
        mIdentity = Preconditions.checkNotNull(identity, "identity");
    }

    @Override
    public void handleIntent(final Intent intent) {
        final String command = intent.getStringExtra(COMMAND_KEY);
        // For example, "recovery" becomes RECOVERY, while "foo" or a missing extra becomes OFF.
        final QASimulatedFailureMode commandMode =
                command == null
                    ? QASimulatedFailureMode.OFF
                    : Enums.getIfPresent(QASimulatedFailureMode.class, command.toUpperCase(Locale.US)).or(QASimulatedFailureMode.OFF);

        DLog.logf("%s: %s --> %s", TAG, command, commandMode);
        new ResetOAuthTokenTask().execute(commandMode);
    }

    // Asynchronous because fetching the token may block.
    private class ResetOAuthTokenTask extends ATVAndroidAsyncTask<QASimulatedFailureMode, Void, Void> {
        @Override
        protected Void doInBackground(final QASimulatedFailureMode... failureMode) {
            final QASimulatedFailureMode theFailureMode = failureMode[0];
            Preconditions.checkNotNull(theFailureMode, "failureMode");

            // Fetch the currently logged in user
            final Optional<User> currentUser = mIdentity.getHouseholdInfo().getCurrentUser();
            if (currentUser.isPresent()) {
                final TokenKey currentAccount = TokenKey.forAccount(currentUser.get());
                DLog.logf("%s: setting mode to: %s", TAG, theFailureMode);
                // The mode is set before the token is read, so if no valid token is cached, the
                // fetch inside getBearerToken already runs under the new mode.
                mIdentity.getBearerTokenCache().setSimulatedFailureMode(theFailureMode);
                // Marking the returned token rejected makes the next request fetch again with
                // force refresh, under the new mode. If that fetch failed, the null token matches
                // the cached failure, but marking it has no effect.
                mIdentity.getBearerTokenCache().invalidateBearerToken(currentAccount, mIdentity.getBearerTokenCache().getBearerToken(currentAccount));
            } else {
                DLog.logf("%s: no user", TAG);
            }
            return null;
        }
    }
}
