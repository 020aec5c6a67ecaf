/*
 * Holds the framework debug switches as boolean config values under the namespace the preferences
 * editor reads, and exposes them through one lazily created shared instance. The network overlay
 * is on when either the server-supplied flag or the internal user flag is true. The setters write
 * only the internal user flags. All three values default to false.
 */
package com.amazon.avod.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

/**
 * Configs that controls framework debug options
 *
 */

public class FrameworkDebugConfig extends ConfigBase {

    /**
     * Namespace required by @link PrefsEditor to enable viewing of this config on the PrefsEditor activity
     */
    public static final String NAMESPACE = "com.amazon.avod.config.annotate.PrefsEditorForDebugConfig";

    /**
     * Server-supplied flag; no method here writes it, so only remote configuration changes it.
     */
    private final ConfigurationValue<Boolean> mNetworkCallDebuggingEnabled;
    private final ConfigurationValue<Boolean> mNetworkCallDebuggingEnabledUser;

    private final ConfigurationValue<Boolean> mAdbCommandLogEnabledUser;

    private FrameworkDebugConfig() {
        super(NAMESPACE);
        mNetworkCallDebuggingEnabled = newBooleanConfigValue("shouldShowNetworkOverlay", false, ConfigType.SERVER);
        mNetworkCallDebuggingEnabledUser = newBooleanConfigValue("shouldShowNetworkOverlayUser", false, ConfigType.INTERNAL);
        mAdbCommandLogEnabledUser = newBooleanConfigValue("adbCommandLogEnabledUser", false, ConfigType.INTERNAL);
    }

    public static FrameworkDebugConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public boolean isAdbCommandLogEnabled() {
        return mAdbCommandLogEnabledUser.getValue();
    }

    public boolean isNetworkCallDebuggingEnabled() {
        // Logical OR, e.g. server true with user false gives true, so calling
        // setNetworkCallDebuggingEnabled(false) cannot turn the overlay off while the server flag
        // is true.
        return mNetworkCallDebuggingEnabled.getValue() || mNetworkCallDebuggingEnabledUser.getValue();
    }

    public void setAdbCommandLogEnabled(final boolean enabled) {
        mAdbCommandLogEnabledUser.updateValue(enabled);
    }

    public void setNetworkCallDebuggingEnabled(final boolean enabled) {
        mNetworkCallDebuggingEnabledUser.updateValue(enabled);
    }

    private static final class SingletonHolder {
        /**
         * Class initialization of the holder runs once, on the first getInstance call, so the
         * config is built lazily and only once even with concurrent callers.
         */
        public static final FrameworkDebugConfig INSTANCE = new FrameworkDebugConfig();
    }
}
