/*
 * Collects experiment (weblab) names as string constants and arranges them into lookup tables. The
 * tables are a client SDK set, a deprecated set of entries with default treatments, per-device
 * rollout maps and QoS tagging tables. getClientSdkWeblabs turns the client set into a name-keyed
 * map, which callers can pass to getRunningExperimentsString to get a tag string.
 * shouldDoQosTagging decides whether a weblab is tagged for a device, and
 * getFeatureNameForQosTagging returns its short tag. All state is static and built during class
 * initialization in textual order, so a table must be declared after every table it reads.
 */
package com.amazon.avod.weblabs;

import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.experiments.Experiment;
import com.amazon.avod.experiments.MobileWeblab;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Every member is static, so the tables are shared by all callers and are fixed once the class has
 * loaded; the list and set built with Lists and Sets are mutable collections, but only this class
 * can reach them.
 */
public class ActiveWeblabs {
    /**
     * The string values are the names matched against experiment names by the lookups below;
     * changing a value changes which experiment is looked up, while renaming a constant does not.
     */
    public static final String
            // Platform Metrics Weblabs
            PLATFORM_METRICS_WEBLAB = "AIVPLAYERS_4727_50299",
            ENGAGEMENT_ERROR_RESOLUTION_MAYDAY_WEBLAB = "ATVANDROID_54927",

            // AIVPlayer weblabs

            // DASH Heuristics weblab
            AIVPLAYERS_DASH_HEURISTICS_WEBLAB = "AIVPLAYERS_5445_58983",
            AIVPLAYERS_LIVE_FRONT_BUFFER_WEBLAB = "AIVPLAYERS_8_67923",

            // Miyagi staged rollout weblabs, divided amongst device family/type.
            AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_80096 = "AIVPLAYERS_1020_80096",
            AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73724 = "AIVPLAYERS_1020_73724",
            AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73725 = "AIVPLAYERS_1020_73725",
            AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_020_73719 = "AIVPLAYERS_1020_73719",
            AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73730 = "AIVPLAYERS_1020_73730",
            AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73727 = "AIVPLAYERS_1020_73727",
            AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73728 = "AIVPLAYERS_1020_73728",
            AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73735 = "AIVPLAYERS_1020_73735",
            AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73736 = "AIVPLAYERS_1020_73736",
            AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73737 = "AIVPLAYERS_1020_73737",
            AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73738 = "AIVPLAYERS_1020_73738",
            AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73739 = "AIVPLAYERS_1020_73739",
            AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73740 = "AIVPLAYERS_1020_73740",
            AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73746 = "AIVPLAYERS_1020_73746",
            AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73742 = "AIVPLAYERS_1020_73742",
            AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73741 = "AIVPLAYERS_1020_73741",
            AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73744 = "AIVPLAYERS_1020_73744",
            AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73745 = "AIVPLAYERS_1020_73745",

            // DagEngine staged rollout weblabs, divided by device group.
            AIVPLAYERS_DAG_STAGED_ROLLOUT_WEBLABS_3705_97029 = "AIVPLAYERS_3705_97029",
            AIVPLAYERS_DAG_STAGED_ROLLOUT_WEBLABS_3705_97035 = "AIVPLAYERS_3705_97035",
            AIVPLAYERS_DAG_STAGED_ROLLOUT_WEBLABS_3705_97042 = "AIVPLAYERS_3705_97042",
            AIVPLAYERS_DAG_STAGED_ROLLOUT_WEBLABS_3705_97043 = "AIVPLAYERS_3705_97043",

            // SYE player weblab
            AIVPLAYER_SYE_PLAYER_WEBLAB = "AIVPLAYERS_12263_177208",

            AIVPLAYERS_POSTMANIFEST_ALL_CUSTOMERS = "AIVPLAYERS_232514",

            // Aloysius media event database clean-up weblab
            AIVPLAYERS_ALOYSIUS_MEDIAEVENT_DB_CLEAN_WEBLAB = "AIVPLAYERS_198746",

            AIVPLAYERS_FIRETV_MIRO_CAROUSEL_LAUNCH_WEBLAB = "AIVPLAYERS_FIRETV_MIRO_CAROUSELS_203132",
            AIVPLAYERS_LIVE_CACHE_WEBLAB = "AIVPLAYERS_LIVE_CACHE_218057",

            // ATV weblabs
            ATV_PURCHASE_OOB_AUTH_MODEL_SUPPORTED = "ATV_PURCHASE_OOB_AUTH_MODEL_SUPPORTED_202495",
            // Weblab for the bottom navigation bar
            ATVANDROID_MY_STUFF_ROW_BOTTOM_NAVIGATION_BAR = "ATVANDROID_CLASSIC_BOTTOM_NAVIGATION_206072",
            ATVANDROID_ORIGINALS_CAROUSEL_ARTWORK = "ATVANDROID_ORIGINALS_CAROUSEL_ARTWORK_239261",

