/*
 * Lists the device classes with the exact lowercase string each one maps to, and looks up an enum
 * value from that string.
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum XRayDeviceClass implements NamedEnum
{
    COMPACT("compact"),
    TELEVISION("television"),
    NORMAL("normal")
;

    private final String strValue;
    private XRayDeviceClass(final String s)
    {
        this.strValue = s;
    }

    /**
     * Case-sensitive scan over all values that returns null for an unknown string such as
     * "Compact"; a null argument throws NullPointerException.
     */
    public static XRayDeviceClass forValue(final String s)
    {
        Preconditions.checkNotNull(s);
        for (final XRayDeviceClass enumValue : XRayDeviceClass.values())
        {
            if (enumValue.strValue.equals(s))
            {
                return enumValue;
            }
        }
        return null;
    }

    @Override
    public String getValue()
    {
        return this.strValue;
    }
}
