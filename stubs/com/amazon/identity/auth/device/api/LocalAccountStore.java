// Part of the stand-in for the sign-in client (com.amazon.identity.auth.device.api); no registry serves it.
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The accounts known to this device, kept in the application's own preferences. There is no
 * network behind it: an account exists once it was registered through {@link MAPAccountManager},
 * and with none registered the device reads as signed out.
 */
final class LocalAccountStore {
    static final String KEY_DIRECTED_ID = "com.amazon.dcp.sso.property.account.acctId";
    static final String KEY_ERROR_CODE = "com.amazon.dcp.sso.ErrorCode";
    static final String KEY_ERROR_MESSAGE = "com.amazon.dcp.sso.ErrorMessage";
    static final String KEY_USERNAME = "com.amazon.dcp.sso.property.username";
    static final String KEY_VALUE = "value_key";
    static final String KEY_DEFAULT_VALUE = "default_value_key";
    static final String KEY_ATTRIBUTE_ERROR_CODE = "error_code_key";
    static final String KEY_ATTRIBUTE_ERROR_MESSAGE = "error_message_key";

    private static final String PREFERENCES = "map_standin_accounts";
    private static final String ACCOUNTS = "accounts";
    private static final String PRIMARY = "primary";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static LocalAccountStore sInstance;

    private final SharedPreferences mPreferences;

    private LocalAccountStore(final Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The store the application opened, or null while it has opened none. */
    static synchronized LocalAccountStore current() {
        return sInstance;
    }

    static synchronized LocalAccountStore get(final Context context) {
        if (sInstance == null) {
            final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            sInstance = new LocalAccountStore(appContext);
        }
        return sInstance;
    }

    static Bundle error(final MAPAccountManager.RegistrationError error, final String message) {
        final Bundle bundle = new Bundle();
        bundle.putInt(KEY_ERROR_CODE, error.value());
        bundle.putString(KEY_ERROR_MESSAGE, message);
        return bundle;
    }

    static String sha256Hex(final String text) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder();
            for (final byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String randomHex(final int bytes) {
        final byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        final StringBuilder hex = new StringBuilder();
        for (final byte b : data) {
            hex.append(String.format(Locale.US, "%02x", b));
        }
        return hex.toString();
    }

    /** Directed ids derive from the sign-in name, so the same name always names the same account. */
    static String directedIdFor(final String seed) {
        return "amzn1.account." + sha256Hex(seed.toLowerCase(Locale.US)).substring(0, 28).toUpperCase(Locale.US);
    }

    synchronized Set<String> getAccounts() {
        return new HashSet<>(mPreferences.getStringSet(ACCOUNTS, new HashSet<String>()));
    }

    synchronized boolean isRegistered(final String directedId) {
        return directedId != null && getAccounts().contains(directedId);
    }

    synchronized String getPrimary() {
        final String primary = mPreferences.getString(PRIMARY, null);
        return isRegistered(primary) ? primary : null;
    }

    synchronized void add(final String directedId, final String username, final String secretHash, final boolean asSecondary) {
        final Set<String> accounts = getAccounts();
        accounts.add(directedId);
        final SharedPreferences.Editor editor = mPreferences.edit().putStringSet(ACCOUNTS, accounts);
        if (!asSecondary || getPrimary() == null) {
            editor.putString(PRIMARY, directedId);
        }
        if (username != null) {
            editor.putString(attributeKey(directedId, KEY_USERNAME), username);
        }
        if (secretHash != null) {
            editor.putString("secret:" + directedId, secretHash);
        }
        editor.commit();
    }

    synchronized String getSecretHash(final String directedId) {
        return mPreferences.getString("secret:" + directedId, null);
    }

    /** Removes the account with everything kept for it: attributes, tokens and mappings. */
    synchronized boolean remove(final String directedId) {
        final Set<String> accounts = getAccounts();
        if (!accounts.remove(directedId)) {
            return false;
        }
        final SharedPreferences.Editor editor = mPreferences.edit().putStringSet(ACCOUNTS, accounts);
        for (final Map.Entry<String, ?> entry : mPreferences.getAll().entrySet()) {
            final String key = entry.getKey();
            if (key.startsWith("attr:" + directedId + ":") || key.startsWith("token:" + directedId + ":")
                    || key.equals("secret:" + directedId)
                    || (key.startsWith("mapping:") && directedId.equals(entry.getValue()))) {
                editor.remove(key);
            }
        }
        if (directedId.equals(mPreferences.getString(PRIMARY, null))) {
            editor.remove(PRIMARY);
            if (!accounts.isEmpty()) {
                editor.putString(PRIMARY, accounts.iterator().next());
            }
        }
        editor.commit();
        return true;
    }

    private static String attributeKey(final String directedId, final String key) {
        return "attr:" + directedId + ":" + key;
    }

    synchronized String getAttribute(final String directedId, final String key) {
        return mPreferences.getString(attributeKey(directedId, key), null);
    }

    synchronized void setAttribute(final String directedId, final String key, final String value) {
        mPreferences.edit().putString(attributeKey(directedId, key), value).commit();
    }

    synchronized String getMapping(final String mappingKey) {
        final String directedId = mPreferences.getString("mapping:" + mappingKey, null);
        return isRegistered(directedId) ? directedId : null;
    }

    synchronized void setMapping(final String mappingKey, final String directedId) {
        mPreferences.edit().putString("mapping:" + mappingKey, directedId).commit();
    }

    /** @return the stored token and its expiry (ms since epoch), or null when none is kept. */
    synchronized String[] getToken(final String directedId, final String tokenKey) {
        final String stored = mPreferences.getString("token:" + directedId + ":" + tokenKey, null);
        if (stored == null) {
            return null;
        }
        final int split = stored.lastIndexOf('|');
        return new String[] { stored.substring(0, split), stored.substring(split + 1) };
    }

    /** @return the account a token minted here belongs to while it lives, or null. */
    synchronized String getAccountOfToken(final String token) {
        final long now = System.currentTimeMillis();
        for (final Map.Entry<String, ?> entry : mPreferences.getAll().entrySet()) {
            final String key = entry.getKey();
            final Object stored = entry.getValue();
            if (!key.startsWith("token:") || !(stored instanceof String)) {
                continue;
            }
            final String value = (String) stored;
            final int split = value.lastIndexOf('|');
            final String directedId = key.substring("token:".length(), key.indexOf(':', "token:".length()));
            if (split > 0 && value.substring(0, split).equals(token) && Long.parseLong(value.substring(split + 1)) > now
                    && isRegistered(directedId)) {
                return directedId;
            }
        }
        return null;
    }

    synchronized void putToken(final String directedId, final String tokenKey, final String token, final long expiresAtMillis) {
        mPreferences.edit().putString("token:" + directedId + ":" + tokenKey, token + "|" + expiresAtMillis).commit();
    }
}