            AIVPLAYERS_AUTO_SCHEME_RESOLUTION_WEBLAB = "AIVPLAYERS_AUTO_SCHEME_RESOLUTION_233986",

            AIVPLAYERS_3P_AVIATOR_HFR_LAUNCH_WEBLAB = "AIVPLAYERS_3P_AVIATOR_HFR_223619",

            // PMET reporting of Playback Sessions
            AIVPLAYERS_PLAYBACK_SESSIONS_PMET_REPORTING_LAUNCH_WEBLAB = "AIVPLAYERS_240262",

            // Post-manifest buffer and fatal weblab
            AIVPLAYERS_POSTMANIFEST_BUFFER_AND_FATAL_WEBLAB = "AIVPLAYERS_243004",

            // Live sliding window
            PVPLAYERS_LIVE_SLIDING_WINDOW_POLICY_LAUNCH_WEBLAB = "AIVPLAYERS_LIVE_SLIDING_WINDOW_POLICY_245364",

            // ATV Following
            ATVANDROID_FOLLOWING_EXPERIMENT = "ATVANDROID_FOLLOWING_V2_241750",
            ATVANDROID_FOLLOWING_LAUNCH = "ATVANDROID_FOLLOWING_LAUNCH_241752",

            // Download weblabs
            AV_ANDROID_CHARON_SYNC = "AV_ANDROID_CHARON_SYNC_INTEGRATION_198672",
            AV_ANDROID_AUTO_DOWNLOADS = "AV_ANDROID_AUTO_DOWNLOADS_CLIENT_INTEGRATION_232357",
            AV_ANDROID_FIND_SOMETHING_TO_DOWNLOAD = "AV_ANDROID_FIND_SOMETHING_TO_DOWNLOAD_241004",

            // Weblab for preview rolls carousels on Home Page
            ATVANDROID_HOME_PAGE_VIDEO_ROLLS = "ATVANDROID_PREVIEW_ROLLS_CAROUSELS_231343",

            // Weblab for badging updates
            ATVANDROID_BADGING_UPDATES = "ATVANDROID_BADGING_UPDATES_221536",

            // Weblab for find page
            ATVANDROID_FIND_PAGE = "ATVANDROID_FIND_PAGE_242240",

            // Launch Weblab for find page
            ATVANDROID_FIND_PAGE_LAUNCH = "ATVANDROID_FIND_PAGE_LAUNCH_240984",

            // Weblab for pull to shuffle experience
            ATVANDROID_PULL_TO_SHUFFLE = "ATVANDROID_PULL_TO_SHUFFLE_V2_231978",

            // Weblab to disable long press functionality
            ATVANDROID_DISABLE_LONG_PRESS= "ATVANDROID_DISABLE_LONG_PRESS_229691",

            // Weblab for Aloysius Refactor
            AV_ANDROID_ALOYSIUS_REFACTOR = "AV_ANDROID_ALOYSIUS_228110",

            // Weblab for the season selector
            ATVANDROID_STICKY_SEASON_SELECTOR = "ATVANDROID_DETAIL_SEASON_SELECTOR_232959",

            // Weblab for WebView Purchasing
            ATVANDROID_WEBVIEW_PURCHASING = "ATVANDROID_WEBVIEW_PURCHASING_215259",

            //Prime toggle landing page weblab for non-prime users
            ATVANDROID_LANDING_PRIME_TOGGLE_NON_PRIME = "ATVANDROID_LANDING_PRIME_TOGGLE_NON_PRIME_244609",

            //Prime toggle landing page weblab for prime users
            ATVANDROID_LANDING_PRIME_TOGGLE_PRIME = "ATVANDROID_LANDING_PRIME_TOGGLE_PRIME_244606";

    /**
     * Short tags used as QoS dimension names for device agnostic weblabs; they are public so tests
     * can compare them with what getFeatureNameForQosTagging returns.
     */
    @VisibleForTesting
    public static final String FEATURE_NAME_DASH_HEURISTICS = "DshHeu";
    @VisibleForTesting
    public static final String FEATURE_NAME_LIVE_FRONT_BUFFER = "LvFrtBuf";
    @VisibleForTesting
    public static final String FEATURE_NAME_SYE_PLAYER = "Sye";
    @VisibleForTesting
    public static final String FEATURE_NAME_FIRETV_MIRO_CAROUSELS = "FtvMiro";
    @VisibleForTesting
    public static final String FEATURE_NAME_LIVE_CACHE = "LiveCache";
    @VisibleForTesting
    public static final String FEATURE_NAME_AUTO_SCHEME_RESOLUTION = "AutoRes";
    /**
     * Private tags that reach callers only through getClientSdkWeblabsToReportToQos and the string
     * built by getRunningExperimentsString.
     */
    private static final String FEATURE_NAME_PLAYBACK_SESSIONS_PMET_REPORTING = "PlSesRep";
    private static final String FEATURE_NAME_POSTMANIFEST = "PostManifest";
    private static final String FEATURE_NAME_POSTMANIFEST_BUFFER_AND_FATAL = "PManifestBF";
    private static final String FEATURE_NAME_LIVE_SLIDING_WINDOW_POLICY = "LiveWindow";

