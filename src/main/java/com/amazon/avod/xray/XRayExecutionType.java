/*
 * Maps the two execution types to their exact wire strings and finds the enum value for a given
 * string.
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum XRayExecutionType implements NamedEnum
{
    VELOCIOUS("velocious"),
    NORMAL("normal")
;

    private final String strValue;
    private XRayExecutionType(final String s)
    {
        this.strValue = s;
    }

    /**
     * Exact, case-sensitive match over values(); an unmatched string returns null, while a null
     * argument fails checkNotNull.
     */
    public static XRayExecutionType forValue(final String s)
    {
        Preconditions.checkNotNull(s);
        for (final XRayExecutionType enumValue : XRayExecutionType.values())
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
