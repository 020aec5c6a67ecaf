package com.amazon.avod.config.internal;

import com.amazon.avod.config.TerritoryConfig;
import com.amazon.avod.config.internal.AppStartupConfigNames.ServerNames;
import com.amazon.avod.identity.AffinityUrl;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonParser;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Instances come from Builder.build(), which fills defaults and rewrites URL entries before the
 * maps are copied into immutable fields.
 */
@Immutable
public class AppStartupConfigResponse implements Serializable {
    /**
     * Mutable holder filled by Parser. checkAndTransform edits these maps in place, so entries it
     * adds or removes are what gets persisted.
     */
    static class Builder {
        public final Map<String, String> customerConfig = Maps.newHashMap();
        public final Map<String, String> territoryConfig = Maps.newHashMap();
        public final Map<String, String> deviceConfig = Maps.newHashMap();
        public String currentCountry;
        public String videoCountryOfRecord;
        public String videoCountryOfRecordPivot;
        public String avMarketplace;
        public String homeRegion;
        public String baseDomainSuffix;
        public URL affinityUrl;
        public boolean hasPrimeVideoBenefit;

        /**
         * Checks that the build will construct a valid immutable response. Performs the following
         * checks:
         *
         * <ul>
         * <li> Strings are set correctly for the customer, and default values are used if they are
         * missing
         * <li> The base url is set
         * <li> The affinity url is reasonable
         * </ul>
         *
         * @throws JsonContractException if there is a bad url format
         */
        private void checkAndTransform() throws JsonContractException {
            // A missing current territory is counted, and "MISSING" is set only in the field, not
            // in customerConfig, so the constructor's non-null check passes.
            currentCountry = getOrReport(ServerNames.CURRENT_COUNTRY, customerConfig);
            if (currentCountry == null) {
                currentCountry = "MISSING";
            }

            // Looked up only so a missing value is counted; the values stay in customerConfig and
            // are not copied to fields.
            getOrReport(ServerNames.PREFERRED_LANGUAGE, customerConfig);
            getOrReport(ServerNames.UX_LOCALE, customerConfig);

            videoCountryOfRecord = getOrReport(ServerNames.VIDEO_COUNTRY_OF_RECORD, customerConfig);
            videoCountryOfRecordPivot = getOrReport(ServerNames.VIDEO_COUNTRY_OF_RECORD_PIVOT, customerConfig);

            // These keys are optional; absence is not reported and leaves the fields null.
            homeRegion = customerConfig.get(ServerNames.HOME_REGION);
            avMarketplace = territoryConfig.get(ServerNames.AV_MARKETPLACE);
            final String hasPrimeVideoBenefitString = customerConfig.get(ServerNames.IS_PRIME_VIDEO_BENEFIT);
            if (hasPrimeVideoBenefitString != null) {
                // Boolean.valueOf is true only for "true" in any case; other text gives false, and
                // an absent key leaves the default false.
                hasPrimeVideoBenefit = Boolean.valueOf(hasPrimeVideoBenefitString);
            }

            // Throws only when even the bare base domain URL is malformed, which makes build()
            // fail.
            checkAndTransformAffinityUrl();

            try {
                // A missing value passes, since checkUrl returns null for null. A malformed one is
                // counted and removed so it is never saved, rather than failing the whole
                // response.
                checkUrl(territoryConfig.get(ServerNames.DEFAULT_VIDEO_WEBSITE), ServerNames.DEFAULT_VIDEO_WEBSITE);
            } catch (final JsonContractException e) {
                // This config should not be used, so mask the issue
                territoryConfig.remove(ServerNames.DEFAULT_VIDEO_WEBSITE);
            }

            try {
                checkUrl(territoryConfig.get(ServerNames.PRIME_SIGNUP_BASE_URL), ServerNames.PRIME_SIGNUP_BASE_URL);
            } catch (final JsonContractException e) {
                // This config should not be used, so mask the issue
                territoryConfig.remove(ServerNames.PRIME_SIGNUP_BASE_URL);
            }
        }

