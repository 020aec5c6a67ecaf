// Stand-in for the sign-in client's com.amazon.identity.auth.device.api.CustomerAttributeKeys (no registry serves it).
package com.amazon.identity.auth.device.api;

/**
 * Names of customer attributes.
 */
public final class CustomerAttributeKeys {
    private CustomerAttributeKeys() {
    }

    /** @return the key under which a package keeps its own value of an attribute */
    public static String getCustomizedKeyForPackage(final String packageName, final String key) {
        return packageName + "." + key;
    }
}
