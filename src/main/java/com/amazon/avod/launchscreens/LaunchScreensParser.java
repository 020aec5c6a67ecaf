package com.amazon.avod.launchscreens;

import com.amazon.avod.annotate.Positive;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses launch screens JSON data into an instance of the LaunchScreensModel class.
 */
public class LaunchScreensParser {

    // Top level values
    private static final String RESPONSE_KEY = "response";
    private static final String WEBLAB_LIST_KEY = "weblabs";
    private static final String WEBLAB_KEY = "weblab";
    private static final String WEBLAB_TREATMENT_KEY = "weblab_treatment";

    // App version specific values
    private static final String APP_VERSION_KEY = "app_version";
    private static final String AUTO_TRANSITION_DELAY_KEY = "auto_transition_delay";
    private static final String SCREENS_KEY = "screens";
    private static final String BLOCK_USAGE_KEY = "block_app_usage";
    private static final String DISMISS_BUTTON_SECONDARY_KEY = "dismiss_button_secondary";

    // Screen map keys
    private static final String SUNSET_KEY = "sunset";
    private static final String WELCOME_KEY = "welcome";
    private static final String PUSH_KEY = "push";
    private static final String NON_BLOCKING_SUNSET_TTL_KEY = "non_blocking_sunset_ttl_hours";

    // Screen objects keys
    private static final String SCREEN_LINK_KEY = "screen_link";
    private static final String PAGE_TYPE_KEY = "page_type";

    // Hide Native Close Button key
    private static final String HIDE_NATIVE_BUTTON = "hide_native_button";

    /**
     * 14 days, i.e. 336 hours. Used when the server TTL is missing, non-numeric, or not positive.
     */
    private static final int NON_BLOCKING_SUNSET_SCREENS_FALLBACK_TTL =
            (int) TimeUnit.DAYS.toHours(14);

    private final DeviceProperties mDeviceProperties;

    public LaunchScreensParser() {
        this(DeviceProperties.getInstance());
    }

    private LaunchScreensParser(final @Nonnull DeviceProperties deviceProperties) {
        mDeviceProperties = Preconditions.checkNotNull(deviceProperties, "deviceProperties");
    }

    /**
     * Verifies that the current client treatments match the weblabs identified in the JSON object.
     * @param object An object returned from the Arcus API containing weblab information
     * @return True if all weblabs in the JSON object match the client treatments, false otherwise.
     */
    private boolean areWeblabsActive(final @Nonnull JSONObject object) throws JSONException {
        // A missing "weblabs" key throws, so callers check has() first. Each entry needs both
        // "weblab" and "weblab_treatment"; otherwise the JSONException reaches the per-item
        // handler and the item is dropped.
        final JSONArray weblabList = object.getJSONArray(WEBLAB_LIST_KEY);

        // Weblabs unknown to the client are skipped. The result is true only if at least one
        // listed weblab is known and none mismatches, so an empty list returns false and drops the
        // item. Example: [A matches, B unknown] gives true; [A unknown, B unknown] gives false.
        boolean allClientWeblabsActive = false;

        for (int i = 0; i < weblabList.length(); ++i) {
            final JSONObject weblabEntry = weblabList.getJSONObject(i);

            final String weblabName = weblabEntry.getString(WEBLAB_KEY);
            final String expectedWeblabTreatment = weblabEntry.getString(WEBLAB_TREATMENT_KEY);

            final Map<String, MobileWeblab> clientSdkWeblabs = ActiveWeblabs.getClientSdkWeblabs();
            final MobileWeblab clientWeblab = clientSdkWeblabs.get(weblabName);

            if (clientWeblab == null) {
                DLog.logf("Ignoring weblab %s in Arcus response because it is not active on the client.", weblabName);
            } else {
                final String actualWeblabTreatment = clientWeblab.getCurrentTreatment().getValue();

                if (!actualWeblabTreatment.equals(expectedWeblabTreatment)) {
                    // If we find a weblab that does not match the client, then we will not display the launch screen, so stop evaluating.
                    allClientWeblabsActive = false;
                    break;
                } else {
                    allClientWeblabsActive = true;
                }
            }
        }

        return allClientWeblabsActive;
    }

    private @Nonnull ImmutableList<LaunchScreenItem> createLaunchItemsFromJsonArray(
            final @Nonnull JSONArray screenLinkArray) {
        final ImmutableList.Builder<LaunchScreenItem> builder = ImmutableList.builder();

        // Iterate through the screen link objects
        for (int i = 0; i < screenLinkArray.length(); i++) {
            // Errors are caught per item, so a malformed entry drops only that item and the rest
            // of the array is still parsed. The logged item number is 1-based.
            try {
                final JSONObject screenLinkObject = screenLinkArray.getJSONObject(i);

                // Both keys are required; a missing one throws and drops the item.
                final String screenUrl = screenLinkObject.getString(SCREEN_LINK_KEY);
                final String pageType = screenLinkObject.getString(PAGE_TYPE_KEY);

                if (screenLinkObject.has(WEBLAB_LIST_KEY) && !areWeblabsActive(screenLinkObject)) {
                    DLog.logf("Punting launch screen because all associated weblabs do not match the specified treatment.");
                } else {
                    final LaunchScreenItem launchScreenItem = new LaunchScreenItem(screenUrl, pageType);
                    builder.add(launchScreenItem);
                }
            } catch (final JSONException e) {
                DLog.warnf("Encountered parse error for launch screen item number %d while parsing %s. Exception: %s",
                        i + 1, screenLinkArray, e.getMessage());
            }
        }
        return builder.build();
    }