        /**
         * Sets up the correct urls in the customer config, uses reasonable default values for all
         * urls if needed and possible and sets the {@link #affinityUrl} field.
         *
         * @throws JsonContractException if the url formats are malformed
         */
        @Nonnull
        private void checkAndTransformAffinityUrl() throws JsonContractException {
            // The affinity and simplified identifiers become the first host label of the affinity
            // and edge cache URLs.
            final AffinityUrl affinityUrl = new AffinityUrl(TerritoryConfig.getInstance().hashManufacturerAndModel());
            final String affinityId = affinityUrl.getAffinityIdentifier();
            final String cacheCompliantId = affinityUrl.getSimplifiedIdentifier();

            baseDomainSuffix = customerConfig.get(ServerNames.BASE_URL);

            // The default domain is also put back into customerConfig, so the saved customer
            // baseUrl always exists.
            if (baseDomainSuffix == null) {
                reportError(ServerNames.BASE_URL);
                baseDomainSuffix = "api.amazonvideo.com";
                customerConfig.put(ServerNames.BASE_URL, baseDomainSuffix);
            }

            try {
                final String newAffinityUrl = DEFAULT_PROTOCOL + affinityId + PERIOD_DELIMITER + baseDomainSuffix;
                this.affinityUrl = checkUrl(newAffinityUrl, ServerNames.AFFINITY_URL);
                customerConfig.put(ServerNames.AFFINITY_URL, newAffinityUrl);

                final String cacheCompliantNoAffinityUrl = DEFAULT_PROTOCOL + cacheCompliantId + PERIOD_DELIMITER + baseDomainSuffix;
                // Stored without being parsed, unlike the affinity URL.
                customerConfig.put(ServerNames.EDGE_CACHE_COMPLIANT_URL, cacheCompliantNoAffinityUrl);
            } catch (final JsonContractException e) {
                // Reached when the affinity URL is malformed; both URLs then fall back to https
                // plus the bare domain. A failure here is counted under fallbackUrl and escapes as
                // JsonContractException, failing build().
                final String alternativeAffinityUrl = DEFAULT_PROTOCOL + baseDomainSuffix;
                this.affinityUrl = checkUrl(alternativeAffinityUrl, ServerNames.FALLBACK_URL);
                customerConfig.put(ServerNames.AFFINITY_URL, alternativeAffinityUrl);
                customerConfig.put(ServerNames.EDGE_CACHE_COMPLIANT_URL, alternativeAffinityUrl);
            }

            final StringBuilder defaultUrl = new StringBuilder().append(DEFAULT_PROTOCOL)
                    .append(ATV_EXT_URL_PREFIX);
            if (baseDomainSuffix.startsWith(EU_URL_FLAG)) {
                defaultUrl.append(SEPARATOR).append(EU_URL_FLAG);
            } else if (baseDomainSuffix.startsWith(FE_URL_FLAG)) {
                defaultUrl.append(SEPARATOR).append(FE_URL_FLAG);
            }
            defaultUrl.append(ATV_EXT_URL_SUFFIX);

            customerConfig.put(ServerNames.FALLBACK_URL, defaultUrl.toString());
        }

        /**
         * Null input returns null without a report; only a malformed string is counted and thrown.
         */
        @Nullable
        private URL checkUrl(@Nullable final String url, @Nonnull final String key) throws JsonContractException {
            try {
                return url == null ? null : new URL(url);
            } catch (final MalformedURLException e) {
                reportError(key);
                throw new JsonContractException("Bad url for key " + key, e);
            }
        }

        /**
         * Counts a missing key as a parse error but never fails; callers choose defaults.
         */
        @Nullable
        private String getOrReport(final String key, final Map<String, String> config) {
            final String value = config.get(key);
            if (value == null) {
                reportError(key);
            }
            return value;
        }

        /**
         * One counter per missing or bad key, tagged with the server name.
         */
        private void reportError(final String key) {
            Profiler.reportCounterMetric(new SimpleCounterMetric(
                    "AppStartupConfigParseError",
                    ImmutableList.of("Counter", key)));
        }

