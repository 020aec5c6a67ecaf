/*
 * Reports the device's orientation as a clickstream value, holding the exact string sent to the
 * metrics service; equality, hash and string form all come from that string alone.
 */
package com.amazon.avod.clickstream;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The orientation of the device when a clickstream event happened.
 */
public class DeviceOrientation implements ClickstreamParam {
    public static final DeviceOrientation HORIZONTAL = new DeviceOrientation("H");
    public static final DeviceOrientation VERTICAL = new DeviceOrientation("V");

    private final String mReportableString;

    /**
     * @param reportableString the exact string reported for this value
     */
    public DeviceOrientation(@Nonnull final String reportableString) {
        // Rejecting null here lets equals and hashCode use the string without null checks.
        mReportableString = Preconditions.checkNotNull(reportableString, "reportableString");
    }

    @Override
    @Nonnull
    public String getReportableString() {
        return mReportableString;
    }

    @Override
    public boolean equals(final Object that) {
        if (that == this) {
            return true;
        }
        // Comparing exact classes means a subclass instance never equals a plain
        // DeviceOrientation.
        if (that == null || that.getClass() != getClass()) {
            return false;
        }
        // A separately built new DeviceOrientation("H") equals HORIZONTAL, since only the strings
        // are compared.
        return mReportableString.equals(((DeviceOrientation) that).mReportableString);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mReportableString);
    }

    @Override
    public String toString() {
        return mReportableString;
    }
}
