package com.amazon.avod.qos.reporter;

/**
 * The heuristics implementation whose settings a playback reports.
 */
public enum HeuristicPlatform {
    Miyagi
}
