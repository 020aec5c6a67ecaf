package com.amazon.avod.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

/**
 * This config represents flags that are used to enable debugging info for development and QA.
 */
public class DebugConfig  extends ConfigBase{

    /**
     * The PrefsEditor namespace.
     */
    public static final String NAMESPACE = "com.amazon.avod.config.annotate.PrefsEditorForDebugConfig";

    /** Server value for Key { @link #mShouldShowFPSOverlay}. */
    private final ConfigurationValue<Boolean> mShouldShowFPSOverlay = newBooleanConfigValue(
            "shouldShowFPSOverlay", false, ConfigType.SERVER);

    /** Server value for Key { @link #mShouldShowImagePriorityOverlay}. */
    private final ConfigurationValue<Boolean> mShouldShowImagePriorityOverlay = newBooleanConfigValue(
            "shouldShowImagePriorityOverlay", false, ConfigType.SERVER);

    /** Server value for Key { @link #mShouldShowProfilerOverlay}. */
    private final ConfigurationValue<Boolean> mShouldShowProfilerOverlay = newBooleanConfigValue(
            "shouldShowProfilerOverlay", false, ConfigType.SERVER);

    /** Server value for Key { @link #mShouldShowTopCommandOverlay}. */
    private final ConfigurationValue<Boolean> mShouldShowTopCommandOverlay = newBooleanConfigValue(
            "shouldShowTopCommandOverlay", false, ConfigType.SERVER);

    /** Server value for Key { @link #mShouldShowSecondScreenOverlay}. */
    private final ConfigurationValue<Boolean> mShouldShowSecondScreenOverlay = newBooleanConfigValue(
            "shouldShowSecondScreenOverlay", false, ConfigType.SERVER);

    /** Server value for Key { @link #mShouldShowServiceDebugData}. */
    private final ConfigurationValue<Boolean> mShouldShowServiceDebugData = newBooleanConfigValue(
            "shouldShowServiceDebugData", false, ConfigType.SERVER);

    /**
     * Unlike the overlay flags, this has no separate user override. It is an ACCOUNT value
     * defaulting to true, and setPerformanceMetricsEnabled writes it directly.
     */
    private final ConfigurationValue<Boolean> mPerformanceMetricsEnabled = newBooleanConfigValue(
            "performance_metrics_enabled", true, ConfigType.ACCOUNT);

    // User overrides
    /** Overrides for Key { @link #mShouldShowFPSOverlay}. */
    private final ConfigurationValue<Boolean> mShouldShowFPSOverlayUser = newBooleanConfigValue(
            "shouldShowFPSOverlayUser", false, ConfigType.INTERNAL);

    /** Overrides for Key { @link #mShouldShowImagePriorityOverlay}. */
    private final ConfigurationValue<Boolean> mShouldShowImagePriorityOverlayUser = newBooleanConfigValue(
            "shouldShowImagePriorityOverlayUser", false, ConfigType.INTERNAL);

    /** Overrides for Key { @link #mShouldShowProfilerOverlay}. */
    private final ConfigurationValue<Boolean> mShouldShowProfilerOverlayUser = newBooleanConfigValue(
            "shouldShowProfilerOverlayUser", false, ConfigType.INTERNAL);

    /** Overrides for Key { @link #mShouldShowTopCommandOverlay}. */
    private final ConfigurationValue<Boolean> mShouldShowTopCommandOverlayUser = newBooleanConfigValue(
            "shouldShowTopCommandOverlayUser", false, ConfigType.INTERNAL);

    /** Overrides for Key { @link #mShouldShowSecondScreenOverlay}. */
    private final ConfigurationValue<Boolean> mShouldShowSecondScreenOverlayUser = newBooleanConfigValue(
            "shouldShowSecondScreenOverlayUser", false, ConfigType.INTERNAL);

    /** Overrides for Key { @link #mShouldShowServiceDebugData}. */
    private final ConfigurationValue<Boolean> mShouldShowServiceDebugDataUser = newBooleanConfigValue(
            "shouldShowServiceDebugDataUser", false, ConfigType.INTERNAL);

    /**
     * Hidden constructor for singleton creation.
     */
    private DebugConfig() {
        // All values in this class live under NAMESPACE, which the PrefsEditor uses to find them.
        super(NAMESPACE);
    }

    /**
     * @return the singleton instance.
     */
    public static DebugConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Check whether the Frames Per Second overlay is enabled.
     *
     * @return True if the FPS overlay is enabled, otherwise false.
     */
    public boolean isFPSOverlayEnabled() {
        // Enabled when either the server flag or the user override is true. The setter only writes
        // the override, so it cannot turn off a server-enabled overlay. The other is*Enabled
        // overlay checks below follow the same rule.
        return mShouldShowFPSOverlay.getValue() || mShouldShowFPSOverlayUser.getValue();
    }

    /**
     * Check whether the Image Priority Overlay is enabled
     * @return True If the image priority overlay is enabled, otherwise false
     */
    public boolean isImagePriorityOverlayEnabled() {
        return mShouldShowImagePriorityOverlay.getValue() || mShouldShowImagePriorityOverlayUser.getValue();
    }

    /**
     * Check whether the Network Overlay is enabled.
     *
     * @return True if the Network overlay is enabled, otherwise false
     */
    public boolean isNetworkOverlayEnabled() {
        // State is held in FrameworkDebugConfig, not here, so this class has no server or override
        // value for the network overlay.
        return FrameworkDebugConfig.getInstance().isNetworkCallDebuggingEnabled();
    }

