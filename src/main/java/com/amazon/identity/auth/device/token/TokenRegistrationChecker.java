/*
 * Limits registration checks to at most one per account within a fixed interval, unless the SSO
 * platform says to skip them. isRegistrationCheckDue compares the last check time stored in token
 * storage under the directed ID with the current time. recordRegistrationCheckTime writes the
 * current time back after a check. When the platform's skip flag is set, no check is reported due
 * and no time is written.
 */
package com.amazon.identity.auth.device.token;

import android.content.Context;

import com.amazon.identity.auth.device.framework.ContextProvider;
import com.amazon.identity.auth.device.framework.SsoPlatform;
import com.amazon.identity.auth.device.storage.TokenStorage;
import com.amazon.identity.auth.device.utils.NumberParser;
import com.amazon.identity.auth.device.utils.TimeUtils2;

import java.util.concurrent.TimeUnit;

public class TokenRegistrationChecker {

    /**
     * The window in milliseconds, so it can be compared directly with differences of
     * System.currentTimeMillis values.
     */
    private static final long registrationCheckInterval = TimeUtils2.hoursTo(1L, TimeUnit.MILLISECONDS);
    private final SsoPlatform ssoPlatform;
    private final TokenStorage tokenStorage;

    public TokenRegistrationChecker(Context context, TokenStorage tokenStorage) {
        ssoPlatform = (SsoPlatform) ContextProvider.wrap(context).getSystemService("sso_platform");
        this.tokenStorage = tokenStorage;
    }

    public boolean isRegistrationCheckDue(String directedId) {
        boolean checkRequired = true;
        synchronized (this) {
            if (!ssoPlatform.shouldSkipRegistrationCheck()) {
                Long registrationCheckTime = getLastRegistrationCheckTime(directedId);
                // A missing time leaves the check due; for example, a check recorded 30 minutes
                // ago is under the one-hour window, so none is due.
                if (registrationCheckTime != null && System.currentTimeMillis() - registrationCheckTime.longValue() < registrationCheckInterval) {
                    checkRequired = false;
                }
            } else {
                checkRequired = false;
            }
        }
        return checkRequired;
    }

    public Long getLastRegistrationCheckTime(String directedId) {
        String lastCheckTimeValue = this.tokenStorage.getValue(directedId, "3PLastRegistrationCheckTimeKey");
        // A null result means no time is stored, which isRegistrationCheckDue treats as never
        // checked.
        return lastCheckTimeValue == null ? null : NumberParser.parseLongOrNull(lastCheckTimeValue);
    }

    public void recordRegistrationCheckTime(String directedId) {
        if (!this.ssoPlatform.shouldSkipRegistrationCheck()) {
            // Stored as a decimal string of epoch milliseconds, the form
            // getLastRegistrationCheckTime parses back.
            this.tokenStorage.setValue(directedId, "3PLastRegistrationCheckTimeKey", Long.toString(System.currentTimeMillis()));
        }
    }
}
