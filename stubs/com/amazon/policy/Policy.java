// Stand-in for the device's policy service client, com.amazon.policy.Policy (no registry serves it).
package com.amazon.policy;

import android.content.SharedPreferences;

/**
 * A named policy and its attributes.
 */
public class Policy {
    private final String mName;
    private final SharedPreferences mPreferences;

    Policy(final String name, final SharedPreferences preferences) {
        mName = name;
        mPreferences = preferences;
    }

    static String key(final String policyName, final String attributeName) {
        return policyName + "/" + attributeName;
    }

    public String getName() {
        return mName;
    }

    /** @return the attribute, or null when the policy does not set it */
    public PolicyAttribute getAttribute(final String attributeName) {
        final String value = mPreferences.getString(key(mName, attributeName), null);
        return value == null ? null : new PolicyAttribute(attributeName, value);
    }
}
