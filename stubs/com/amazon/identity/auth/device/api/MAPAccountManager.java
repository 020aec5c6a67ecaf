// Stand-in for the sign-in client's com.amazon.identity.auth.device.api.MAPAccountManager (no registry serves it).
// Accounts live on this device only (LocalAccountStore); there is no sign-in service and no sign-in UI.
package com.amazon.identity.auth.device.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Set;

/**
 * Registers, authenticates and removes the accounts of this device.
 * <p>
 * An account is registered with {@link #registerAccount(RegistrationType, Bundle, Callback)}; a
 * Bundle under {@link #KEY_INITIAL_ATTRIBUTES} in its options seeds the account's customer
 * attributes (e.g. "PFM", "COR"), and the device is told of the new account by the account-added broadcast.
 * With no account registered the device answers as signed out.
 * The UI flows have no page to show and end as cancelled by the user.
 */
public class MAPAccountManager {
    /** The stand-in's own option: a Bundle of customer attributes stored with the new account. */
    public static final String KEY_INITIAL_ATTRIBUTES = "com.amazon.identity.standin.attributes";

    private static final String KEY_ACCOUNT_NAME = "authAccount";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_ADD_AS_SECONDARY = "com.amazon.dcp.sso.AddAccount.options.AddAsSecondary";
    private static final String KEY_AT_MAIN = "com.amazon.dcp.sso.AddAccount.options.ATMain";
    private static final String KEY_ACCESS_TOKEN = "com.amazon.dcp.sso.AddAccount.options.AccessToken";
    private static final String KEY_DELEGATEE = "com.amazon.dcp.sso.property.account.delegateeaccount";
    private static final String KEY_PROFILE_MAPPING = "profile_mapping";
    private static final String KEY_UI_ERROR_CODE = "errorCode";
    private static final int UI_CANCELLED = 4;
    /** The broadcasts that announce a newly registered account to the apps of the device. */
    private static final String ACTION_ACCOUNT_ADDED = "com.amazon.dcp.sso.action.account.added";
    private static final String ACTION_SECONDARY_ACCOUNT_ADDED = "com.amazon.dcp.sso.action.account.secondary.added";

    /**
     * Error codes of the results, under "com.amazon.dcp.sso.ErrorCode".
     */
    public enum RegistrationError {
        NETWORK_FAILURE(1),
        AUTHENTICATION_FAILED(2),
        PARSE_ERROR(3),
        REGISTER_FAILED(4),
        ACCOUNT_ALREADY_EXISTS(5),
        BAD_REQUEST(6),
        DEREGISTER_FAILED(7),
        NO_ACCOUNT(8),
        UNRECOGNIZED(9);

        private final int mValue;

        RegistrationError(final int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }

        public static RegistrationError fromValue(final int value) {
            return fromValue(value, UNRECOGNIZED);
        }

        public static RegistrationError fromValue(final int value, final RegistrationError fallback) {
            for (final RegistrationError error : values()) {
                if (error.mValue == value) {
                    return error;
                }
            }
            return fallback;
        }
    }

    /**
     * Look of the sign-in pages.
     */
    public static final class AuthPortalActivityUIOptions {
        private AuthPortalActivityUIOptions() {
        }

        public enum ProgressBarState {
            SPINNER_SMALL,
            SPINNER_MEDIUM,
            SPINNER_LARGE
        }

        public enum ScreenPosition {
            TOP_CENTER,
            CENTER_CENTER,
            BOTTOM_CENTER
        }
    }

    private final Context mContext;
    private final LocalAccountStore mStore;

    public MAPAccountManager(final Context context) {
        mContext = context;
        mStore = LocalAccountStore.get(context);
    }

    /** @return the primary account of the device, or null when signed out. */
    public String getAccount() {
        return mStore.getPrimary();
    }

    public Set<String> getAccounts() {
        return mStore.getAccounts();
    }

