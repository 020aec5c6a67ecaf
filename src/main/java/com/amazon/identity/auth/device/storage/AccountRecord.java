package com.amazon.identity.auth.device.storage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * What is stored for one account in one go: its tokens and its user data. Either may be null.
 */
public class AccountRecord {
    private final String mDirectedId;
    private final Map<String, String> mTokens;
    private final Map<String, String> mUserData;

    public AccountRecord(final String directedId, final Map<String, String> tokens, final Map<String, String> userData) {
        mDirectedId = directedId;
        mTokens = tokens == null ? null : new HashMap<>(tokens);
        mUserData = userData == null ? null : new HashMap<>(userData);
    }

    public String getDirectedId() {
        return mDirectedId;
    }

    /** @return the tokens to store, or an empty map */
    public Map<String, String> getTokens() {
        return mTokens == null ? Collections.<String, String>emptyMap() : Collections.unmodifiableMap(mTokens);
    }

    /** @return the user data to store, or an empty map */
    public Map<String, String> getUserData() {
        return mUserData == null ? Collections.<String, String>emptyMap() : Collections.unmodifiableMap(mUserData);
    }
}
