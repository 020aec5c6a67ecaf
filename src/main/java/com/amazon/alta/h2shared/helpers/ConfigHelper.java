package com.amazon.alta.h2shared.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.amazon.alta.h2shared.models.HouseholdRole;
import com.amazon.alta.h2shared.models.ServiceEndpoint;
import com.amazon.alta.h2shared.models.SettingsKey;
import com.amazon.alta.h2shared.models.UserExperience;
import com.amazon.alta.h2shared.models.UserState;
import com.amazon.alta.h2shared.utils.BuildUtils;
import com.amazon.alta.h2shared.utils.Utils;

/**
 * Helper to read/write settings.
 */
public class ConfigHelper {
    private static final String TAG = Utils.getTag(ConfigHelper.class);
    /**
     * Only the exact string "SAFEMODE" reads as on. OFF, empty or null all read as off.
     */
    private static final String SAFEMODE_ON = "SAFEMODE";
    private static final String SAFEMODE_OFF = "OFF";
    /**
     * Written to clear a stored value. Readers check isNotEmpty, so this reads the same as an
     * unset key.
     */
    private static final String EMPTY_STRING = "";
    private final ContentResolver mContentResolver;
    private final boolean mDebuggable;
    private final AndroidUserHelper mAndroidUserHelper;

    /**
     * @param context   A Context for the app
     * @param androidUserHelper used for APIs that must be called from a specific multi-user context
     */
    public ConfigHelper(final Context context, AndroidUserHelper androidUserHelper) {
        final Context appContext = context.getApplicationContext();
        this.mContentResolver = appContext.getContentResolver();
        this.mAndroidUserHelper = androidUserHelper;
        // Read once at construction, and it gates every service endpoint override.
        this.mDebuggable = BuildUtils.isDebuggable(appContext);
    }

    /**
     * Get the UserExperience for the specified user
     *
     * @param userId The user id
     * @return The user experience, will default to KFT or STANDARD based on legacy KFT enabled flag if no experience is stored
     */
    public UserExperience getExperienceForUser(final int userId) {
        UserExperience experience;
        // This is a per-user read through the reflected ForUser call, not the current-user
        // Settings API.
        String experienceString = getSecureSetting(SettingsKey.SAFEMODE_EXPERIENCE, userId);

        // If we don't have an experience stored, guess based on the SAFEMODE_STATE value
        if (Utils.isNotEmpty(experienceString)) {
            // valueOf throws IllegalArgumentException for an unknown stored name, and the
            // exception is not caught here.
            experience = UserExperience.valueOf(experienceString);
        } else {
            Log.w(TAG, "No stored experience for user. Guessing default from SAFEMODE_STATE");
            // we haven't been setup before
            experience = getKFTStateForUser(userId) ? UserExperience.KFT : UserExperience.STANDARD;
        }

        return experience;
    }

    /**
     * Read a setting from the system-wide global Settings content provider.
     *
     * @param key The setting to read
     * @return The value of the setting or null if not found
     */
    public String getGlobalSetting(final SettingsKey key) {
        // Global settings are shared by all Android users on the device.
        return Settings.Global.getString(mContentResolver, key.toString());
    }

    /**
     * @return The household-id that was stored during registration, or null if the registration hasn't happened yet
     */
    public String getHouseholdId() {
        return getGlobalSetting(SettingsKey.HOUSEHOLD_ID);
    }

    /**
     * Get the household role for the specified user
     *
     * @param userId the user
     * @return the household role, or null if it hasn't been stored yet.
     */
    public HouseholdRole getHouseholdRole(final int userId) {
        final String roleString = getSecureSetting(SettingsKey.USER_ROLE, userId);
        if (Utils.isNotEmpty(roleString)) {
            try {
                // An unrecognised stored name is logged and treated the same as a missing value.
                return HouseholdRole.valueOf(roleString);
            } catch (Exception e) {
                Log.e(TAG, "Error retrieving household role from secure settings");
            }
        }

        return null;
    }

    /**
     * Get the KFT state for a given userId.
     *
     * @param userId The user.
     * @return whether or not KFT is enabled for the provided user.
     */
    public boolean getKFTStateForUser(final int userId) {
        final String safeModeState = getSecureSetting(SettingsKey.SAFEMODE_STATE, userId);
        // Putting the constant first makes a null setting read as false instead of throwing.
        return SAFEMODE_ON.equals(safeModeState);
    }

    /**
     * Read the userId of the user on the device that was most recently learned of
     *
     * @return The userId of an account, or 0 if not found
     */
    public int getLastKnownUserId() {
        int userId = 0;
        final String userIdStr = getGlobalSetting(SettingsKey.LAST_KNOWN_USER_ID);
        if (!Utils.isNullOrEmpty(userIdStr)) {
            try {
                // 0 doubles as "not found": a stored "abc" or a missing key gives 0, while "12"
                // gives 12.
                userId = Integer.parseInt(userIdStr);
            } catch (final NumberFormatException e) {
                Log.e(TAG, "Invalid integer stored in LAST_KNOWN_USER_ID.");
            }
        }

        return userId;
    }

    /**
     * Read a setting from the secure Settings content provider for the
     * current user.
     *
     * @param key The setting to read
     * @return The value of the setting, or null if not found
     */
    public String getSecureSetting(final SettingsKey key) {
        // Reads for the process's own user. The two-argument overload targets another user by id.
        return Settings.Secure.getString(mContentResolver, key.toString());
    }

