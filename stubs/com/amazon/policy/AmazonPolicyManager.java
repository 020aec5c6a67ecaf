// Stand-in for the device's policy service client, com.amazon.policy.AmazonPolicyManager (no registry serves it).
package com.amazon.policy;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads remotely configurable policies. On this device the policies are kept in the application's
 * preferences ("policy_standin"), where {@link #setAttribute} puts them; a policy with nothing set
 * has no attributes.
 */
public class AmazonPolicyManager {
    private static final String PREFERENCES = "policy_standin";

    private final SharedPreferences mPreferences;

    private AmazonPolicyManager(final Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static AmazonPolicyManager newInstance(final Context context) {
        return new AmazonPolicyManager(context);
    }

    public Policy getPolicy(final String policyName) {
        return new Policy(policyName, mPreferences);
    }

    /** The stand-in's own setting: stores an attribute value of a policy. */
    public void setAttribute(final String policyName, final String attributeName, final String value) {
        mPreferences.edit().putString(Policy.key(policyName, attributeName), value).commit();
    }
}