    /**
     * Holds one device entry, and it is the only map in the device-specific QoS list, so the auto
     * scheme weblab is tagged only for that device id. ImmutableMap.Builder.build throws
     * IllegalArgumentException on a repeated key, so a device id listed twice in any of these
     * builders makes class initialization fail.
     */
    private static ImmutableMap<String, String> MAP_DEVICE_TO_WEBLAB_FOR_AUTO_SCHEME_RESOLUTION_ROLLOUT
            = ImmutableMap.<String, String>builder()
            .put("A43PXU4ZN2AL1", AIVPLAYERS_AUTO_SCHEME_RESOLUTION_WEBLAB)
            .build();

    /*
     * Mapping of device type to the Miyagi staged rollout weblab.
     */
    private static final ImmutableMap<String, String> MAP_DEVICE_TO_WEBLAB_FOR_MIYAGI_STAGED_ROLLOUT
            = ImmutableMap.<String, String>builder()
            .put("A43PXU4ZN2AL1", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_80096)
            .put("A234HDVPYTUVNS", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73730)
            .put("AJ3B6LDE2HP5J", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73730)
            .put("A2GZIBBOG0DCV4", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73730)
            .put("A3MEKX9EL7SW8T", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73730)
            .put("A1GXILNJBV9CU7", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73730)
            .put("ANHPQG9GCMO4A", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73730)
            .put("A2CBAN119017AE", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73730)
            .put("A3FO6QR7E7PFQX", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73730)
            .put("A27OOP63XLO9TI", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73730)
            .put("A2EOVT31LL6KPV", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73730)
            .put("A1FNA83TYYU3QK", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73730)
            .put("A3JB7490MR9K86", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73730)
            .put("A2E50Q8IVZ79QG", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73727)
            .put("A17PYKRA4ES6YB", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73727)
            .put("AFRP7VQQ7US69", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73727)
            .put("A2VZ790DVVI91K", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73728)
            .put("A2IK56KYGDHUVQ", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73728)
            .put("A1EXS4KWCX7GYC", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73728)
            .put("ANSTXZRNSPRXT", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73728)
            .put("A1KF4O3GA2MPZU", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73728)
            .put("A2XEBUI9EJ55OK", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73728)
            .put("A7YWW3KUHA54O", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73728)
            .put("A3DOA4P2WFIK9D", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73728)
            .put("ABJRG3JXAY5JL", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73728)
            .put("AI00TLC8V1PCT", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73728)
            .put("A2YWQEZX3UC3J1", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73728)
            .put("AM08S97P8ESGT", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73728)
            .put("A2TIAYXTNQWU3T", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73735)
            .put("ADP5BND5THPTX", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73735)
            .put("A1H8RTR0E3Y362", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73735)
            .put("AUNIXHOL9EVMI", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73735)
            .put("AZKAGPPWORIRY", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73735)
            .put("A324X3KDTS7NYA", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73735)
            .put("A390CW53E1P0G4", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73735)
            .put("A2D0X18EHNKEOJ", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73735)
            .put("A3JN21B5ZOWUAN", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73735)
            .put("A1TG8VNKP4DSQR", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73735)
            .put("A2XZMRZUFPEDN4", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73735)
            .put("A2LJ4A527WOX9J", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73735)
            .put("A2RJLFEH0UEKI9", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73736)
            .put("AE5DW8GVLP9NX", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73736)
            .put("AIE8AMJ60B7OK", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73736)
            .put("A3ZKCWKG4097P", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73736)
            .put("A2H1I0AR67NWAC", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73736)
            .put("A3QXXOBP9MU5LY", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73736)
            .put("A25521KS9QCAMD", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73736)
            .put("AGQHFIWNI20PO", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73736)
            .put("A27XSKZJJPVQA4", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73736)
            .put("A1LCAPNEM1C36Z", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73736)
            .put("A31POKKHZJR1J4", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73736)
            .put("AOLDXB6WYN0UM", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73736)
            .put("A3SSWQ04XYPXBH", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73737)
            .put("A1BSQJM6E77NJE", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73737)
            .put("A2TX61L00VISA5", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73737)
            .put("AO4A5QLO9663Q", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73737)
            .put("A15MU3EQ4XZ3Y5", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73737)
            .put("A3IWJ2DYJQRA3T", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73737)
            .put("A1Q878J3NE8P81", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73737)
            .put("AAJB0R7QJO84W", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73737)
            .put("A2M1CHUCI6RHN8", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73737)
            .put("A6IUL9CVJZXRR", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73737)
            .put("A1FYY15VCM5WG1", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73737)
            .put("A1G2XVSR1VA5DI", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73737)
            .put("A2M4YX06LWP8WI", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73738)
            .put("A2O85NMVNLPKVN", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73738)
            .put("ALYWZPYF4JAIT", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73739)
            .put("A1S15DUFSI8AUG", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73740)
            .put("A2E0SNTXJVT7WK", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73742)
            .put("ADVBD696BHNV5", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73741)
            .put("A12GXV8XMS007S", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73744)
            .put("A2LWARUGJLBYEW", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73745)
            .put("A3L0T0VL9A921N", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73746)
            .build();

