/*
 * Holds a mutable description of one quality level: a name, the video size, a frame rate split
 * into numerator and denominator (30/1 by default), a bandwidth, a count and a format index that
 * starts at -1. Equality and hashing look only at name, so two groups with different sizes but the
 * same name count as one in a set or map key. toString and toJson both omit instances and
 * formatIndex.
 */
package com.lanrira.player;

import java.util.Objects;

@SuppressWarnings("WeakerAccess")
public final class QualityGroup {
    public java.lang.String name = "";
    public int videoWidth = 0;
    public int videoHeight = 0;
    public int frameRateNumerator = 30;
    public int frameRateDenominator = 1;
    public int bandwidth = 0;
    public int instances = 0;
    public int formatIndex = -1;

    @Override
    public final boolean equals(Object o) {
        if (this == o)
            return true;

        if ((o == null) || (getClass() != o.getClass()))
            return false;

        // Because of the class check above, a subclass instance never equals a QualityGroup even
        // with the same name.
        return Objects.equals(name, ((QualityGroup)o).name);
    }

    @Override
    public final int hashCode()
    {
        return Objects.hash(name);
    }

    @Override
    public final String toString() {
        return "QualityGroup(" + name + ", [" + videoWidth + ", " + videoHeight + "], [" +
                frameRateNumerator + ", " + frameRateDenominator + "], " + bandwidth + ")";
    }

    public final String toJson() {
        return "{ \"name\": \"" + name + "\", \"videoWidth\": " + videoWidth +
                ", \"videoHeight\": " + videoHeight + ", \"frameRateNumerator\": " +
                frameRateNumerator + ", \"frameRateDenominator\": "  + frameRateDenominator +
                ", \"bandwidth\": " + bandwidth + " }";
    }


}
