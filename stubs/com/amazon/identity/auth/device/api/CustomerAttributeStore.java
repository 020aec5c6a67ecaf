// Stand-in for the sign-in client's com.amazon.identity.auth.device.api.CustomerAttributeStore (no registry serves it).
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Bundle;

import java.util.EnumSet;

/**
 * The customer attributes of the accounts on this device, as registration and
 * {@link #setAttribute} stored them. Nothing is fetched from a service.
 */
public class CustomerAttributeStore {

    public enum GetAttributeOptions {
        ForceRefresh
    }

    private static CustomerAttributeStore sInstance;

    private final LocalAccountStore mStore;

    private CustomerAttributeStore(final Context context) {
        mStore = LocalAccountStore.get(context);
    }

    public static synchronized CustomerAttributeStore getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new CustomerAttributeStore(context);
        }
        return sInstance;
    }

    /**
     * @return the value under "value_key", else the default under "default_value_key", else null
     */
    public static String getValueOrAttributeDefault(final Bundle attribute) {
        if (attribute == null) {
            return null;
        }
        final String value = attribute.getString(LocalAccountStore.KEY_VALUE);
        return value != null ? value : attribute.getString(LocalAccountStore.KEY_DEFAULT_VALUE);
    }

    /**
     * Reads an attribute kept on the device; never null. A missing account or attribute gives a
     * Bundle with "error_code_key" and "error_message_key".
     */
    public Bundle peekAttribute(final String directedId, final String key) {
        final Bundle result = new Bundle();
        final String value = mStore.isRegistered(directedId) ? mStore.getAttribute(directedId, key) : null;
        if (value != null) {
            result.putString(LocalAccountStore.KEY_VALUE, value);
        } else {
            result.putInt(LocalAccountStore.KEY_ATTRIBUTE_ERROR_CODE, MAPAccountManager.RegistrationError.NO_ACCOUNT.value());
            result.putString(LocalAccountStore.KEY_ATTRIBUTE_ERROR_MESSAGE,
                    mStore.isRegistered(directedId) ? "No value for " + key : "Account not registered");
        }
        return result;
    }

    public MAPFuture<Bundle> getAttribute(final String directedId, final String key, final Callback callback) {
        return getAttribute(directedId, key, callback, EnumSet.noneOf(GetAttributeOptions.class));
    }

    /**
     * As {@link #peekAttribute} but a missing value ends in an error; ForceRefresh reads the same
     * local value, there being no service to refresh from.
     */
    public MAPFuture<Bundle> getAttribute(final String directedId, final String key, final Callback callback,
                                          final EnumSet<GetAttributeOptions> options) {
        final Bundle peeked = peekAttribute(directedId, key);
        if (peeked.containsKey(LocalAccountStore.KEY_VALUE)) {
            return BundleFuture.of(peeked, null, callback);
        }
        return BundleFuture.of(null, LocalAccountStore.error(MAPAccountManager.RegistrationError.NO_ACCOUNT,
                peeked.getString(LocalAccountStore.KEY_ATTRIBUTE_ERROR_MESSAGE)), callback);
    }

    public MAPFuture<Bundle> setAttribute(final String directedId, final String key, final String value,
                                          final Callback callback) {
        if (!mStore.isRegistered(directedId)) {
            return BundleFuture.of(null, LocalAccountStore.error(MAPAccountManager.RegistrationError.NO_ACCOUNT,
                    "Account not registered"), callback);
        }
        mStore.setAttribute(directedId, key, value);
        final Bundle result = new Bundle();
        result.putString(LocalAccountStore.KEY_VALUE, value);
        return BundleFuture.of(result, null, callback);
    }
}
