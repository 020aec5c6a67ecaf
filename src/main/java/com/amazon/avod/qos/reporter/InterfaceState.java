package com.amazon.avod.qos.reporter;

/**
 * Whether a player interface element was shown or hidden.
 */
public enum InterfaceState {
    Show,
    Hide
}