    public boolean isAccountRegistered(final String directedId) {
        return mStore.isRegistered(directedId);
    }

    public boolean isDeviceRegistered() {
        return !mStore.getAccounts().isEmpty();
    }

    /**
     * In this stub registration never reaches a sign-in service: credentials and tokens are
     * checked only for being non-empty, and the account is written to LocalAccountStore on this
     * device, whereas the client library registers the account with the service over the network.
     */
    public MAPFuture<Bundle> registerAccount(final RegistrationType type, final Bundle options, final Callback callback) {
        final Bundle given = options == null ? new Bundle() : options;
        final String seed;
        String username = given.getString(KEY_ACCOUNT_NAME);
        String secret = null;
        switch (type) {
            case WITH_LOGIN_CREDENTIALS:
                secret = given.getString(KEY_PASSWORD);
                if (isEmpty(username) || isEmpty(secret)) {
                    return failed(RegistrationError.BAD_REQUEST, "Account name and password are required", callback);
                }
                seed = username;
                break;
            case FROM_ATMAIN:
            case FROM_ACCESS_TOKEN:
                final String token = given.getString(type == RegistrationType.FROM_ATMAIN ? KEY_AT_MAIN : KEY_ACCESS_TOKEN);
                if (isEmpty(token)) {
                    return failed(RegistrationError.BAD_REQUEST, "A token is required", callback);
                }
                seed = "token:" + token;
                break;
            case REGISTER_DELEGATED_ACCOUNT:
                final String delegatee = given.getString(KEY_DELEGATEE);
                if (!mStore.isRegistered(delegatee)) {
                    return failed(RegistrationError.NO_ACCOUNT, "The delegatee account is not registered", callback);
                }
                final String requested = given.getString(LocalAccountStore.KEY_DIRECTED_ID);
                seed = "delegate:" + delegatee + ":" + (requested == null ? "" : requested);
                break;
            default:
                return failed(RegistrationError.BAD_REQUEST, "Unsupported registration type " + type, callback);
        }

        // The directed id is derived on this device from the seed, or for a delegated account
        // taken from the options as given, rather than assigned by the sign-in service.
        final String directedId = type == RegistrationType.REGISTER_DELEGATED_ACCOUNT
                && !isEmpty(given.getString(LocalAccountStore.KEY_DIRECTED_ID))
                ? given.getString(LocalAccountStore.KEY_DIRECTED_ID)
                : LocalAccountStore.directedIdFor(seed);
        if (mStore.isRegistered(directedId)) {
            final Bundle error = LocalAccountStore.error(RegistrationError.ACCOUNT_ALREADY_EXISTS, "Account already registered");
            error.putString(LocalAccountStore.KEY_DIRECTED_ID, directedId);
            return BundleFuture.of(null, error, callback);
        }

        mStore.add(directedId, username,
                secret == null ? null : LocalAccountStore.sha256Hex(directedId + ":" + secret),
                given.getBoolean(KEY_ADD_AS_SECONDARY, false));
        final Bundle attributes = given.getBundle(KEY_INITIAL_ATTRIBUTES);
        if (attributes != null) {
            for (final String key : attributes.keySet()) {
                mStore.setAttribute(directedId, key, String.valueOf(attributes.get(key)));
            }
        }
        if (given.containsKey(KEY_PROFILE_MAPPING)) {
            mStore.setMapping(MultipleAccountManager.PrimaryUserMappingType
                    .createPrimaryMappingForProfile(given.getInt(KEY_PROFILE_MAPPING)).key(), directedId);
        }
        mContext.sendBroadcast(new Intent(given.getBoolean(KEY_ADD_AS_SECONDARY, false)
                ? ACTION_SECONDARY_ACCOUNT_ADDED : ACTION_ACCOUNT_ADDED));
        return BundleFuture.of(accountResult(directedId), null, callback);
    }

