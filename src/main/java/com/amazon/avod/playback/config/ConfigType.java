package com.amazon.avod.playback.config;

/**
 * The scope of a configuration value; each scope is kept by its own {@link ConfigEditor}.
 */
public enum ConfigType {
    /** Values sent by the configuration server. */
    SERVER,
    /** Values the user chose. */
    USER,
    /** Values the framework keeps for itself, namespaced by the configuration that owns them. */
    INTERNAL,
    /** Values that survive clearing the other scopes. */
    PERSISTENT,
    /** Values shared with the SDK through app level preferences. */
    SDK,
    /** Settings of the playback heuristics. */
    PLAYBACK_HEURISTICS,
    /** Local overrides of server values, for debugging. */
    DEBUG_OVERRIDES
}