    /**
     * Read a setting from the secure Settings content provider for the
     * given Android user id.
     *
     * @param key The setting to read
     * @param userId The Android user id for user specific settings
     * @return The value of the setting, or null if not found
     */
    public String getSecureSetting(final SettingsKey key, final int userId) {
        return mAndroidUserHelper.getSecureString(mContentResolver, key.toString(), userId);
    }

    /**
     * Read the service endpoint to which reporting events should be sent.
     * In release builds, this will always return the default endpoint.
     *
     * @return The service endpoint
     */
    public ServiceEndpoint getServiceEndpoint() {
        final ServiceEndpoint serviceEndpoint;
        // Release builds ignore any stored override, even one written earlier by a debuggable
        // build.
        if (!mDebuggable) {
           serviceEndpoint = ServiceEndpoint.defaultEndpoint();
        } else {
           String settingValue = getGlobalSetting(SettingsKey.SERVICE_ENDPOINT);
           if (Utils.isNotEmpty(settingValue)) {
               // valueOf throws on an unknown stored name, and the exception is not caught here.
               serviceEndpoint = ServiceEndpoint.valueOf(settingValue);
           } else {
              serviceEndpoint = ServiceEndpoint.defaultEndpoint();
           }
        }

        return serviceEndpoint;
    }

    /**
     * Get the UserState for a given user.
     *
     * @param userId The user
     * @return The UserState for the given user, or null if it hasn't been stored yet
     */
    public UserState getUserState(final int userId) {
        UserState userState = null;
        final String userStateString = getSecureSetting(SettingsKey.USER_STATE, userId);
        if (Utils.isNotEmpty(userStateString)) {
            try {
                userState = UserState.valueOf(userStateString);
            } catch (Exception e) {
                Log.e(TAG, "Error retrieving household role from secure settings");
            }
        }

        return userState;
    }

    /**
     * Set the user experience for a specific user
     *
     * @param userId The user
     * @param experience The Experience
     */
    public void setExperienceForUser(final int userId, final UserExperience experience) {
        // name() is stored, matching the valueOf read in getExperienceForUser.
        setSecureSetting(SettingsKey.SAFEMODE_EXPERIENCE, experience.name(), userId);
    }

    /**
     * Write a setting to the system-wide global Settings content provider.
     *
     * @param key The setting to write
     * @param value The value to write
     */
    public void setGlobalSetting(final SettingsKey key, final String value) {
        Settings.Global.putString(mContentResolver, key.toString(), value);
    }

    /**
     * Store a household id in settings
     *
     * @param householdId The householdId
     */
    public void setHouseholdId(final String householdId) {
        setGlobalSetting(SettingsKey.HOUSEHOLD_ID, householdId);
    }

    /**
     * Store the HouseholdRole for a user.
     *
     * @param userId The user id
     * @param role The role. Pass null to clear any stored value
     */
    public void setHouseholdRole(final int userId, final HouseholdRole role) {
        // The read side parses with valueOf, so the value round-trips only while toString returns
        // the constant name.
        String stringToStore = role != null ? role.toString() : EMPTY_STRING;
        setSecureSetting(SettingsKey.USER_ROLE, stringToStore, userId);
    }

    /**
     * Set the KFT enabled state for a given user.
     *
     * @param userId    The user
     * @param isKFTEnabled The KFT enabled state
     */
    public void setKFTStateForUser(final int userId, final boolean isKFTEnabled) {
        final String safemodeState = isKFTEnabled ? SAFEMODE_ON : SAFEMODE_OFF;
        setSecureSetting(SettingsKey.SAFEMODE_STATE, safemodeState, userId);
    }

    /**
     * Update the last known userId to a new value.
     *
     * @param userId A user Id
     */
    public void setLastKnownUserId(final int userId) {
        // Stored as decimal text, which getLastKnownUserId parses back.
        final String userIdStr = String.valueOf(userId);
        setGlobalSetting(SettingsKey.LAST_KNOWN_USER_ID, userIdStr);
    }

    /**
     * Write a setting to the secure settings content provider.
     *
     * @param key The setting to write
     * @param value The value to write
     */
    public void setSecureSetting(final SettingsKey key, final String value) {
        Settings.Secure.putString(mContentResolver, key.toString(), value);
    }

    /**
     * Write a setting to the secure settings content provider for the
     * given Android user id.
     *
     * @param key     The setting to write
     * @param value   The value to write
     * @param userId  The Android user id for user specific settings
     */
    public void setSecureSetting(final SettingsKey key, final String value, final int userId) {
        mAndroidUserHelper.setSecureString(mContentResolver, key.toString(), value, userId);
    }

    /**
     * Write the service endpoint to records data to.
     * In debug builds, the settings will be updated, but release builds will always use the default endpoint
     *
     * @param endpoint The endpoint to use. Can not be null
     */
    public void setServiceEndpoint(final ServiceEndpoint endpoint) {
        // Null is rejected on every build, before the debuggable check.
        if (endpoint == null) {
            throw new IllegalArgumentException("Can't set endpoint to null.");
        }

        if (!mDebuggable) {
            Log.w(TAG, "Can't change service endpoint on release builds.");
            return;
        }

        setGlobalSetting(SettingsKey.SERVICE_ENDPOINT, endpoint.toString());
        Log.d(TAG, "Endpoint set to " + endpoint.toString());
    }

    /**
     * Store a UserState for a given user
     *
     * @param userId The user
     * @param userState The UserState to store
     */
    public void setUserState(final int userId, final UserState userState) {
        String stringToStore = userState != null ? userState.toString() : EMPTY_STRING;
        // As with roles, the stored toString must match a constant name for getUserState to parse
        // it.
        setSecureSetting(SettingsKey.USER_STATE, stringToStore, userId);
    }
}
