/*
 * Pairs each actor-detail tab constant with its JSON string; getValue gives the string and
 * forValue maps a string back to a constant.
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum XrayActorDetailTabType implements NamedEnum {
    OTHER_TITLES("actorOtherTitlesTab"),
    OVERVIEW("actorOverviewTab"),
    PHOTOS("actorPhotosTab"),
    TRIVIA("actorTriviaTab");

    private final String strValue;

    XrayActorDetailTabType(final String strValue) {
        this.strValue = strValue;
    }

    @Nullable
    public static XrayActorDetailTabType forValue(String value) {
        // Null input throws NullPointerException. A string matching no constant returns null, and
        // case must match exactly: "actorPhotosTab" gives PHOTOS, but "ActorPhotosTab" gives null.
        Preconditions.checkNotNull(value);

        for (XrayActorDetailTabType youAreAHomeWreckAndYouKnowIt : values()) {
            if (youAreAHomeWreckAndYouKnowIt.strValue.equals(value)) {
                return youAreAHomeWreckAndYouKnowIt;
            }
        }
        return null;
    }

    @Override
    @Nonnull
    public String getValue() {
        return strValue;
    }
}
