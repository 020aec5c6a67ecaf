package com.amazon.avod.ads.parser.vast;

/**
 * A creative resource of a companion, icon or non-linear ad: {@link VastResourceStatic},
 * {@link VastResourceIFrame} or {@link VastResourceHTML}.
 */
public interface VastResource {
}
