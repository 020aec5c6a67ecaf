package com.amazon.avod.content.urlvending;

/**
 * Posted on the content event bus when a stream has played its last chunk and the player should
 * close (e.g. at the end of a live event).
 */
public class ClosePlayerEvent {
}