    /*
     * Mapping of device type to the DagEngine staged rollout weblab.
     */
    private static final ImmutableMap<String, String> MAP_DEVICE_TO_WEBLAB_FOR_DAG_STAGED_ROLLOUT
            = ImmutableMap.<String, String>builder()
            .put("A43PXU4ZN2AL1", AIVPLAYERS_DAG_STAGED_ROLLOUT_WEBLABS_3705_97029)
            .put("A2M4YX06LWP8WI", AIVPLAYERS_DAG_STAGED_ROLLOUT_WEBLABS_3705_97042)
            .put("A2O85NMVNLPKVN", AIVPLAYERS_DAG_STAGED_ROLLOUT_WEBLABS_3705_97042)
            .put("ADVBD696BHNV5", AIVPLAYERS_DAG_STAGED_ROLLOUT_WEBLABS_3705_97043)
            .build();

    /*
     * Listing of all client SDK weblabs.
     */
    public static final ImmutableSet<MobileWeblab>
            CLIENT_SDK_WEBLABS = ImmutableSet.of(
            new MobileWeblab(ATVANDROID_MY_STUFF_ROW_BOTTOM_NAVIGATION_BAR),
            new MobileWeblab(ATVANDROID_ORIGINALS_CAROUSEL_ARTWORK),
            new MobileWeblab(AIVPLAYERS_LIVE_CACHE_WEBLAB),
            new MobileWeblab(AIVPLAYERS_AUTO_SCHEME_RESOLUTION_WEBLAB),
            new MobileWeblab(ATVANDROID_FOLLOWING_EXPERIMENT),
            new MobileWeblab(ATVANDROID_FOLLOWING_LAUNCH),
            new MobileWeblab(ATV_PURCHASE_OOB_AUTH_MODEL_SUPPORTED),
            new MobileWeblab(ATVANDROID_WEBVIEW_PURCHASING),
            new MobileWeblab(AV_ANDROID_CHARON_SYNC),
            new MobileWeblab(AV_ANDROID_AUTO_DOWNLOADS),
            new MobileWeblab(AV_ANDROID_FIND_SOMETHING_TO_DOWNLOAD),
            new MobileWeblab(ATVANDROID_HOME_PAGE_VIDEO_ROLLS),
            new MobileWeblab(ATVANDROID_BADGING_UPDATES),
            new MobileWeblab(ATVANDROID_FIND_PAGE),
            new MobileWeblab(ATVANDROID_FIND_PAGE_LAUNCH),
            new MobileWeblab(ATVANDROID_PULL_TO_SHUFFLE),
            new MobileWeblab(ATVANDROID_DISABLE_LONG_PRESS),
            new MobileWeblab(AV_ANDROID_ALOYSIUS_REFACTOR),
            new MobileWeblab(AIVPLAYERS_3P_AVIATOR_HFR_LAUNCH_WEBLAB),
            new MobileWeblab(AIVPLAYERS_POSTMANIFEST_ALL_CUSTOMERS),
            new MobileWeblab(ATVANDROID_STICKY_SEASON_SELECTOR),
            new MobileWeblab(AIVPLAYERS_PLAYBACK_SESSIONS_PMET_REPORTING_LAUNCH_WEBLAB),
            new MobileWeblab(AIVPLAYERS_POSTMANIFEST_BUFFER_AND_FATAL_WEBLAB),
            new MobileWeblab(PVPLAYERS_LIVE_SLIDING_WINDOW_POLICY_LAUNCH_WEBLAB),
            new MobileWeblab(ATVANDROID_LANDING_PRIME_TOGGLE_PRIME),
            new MobileWeblab(ATVANDROID_LANDING_PRIME_TOGGLE_NON_PRIME)
    );

    /**
     * Find the {@link MobileWeblab}s defined in {@link #CLIENT_SDK_WEBLABS} pertaining to the client SDK and
     * return it as a map.
     */
    public static ImmutableMap<String, MobileWeblab> getClientSdkWeblabs() {
        // Builds a new map on every call, keyed by each weblab's getName, in the set's insertion
        // order; if two weblabs in the set report the same name, build throws
        // IllegalArgumentException.
        final ImmutableMap.Builder<String, MobileWeblab> builder = ImmutableMap.builder();
        for (final MobileWeblab weblab : CLIENT_SDK_WEBLABS) {
            builder.put(weblab.getName(), weblab);
        }
        return builder.build();
    }

