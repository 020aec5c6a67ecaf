package com.amazon.avod.qos.reporter;

/**
 * The kinds of skip cards offered during playback.
 */
public enum SkipCardType {
    Intro
}