        /**
         * Makes a {@link AppStartupConfigResponse} from {@link Builder} members.
         */
        @Nonnull
        public AppStartupConfigResponse build() throws JsonContractException {
            // Must run before the constructor, which requires currentCountry, baseDomainSuffix and
            // affinityUrl to be non-null.
            checkAndTransform();
            return new AppStartupConfigResponse(this);
        }
    }

    /**
     * Parser for "deviceConfig" node. Currently we only expect "additionalConfig" in the JSON. Other
     * elements will be treated as unknown and ignored.
     *
     * <pre>
     * "deviceConfig": {
     *   "additionalConfig": {
     *       "values": [
     *           { "key": "keyName", "value": "value" }
     *       ]
     *   }
     * }
     * </pre>
     */
    private static class DeviceConfigParser implements JacksonJsonStreamParser<ImmutableMap<String, String>> {
        private final KeyValueEntryParser mMapParser;

        private DeviceConfigParser() {
            mMapParser = new KeyValueEntryParser();
        }

        /**
         * @return return parsed {@code ImmutableMap} from "additionalConfig". If
         * "additionalConfig" element is not found in the JSON structure, empty {@code ImmutableMap} will be
         * returned.
         */
        @Nonnull
        @Override
        public ImmutableMap<String, String> parse(@Nonnull final JsonParser parser) throws IOException,
                JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            ImmutableMap<String, String> additionalConfig = null;
            JsonToken jsonToken = parser.nextToken();
            while (JsonValidator.isInsideObject(jsonToken)) {
                if (jsonToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    if ("additionalConfig".equals(fieldName)) {
                        // If additionalConfig repeats, the last one wins; other fields, including
                        // nested objects, are skipped whole.
                        additionalConfig = mMapParser.parse(parser);
                    } else {
                        parser.skipChildren();
                    }
                }
                jsonToken = parser.nextToken();
            }

