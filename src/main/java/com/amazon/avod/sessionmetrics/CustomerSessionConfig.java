/*
 * Stores one CustomerSession as ten separate configuration values under the
 * aiv.CustomerSessionConfig name, plus a session timeout in minutes.
 * saveSessionToSharedPreferences writes each field of a session, or writes every default back when
 * given null. getSessionFromSharedPreferences rebuilds a session from those values through the
 * package-private CustomerSession constructor. The uuid value doubles as the presence flag: while
 * it holds its null default, no session is read back, so clearing and loading depend on the uuid
 * being written together with the other fields.
 */
package com.amazon.avod.sessionmetrics;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.google.common.base.Objects;

import javax.annotation.Nullable;

/**
 * Configuration for {@link CustomerSessionManager}
 */
public class CustomerSessionConfig extends ConfigBase {
    /**
     * Holds the session UUID in string form; its null default marks that no session is stored.
     */
    private ConfigurationValue<String> mSessionUuidConfigurationValue;
    /**
     * Defaults to -1, the same value CustomerSession.getCurrentBootCount returns when the system
     * reports no boot count.
     */
    private ConfigurationValue<Integer> mSessionBootCountConfigurationValue;
    /**
     * Creation time in ms since boot; it defaults to -1, while the other time values default to 0.
     */
    private ConfigurationValue<Long> mSessionCreatedRealtimeConfigurationValue;
    private ConfigurationValue<Long> mSessionLastForegroundRealtimeConfigurationValue;
    private ConfigurationValue<Long> mSessionLastBackgroundRealtimeConfigurationValue;
    private ConfigurationValue<Long> mSessionTotalForegroundMillisConfigurationValue;
    private ConfigurationValue<Long> mSessionTotalBackgroundMillisConfigurationValue;
    private ConfigurationValue<Integer> mSessionTotalErrorCountConfigurationValue;
    private ConfigurationValue<Integer> mSessionForegroundCrashCountConfigurationValue;
    private ConfigurationValue<Integer> mSessionBackgroundCrashCountConfigurationValue;
    /**
     * The only value declared with the SERVER config type; the other ten are INTERNAL and hold
     * session state.
     */
    private ConfigurationValue<Integer> mSessionTimeoutMinutesConfigurationValue;

    /**
     * Registers every value with its key and default. These defaults are what
     * saveSessionToSharedPreferences writes when it clears a session, so changing one changes what
     * a cleared store holds. Moving the uuid default away from null would also change when
     * getSessionFromSharedPreferences reports no session.
     */
    protected CustomerSessionConfig() {
        super("aiv.CustomerSessionConfig");
        mSessionUuidConfigurationValue =
                newStringConfigValue("customerSession_uuid", null, ConfigType.INTERNAL);
        mSessionBootCountConfigurationValue =
                newIntConfigValue("customerSession_bootCount", -1, ConfigType.INTERNAL);
        mSessionCreatedRealtimeConfigurationValue =
                newLongConfigValue("customerSession_createdRealtime", -1L,
                                   ConfigType.INTERNAL);
        mSessionLastForegroundRealtimeConfigurationValue =
                newLongConfigValue("customerSession_lastForegroundRealtime", 0L,
                                   ConfigType.INTERNAL);
        mSessionLastBackgroundRealtimeConfigurationValue =
                newLongConfigValue("customerSession_lastBackgroundRealtime", 0L,
                                   ConfigType.INTERNAL);
        mSessionTotalForegroundMillisConfigurationValue =
                newLongConfigValue("customerSession_totalForegroundMillis", 0L,
                                   ConfigType.INTERNAL);
        mSessionTotalBackgroundMillisConfigurationValue =
                newLongConfigValue("customerSession_totalBackgroundMillis", 0L,
                                   ConfigType.INTERNAL);
        mSessionTotalErrorCountConfigurationValue =
                newIntConfigValue("customerSession_totalErrorCount", 0, ConfigType.INTERNAL);
        mSessionForegroundCrashCountConfigurationValue =
                newIntConfigValue("customerSession_foregroundCrashCount", 0, ConfigType.INTERNAL);
        mSessionBackgroundCrashCountConfigurationValue =
                newIntConfigValue("customerSession_backgroundCrashCount", 0, ConfigType.INTERNAL);
        mSessionTimeoutMinutesConfigurationValue =
                newIntConfigValue("customerSession_sessionTimeoutMinutes", 30, ConfigType.SERVER);
    }

