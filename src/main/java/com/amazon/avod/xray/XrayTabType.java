/*
 * Enumerates tab kinds, each holding the string used for it, such as CAST for "castTab" and TRIVIA
 * for "triviaTab", and looks a constant up from that string.
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

public enum XrayTabType implements NamedEnum {

    CAST("castTab"),

    MUSIC("musicTab"),

    STATS("statsTab"),

    SHOP_TAB("shopTab"),

    FDUEFACT("fdueFactTab"),

    GALLERY("galleryTab"),

    STANDING("standingTab"),

    SCENES("scenesTab"),

    TEAMS("teamsTab"),

    SCORES("scoresTab"),

    CHARACTER("characterTab"),

    IN_SCENE("inSceneTab"),

    PLAY_HISTORY("playHistoryTab"),

    TRIVIA("triviaTab"),

    ;

    private final String strValue;

    private XrayTabType(final String val) {
        this.strValue = val;
    }

    @Override
    public String getValue() {
        return strValue;
    }

    @Nullable
    public static XrayTabType forValue(final String val) {
        Preconditions.checkNotNull(val);
        for (XrayTabType typVal : XrayTabType.values()) {
            if (typVal.strValue.equals(val)) {
                return typVal;
            }
        }

        return null;
    }

}
