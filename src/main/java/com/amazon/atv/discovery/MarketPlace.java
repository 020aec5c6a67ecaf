/*
 * Maps each marketplace constant to the identifier string used on the wire and back again.
 * forValue does an exact linear scan of all constants, throws NullPointerException on null input
 * and returns null for unknown strings, so forValue(US.getValue()) returns US.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum MarketPlace implements NamedEnum {

    ROE_EU("A3K6Y4MI8GDYMT"),
    DE("A1PA6795UKMFR9"),
    JP("A1VC38T7YXB528"),
    ROW_NA("ART4WZ8MWBX2Y"),
    ROW_EU("A2MFUE2XK8ZSSY"),
    GB("A1F83G8C2ARO7P"),
    ROW_FE("A15PK738MTQHSO"),
    US("ATVPDKIKX0DER"); 

    private MarketPlace(String strValue) {
        this.strValue = strValue;
    }

    public static MarketPlace forValue(String strValue) {
        Preconditions.checkNotNull(strValue);

        for (MarketPlace item : MarketPlace.values()) {
            if (item.strValue.equals(strValue)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return strValue;
    }

    private final String strValue;
}
