package com.amazon.avod.content;

/**
 * Whether a player is bound to a content session.
 */
public enum PlayerBindState {
    /** No player uses the session, e.g. while it only caches content ahead. */
    UNATTACHED,
    /** A player is bound to the session and has loaded it. */
    ATTACHED_LOADED
}
