package com.amazon.alta.h2shared.helpers;

import android.content.Context;

import com.amazon.policy.AmazonPolicyManager;
import com.amazon.policy.Policy;
import com.amazon.policy.PolicyAttribute;

/**
 * Model object for interacting with remotely configurable user policies.
 */
public final class PolicyHelper {
    /** The name of the profiles policy */
    private static final String POLICY_PROFILES_NAME = "POLICY_PROFILES";

    /** The context */
    private final Context mContext;

    /** The AmazonPolicyManager to query */
    private final AmazonPolicyManager mPolicyManager;

    /**
     * C'tor
     * @param context application context
     */
    public PolicyHelper(final Context context) {
        mContext = context;
        // Each PolicyHelper builds its own policy manager from the given context.
        mPolicyManager = AmazonPolicyManager.newInstance(mContext);
    }

    /**
     * Gets the Profile Policy
     * @return the Profile policy as configured by the backend
     */
    public Policy getPolicy() {
        // Every query reads the policy afresh by name; nothing is cached here.
        return mPolicyManager.getPolicy(POLICY_PROFILES_NAME);
    }

    /**
     * Queries whether profiles are enabled
     * @return true if profiles are enabled or if the attribute is unset, false if disabled
     */
    public boolean profilesEnabled() {
        // The returned policy is used without a null check.
        final PolicyAttribute profilesEnabled = getPolicy().getAttribute("ENABLED");

        /* Profiles are enabled if ENABLED isn't set or if it's set and is true */
        if (profilesEnabled == null) {
            // A missing attribute means profiles are enabled; only an explicit false value
            // disables them.
            return true;
        } else {
            return profilesEnabled.getBoolean();
        }
    }
}
