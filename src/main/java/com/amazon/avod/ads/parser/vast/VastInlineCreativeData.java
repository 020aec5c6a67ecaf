package com.amazon.avod.ads.parser.vast;

/**
 * Marks the content that an inline {@code Creative} element may hold: a Linear, NonLinearAds or
 * CompanionAds element.
 */
public interface VastInlineCreativeData {
}
