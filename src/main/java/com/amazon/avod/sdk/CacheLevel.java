package com.amazon.avod.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Enum for defining the level at which playback can perform L1 and L2 caching of video data.
 */
public enum CacheLevel {

    L1     ("L1"),
    L2     ("L2");

    private final String mLevel;

    /**
     * Built during class initialization after the constants exist. Each level string must be
     * unique or a later one replaces an earlier one.
     */
    private static final Map<String, CacheLevel> LEVEL_MAP = makeLevelMap();

    private CacheLevel(final String level) {
        mLevel = level;
    }

    /**
     * The match is exact and case-sensitive. "l1", null or any unknown string gives null.
     */
    public static CacheLevel fromString(final String levelString) {
        return LEVEL_MAP.get(levelString);
    }

    private static Map<String, CacheLevel> makeLevelMap() {
        final Map<String, CacheLevel> map = new HashMap<String, CacheLevel>();
        for (final CacheLevel level : CacheLevel.values()) {
            map.put(level.getLevel(), level);
        }
        return map;
    }

    public String getLevel() {
        return mLevel;
    }
}
