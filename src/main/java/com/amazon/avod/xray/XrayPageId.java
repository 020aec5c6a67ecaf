/*
 * Enumerates page identifiers, each bound to a string, and converts such a string back to its
 * constant. getValue returns the stored string, for example "quickView" for QUICK_VIEW.
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

public enum XrayPageId implements NamedEnum {

    ACTOR_DETAIL("actorDetail"),

    LIVE_SOCCER_INITIAL("liveSoccerInitial"),

    FULL_SCREEN("fullScreen"),

    IMAGE_GALLERY_DETAIL("imageGalleryDetail"),

    FDUE_DETAIL("fdueDetail"),

    LIVE_MLB_INITIAL("liveMlbInitial"),

    PHOTO_GALLERY_TAB("photoGalleryTab"),

    LIVE_NBA_INITIAL("liveNbaInitial"),

    TRIVIA_DETAIL("triviaDetail"),

    LIVE_NFL_INITIAL("liveNflInitial"),

    GALLERY_ITEM_LIST("galleryItemList"),

    PHOTO_GALLERY_DETAIL("photoGalleryDetail"),

    QUICK_VIEW("quickView"),

    CHARACTER_DETAIL("characterDetail"),

    ;

    private final String strValue;

    private XrayPageId(final String val) {
        this.strValue = val;
    }

    @Override
    public String getValue() {
        return strValue;
    }

    @Nullable
    public static XrayPageId forValue(final String val) {
        Preconditions.checkNotNull(val);
        for (XrayPageId typVal : XrayPageId.values()) {
            if (typVal.strValue.equals(val)) {
                return typVal;
            }
        }

        return null;
    }

}