    /**
     * Returns null when the stored uuid equals its default. Objects.equal treats two nulls as
     * equal, so a cleared or never-written store gives null. Otherwise the ten values are read one
     * by one and passed in the parameter order of CustomerSession. A stored uuid that is not a
     * valid UUID string makes UUID.fromString throw IllegalArgumentException.
     */
    @Nullable
    public CustomerSession getSessionFromSharedPreferences() {
        // Return null if uuid is the default value, which means no valid session exists
        return Objects.equal(
                mSessionUuidConfigurationValue.getDefaultValue(),
                mSessionUuidConfigurationValue.getValue()
        ) ? null : new CustomerSession(
                mSessionUuidConfigurationValue.getValue(),
                mSessionBootCountConfigurationValue.getValue(),
                mSessionCreatedRealtimeConfigurationValue.getValue(),
                mSessionLastForegroundRealtimeConfigurationValue.getValue(),
                mSessionLastBackgroundRealtimeConfigurationValue.getValue(),
                mSessionTotalForegroundMillisConfigurationValue.getValue(),
                mSessionTotalBackgroundMillisConfigurationValue.getValue(),
                mSessionTotalErrorCountConfigurationValue.getValue(),
                mSessionForegroundCrashCountConfigurationValue.getValue(),
                mSessionBackgroundCrashCountConfigurationValue.getValue());
    }

    public int getSessionTimeoutMinutes() {
        // The value is in minutes, not milliseconds. With the default of 30, the manager's timeout
        // check compares against TimeUnit.MINUTES.toMillis(30), which is 1,800,000 ms.
        return mSessionTimeoutMinutesConfigurationValue.getValue();
    }

    /**
     * Persist the given session to shared preferences
     *
     * @param session session to save, supports null for when session information needs to be
     *                removed for any reason
     */
    public void saveSessionToSharedPreferences(final @Nullable CustomerSession session) {
        // Null clears the stored session by writing back each value's default, including the null
        // uuid, so a later getSessionFromSharedPreferences returns null. The timeout value is left
        // as it is.
        if (session == null) {
            mSessionUuidConfigurationValue.updateValue(
                    mSessionUuidConfigurationValue.getDefaultValue());
            mSessionBootCountConfigurationValue.updateValue(
                    mSessionBootCountConfigurationValue.getDefaultValue());
            mSessionCreatedRealtimeConfigurationValue.updateValue(
                    mSessionCreatedRealtimeConfigurationValue.getDefaultValue());
            mSessionLastForegroundRealtimeConfigurationValue.updateValue(
                    mSessionLastForegroundRealtimeConfigurationValue.getDefaultValue());
            mSessionLastBackgroundRealtimeConfigurationValue.updateValue(
                    mSessionLastBackgroundRealtimeConfigurationValue.getDefaultValue());
            mSessionTotalForegroundMillisConfigurationValue.updateValue(
                    mSessionTotalForegroundMillisConfigurationValue.getDefaultValue());
            mSessionTotalBackgroundMillisConfigurationValue.updateValue(
                    mSessionTotalBackgroundMillisConfigurationValue.getDefaultValue());
            mSessionTotalErrorCountConfigurationValue.updateValue(
                    mSessionTotalErrorCountConfigurationValue.getDefaultValue());
            mSessionForegroundCrashCountConfigurationValue.updateValue(
                    mSessionForegroundCrashCountConfigurationValue.getDefaultValue());
            mSessionBackgroundCrashCountConfigurationValue.updateValue(
                    mSessionBackgroundCrashCountConfigurationValue.getDefaultValue());
        } else {
            // UUID.toString gives the form that UUID.fromString parses when the session is read
            // back.
            mSessionUuidConfigurationValue.updateValue(
                    session.getUuid().toString());
            // Getter values are written as they stand, including a boot count of -1 when the
            // session was created without one.
            mSessionBootCountConfigurationValue.updateValue(session.getSessionBootCount());
            mSessionCreatedRealtimeConfigurationValue.updateValue(session.getCreatedRealtime());
            mSessionLastForegroundRealtimeConfigurationValue.updateValue(
                    session.getLastForegroundRealtime());
            mSessionLastBackgroundRealtimeConfigurationValue.updateValue(
                    session.getLastBackgroundRealtime());
            mSessionTotalForegroundMillisConfigurationValue.updateValue(
                    session.getTotalForegroundMillis());
            mSessionTotalBackgroundMillisConfigurationValue.updateValue(
                    session.getTotalBackgroundMillis());
            mSessionTotalErrorCountConfigurationValue.updateValue(
                    session.getTotalErrorCount());
            mSessionForegroundCrashCountConfigurationValue.updateValue(
                    session.getForegroundCrashCount());
            mSessionBackgroundCrashCountConfigurationValue.updateValue(
                    session.getBackgroundCrashCount());
        }
    }
}
