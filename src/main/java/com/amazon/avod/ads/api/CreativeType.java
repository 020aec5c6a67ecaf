package com.amazon.avod.ads.api;

/**
 * The kinds of VAST creative.
 */
public enum CreativeType {
    linear,
    nonlinear,
    companion
}
