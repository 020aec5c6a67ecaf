package com.amazon.avod.ads.parser.vast;

import javax.annotation.Nullable;

/**
 * A VAST {@code Creative} element, inline or wrapper, holding one creative (linear, non-linear
 * ads or companion ads).
 */
public interface VastCreativeHolder {
    /**
     * @return the creative held, or null when the element had none.
     */
    @Nullable
    Object getCreative();
}
