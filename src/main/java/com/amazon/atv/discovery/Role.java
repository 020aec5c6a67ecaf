/*
 * Maps each role a person can have to the lowercase string that stands for it in JSON.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * Role defines a persons involvement in a video.
 */
public enum Role implements NamedEnum
{
    ARTIST("artist"),
    PRODUCER("producer"),
    ACTOR("actor"),
    DIRECTOR("director");

    private final String strValue;

    private Role(String strValue)
    {
        this.strValue = strValue;
    }

    /**
     * Case-sensitive scan over all the constants. An unmatched string returns null, and a null
     * argument throws NullPointerException.
     */
    public static Role forValue(final String value)
    {
        Preconditions.checkNotNull(value);
        for (Role item : Role.values()) { // NOPMD
            if (item.strValue.equals(value)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Gives the JSON string, for example "actor" for ACTOR.
     */
    @Override
    public String getValue() { return this.strValue; }
}
