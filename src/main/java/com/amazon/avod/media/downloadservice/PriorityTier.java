package com.amazon.avod.media.downloadservice;

/**
 * The tiers of download priority, from the most urgent to the least. A request in an earlier tier
 * always goes before one in a later tier.
 */
public enum PriorityTier {
    /** Content needed for the current playback. */
    PRIMARY,
    /** Content that playback will need later. */
    SECONDARY,
    /** Auxiliary content that playback cannot do without. */
    AUXILIARY_REQUIRED,
    /** Auxiliary content, such as images and ads. */
    AUXILIARY,
    /** Content downloaded in the background. */
    BACKGROUND
}
