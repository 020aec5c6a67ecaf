package amazon.android.config;

/**
 * The scope of a configuration value; each scope has its own store ({@link ConfigRegistry#getConfigEditor(ConfigType)}).
 */
public enum ConfigType {
    /** Values sent by the server; read only for the app, and overridable locally (see DEBUG_OVERRIDES). */
    SERVER,
    /** User settings, kept in the app's default shared preferences. */
    USER,
    /** The app's own bookkeeping; keys are prefixed with the config's namespace. */
    INTERNAL,
    /** Values that survive a sign-out cleanup. */
    PERSISTENT,
    /** Values the app shares with the SDK. */
    SDK,
    /** Playback heuristics sent by the server; overridable like SERVER. */
    PLAYBACK_HEURISTICS,
    /** Local overrides of SERVER and PLAYBACK_HEURISTICS values. */
    DEBUG_OVERRIDES,
    /** Settings of the signed-in account. */
    ACCOUNT,
    /** Localization state; survives a sign-out cleanup. */
    LOCALIZATION,
    /** The service response caches' bookkeeping. */
    CACHE_PERSISTENCE
}
