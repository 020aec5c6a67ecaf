/*
 * Holds the DCM metrics settings under the dcm.configuration prefix: two server-driven switches
 * that decide whether metrics are recorded for the default and for the alternate program name, and
 * two persisted pivot strings holding the last seen VCR and household role values.
 * DcmCleanServiceMetricsCollector reads all four through the single instance returned by
 * getInstance.
 */
package com.amazon.avod.metrics;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import javax.annotation.Nullable;

/**
 * A Configuration class for DCM metrics.
 *
 * Holds server side switches for the program names to record for, and the persisted,
 * most recently seen VCR and role pivots.
 */
public class DcmConfiguration extends ConfigBase {
    /**
     * Defaults to true while the alternate switch defaults to false, so without server values
     * metrics go only to the default program name.
     */
    private final ConfigurationValue<Boolean> mRecordMetricsForDefaultProgramName = newBooleanConfigValue(
            "shouldRecordMetricsForDefaultProgramName",
            true,
            ConfigType.SERVER);

    private final ConfigurationValue<Boolean> mRecordMetricsForAlternateProgramName = newBooleanConfigValue(
            "shouldRecordMetricsForAlternateProgramName",
            false,
            ConfigType.SERVER);

    /**
     * Persistent with a null default; DcmCleanServiceMetricsCollector sends a null pivot as
     * NoData.
     */
    private final ConfigurationValue<String> mMostRecentlySeenVcrPivot = newStringConfigValue(
            "mostRecentlySeenVcrPivot",
            null,
            ConfigType.PERSISTENT);

    private final ConfigurationValue<String> mMostRecentlySeenRolePivot = newStringConfigValue(
            "mostRecentlySeenRolePivot",
            null,
            ConfigType.PERSISTENT);

    /**
     * The holder class is loaded, and the single instance built, on the first getInstance call.
     */
    private static class SingletonHolder {
        private static final DcmConfiguration INSTANCE = new DcmConfiguration();
    }

    public static DcmConfiguration getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private DcmConfiguration() {
        super("dcm.configuration");
    }

    @Nullable
    public String getRolePivot() {
        return mMostRecentlySeenRolePivot.getValue();
    }

    @Nullable
    public String getVcrPivot() {
        return mMostRecentlySeenVcrPivot.getValue();
    }

    public void setRolePivot(@Nullable final String rolePivot) {
        mMostRecentlySeenRolePivot.updateValue(rolePivot);
    }

    public void setVcrPivot(@Nullable final String vcrPivot) {
        mMostRecentlySeenVcrPivot.updateValue(vcrPivot);
    }

    public boolean shouldRecordMetricsForAlternateProgramName() {
        return mRecordMetricsForAlternateProgramName.getValue();
    }

    public boolean shouldRecordMetricsForDefaultProgramName() {
        return mRecordMetricsForDefaultProgramName.getValue();
    }
}
