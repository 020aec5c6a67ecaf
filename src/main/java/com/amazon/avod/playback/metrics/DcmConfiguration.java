/*
 * Holds two boolean switches that DcmCleanServiceMetricsCollector checks before each counter or
 * timer it records, one for the default program name and one for the alternate.
 */
package com.amazon.avod.playback.metrics;

import com.amazon.avod.playback.config.ConfigurationValue;
import com.amazon.avod.playback.config.ServerConfigBase;

/**
 * Configuration related to DCM.
 */
public class DcmConfiguration extends ServerConfigBase {
    /**
     * On by default, so metrics are recorded under the default program name unless the setting
     * says otherwise.
     */
    private final ConfigurationValue<Boolean> mRecordMetricsForDefaultProgramName = newBooleanConfigValue(
            "shouldRecordMetricsForDefaultProgramName", true);

    /**
     * Off by default; the collector also skips the alternate program name whenever it is null.
     */
    private final ConfigurationValue<Boolean> mRecordMetricsForAlternateProgramName = newBooleanConfigValue(
            "shouldRecordMetricsForAlternateProgramName", false);

    public boolean shouldRecordMetricsForAlternateProgramName() {
        return mRecordMetricsForAlternateProgramName.getValue();
    }

    public boolean shouldRecordMetricsForDefaultProgramName() {
        return mRecordMetricsForDefaultProgramName.getValue();
    }
}
