/*
 * Lists the parameter names a navigation can carry, each constant paired with the camel-case
 * string used for it, such as TITLE_ID with "titleId".
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

public enum XrayNavigationParameterType implements NamedEnum {

    TIMECODE("timecode"),

    PRODUCT_TYPE("productType"),

    TITLE_ID("titleId"),

    COLLECTION_INDEX("collectionIndex"),

    APPLICATION_ID("applicationId"),

    ASIN("asin"),

    ITEM_ID("itemId"),

    TAB_INDEX("tabIndex"),

    GTI("gti"),

    WIDGET_ID("widgetId"),

    REQUEST_OVERRIDE_URL("requestOverrideUrl"),

    URL("url"),

    ;

    private final String strValue;

    private XrayNavigationParameterType(final String val) {
        this.strValue = val;
    }

    @Override
    public String getValue() {
        return strValue;
    }

    @Nullable
    public static XrayNavigationParameterType forValue(final String val) {
        Preconditions.checkNotNull(val);
        for (XrayNavigationParameterType typVal : XrayNavigationParameterType.values()) {
            if (typVal.strValue.equals(val)) {
                return typVal;
            }
        }

        return null;
    }

}
