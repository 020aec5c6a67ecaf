package com.amazon.alta.h2shared.models;

/**
 * Names of the household settings. {@link #toString()} gives the name the setting is stored under.
 */
public enum SettingsKey {
    /** Global: the id of the household this device belongs to. */
    HOUSEHOLD_ID("h2_household_id"),
    /** Global: the Android user id of the user most recently learned of. */
    LAST_KNOWN_USER_ID("h2_last_known_user_id"),
    /** Global: the {@link ServiceEndpoint} override of debuggable builds. */
    SERVICE_ENDPOINT("h2_service_endpoint"),
    /** Per user: the {@link UserExperience}. */
    SAFEMODE_EXPERIENCE("h2_safemode_experience"),
    /** Per user: "SAFEMODE" when the kids' experience is on. */
    SAFEMODE_STATE("h2_safemode_state"),
    /** Per user: the {@link HouseholdRole}. */
    USER_ROLE("h2_user_role"),
    /** Per user: the {@link UserState}. */
    USER_STATE("h2_user_state");

    private final String mSettingName;

    SettingsKey(final String settingName) {
        mSettingName = settingName;
    }

    @Override
    public String toString() {
        return mSettingName;
    }
}
