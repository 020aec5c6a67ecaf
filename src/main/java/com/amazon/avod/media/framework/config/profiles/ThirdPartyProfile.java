package com.amazon.avod.media.framework.config.profiles;

import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;
import amazon.android.config.internal.StringConfigurationValue;

import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * An object representing the 3P Player Profile - and the parsing voodoo to get that client
 * data out of the configuration server.
 */
public class ThirdPartyProfile {

    /**
     * A Joiner that joins String data with a semicolon.
     */
    private static final Joiner mSemicolonDelimiterStringJoiner = Joiner.on(';');

    /**
     * A string representation of the model list of devices that support HDR10 profile.
     */
    private static final String SAMSUNG_NOTE_7_MODEL_LIST = getSamsungNote7ModelList();
    /**
     * A string representation of the model list of devices that support UHD HDR10 profile.
     */
    private static final String SONY_MODEL_LIST = getSonyModelList();

    /*
     * List of Galaxy S7 exynos modesl that doesn't support HDR
     */
    private static final List<String> GALAXY_S7_EXYNOS_MODELS =
            ImmutableList.of("samsung SM-G930F", "samsung SM-G930W8", "samsung SM-G930K",
                    "samsung SM-G930L", "samsung SM-G930S", "samsung SM-G930X", "samsung SM-G935F",
                    "samsung SM-G935W8", "samsung SM-G935K", "samsung SM-G935L", "samsung SM-G935S");

    /*
     * Config to figure out if HDR is supported for Galaxy S7 exynos models
     */
    private static final StringConfigurationValue mS7ExynonModelsConfigValue = new StringConfigurationValue(
            "playback_samsungS7ExynosModels",
            Joiner.on(";").join(GALAXY_S7_EXYNOS_MODELS),
            ConfigRegistry.getInstance()
                    .getConfigEditor(ConfigType.SERVER));
    /**
     * Fallback when the server value is absent. Only the HDR and UHD_HDR entries list models. The
     * model list fields it reads must stay declared above it.
     */
    private static final ThirdPartyProfile DEFAULT_INSTANCE = new ThirdPartyProfile(
            ImmutableMap.<ThirdPartyProfileName, String>builder().put(ThirdPartyProfileName.SD, "")
                    .put(ThirdPartyProfileName.HD, "")
                    .put(ThirdPartyProfileName.HDR, SAMSUNG_NOTE_7_MODEL_LIST)
                    .put(ThirdPartyProfileName.UHD_HDR, SONY_MODEL_LIST)
                    .build());

    /**
     * Map from profile name to the semicolon delimited list of device models in that profile.
     */
    private final Map<ThirdPartyProfileName, String> mProfileMap;

    /**
     * Constructor that takes the data from the Profile Map, and will build an object representing it.
     * @param profileMap A map from profile name to the semicolon delimited list of device models.
     */
    public ThirdPartyProfile(@Nonnull final Map<ThirdPartyProfileName, String> profileMap) {
        // Stored as given; getProfileMap returns this same map.
        mProfileMap = Preconditions.checkNotNull(profileMap, "profileMap");
    }

    public static ThirdPartyProfile getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Returns a string representation of the model list of devices that support the HDR10 profile,
     * delimited by semicolons.
     */
    @Nonnull
    private static String getSamsungNote7ModelList() {
        // Each of these is valid Android.os.Build that has the raw Manufacturer string,
        // and then the Android device's model. For example: "samsung SM-G930F", the Galaxy S7.
        final List<String> samsungNote7ModelList = new ArrayList<String>();
        // Each entry is "MANUFACTURER MODEL" as Build reports them, the same form as the key built
        // in getDeviceProfileName.
        samsungNote7ModelList.add("samsung SAMSUNG-SM-N930A");
        samsungNote7ModelList.add("samsung SC-01J");
        samsungNote7ModelList.add("samsung SCV34");
        samsungNote7ModelList.add("samsung SM-N9300");
        samsungNote7ModelList.add("samsung SM-N930F");
        samsungNote7ModelList.add("samsung SM-N930K");
        samsungNote7ModelList.add("samsung SM-N930L");
        samsungNote7ModelList.add("samsung SM-N930P");
        samsungNote7ModelList.add("samsung SM-N930R4");
        samsungNote7ModelList.add("samsung SM-N930R6");
        samsungNote7ModelList.add("samsung SM-N930R7");
        samsungNote7ModelList.add("samsung SM-N930S");
        samsungNote7ModelList.add("samsung SM-N930T");
        samsungNote7ModelList.add("samsung SM-N930U");
        samsungNote7ModelList.add("samsung SM-N930V");
        samsungNote7ModelList.add("samsung SM-N930W8");
        // Runs during static initialization, so the joiner field must stay declared above the
        // fields that call this method, because static fields are initialized in declaration
        // order.
        return mSemicolonDelimiterStringJoiner.join(samsungNote7ModelList);
    }

    /**
     * Get the list of Galaxy S7 Exynonx device models not to support HDR.
     */
    @Nonnull
    public static List<String> getSamsungNoteS7ExynosModelList() {
        // The default is the built-in exclusion list joined with ";". The value is read on every
        // call, so a server update applies to the next HDR check.
        final String exynosS7Models = mS7ExynonModelsConfigValue.getValue();
        // The splitter neither trims nor drops empty pieces. Spaces around ";" in the server value
        // stay part of a model and block the exact match, e.g. "a; b" gives "a" and " b".
        return Splitter.on(";").splitToList(exynosS7Models);
    }

    /**
     * Returns a string representation of the model list of devices that support the UHD HDR
     * profile, delimited by semicolons.
     */
    @Nonnull
    private static String getSonyModelList() {
        // Each of these is valid Android.os.Build that has the raw Manufacturer string,
        // and then the Android device's model.
        final List<String> sonyModelList = new ArrayList<String>();
        sonyModelList.add("Sony G8141");
        sonyModelList.add("Sony G8142");
        sonyModelList.add("Sony SO-04J");
        return mSemicolonDelimiterStringJoiner.join(sonyModelList);
    }

    /**
     * Returns the raw profile map.
     */
    public Map<ThirdPartyProfileName, String> getProfileMap() {
        return mProfileMap;
    }

    /**
     * Expects a JSON object whose keys are profile names and whose values are semicolon-delimited
     * model strings. Keys are parsed into ThirdPartyProfileName.
     */
    public static class Parser implements JacksonJsonParser<ThirdPartyProfile> {
        private final MapParser<ThirdPartyProfileName, String> mProfileMapParser =
                MapParser.newParser(
                        EnumParser.newParser(ThirdPartyProfileName.class),
                        new SimpleParsers.StringParser());

        /**
        * @inheritDoc
        */
        @Override
        @Nonnull
        public ThirdPartyProfile parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // Both entry points build the profile identically from the parsed map.
            final ThirdPartyProfile configs = new ThirdPartyProfile(mProfileMapParser.parse(parser));
            return configs;
        }

        /**
         * @inheritDoc
         */
        @Override
        @Nonnull
        public ThirdPartyProfile parse(@Nonnull final JsonNode node)
                throws IOException, JsonParseException, JsonContractException {
            final ThirdPartyProfile configs = new ThirdPartyProfile(mProfileMapParser.parse(node));
            return configs;
        }
    }

}