    /*
     * Listing of weblabs that should be reported to Qos from the client side.
     * The format of weblabs is {weblab_name, weblab_name_as_qos_dimension}.
     */
    private static ImmutableMap<String, String> CLIENT_SDK_WEBLAB_TO_FEATURE_NAME_MAP_FOR_QOS_TAGGING
            = ImmutableMap.<String, String>builder()
            .put(AIVPLAYERS_POSTMANIFEST_ALL_CUSTOMERS, FEATURE_NAME_POSTMANIFEST)
            .put(AIVPLAYERS_PLAYBACK_SESSIONS_PMET_REPORTING_LAUNCH_WEBLAB, FEATURE_NAME_PLAYBACK_SESSIONS_PMET_REPORTING)
            .put(AIVPLAYERS_POSTMANIFEST_BUFFER_AND_FATAL_WEBLAB, FEATURE_NAME_POSTMANIFEST_BUFFER_AND_FATAL)
            .put(PVPLAYERS_LIVE_SLIDING_WINDOW_POLICY_LAUNCH_WEBLAB, FEATURE_NAME_LIVE_SLIDING_WINDOW_POLICY)
            .build();

    /**
     * Returns a mapping of client sdk weblab to the tag for qos reporting.
     */
    public static ImmutableMap<String, String> getClientSdkWeblabsToReportToQos() {
        // Returns the shared immutable map itself, holding four weblab-to-tag pairs whose
        // insertion order fixes the order of tags written by getRunningExperimentsString.
        return CLIENT_SDK_WEBLAB_TO_FEATURE_NAME_MAP_FOR_QOS_TAGGING;
    }

