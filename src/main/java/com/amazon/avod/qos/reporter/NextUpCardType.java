package com.amazon.avod.qos.reporter;

/**
 * The kinds of next up (continuous play) cards, reported with the card's show and hide events.
 * The player of this app defines none; the kinds come from the cards' callers.
 */
public enum NextUpCardType {
}
