package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * Each constant pairs a Java name with the camel-case string used in JSON. For example, TITLE_CARD
 * is "titleCard" and LIVE_CHANNEL_CARD is "liveChannelCard".
 */
public enum ItemType implements NamedEnum {
    ADS_TITLE_CARD("adsTitleCard"), 
    
    XRAY_RELATED_COLLECTION_WITH_ICONS_BLUEPRINTED_ITEM("xrayRelatedCollectionWithIconsBlueprintedItem"), 
    
    PERSON("person"), 
    
    TITLE_CARD("titleCard"), 
    
    SPLASH_IMAGE("splashImage"), 
    
    XRAY_SCOREBOARD_ITEM("xrayScoreboardItem"), 
    
    ROTATOR_ITEM("rotatorItem"), 
    
    LIVE_LINEAR_CARD("liveLinearCard"), 
    
    DETAIL_HEADER("detailHeader"), 
    
    TEXT_LINK("textLink"), 
    
    IMAGE_LINK("imageLink"), 
    
    LIVE_CARD("liveCard"), 
    
    BENEFIT_CARD("benefitCard"), 
    
    PLACE_HOLDER("placeHolder"), 
    
    HERO_TITLE("heroTitle"), 
    
    XRAY_GRAPHED_ITEM("xrayGraphedItem"), 
    
    RELATED_COLLECTION_BLUEPRINTED_ITEM("relatedCollectionBlueprintedItem"), 
    
    LIVE_CHANNEL_CARD("liveChannelCard"), 
    
    BLUEPRINTED_ITEM("blueprintedItem"), 
    
    XRAY_TRICKPLAY_ITEM("xrayTrickplayItem"), 
    
    IMAGE_TEXT_LINK("imageTextLink"), ;
    
    /**
     * These strings must stay unique, because forValue returns the first constant that matches.
     */
    private final String strValue;
    
    private ItemType(String value) {
        this.strValue = value;
    }
    
    /**
     * Find the enum value that matches the provided string value.
     * 
     * @param strValue the string value to search with
     * @return the enum value which maps to the provided string. Returns null if there is no matching value.
     */
    public static ItemType forValue(String strValue) {
        // A null input throws NullPointerException. An unrecognised or differently cased string
        // returns null instead of throwing. Each call scans all constants in declaration order.
        Preconditions.checkNotNull(strValue);
        for (ItemType enumValue : ItemType.values()) {
            if (enumValue.strValue.equals(strValue)) {
                return enumValue;
            }
        }
        return null;
    }
    
    @Override
    public String getValue() {
        // Returns the JSON string, not the constant name, which is what name() returns.
        return strValue;
    }
}