    /**
     * Walks the QoS tag map and, for each weblab the caller's map holds, appends "tag:treatment,".
     * For example, a map holding only AIVPLAYERS_243004 yields "PManifestBF:" plus that weblab's
     * reportable treatment and a trailing comma, while an empty map yields "".
     */
    public static String getRunningExperimentsString(final ImmutableMap<String, MobileWeblab> weblabs) {
        final ImmutableMap<String, String> clientSdkWeblabsToReport = getClientSdkWeblabsToReportToQos();
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : clientSdkWeblabsToReport.entrySet()){
            String experiment = entry.getKey();
            String experimentTag = entry.getValue();
            // Weblabs absent from the supplied map are skipped rather than reported, so the output
            // names only weblabs the caller actually has.
            MobileWeblab weblab = weblabs.get(experiment);
            if (weblab != null && experimentTag != null) {
                // Every pair, including the last, ends with a comma, so a parser of this string
                // has to ignore an empty final field.
                builder.append(experimentTag).append(":")
                            .append(weblab.getCurrentTreatment().toReportableString()).append(",");
            }
        }
        // The tag map's keys are the only weblabs that can appear; other weblabs in the supplied
        // map are never written.
        return builder.toString();
    }

    /*
     * Returns the weblab name, if there is an appropriate weblab active, to be reported to Qos
     * based on the deviceTypeId and playback feature.
     *
     * If no weblab matches the deviceTypeId and playback feature, "null" is returned.
     */
    @Nullable
    public static String getWeblabNameForPlaybackFeature(@Nonnull final String deviceTypeId,
                                                         @Nonnull final PlaybackFeatureWeblab playbackFeatureWeblab) {
        // Both checks run before the switch, since switching on a null enum would throw a
        // NullPointerException without the named message.
        checkNotNull(deviceTypeId, "deviceTypeId");
        checkNotNull(playbackFeatureWeblab, "playbackFeatureWeblab");

        // Stays null unless a case below finds the device in its map.
        String weblabName = null;
        // Each feature reads its own device-to-weblab map, so the same device can get different
        // weblabs. For example, "A2M4YX06LWP8WI" gives AIVPLAYERS_1020_73738 for MIYAGI and
        // AIVPLAYERS_3705_97042 for DAG_BASED_PLAYBACK.
        switch (playbackFeatureWeblab) {
            case MIYAGI:
                weblabName = MAP_DEVICE_TO_WEBLAB_FOR_MIYAGI_STAGED_ROLLOUT.get(deviceTypeId);
                break;
            // There is no default branch, so any other feature value, like an unlisted device,
            // returns null.
            case DAG_BASED_PLAYBACK:
                weblabName = MAP_DEVICE_TO_WEBLAB_FOR_DAG_STAGED_ROLLOUT.get(deviceTypeId);
        }
        return weblabName;
    }

    /*
     * A list of all active Weblabs with their default treatment.
     */
    public static ImmutableMap<String, String> getWeblabs() {
        // Maps each entry's name to its default treatment code; every entry in WEBLABS is built
        // with the one-argument constructor, so every value here is "C". A name repeated across
        // entries makes build throw IllegalArgumentException.
        final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        for (final Entry entry : WEBLABS) {
            builder.put(entry.getName(), entry.getDefaultTreatment().mValue);
        }

        return builder.build();
    }

    /**
     * Returns true if the given {@link Experiment} results in {@link Entry.Treatment#CONTROL}.
     *
     * @param experiment {@link Experiment} to determine if {@link Entry.Treatment#CONTROL}.
     * @return true if the given {@link Experiment} results in {@link Entry.Treatment#CONTROL}, false otherwise.
     */
    public static boolean isControl(@Nonnull final Experiment experiment) {
        // Fails fast with a NullPointerException for a null experiment instead of returning false.
        checkNotNull(experiment);
        // Compares the experiment's treatment string with the code "C" by exact, case-sensitive
        // string equality.
        return experiment.getTreatment().equals(Entry.Treatment.CONTROL.mValue);
    }

    /**
     * Returns true if the given {@link Experiment} results in {@link Entry.Treatment#TREATMENT_1}.
     *
     * @param experiment {@link Experiment} to determine if {@link Entry.Treatment#TREATMENT_1}.
     * @return true if the given {@link Experiment} results in {@link Entry.Treatment#TREATMENT_1}, false otherwise.
     */
    public static boolean isTreatment1(@Nonnull final Experiment experiment) {
        checkNotNull(experiment);
        // Same comparison as isControl but against the code "T1"; an experiment in any other
        // treatment, including "T2" to "T15", gives false.
        return experiment.getTreatment().equals(Entry.Treatment.TREATMENT_1.mValue);
    }

    /**
     * Returns true if the weblab is device agnostic, or if it is the weblab for the given device type
     * in one of the device specific maps.
     */
    @Nullable
    public static boolean shouldDoQosTagging(@Nonnull final String weblabName, @Nonnull final String deviceTypeId) {
        // Both arguments are required because the device id is looked up in each device map below.
        checkNotNull(weblabName, "weblabName");
        checkNotNull(deviceTypeId, "deviceTypeId");

        // Weblabs in the agnostic set are tagged on every device, and this check runs before any
        // device lookup.
        if (DEVICE_AGNOSTIC_WEBLABS_SET_FOR_QOS_TAGGING.contains(weblabName)) {
            return true;
        }

        // A device map counts only when its value for this device is exactly the given weblab. For
        // example, AIVPLAYERS_AUTO_SCHEME_RESOLUTION_233986 with device "A43PXU4ZN2AL1" returns
        // true, but with any other device the map returns null and the result is false.
        for (ImmutableMap<String, String> weblabs : DEVICE_SPECIFIC_WEBLABS_LIST_FOR_QOS_TAGGING) {
            if (weblabName.equals(weblabs.get(deviceTypeId))) {
                return true;
            }
        }
        // The staged rollout maps are not in the device-specific list, so their weblabs reach here
        // and give false unless they are also in the agnostic set.
        return false;
    }

    /**
     * Scanned in order by shouldDoQosTagging and getFeatureNameForQosTagging. A map added here
     * also needs an entry in the map-to-feature-name table below, or getFeatureNameForQosTagging
     * returns null for its weblabs. It must stay below the map it lists, because static fields are
     * assigned in textual order.
     */
    private static List<ImmutableMap<String, String>> DEVICE_SPECIFIC_WEBLABS_LIST_FOR_QOS_TAGGING = Lists.newArrayList(
            MAP_DEVICE_TO_WEBLAB_FOR_AUTO_SCHEME_RESOLUTION_ROLLOUT
    );


    /*
     * Maps each device specific weblab map to its qos feature name.
     */
    private static ImmutableMap<ImmutableMap<String, String>, String> DEVICE_SPECIFIC_WEBLAB_TO_FEATURE_NAME_MAP_FOR_QOS_TAGGING
            = ImmutableMap.<ImmutableMap<String, String>, String>builder()
            .put(MAP_DEVICE_TO_WEBLAB_FOR_AUTO_SCHEME_RESOLUTION_ROLLOUT, FEATURE_NAME_AUTO_SCHEME_RESOLUTION)
            .build();

    /**
     * Decides whether a weblab is tagged on any device, while the map below supplies the tag; the
     * two hold the same five weblabs and must be changed together, or a tagged weblab would get a
     * null feature name.
     */
    private static Set<String> DEVICE_AGNOSTIC_WEBLABS_SET_FOR_QOS_TAGGING
            = Sets.newHashSet(AIVPLAYERS_DASH_HEURISTICS_WEBLAB
            ,AIVPLAYERS_LIVE_FRONT_BUFFER_WEBLAB
            ,AIVPLAYER_SYE_PLAYER_WEBLAB
            ,AIVPLAYERS_FIRETV_MIRO_CAROUSEL_LAUNCH_WEBLAB
            ,AIVPLAYERS_LIVE_CACHE_WEBLAB
    );

    /**
     * Device agnostic weblab to QoS tag; it is checked first by getFeatureNameForQosTagging, so an
     * entry here takes precedence over any device map listing the same weblab.
     */
    private static ImmutableMap<String, String> DEVICE_AGNOSTIC_WEBLAB_TO_FEATURE_NAME_MAP_FOR_QOS_TAGGING
            = ImmutableMap.<String, String>builder()
            .put(AIVPLAYERS_DASH_HEURISTICS_WEBLAB, FEATURE_NAME_DASH_HEURISTICS)
            .put(AIVPLAYERS_LIVE_FRONT_BUFFER_WEBLAB, FEATURE_NAME_LIVE_FRONT_BUFFER)
            .put(AIVPLAYER_SYE_PLAYER_WEBLAB, FEATURE_NAME_SYE_PLAYER)
            .put(AIVPLAYERS_FIRETV_MIRO_CAROUSEL_LAUNCH_WEBLAB, FEATURE_NAME_FIRETV_MIRO_CAROUSELS)
            .put(AIVPLAYERS_LIVE_CACHE_WEBLAB, FEATURE_NAME_LIVE_CACHE)
            .build();

    /**
     * Returns qos dimension name, if any, associated with the supplied weblab. This method first
     * checks if the device agnostic map contains the key whose feature name needs to be returned.
     * If not, then it checks the device specific map to find the featureName that corresponds to
     * the given weblab value. If not found in either map, it returns null.
     *
     * @param weblabName the name of the weblab whose corresponding qos dimension name is desired
     * @return            {@link String} representation of a qos dimension corresponding to the
     *                    {@code weblabName} parameter
     */
    @Nullable
    public static String getFeatureNameForQosTagging(@Nonnull final String weblabName) {
        // Rejects a null name up front, since the lookups below would otherwise fail without a
        // message.
        checkNotNull(weblabName, "weblabName");
        // A direct hit ends the search. For example, "AIVPLAYERS_5445_58983" returns "DshHeu"
        // without touching the device maps.
        String featureName = DEVICE_AGNOSTIC_WEBLAB_TO_FEATURE_NAME_MAP_FOR_QOS_TAGGING.get(weblabName);
        if (featureName == null) {
            // This search ignores the device and matches the weblab as a value for any device. For
            // example, "AIVPLAYERS_AUTO_SCHEME_RESOLUTION_233986" is a value of the auto scheme
            // map, so the result is "AutoRes"; use shouldDoQosTagging to apply the device check.
            for (ImmutableMap<String, String> weblabs : DEVICE_SPECIFIC_WEBLABS_LIST_FOR_QOS_TAGGING)
            {
                if (weblabs.containsValue(weblabName))
                {
                    // The tag table is keyed by the device map itself, and ImmutableMap equality
                    // compares contents, so the map found in the list retrieves its own tag.
                    return DEVICE_SPECIFIC_WEBLAB_TO_FEATURE_NAME_MAP_FOR_QOS_TAGGING.get(weblabs);
                }
            }
        }
        // Null when the weblab is in neither the agnostic map nor any listed device map.
        return featureName;
    }

    /**
     * Returns true if the experiment's weblab requires an application restart when its treatment changes.
     */
    public static boolean shouldRestartAppOnChange(@Nonnull final Experiment experiment) {
        // Membership is decided by the experiment's name alone. Every entry in WEBLABS passes
        // false for the restart flag, so the set is empty and this returns false for every
        // experiment until an entry is built with true.
        return RESTART_ON_APP_CHANGE_WEBLABS.contains(experiment.getName());
    }

    private static final boolean SHOULD_RESTART_APP_ON_CHANGE = true;

    /*
     *  do not add ClientWeblabs to this Set, please update the CLIENT_SDK_WEBLABS list above
     */
    @Deprecated
    public static final ImmutableSet<Entry> WEBLABS = ImmutableSet.of(

            // core playback weblab
            new Entry(PLATFORM_METRICS_WEBLAB),
            new Entry(ENGAGEMENT_ERROR_RESOLUTION_MAYDAY_WEBLAB),

            // AIVPlayer Weblabs
            new Entry(AIVPLAYERS_DASH_HEURISTICS_WEBLAB),
            new Entry(AIVPLAYERS_LIVE_FRONT_BUFFER_WEBLAB),
            new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_80096),
            new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73724),
            new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73725),
            new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_020_73719),
            new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73730),
            new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73727),
            new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73728),
            new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73735),
            new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73736),
            new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73737),
            new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73738),
            new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73739),
            new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73740),
            new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73746),
            new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73742),
            new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73741),
            new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73744),
            new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73745),
            new Entry(AIVPLAYERS_DAG_STAGED_ROLLOUT_WEBLABS_3705_97029),
            new Entry(AIVPLAYERS_DAG_STAGED_ROLLOUT_WEBLABS_3705_97035),
            new Entry(AIVPLAYERS_DAG_STAGED_ROLLOUT_WEBLABS_3705_97042),
            new Entry(AIVPLAYERS_DAG_STAGED_ROLLOUT_WEBLABS_3705_97043),
            new Entry(AIVPLAYER_SYE_PLAYER_WEBLAB),
            new Entry(AIVPLAYERS_ALOYSIUS_MEDIAEVENT_DB_CLEAN_WEBLAB),
            new Entry(AIVPLAYERS_FIRETV_MIRO_CAROUSEL_LAUNCH_WEBLAB),

            // AV client SDK weblabs
            new Entry(AV_ANDROID_CHARON_SYNC),
            new Entry(AV_ANDROID_AUTO_DOWNLOADS),

            new Entry(AIVPLAYERS_LIVE_CACHE_WEBLAB),
            new Entry(AIVPLAYERS_AUTO_SCHEME_RESOLUTION_WEBLAB)
            // Do not include ClientWeblabs in this Set. Please add to CLIENT_SDK_WEBLABS list above.
    );

    /**
     * Filled by the static block below, which must follow WEBLABS in the source because static
     * initializers run in textual order and the block iterates that set.
     */
    private static final ImmutableSet<String> RESTART_ON_APP_CHANGE_WEBLABS;
    static {
        // An ImmutableSet builder drops repeated names, so two entries with the same name add it
        // once.
        ImmutableSet.Builder<String> restartWeblabsBuilder = ImmutableSet.builder();

        for (Entry entry : WEBLABS) {
            // Only entries built with the restart flag set to true contribute their names.
            if (entry.mShouldRestartInBackgroundOnChange) {
                restartWeblabsBuilder.add(entry.getName());
            }
        }

        RESTART_ON_APP_CHANGE_WEBLABS = restartWeblabsBuilder.build();
    }

    /**
     * A weblab name with its default treatment and whether a change requires an app restart.
     */
    @Deprecated
    private static class Entry {
        /** The name of the weblab. */
        private final String mName;

        /** The default treatment for this weblab. */
        private final Treatment mDefaultTreatment;

        /**
         * Treatment codes: "C" for control, then "T1" to "T15". mValue is the exact string
         * compared with Experiment treatments by isControl and isTreatment1 and written out by
         * getWeblabs.
         */
        private enum Treatment {
            CONTROL("C"),
            TREATMENT_1("T1"),
            TREATMENT_2("T2"),
            TREATMENT_3("T3"),
            TREATMENT_4("T4"),
            TREATMENT_5("T5"),
            TREATMENT_6("T6"),
            TREATMENT_7("T7"),
            TREATMENT_8("T8"),
            TREATMENT_9("T9"),
            TREATMENT_10("T10"),
            TREATMENT_11("T11"),
            TREATMENT_12("T12"),
            TREATMENT_13("T13"),
            TREATMENT_14("T14"),
            TREATMENT_15("T15");

            private final String mValue;

            Treatment(final String value) {
                // Every constant passes a literal, so this check guards only against a constant
                // added later with a null code.
                this.mValue = checkNotNull(value, "value");
            }
        }

        /** Should weblab restart app when treatment changes (during background) */
        private final boolean mShouldRestartInBackgroundOnChange;

        /**
         * Delegates with the restart flag false, which in turn defaults the treatment to CONTROL,
         * so a one-argument entry always reports "C" and never triggers a restart.
         */
        Entry(@Nonnull final String name) {
            this(name, false);
        }

        /**
         * Keeps CONTROL as the default treatment while letting the caller choose whether a
         * treatment change should restart the app in the background.
         */
        Entry(@Nonnull final String name, final boolean shouldRestartInBackgroundOnChange) {
            this(name, Treatment.CONTROL, shouldRestartInBackgroundOnChange);
        }

        /**
         * The full constructor rejects a null name or treatment at construction, so getName and
         * getDefaultTreatment can be marked non-null.
         */
        Entry(
                @Nonnull final String name,
                @Nonnull final Treatment defaultTreatment,
                final boolean shouldRestartInBackgroundOnChange) {

            mName = checkNotNull(name, "name");
            mDefaultTreatment = checkNotNull(defaultTreatment, "defaultTreatment");
            mShouldRestartInBackgroundOnChange = shouldRestartInBackgroundOnChange;
        }

        @Nonnull
        public Treatment getDefaultTreatment() {
            return mDefaultTreatment;
        }

        @Nonnull
        public String getName() {
            return mName;
        }

        @Override
        public String toString() {
            // Lists name, default treatment and restart flag; it is used only for logging and
            // debugging, and lookups never parse it.
            return MoreObjects.toStringHelper(this)
                     .add("name", mName)
                     .add("defaultTreatment", mDefaultTreatment)
                     .add("shouldRestartInBackgroundOnChange", mShouldRestartInBackgroundOnChange)
                     .toString();
        }
    }
}
