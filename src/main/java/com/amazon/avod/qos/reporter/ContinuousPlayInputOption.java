package com.amazon.avod.qos.reporter;

/**
 * The inputs a continuous-play (next up) card offers the viewer.
 */
public enum ContinuousPlayInputOption {
    Follow,
    Hide
}
