package com.amazon.avod.ads.parser.vast;

/**
 * The {@code type} values of VAST {@code Extension} elements (and the ids of custom clicks) that
 * the player acts on. They are compared with the raw attribute strings.
 */
public final class VastExtensionType {
    /** An extension that makes the ad skippable, with a SkipOffset and a MinAdLength. */
    public static final String SKIPPABLE = "skippable";
    /** An extension, or a CustomClick id, that offers to add the advertised title to the watchlist. */
    public static final String WATCHLIST = "watchlist";

    private VastExtensionType() {
    }
}
