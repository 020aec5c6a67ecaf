package com.amazon.atv.parentalcontrols;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * Actions that could be restricted by parental controls
 */
public enum RestrictableAction implements NamedEnum {
    /**
     * Viewing details page
     */
    DETAILS_PAGE("detailsPage"),
    /**
     * Watching video
     */
    PLAYBACK("playback"),
    /**
     * Making a purchase request
     */
    PURCHASE("purchase");

    private final String strValue;

    private RestrictableAction(final String value) {
        this.strValue = value;
    }

    /**
     * Get a restrictable action from an input string.
     * return null if the input string does not match any of the defined enum values.
     *
     * @param i_strValue the string value of the action
     * @return action
     */
    public static RestrictableAction forValue(final String i_strValue) {
        // A null input throws NullPointerException instead of returning null; only an unmatched
        // non-null string gives null.
        Preconditions.checkNotNull(i_strValue);
        for (final RestrictableAction value: RestrictableAction.values()) {
            // Matching is exact and case-sensitive against the wire names: "playback" gives
            // PLAYBACK, but "PLAYBACK" gives null.
            if (value.strValue.equals(i_strValue)) {
                return value;
            }
        }
        // Unknown values map to null.
        return null;
    }

    /**
     * Get the enumeration value.
     * @return the enumeration value
     */
    @Override
    public String getValue() {
        return strValue;
    }
}
