package com.amazon.avod.playback.smoothstream.diagnostics;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.cloud9.android.knobs.Knobs;

/**
 * Set of configs used for diagnostics.
 */
public class DiagnosticsConfig extends MediaConfigBase {
    /**
     * This knob is checked before either config value. When it is true, the view is available
     * whatever the configs say.
     */
    private static final String KNOBS_KEY = "aiv_diagnostics_enabled";

    /**
     * A configuration value that configures if the rendered diagnostic view is available to the
     * user during playback.
     */
    private final ConfigurationValue<Boolean> mDiagnosticsViewAvailable =
            newBooleanConfigValue("videoview_DiagnosticsViewAvailable", false, ConfigType.SERVER);

    /*
     * Same as above but as a locally scoped configuration value so the user has a way to easily
     * enable/disable the Diagnostics View.
     */
    private final ConfigurationValue<Boolean> mDiagnosticsViewAvailableUser =
            newBooleanConfigValue("videoview_DiagnosticsViewAvailableUser", false, ConfigType.ACCOUNT);

    /**
     * A configuration value to determine if a Toast message should show up with the time to render
     * the first video frame.
     */
    private final ConfigurationValue<Boolean> mShowTTFFToastMessage =
            newBooleanConfigValue("videoview_ShowTTFFToastMessage", false, ConfigType.SERVER);
    /**
     * Helper class that follows the initalization on demand holder pattern.  Note that the
     * {@link DiagnosticsConfig} constructor is private.
     */
    private static class SingletonHolder {
        /**
         * The instance is created on the first getInstance() call. JVM class initialization makes
         * that creation happen exactly once, even with concurrent callers.
         */
        private static final DiagnosticsConfig INSTANCE = new DiagnosticsConfig();
    }

    /**
     * @return The single instance of {@link DiagnosticsConfig}.
     */
    public static DiagnosticsConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * checks if using Cloud9 knob or underlining config is enabled.
     * Knobs enabled it can be set independently of any config value.
     * 
     * @return boolean If true, it means diagnostics view will be enabled 
     *  despite any config value.
     */
    public boolean isDiagnosticsViewAvailable() {
       // This is an OR of three sources that short-circuits. The config values are read only when
       // the knob is off. Turning the account value off does not hide the view while the knob or
       // the server value is true.
       return Knobs.get(KNOBS_KEY, false) 
               || mDiagnosticsViewAvailable.getValue() 
               || mDiagnosticsViewAvailableUser.getValue();
    }
    
    /**
     * Set the value to determine if the Diagnostics View is Available.
     * 
     * @param enabled, if True it will show the view. 
     */
    public void setIsDiagnosticsViewAvailable(final boolean enabled) {
        // Only the account-scoped value is written. The server value and the knob are left
        // untouched, so this can enable the view but cannot override them to disable it.
        mDiagnosticsViewAvailableUser.updateValue(enabled);
    }

    /**
     * @return whether we will show the toast message with time to first frame information.
     */
    public boolean showTTFFToastMessage() { return mShowTTFFToastMessage.getValue(); }

    // Instantiate through factory.
    private DiagnosticsConfig() {
        // NOP.
    }
}
