package com.amazon.avod.ads.parser.vmap;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * This class represents a parsed "breakType" attribute value.
 *
 * The value of this attribute is represented as an immutable set of enum values, with utility methods
 * for querying the contents of the object.
 **/
public class VmapBreakType {
    // The enum member names don't follow Java style guides because they have to match the spelling
    // of the values in the xml string, which are looked up with BreakType.valueOf.
    public enum BreakType {
        linear,
        nonlinear,
        display;
    };

    /**
     * This set can be empty when no value is recognized. All has* methods then return false, and
     * toString returns an empty string.
     */
    private final Set<BreakType> mBreakTypes;
    /**
     * Package-private constructor; use {@link #parseXmlString(String)}.
     * @param breakTypes the set of breakTypes.
     */
    VmapBreakType(final Set<BreakType> breakTypes) {
        mBreakTypes = breakTypes;
    }

    /**
     *
     * @param xmlString The xml string containing comma delimited values indicating supported break type values.
     * Unknown values are skipped.
     * @return An instance of <code>VmapBreakType</code> containing the set of parsed out values.
     */
    public static VmapBreakType parseXmlString(final String xmlString) {
        // The builder drops duplicates, so "linear,linear" gives one entry, and the built set
        // can't be changed later.
        final ImmutableSet.Builder<BreakType> breakTypes = ImmutableSet.builder();
        // A null xmlString throws NullPointerException. Empty pieces, unknown names and
        // differently cased names fail valueOf and are skipped, e.g. "linear, Display" yields only
        // linear.
        for (final String str : xmlString.split(",")) {
            BreakType val;
            try {
                val = BreakType.valueOf(str.trim());
                breakTypes.add(val);
            } catch (IllegalArgumentException e) {
                // Ignored.
            }
        }
        return new VmapBreakType(breakTypes.build());
    }

    public boolean hasDisplay() {
        return mBreakTypes.contains(BreakType.display);
    }

    public boolean hasLinear() {
        return mBreakTypes.contains(BreakType.linear);
    }
    public boolean hasNonLinear() {
        return mBreakTypes.contains(BreakType.nonlinear);
    }

    /**
     * @return the comma separated string version of the contents of this object, in enum declaration order
     * rather than the order of the original string.
     */
    @Override
    public String toString() {
        // The capacity of 3 matches the number of BreakType constants.
        final List<String> values = Lists.newArrayListWithCapacity(3);
        for (BreakType type : BreakType.values()) {
            if (mBreakTypes.contains(type)) {
                values.add(type.name());
            }
        }
        return Joiner.on(",").join(values);
    }
}