            // A missing additionalConfig yields an empty map, never null.
            return MoreObjects.firstNonNull(additionalConfig, AppStartupConfigResponse.EMPTY_MAP);
        }
    }

    private static class EmptyToNullFunction implements com.google.common.base.Function<String, String> {
        private EmptyToNullFunction() {
        }

        @Nullable
        @Override
        public String apply(@Nullable final String s) {
            // Empty strings become null so SimpleMapParser drops them, keeping empty server values
            // out of the saved config.
            return Strings.emptyToNull(s);
        }
    }

    static class KeyValueEntryParser implements JacksonJsonStreamParser<ImmutableMap<String, String>> {
        private final EntryParser mEntryParser;

        private KeyValueEntryParser() {
            mEntryParser = new EntryParser();
        }

        /**
         * Parses a map that has values from key/value objects separated by a comma. For instance, the
         * values can be {@code [{key: k1, value v1}, {key: k2, value v2}, ...]}
         */
        private void parseMapValues(@Nonnull final JsonParser parser,
                @Nonnull final ImmutableMap.Builder<String, String> builder) throws IOException,
                JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_ARRAY, parser.getCurrentToken(), parser);

            JsonToken jsonToken = parser.nextToken();

            while (JsonValidator.isInsideArray(jsonToken)) {
                try {
                    final Map.Entry<String, String> entry = mEntryParser.parse(parser);
                    builder.put(entry);
                } catch (final JsonContractException jsonContractException) {
                    parser.skipChildren();
                    // An entry missing its key or value is logged and dropped; the rest of the
                    // array is still read.
                    DLog.exceptionf(jsonContractException, "Encountered JsonContractException parsing "
                            + "list entry for additionalConfig; will drop from the list");
                }
                jsonToken = parser.nextToken();
            }
        }

        /**
         * Parses a map that follows the format: <pre>
         * {@code {
         *     "values": [{"key": k1, "value": v1}, ...]
         * }}
         * </pre>
         */
        @Nonnull
        @Override
        public ImmutableMap<String, String> parse(@Nonnull final JsonParser parser) throws IOException,
                JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
            JsonToken jsonToken = parser.nextToken();

            while (JsonValidator.isInsideObject(jsonToken)) {
                if (jsonToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    parser.nextToken();

                    if ("values".equals(fieldName)) {
                        parseMapValues(parser, builder);
                    } else {
                        // skipping currently processed sub-object
                        parser.skipChildren();
                    }
                }
                jsonToken = parser.nextToken();
            }

            // Throws IllegalArgumentException if two entries share a key, including across
            // repeated "values" arrays.
            return builder.build();
        }

        /**
         * Parser to be used for parsing key/value pairs like "{key: k1, value v1}".
         */
        private static class EntryParser implements JacksonJsonParser<Map.Entry<String, String>> {
            EntryParser() {
            }

            @Nonnull
            @Override
            public Map.Entry<String, String> parse(@Nonnull final JsonParser parser) throws IOException,
                    JsonContractException {
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

                String key = null;
                String value = null;

                JsonToken jsonToken = parser.nextToken();
                while (JsonValidator.isInsideObject(jsonToken)) {
                    if (jsonToken == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName().intern();
                        if ("key".equals(fieldName)) {
                            parser.nextToken();
                            key = parser.getText();
                        } else if ("value".equals(fieldName)) {
                            parser.nextToken();
                            value = parser.getText();
                        } else {
                            // Skipping sub-objects
                            JsonParsingUtils.skipIfNestedObject(jsonToken, parser);
                        }
                    }
                    jsonToken = parser.nextToken();
                }

                // Throws JsonContractException when either field is absent; parseMapValues catches
                // it and drops the entry.
                JsonParsingUtils.checkNotNull(key, this, "key");
                JsonParsingUtils.checkNotNull(value, this, String.format("value for key %s", key));

                return new AbstractMap.SimpleEntry<>(key, value);
            }

            @Nonnull
            @Override
            public Map.Entry<String, String> parse(@Nonnull final com.fasterxml.jackson.databind.JsonNode jsonNode)
                    throws IOException, JsonContractException {
                return new AbstractMap.SimpleEntry<>(jsonNode.get("key").asText(), jsonNode.get("value").asText());
            }
        }
    }

    /**
     * Parse the JSON blob into a servicing config object.
     *
     */
    public static class Parser implements JacksonJsonStreamParser<AppStartupConfigResponse> {
        private final DeviceConfigParser mDeviceConfigParser;
        private final SimpleMapParser mSimpleMapParser;

        public Parser() {
            mDeviceConfigParser = new DeviceConfigParser();
            mSimpleMapParser = new SimpleMapParser(new EmptyToNullFunction());
        }

        /**
         * Parse a JSON blob into a servicing config response.
         *
         */
        @Nonnull
        @Override
        public AppStartupConfigResponse parse(@Nonnull final JsonParser parser) throws IOException,
                JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            final AppStartupConfigResponse.Builder configBuilder = new AppStartupConfigResponse.Builder();

            JsonToken jsonToken = parser.nextToken();
            while (JsonValidator.isInsideObject(jsonToken)) {
                if (jsonToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    parser.nextToken();

                    // Repeated sections merge with later values winning; unknown top-level fields
                    // are skipped whole.
                    switch (fieldName) {
                        case "customerConfig":
                            configBuilder.customerConfig.putAll(mSimpleMapParser.parse(parser));
                            break;
                        case "territoryConfig":
                            configBuilder.territoryConfig.putAll(mSimpleMapParser.parse(parser));
                            break;
                        case "deviceConfig":
                            configBuilder.deviceConfig.putAll(mDeviceConfigParser.parse(parser));
                            break;
                        default:
                            // Skipping sub-objects
                            parser.skipChildren();
                            break;
                    }
                }
                jsonToken = parser.nextToken();
            }

            // May throw JsonContractException from URL validation, so a malformed base domain
            // fails the whole parse.
            return configBuilder.build();
        }
    }

    /**
     * Flattens a JSON object into one string map. Nested objects join keys with '_' at any depth,
     * string arrays become "true" flags, and only scalar values pass through the transform.
     */
    private static class SimpleMapParser implements JacksonJsonStreamParser<ImmutableMap<String, String>> {
        private final Function<String, String> mValueTransform;

        public SimpleMapParser() {
            this(Functions.<String>identity());
        }

        public SimpleMapParser(@Nonnull final Function<String, String> valueTransform) {
            mValueTransform = Preconditions.checkNotNull(valueTransform, "valueTransform");
        }

        @Nonnull
        @Override
        public ImmutableMap<String, String> parse(@Nonnull final JsonParser parser) throws IOException,
                JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            final ImmutableMap.Builder<String, String> directEntriesBuilder = ImmutableMap.builder();
            final ImmutableMap.Builder<String, ImmutableMap<String, String>> nestedEntriesBuilder = ImmutableMap
                    .builder();
            JsonToken jsonToken = parser.nextToken();

            while (JsonValidator.isInsideObject(jsonToken)) {
                if (JsonToken.FIELD_NAME == jsonToken) {
                    final String fieldName = parser.getCurrentName().intern();
                    final JsonToken firstInnerToken = parser.nextToken();

                    if (JsonToken.START_OBJECT == firstInnerToken) {
                        // Recursion returns the inner object already flattened;
                        // {"locale":{"uxLocale":"x"}} becomes "locale_uxLocale" = "x" once merged
                        // below.
                        nestedEntriesBuilder.put(fieldName, parse(parser));
                    } else if (JsonToken.START_ARRAY == firstInnerToken) {
                        // Each array element becomes a "<field>_<element>" flag set to "true"
                        String nextTextValue;
                        // nextTextValue returns null on any non-string token, so for an all-string
                        // array the loop ends at END_ARRAY. {"b":["p","q"]} gives "b_p" and "b_q",
                        // both set to "true".
                        while ((nextTextValue = parser.nextTextValue()) != null) {
                            directEntriesBuilder.put(fieldName + '_' + nextTextValue, "true");
                        }
                    } else {
                        // getText gives the text of any scalar, so numbers and booleans are stored
                        // as their JSON text.
                        final String fieldValue = mValueTransform.apply(parser.getText());
                        if (fieldValue == null) {
                            DLog.warnf("Skipping over null value for key %s", fieldName);
                        } else {
                            directEntriesBuilder.put(fieldName, fieldValue);
                        }
                    }
                }

                jsonToken = parser.nextToken();
            }

            final ImmutableMap.Builder<String, String> resultBuilder = ImmutableMap.builder();

            // Throws IllegalArgumentException on a duplicate key, such as a repeated field or an
            // array flag that equals a direct field name.
            ImmutableMap<String, String> directEntries = directEntriesBuilder.build();
            resultBuilder.putAll(directEntries);

            final ImmutableMap<String, ImmutableMap<String, String>> allNestedEntries = nestedEntriesBuilder
                    .build();
            for (final Map.Entry<String, ImmutableMap<String, String>> nestedEntries : allNestedEntries
                    .entrySet()) {
                String rootKey = nestedEntries.getKey();

                final ImmutableMap<String, String> currentNestedEntries = nestedEntries.getValue();
                for (final Map.Entry<String, String> nestedEntry : currentNestedEntries.entrySet()) {
                    String candidateKey = rootKey + '_' + nestedEntry.getKey();
                    // A Direct entry with the same key will override the flatten nested keys
                    if (!directEntries.containsKey(candidateKey)) {
                        // Two nested objects that flatten to the same key, e.g. "a":{"b_c":..} and
                        // "a_b":{"c":..}, make resultBuilder.build() throw
                        // IllegalArgumentException.
                        resultBuilder.put(candidateKey, nestedEntry.getValue());
                    }
                }
            }
            return resultBuilder.build();
        }
    }

    /**
     * Customer specific configuration. This config should be specific to the customer.
     */
    @Nonnull
    public final ImmutableMap<String, String> customerConfig;

    /**
     * Territory specific configuration. This config should apply to all customers in a specific
     * country.
     */
    @Nonnull
    public final ImmutableMap<String, String> territoryConfig;

    /**
     * Device specific configuration. This config should apply to all customers on a specific device
     * type, for all countries.
     */
    @Nonnull
    public final ImmutableMap<String, String> deviceConfig;

    /**
     * The currently used country. This is the marketplace that should be used for the application.
     * This represents what customers see and buy from. This may not be the customer's home
     * marketplace. The user may have bought a video in the DE marketplace, lives in US, and when
     * travelling in Mexico would want to consume the video in the MX marketplace so they can see the
     * actual legal agreements.
     */
    @Nonnull
    public final String currentCountry;

    /**
     * The base domain suffix that API calls use. This does not have any affinity or edge cache
     * compliment components.
     */
    @Nonnull
    public final String baseDomainSuffix;

    /**
     * The affinity url for making networking calls.
     */
    @Nonnull
    public final URL affinityUrl;

    /**
     * The customer's Prime Video <em>home</em> marketplace. This is like the account level
     * marketplace of {@link #avMarketplace}. However, Prime Video entitlements are
     * <em>independent</em> of the customer's account entitlements (like an independent subscription).
     */
    @Nullable
    public final String videoCountryOfRecord;

    /**
     * The customer's Prime Video <em>backup</em> home marketplace. In the process of an account
     * migration, and for some other edge cases, the user's account entitlements may reside in a
     * different marketplace then were they live and had created the account. This is the <em>backup</em>
     * entitlements home marketplace which may be used outside of setup. {@see #videoCountryOfRecord}
     * to find the primary marketplace which may be used after a user sets up their account.
     */
    @Nullable
    public final String videoCountryOfRecordPivot;

    /**
     * The customer's current home marketplace, as of the last startup.
     */
    @Nullable
    public final String avMarketplace;

    /**
     * The home region of the customer.
     */
    @Nullable
    public final String homeRegion;

    /**
     * Whether or not the customer is entitled to Prime Video.
     */
    public final boolean hasPrimeVideoBenefit;

    @VisibleForTesting
    AppStartupConfigResponse(@Nonnull final AppStartupConfigResponse.Builder builder) {
        // Copies so later Builder edits cannot change this response.
        customerConfig = ImmutableMap.copyOf(builder.customerConfig);
        territoryConfig = ImmutableMap.copyOf(builder.territoryConfig);
        deviceConfig = ImmutableMap.copyOf(builder.deviceConfig);
        // checkAndTransform guarantees these three; calling the constructor without it can throw
        // NullPointerException.
        currentCountry = Preconditions.checkNotNull(builder.currentCountry, "builder.currentCountry");
        baseDomainSuffix = Preconditions.checkNotNull(builder.baseDomainSuffix, "builder.baseDomainSuffix");
        affinityUrl = Preconditions.checkNotNull(builder.affinityUrl, "builder.affinityUrl");
        videoCountryOfRecord = builder.videoCountryOfRecord;
        videoCountryOfRecordPivot = builder.videoCountryOfRecordPivot;
        avMarketplace = builder.avMarketplace;
        homeRegion = builder.homeRegion;
        hasPrimeVideoBenefit = builder.hasPrimeVideoBenefit;
    }

    private static final ImmutableMap<String, String> EMPTY_MAP = ImmutableMap.<String, String>of();

    private static final String PERIOD_DELIMITER = ".";
    private static final String DEFAULT_PROTOCOL = "https://";
    private static final String SEPARATOR = "-";
    private static final String FE_URL_FLAG = "fe";
    private static final String EU_URL_FLAG = "eu";
    private static final String ATV_EXT_URL_SUFFIX = ".amazon.com";
    private static final String ATV_EXT_URL_PREFIX = "atv-ext";
}
