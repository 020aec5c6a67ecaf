package com.amazon.avod.qos.reporter;

/**
 * What caused a player interface element to change.
 */
public enum InterfaceSource {
    Player
}