    /**
     * Check whether the sending of performance metrics is enabled.
     *
     * @return True if performance metrics are enabled, otherwise false
     */
    public boolean isPerformanceMetricsEnabled() {
        return mPerformanceMetricsEnabled.getValue();
    }

    /**
     * Check whether the Method Profiler Overlay is enabled.
     *
     * @return True if the Method Profiler Overlay is enabled, otherwise false
     */
    public boolean isProfilerOverlayEnabled() {
        return mShouldShowProfilerOverlay.getValue()
                || mShouldShowProfilerOverlayUser.getValue();
    }

    /**
     * Check whether the Second Screen Overlay is enabled.
     *
     * @return True if the Second Screen Overlay is enabled, otherwise false
     */
    public boolean isSecondScreenOverlayEnabled() {
        return mShouldShowSecondScreenOverlay.getValue()
                || mShouldShowSecondScreenOverlayUser.getValue();
    }

    /**
     * Check whether the Server Debug Data is enabled.
     *
     * @return True if the Server Debug Data is enabled, otherwise false
     */
    public boolean isServerDebugDataEnabled() {
        return mShouldShowServiceDebugData.getValue()
                || mShouldShowServiceDebugDataUser.getValue();
    }

    /**
     * Check whether the Top Command Overlay is enabled.
     *
     * @return True if the Top Command Overlay is enabled, otherwise false
     */
    public boolean isTopCommandOverlayEnabled() {
        return mShouldShowTopCommandOverlay.getValue()
                || mShouldShowTopCommandOverlayUser.getValue();
    }

    /**
     * Sets whether the Frames Per Second overlay is enabled or disabled.
     *
     * @param shouldShowFPSOverlay {@code true} if the Frames Per Second overlay should be enabled,
     *            otherwise {@code false}.
     */
    public void setFPSOverlayEnabled(final boolean shouldShowFPSOverlay) {
        // Writes only the INTERNAL override. The SERVER value is untouched, so passing false
        // leaves the overlay on if the server enables it. The other overlay setters in this class
        // behave the same way.
        mShouldShowFPSOverlayUser.updateValue(shouldShowFPSOverlay);
    }

    /**
     * Sets whether the Image Priority overlay is enabled or disabled.
     *
     * @param shouldShowImagePriorityOverlay {@code true} if the Image Priority overlay should be enabled,
     *            otherwise {@code false}.
     */
    public void setImagePriorityOverlayEnabled (final boolean shouldShowImagePriorityOverlay) {
        mShouldShowImagePriorityOverlayUser.updateValue(shouldShowImagePriorityOverlay);
    }

    /**
     * Sets whether the Network overlay is enabled or disabled.
     *
     * @param shouldShowNetworkOverlay {@code true} if the Network overlay should be enabled,
     *            otherwise {@code false}.
     */
    public void setNetworkOverlayEnabled(final boolean shouldShowNetworkOverlay) {
        // Delegates to FrameworkDebugConfig, so the change is visible to anything reading network
        // call debugging there.
        FrameworkDebugConfig.getInstance().setNetworkCallDebuggingEnabled(shouldShowNetworkOverlay);
    }

    /**
     * Sets whether the sending of performance metrics is enabled or not.
     *
     * @param performanceMetricsEnabled {@code true} if performance metrics should be enabled,
     *            otherwise {@code false}.
     */
    public void setPerformanceMetricsEnabled(final boolean performanceMetricsEnabled) {
        // Overwrites the single stored value. Unlike the overlays, false here does turn metrics
        // off.
        mPerformanceMetricsEnabled.updateValue(performanceMetricsEnabled);
    }

    /**
     * Sets whether the Method Profiler Overlay is enabled or disabled.
     *
     * @param shouldShowProfilerOverlay {@code true} if the Method Profiler Overlay should be
     *            enabled or otherwise {@code false}.
     */
    public void setProfilerOverlayEnabled(final boolean shouldShowProfilerOverlay) {
        mShouldShowProfilerOverlayUser.updateValue(shouldShowProfilerOverlay);
    }

    /**
     * Sets whether the Second Screen Overlay is enabled or disabled.
     *
     * @param shouldShowSecondScreenOverlay {@code true} if the Second Screen Overlay should be
     *            enabled or otherwise {@code false}.
     */
    public void setSecondScreenOverlayEnabled(final boolean shouldShowSecondScreenOverlay) {
        mShouldShowSecondScreenOverlayUser.updateValue(shouldShowSecondScreenOverlay);
    }

    /**
     * Sets whether Server Debug Data is enabled or disabled.
     *
     * @param shouldShowServiceDebugData {@code true} if the Server Debug Data should be
     *            enabled or otherwise {@code false}.
     */
    public void setServerDebugDataEnabled(final boolean shouldShowServiceDebugData) {
        mShouldShowServiceDebugDataUser.updateValue(shouldShowServiceDebugData);
    }

    /**
     * Sets whether the Top Command Overlay is enabled or disabled.
     *
     * @param shouldShowTopCommandOverlay {@code true} if the Top Command Overlay should be
     *            enabled or otherwise {@code false}.
     */
    public void setTopCommandOverlayEnabled(final boolean shouldShowTopCommandOverlay) {
        mShouldShowTopCommandOverlayUser.updateValue(shouldShowTopCommandOverlay);
    }



    /**
     * We use a static singleton holder to ensure that the singleton is actually lazy loaded,
     * and to ensure that the singleton creation is synchronized.
     */
    private static final class SingletonHolder {

        /**
         * Created on first getInstance() call. Class initialisation makes the creation happen once
         * even under concurrent callers.
         */
        public static final DebugConfig INSTANCE = new DebugConfig();
    }
}
