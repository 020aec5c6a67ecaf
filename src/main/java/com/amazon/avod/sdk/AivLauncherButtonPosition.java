package com.amazon.avod.sdk;

/**
 * Which side of the viewport a launcher button of the Amazon Video app sits on.
 */
public enum AivLauncherButtonPosition {
    LEFT,
    RIGHT
}
