package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Types of actions the user can take.
 *
 */
public enum ActionType implements NamedEnum
{
    /**
     * Represents the action type NAVIGATIONAL.
     */
    NAVIGATIONAL("navigational"),
    /**
     * Represents the action type COLLECTION_REFRESH.
     */
    COLLECTION_REFRESH("collectionItemsRefresh"),
    /**
     * Represents the action type REMOVE.
     */
    REMOVE("remove"),
    /**
     * Represents the action type PAGINATION.
     */
    PAGINATION("pagination");

    /**
     * The wire string can differ from the constant name, for example COLLECTION_REFRESH is
     * "collectionItemsRefresh". Use forValue and getValue, not valueOf and name().
     */
    private final String strValue;

    /**
     * Returns the enum value given a String value.
     * @param value Non null string value for which to search
     * @return The enum value, or null if not available
     */
    public static ActionType forValue(@Nonnull final String value) {
        // A null argument throws NullPointerException. An unknown string returns null, so callers
        // must handle null.
        Preconditions.checkNotNull(value);

        for (final ActionType o : ActionType.values()) {
            if (o.strValue.equals(value)) {
                return o;
            }
        }
        return null;
    }

    private ActionType(@Nonnull final String strValue) {
        this.strValue = strValue;
    }

    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
}