    /** Checks the account name and password against the accounts registered here. */
    public MAPFuture<Bundle> authenticateAccount(final Bundle options, final Callback callback) {
        // Authentication here only compares against the hash that registerAccount saved on this
        // device, so only accounts registered here with a password can pass; the client library
        // checks the credentials with the sign-in service instead.
        final String username = options == null ? null : options.getString(KEY_ACCOUNT_NAME);
        final String password = options == null ? null : options.getString(KEY_PASSWORD);
        if (isEmpty(username) || isEmpty(password)) {
            return failed(RegistrationError.BAD_REQUEST, "Account name and password are required", callback);
        }
        final String directedId = LocalAccountStore.directedIdFor(username);
        final String stored = mStore.getSecretHash(directedId);
        if (!mStore.isRegistered(directedId) || stored == null
                || !stored.equals(LocalAccountStore.sha256Hex(directedId + ":" + password))) {
            return failed(RegistrationError.AUTHENTICATION_FAILED, "Account name or password do not match", callback);
        }
        return BundleFuture.of(accountResult(directedId), null, callback);
    }

    public MAPFuture<Bundle> deregisterAccount(final String directedId, final Callback callback) {
        if (!mStore.remove(directedId)) {
            return failed(RegistrationError.DEREGISTER_FAILED, "No such account: " + directedId, callback);
        }
        return BundleFuture.of(accountResult(directedId), null, callback);
    }

    public MAPFuture<Bundle> registerAccountWithUI(final Activity activity, final SigninOption option,
                                                   final Bundle options, final Callback callback) {
        // Ends at once with an error marked as cancelled by the user and shows no page, ignoring
        // the activity and options, unlike the client library, whose UI flows open a sign-in page.
        return cancelledByUser(RegistrationError.REGISTER_FAILED, callback);
    }

    public MAPFuture<Bundle> authenticateAccountWithUI(final Activity activity, final SigninOption option,
                                                       final Bundle options, final Callback callback) {
        return cancelledByUser(RegistrationError.AUTHENTICATION_FAILED, callback);
    }

    public MAPFuture<Bundle> recoverAccount(final Activity activity, final Bundle recoverContext,
                                            final Bundle options, final Callback callback) {
        return cancelledByUser(RegistrationError.AUTHENTICATION_FAILED, callback);
    }

    /**
     * Issues a one-time link code for the account in the options; it expires after ten minutes.
     */
    public MAPFuture<Bundle> generatePreAuthorizedLinkCode(final Bundle options, final Callback callback) {
        final String directedId = options == null ? null : options.getString(LocalAccountStore.KEY_DIRECTED_ID);
        if (!mStore.isRegistered(directedId)) {
            return failed(RegistrationError.NO_ACCOUNT, "No registered account to link", callback);
        }
        final Bundle result = new Bundle();
        result.putString("pre_authorized_link_code", LocalAccountStore.randomHex(4).toUpperCase(java.util.Locale.US));
        result.putLong("link_code_expiry", System.currentTimeMillis() + 10 * 60 * 1000L);
        return BundleFuture.of(result, null, callback);
    }

    Context getContext() {
        return mContext;
    }

    private static Bundle accountResult(final String directedId) {
        final Bundle result = new Bundle();
        result.putString(LocalAccountStore.KEY_DIRECTED_ID, directedId);
        return result;
    }

    private static MAPFuture<Bundle> failed(final RegistrationError error, final String message, final Callback callback) {
        return BundleFuture.of(null, LocalAccountStore.error(error, message), callback);
    }

    private static MAPFuture<Bundle> cancelledByUser(final RegistrationError error, final Callback callback) {
        final Bundle bundle = LocalAccountStore.error(error, "This device has no sign-in page; the flow was cancelled");
        bundle.putInt(KEY_UI_ERROR_CODE, UI_CANCELLED);
        return BundleFuture.of(null, bundle, callback);
    }

    private static boolean isEmpty(final String value) {
        return value == null || value.isEmpty();
    }
}
