/*
 * Names the keys that may appear in an X-Ray fragment's parameter map, ties each to its exact key
 * string, and looks up a constant from such a string.
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Possible keys for the parameter map of an X-Ray fragment.
 */
public enum XRayParameterMapKey implements NamedEnum
{
    PAGE_TYPE("pageType"),
    EXECUTION_TYPE("executionType"),
    CONSUMPTION_TYPE("consumptionType"),
    SERVICE_TOKEN("serviceToken"),
    FILTERS("filters"),
    PAGE_ID("pageId"),
    REQUEST_OVERRIDE_URL("requestOverrideUrl");

    private final String strValue;

    private XRayParameterMapKey(@Nonnull final String strValue)
    {
        this.strValue = strValue;
    }

    /**
     * Linear, case-sensitive search over all seven constants: "pageId" returns PAGE_ID, while
     * "PageId" or an unlisted key returns null rather than throwing; only a null argument throws
     * NullPointerException.
     */
    public static XRayParameterMapKey forValue(@Nonnull final String str)
    {
        Preconditions.checkNotNull(str);
        XRayParameterMapKey returnVal = null;
        XRayParameterMapKey[] values = XRayParameterMapKey.values();
        for(XRayParameterMapKey thisValue : values)
        {
            if(thisValue.strValue.equals(str))
            {
                returnVal = thisValue;
                break;
            }
        }
        return returnVal;
    }

    /**
     * Returns the key string as written in the map, for example "requestOverrideUrl" for
     * REQUEST_OVERRIDE_URL.
     */
    public String getValue()
    {
        return strValue;
    }
}
