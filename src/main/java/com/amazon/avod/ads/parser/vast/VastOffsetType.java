package com.amazon.avod.ads.parser.vast;

/**
 * The forms a VAST/VMAP offset can take: "start", "end", a percentage ("25%"), a position in a
 * sequence ("#2") or a time span ("00:00:10.000").
 */
public enum VastOffsetType {
    START,
    END,
    PERCENT,
    POSITION,
    TIME_SPAN
}