    private Optional<JSONObject> getDataToUseForCurrentAppVersion(final JSONObject jsonData) throws JSONException {
        // "response" must be an array or the whole parse fails. An empty array means no data for
        // any version.
        final JSONArray responseArray = jsonData.getJSONArray(RESPONSE_KEY);
        if (responseArray.length() <= 0) {
            return Optional.absent();
        }

        // Get the app major version.  (Only the major version is used to look for the launch screen data)
        final int appMajorVersion = mDeviceProperties.getAppMajorVersion();

        // Iterate through the app version objects, looking for the object with the closest app version to the current app_major_version.
        // In the event an exact app version match cannot be found, use the data from the previous version.
        JSONObject appVersionDataToUse = responseArray.getJSONObject(0);
        // If the first entry's version is already above the app's major version, no entry applies.
        if (appMajorVersion < appVersionDataToUse.getInt(APP_VERSION_KEY)) {
            return Optional.absent();
        }

        // The loop keeps the last entry before the first one whose version exceeds the app's, so
        // it relies on entries being ascending by app_version. Example: with versions 5, 7, 9, app
        // 8 picks 7 and app 10 picks 9; app 4 is rejected by the check above.
        for (int i = 1; i < responseArray.length(); i++) {
            final JSONObject appVersionObject = responseArray.getJSONObject(i);
            final int intAppVersion = appVersionObject.getInt(APP_VERSION_KEY);

            if (appVersionDataToUse.getInt(APP_VERSION_KEY) <= appMajorVersion &&
                    appMajorVersion < intAppVersion) {
                break;
            }

            appVersionDataToUse = appVersionObject;
        }

        return Optional.of(appVersionDataToUse);
    }

    private @Positive int getNonBlockingSunsetScreensFallbackTtl(final @Nonnull JSONObject appVersionData) {
        // optInt returns the fallback when the key is missing or not a number.
        int ttlHoursFromServer = appVersionData.optInt(NON_BLOCKING_SUNSET_TTL_KEY, 
        		NON_BLOCKING_SUNSET_SCREENS_FALLBACK_TTL);

        // Zero or negative server values also fall back, so the result is always positive and
        // passes the model's non-negative check.
        if (ttlHoursFromServer <= 0) {
            DLog.warnf("Server provided non-blocking TTL is invalid: %d. Falling back to client TTL",
                    ttlHoursFromServer);
            ttlHoursFromServer = NON_BLOCKING_SUNSET_SCREENS_FALLBACK_TTL;
        }

        return ttlHoursFromServer;
    }

    private @Nonnull ImmutableList<LaunchScreenItem> getScreenLinks(final @Nonnull JSONObject jsonData,
            final @Nonnull String launchScreenTypeKey) throws JSONException {
        // A missing type key yields an empty list. A key whose value is not an array throws and
        // fails the whole parse.
        if (jsonData.has(launchScreenTypeKey)) {
            final JSONArray linkArray = jsonData.getJSONArray(launchScreenTypeKey);
            return createLaunchItemsFromJsonArray(linkArray);
        } else {
            return ImmutableList.of();
        }
    }

    /**
     * Parses the provided JSON data and returns an instance of LaunchScreensModel configured to provide the client with all of the necessary
     * launch screens details.
     *
     * @param jsonData launch screens JSON data
     * @return An instance of LaunchScreensModel for the current app major version
     */
    public @Nonnull LaunchScreensModel parseLaunchScreensData(final @Nonnull JSONObject jsonData)
            throws JSONException, JsonContractException {
        Preconditions.checkNotNull(jsonData, "jsonData");

        final Optional<JSONObject> appVersionDataOptional = getDataToUseForCurrentAppVersion(jsonData);
        // Having no matching version data is reported as a contract error rather than as an empty
        // model.
        if (!appVersionDataOptional.isPresent()) {
            throw new JsonContractException("Launch screens data not found for current app version: " +
                    mDeviceProperties.getAppMajorVersion());
        }

        final JSONObject appVersionData = appVersionDataOptional.get();

        // Negative delays are clamped to zero because the model rejects them; a missing key means
        // no delay.
        final int autoTransitionDelayMillis = Math.max(0, appVersionData.optInt(AUTO_TRANSITION_DELAY_KEY, 0));
        // The "screens" object is required; without it the whole parse throws JSONException.
        final JSONObject jsonScreens = appVersionData.getJSONObject(SCREENS_KEY);
        final ImmutableList<LaunchScreenItem> sunsetLinks = getScreenLinks(jsonScreens, SUNSET_KEY);
        final ImmutableList<LaunchScreenItem> welcomeLinks = getScreenLinks(jsonScreens, WELCOME_KEY);
        final ImmutableList<LaunchScreenItem> pushLinks = getScreenLinks(jsonScreens, PUSH_KEY);

        // optBoolean gives false for a missing or non-boolean value, so all three flags default to
        // off.
        final boolean isBlockingScreen = appVersionData.optBoolean(BLOCK_USAGE_KEY);
        final boolean isDismissButtonSecondary = appVersionData.optBoolean(DISMISS_BUTTON_SECONDARY_KEY);
        final int nonBlockingSunsetTtl = getNonBlockingSunsetScreensFallbackTtl(appVersionData);
        final boolean shouldHideNativeCloseButton = appVersionData.optBoolean(HIDE_NATIVE_BUTTON);

        return new LaunchScreensModel(sunsetLinks,
                welcomeLinks,
                pushLinks,
                isBlockingScreen,
                isDismissButtonSecondary,
                autoTransitionDelayMillis,
                nonBlockingSunsetTtl,
                shouldHideNativeCloseButton);
    }
}
