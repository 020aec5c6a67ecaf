// Part of the stand-in for the video web service (VideoServiceStandIn): the startup configuration, the string
// bundles and the device's preferred language.
package standin.webservice;

import com.amazon.identity.auth.device.api.SignInService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Answers the calls of the app's start:
 * <ul>
 * <li>GetAppStartupConfig: the customer's territory (the account's country of residence "COR" and preferred
 * marketplace "PFM" as the sign-in service holds them; signed out, the country of the request's locale), its
 * language (the preference kept for the account or device, else the request's locale where the service has it,
 * else the territory's), the territory's configuration and the device configuration of the catalog;</li>
 * <li>the string bundles of the languages asked for that the catalog holds;</li>
 * <li>setDevicePreferredLanguage: keeps a language the service serves as the preference of the account (or,
 * signed out, of the device) and answers success, or answers an errorCode.</li>
 * </ul>
 */
final class ConfigurationService {
    private static final JsonNodeFactory JSON = JsonNodeFactory.instance;
    private static final ImmutableSet<String> PREFERENCE_TYPES = ImmutableSet.of("EXPLICIT", "IMPLICIT", "SYSTEM_OVERRIDE");

    private final Catalog mCatalog;
    /** Preferred language by account, or by "device:" and the device id when signed out. */
    private final Map<String, String> mPreferredLanguages = new ConcurrentHashMap<>();

    ConfigurationService(@Nonnull final Catalog catalog) {
        mCatalog = Preconditions.checkNotNull(catalog, "catalog");
    }

    @Nonnull
    VideoServiceStandIn.Reply getAppStartupConfig(@Nonnull final VideoServiceStandIn.Call call) {
        final String account = call.mAccount;
        final boolean signedIn = account != null && "true".equals(call.param("customer"));
        final String country = signedIn && SignInService.getAttribute(account, "COR") != null
                ? SignInService.getAttribute(account, "COR") : countryOf(localeOf(call));
        final JsonNode territory = mCatalog.territory(country).or(mCatalog.territory(mCatalog.section("service")
                .path("defaultTerritory").asText()).get());
        final String language = preferredLanguage(call, territory);

        final ObjectNode customerConfig = JSON.objectNode();
        customerConfig.put("currentTerritory", country != null && mCatalog.territory(country).isPresent()
                ? country : mCatalog.section("service").path("defaultTerritory").asText());
        customerConfig.put("baseUrl", mCatalog.section("service").path("baseDomainSuffix").asText());
        customerConfig.put("expiresIn", mCatalog.section("service").path("configExpiresInMinutes").asText());
        customerConfig.put("homeRegion", territory.path("homeRegion").asText());
        final ObjectNode locale = customerConfig.putObject("locale");
        locale.put("preferredLanguage", language);
        locale.put("uxLocale", language);
        if (signedIn) {
            customerConfig.put("videoCountryOfRecord", country);
            customerConfig.put("videoCountryOfRecordPivot", country);
            customerConfig.putObject("customerBenefits").putArray("rawBenefits");
        }
        final ObjectNode document = JSON.objectNode();
        document.set("customerConfig", customerConfig);

        if (!signedIn || "true".equals(call.param("territory"))) {
            final ObjectNode territoryConfig = document.putObject("territoryConfig");
            territoryConfig.put("defaultVideoWebsite", territory.path("defaultVideoWebsite").asText());
            territoryConfig.put("defaultPrimeMarketplace", territory.path("avMarketplace").asText());
            if (signedIn) {
                final String marketplace = SignInService.getAttribute(account, "PFM");
                territoryConfig.put("avMarketplace", marketplace != null ? marketplace : territory.path("avMarketplace").asText());
            }
        }
        if (!signedIn || "true".equals(call.param("device"))) {
            final ArrayNode values = document.putObject("deviceConfig").putObject("additionalConfig").putArray("values");
            for (final Iterator<Map.Entry<String, JsonNode>> entries = mCatalog.section("deviceConfig").fields(); entries.hasNext();) {
                final Map.Entry<String, JsonNode> entry = entries.next();
                values.addObject().put("key", entry.getKey()).put("value", entry.getValue().asText());
            }
        }
        return VideoServiceStandIn.Reply.json(200, document);
    }

    @Nonnull
    VideoServiceStandIn.Reply getStringBundles(@Nonnull final VideoServiceStandIn.Call call) {
        final JsonNode bundles = mCatalog.section("stringBundles");
        final ArrayNode languages = JSON.arrayNode();
        for (final String language : Splitter.on(',').trimResults().omitEmptyStrings()
                .split(Strings.nullToEmpty(call.param("languages")))) {
            if (bundles.path(language).isObject()) {
                languages.addObject().put("name", language).set("strings", bundles.path(language));
            }
        }
        final ObjectNode document = JSON.objectNode();
        final ObjectNode resource = document.putObject("resource");
        resource.set("languages", languages);
        resource.put("ttlSeconds", mCatalog.section("service").path("stringBundleTtlSeconds").asLong());
        return VideoServiceStandIn.Reply.json(200, document);
    }

    @Nonnull
    VideoServiceStandIn.Reply setDevicePreferredLanguage(@Nonnull final VideoServiceStandIn.Call call) {
        final String locale = call.param("locale");
        final ObjectNode document = JSON.objectNode();
        if (!"POST".equals(call.mMethod)) {
            document.put("success", false).put("errorCode", "InvalidRequest").put("errorMessage", "POST only");
        } else if (!PREFERENCE_TYPES.contains(Strings.nullToEmpty(call.param("preferenceType")))) {
            document.put("success", false).put("errorCode", "InvalidPreferenceType")
                    .put("errorMessage", "Unknown preference type " + call.param("preferenceType"));
        } else if (locale == null || !isServed(locale)) {
            document.put("success", false).put("errorCode", "UnsupportedLanguage")
                    .put("errorMessage", "Language not served: " + locale);
        } else {
            mPreferredLanguages.put(preferenceKey(call), locale);
            document.put("success", true);
        }
        return VideoServiceStandIn.Reply.json(200, document);
    }

    /** The kept preference, else the request's locale where the service serves it, else the territory's. */
    @Nonnull
    private String preferredLanguage(@Nonnull final VideoServiceStandIn.Call call, @Nonnull final JsonNode territory) {
        final String kept = mPreferredLanguages.get(preferenceKey(call));
        if (kept != null) {
            return kept;
        }
        final String requested = localeOf(call);
        final List<String> supported = Splitter.on(',').trimResults().omitEmptyStrings()
                .splitToList(Strings.nullToEmpty(call.param("supportedLocales")));
        if (requested != null && isServed(requested) && (supported.isEmpty() || supported.contains(requested))) {
            return requested;
        }
        return territory.path("language").asText();
    }

    private boolean isServed(@Nonnull final String language) {
        for (final JsonNode served : mCatalog.section("languages")) {
            if (served.asText().equals(language)) {
                return true;
            }
        }
        return false;
    }

    @Nonnull
    private static String preferenceKey(@Nonnull final VideoServiceStandIn.Call call) {
        return call.mAccount != null ? call.mAccount : "device:" + Strings.nullToEmpty(call.param("deviceID"));
    }

    /** @return the locale of the call ("en_US"): its uxLocale, else its osLocale. */
    @Nullable
    private static String localeOf(@Nonnull final VideoServiceStandIn.Call call) {
        return Optional.fromNullable(Strings.emptyToNull(call.param("uxLocale"))).or(Optional.fromNullable(call.param("osLocale"))).orNull();
    }

    /** @return the country of a locale ("en_US" gives "US"), or null. */
    @Nullable
    private static String countryOf(@Nullable final String locale) {
        final int split = locale == null ? -1 : locale.lastIndexOf('_');
        return split < 0 ? null : locale.substring(split + 1);
    }
}
