/*
 * Empty marker interface with no members declared here.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

public interface AloysiusPlaybackReporterInterface {
}
