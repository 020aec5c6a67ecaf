// Stand-in for the device's policy service client, com.amazon.policy.PolicyAttribute (no registry serves it).
package com.amazon.policy;

/**
 * One attribute of a {@link Policy}, kept as text.
 */
public class PolicyAttribute {
    private final String mName;
    private final String mValue;

    PolicyAttribute(final String name, final String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    /** @return true only for the text "true", in any case */
    public boolean getBoolean() {
        return Boolean.parseBoolean(mValue);
    }
}
