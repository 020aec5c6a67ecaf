/*
 * Works out the associate tag for third-party devices by joining a partner name with a market tag
 * chosen from the user's video country of record. initialize must run first: it opens a 30-second
 * latch, stores the context and preload manager, and has PartnerNameRetriever resolve the partner
 * name once, from properties files or a string resource, under its own 10-second latch.
 * getAssociateTag waits on the outer latch and resolves the market tag through the household
 * identity and the server-configured country map. It then prefers the preload manager's partner
 * name over the retriever's. Each success, error or missing prerequisite goes to
 * PreloadMetricReporter with the requesting surface.
 */
package com.amazon.avod.purchase;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.CountryCode;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.VideoRegion;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class to determine which analytics tag to include for preloaded devices.
 */
public class AssociateTagManager {
    /**
     * Only partner names from files or resources get this prefix: partner "p1" with market tag
     * "us-20" becomes "aiv-android-p1-us-20".
     */
    @VisibleForTesting
    static final String PREFIX = "aiv-android";
    /**
     * Property key read from each properties file by PartnerNameRetriever.
     */
    private static final String PARTNER_TAG = "partnerName";
    /**
     * Registers AssociateTagRequestSource as a metric dimension so reports can be split by the
     * requesting surface.
     */
    public static final MetricValueTemplates METRIC_VALUE_TEMPLATES = MetricValueTemplates.defaultBuilder()
            .add("RequestSource:", AssociateTagRequestSource.class) // aka what prompted an associate tag request
            .build();
    /**
     * Blocks getAssociateTag callers until initialize has stored the context, preload manager and
     * partner name.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    private final AssociateTagConfig mConfig;
    private final PartnerNameRetriever mPartnerNameRetriever;
    private final PreloadMetricReporter mMetricReporter;

    @VisibleForTesting
    AssociateTagManager(@Nonnull final AssociateTagConfig associateTagConfig,
                        @Nonnull final PartnerNameRetriever partnerNameRetriever,
                        @Nonnull final PreloadMetricReporter metricReporter) {
        mConfig = Preconditions.checkNotNull(associateTagConfig, "associateTagConfig");
        mPartnerNameRetriever = Preconditions.checkNotNull(partnerNameRetriever, "partnerNameRetriever");
        mMetricReporter = Preconditions.checkNotNull(metricReporter, "metricReporter");
    }

    /**
     * Singleton wiring with the shared config, a fresh retriever and a new metric reporter.
     */
    private AssociateTagManager() {
        this(AssociateTagConfig.getInstance(), new PartnerNameRetriever(), new PreloadMetricReporter());
    }

    /** Get the singleton instance of this class. */
    public static AssociateTagManager getInstance() {
        // The holder class defers construction until first use and relies on class initialization
        // for thread safety.
        return SingletonHolder.INSTANCE;
    }

    @SuppressLint("StaticFieldLeak")
    private static class SingletonHolder {
        public static final AssociateTagManager INSTANCE = new AssociateTagManager();
    }

    /**
     * Three outcomes: null when the country could not be resolved (each cause reported with its
     * own reason), an absent Optional when the country has no configured tag, and a present
     * Optional with the tag otherwise; callers must check for null before isPresent.
     */
    @Nullable
    private Optional<String> getMarketTag(@Nonnull final AssociateTagRequestSource requester) {
        final AndroidIdentity androidIdentity = ServiceClientSharedComponents.getInstance().getIdentity();

        // Identity readiness, a signed-in user, a video region and a non-empty country string are
        // checked in that order, and the first missing one decides the reported reason.
        if (!androidIdentity.isInitialized()) {
            mMetricReporter.reportMarketTagUnavailable(
                    PreloadMetricReporter.MarketTagUnavailableReason.NOT_INITIALIZED, requester);
            return null;
        }

        final HouseholdInfo household = androidIdentity.getHouseholdInfo();

        if (!household.getCurrentUser().isPresent()) {
            mMetricReporter.reportMarketTagUnavailable(
                    PreloadMetricReporter.MarketTagUnavailableReason.NO_USER, requester);
            return null;
        }

        final VideoRegion videoRegion = household.getVideoRegion().orNull();

        if (videoRegion == null) {
            mMetricReporter.reportMarketTagUnavailable(
                    PreloadMetricReporter.MarketTagUnavailableReason.NO_VCR, requester);
            return null;
        }

        final String videoCountryOfRecord = videoRegion.getVideoCountryOfRecordString();

        if (Strings.isNullOrEmpty(videoCountryOfRecord)) {
            mMetricReporter.reportMarketTagUnavailable(
                    PreloadMetricReporter.MarketTagUnavailableReason.NO_VCR_STRING, requester);
            return null;
        }

        // if market tag not found, a null value is returned so that the calling function can report an error
        final String marketTag = mConfig.getMarketTagCode(videoCountryOfRecord);

        // make caller aware that the country was resolved; the tag itself may be absent
        return Optional.fromNullable(marketTag);
    }

    /**
     * @param requester the surface that triggers the getAssociateTag request
     * @return Returns an Optional String, possibly absent, of the associate tag format.
     */
    @Nonnull
    public Optional<String> getAssociateTag(@Nonnull final AssociateTagRequestSource requester) {
        Preconditions.checkNotNull(requester, "requester");
        // Devices that are not third party, and clients for which isPositanoClient is true, get an
        // absent result right away, with no latch wait and no metrics.
        if (!ServiceClientSharedComponents.getInstance().getDeviceProperties().isThirdParty()
                || ServiceClientSharedComponents.getInstance().getDeviceProperties().isPositanoClient()) {
            // Only third party devices get associate tags
            return Optional.absent();
        }

        // Wait up to 30 seconds (set when the initialization latch starts) if initialization has not finished.
        mInitializationLatch.waitOnInitializationUninterruptibly();

        // The request count is reported only when the server flag is on; the flag defaults to
        // false.
        if (mConfig.getShouldReportToPmet()) {
            mMetricReporter.reportAssociateTagRequest(requester);
        }

        final Optional<String> marketTagOptional = getMarketTag(requester);

        // null means the user's country of record could not be determined, so the user shouldn't receive a tag.
        if (marketTagOptional == null) {
            // No further error is reported here, because getMarketTag already reported why the
            // country was unavailable.
            return Optional.absent();
        }

        // If a user's home country requires an Associate Tag, then a tag will be returned.
        if (!marketTagOptional.isPresent() || Strings.isNullOrEmpty(marketTagOptional.get())) {
            // An absent tag and an empty string both count as NO_TAG_SET.
            mMetricReporter.reportAssociateTagError(PreloadMetricReporter.AssociateTagError.NO_TAG_SET, requester);
            return Optional.absent();
        }

        final String marketTag = marketTagOptional.get();

        // First try to get the partner name from the preload manager
        String partnerName = mPreloadManager.getPreloadAssociateTag(mContext);

        //If it fails, try to get the partner name by reading the file from the disk.
        if (!Strings.isNullOrEmpty(partnerName)) {
            // A name from the preload manager is joined without PREFIX: "p1" and "us-20" give
            // "p1-us-20".
            mMetricReporter.reportAssociateTagSuccess(PreloadMetricReporter.PartnerNameSource.PRELOAD_MANAGER, requester);
            return Optional.of(Joiner.on("-").join(partnerName, marketTag));
        } else {
            // The retriever returns the name it cached during initialize; the disk is not read
            // again on each call.
            partnerName =  mPartnerNameRetriever.getPartnerName();
            if (!Strings.isNullOrEmpty(partnerName)) {
                mMetricReporter.reportAssociateTagSuccess(PreloadMetricReporter.PartnerNameSource.FILE_SYSTEM, requester);
                return Optional.of(Joiner.on("-").join(PREFIX, partnerName, marketTag));
            }
        }

        // If we have a market tag, but no partner name, report an error.
        mMetricReporter.reportAssociateTagError(
                PreloadMetricReporter.AssociateTagError.NOT_FOUND,
                requester);
        // Reached when the market tag is known but neither source gave a non-empty partner name,
        // which is reported as NOT_FOUND rather than NO_TAG_SET.
        return Optional.absent();
    }

    public void initialize(@Nonnull final Context context,
                           @Nonnegative final int resourceId,
                           @Nonnull final PreloadManagerAdapter preloadManager) {
        // The latch starts before any field is set, so a concurrent getAssociateTag waits up to 30
        // seconds for complete instead of reading half-initialized state.
        mInitializationLatch.start(30, TimeUnit.SECONDS);
        mContext = Preconditions.checkNotNull(context, "context");
        Preconditions2.checkNonNegative(resourceId, "resourceId");
        mPreloadManager = Preconditions.checkNotNull(preloadManager, "preloadManager");
        // File and resource lookup run synchronously on the thread calling initialize, using the
        // configured path list.
        mPartnerNameRetriever.initialize(
                context,
                mConfig.getPropertiesFilepathList(),
                resourceId,
                mMetricReporter);
        // Releases any thread waiting in getAssociateTag; the fields written above are set by this
        // point.
        mInitializationLatch.complete();
    }

    /**
     * Set only by initialize, and used by getAssociateTag for the preload-manager lookup.
     */
    private Context mContext;
    private PreloadManagerAdapter mPreloadManager;

    @VisibleForTesting
    static class PartnerNameRetriever {
        /**
         * Its own latch, separate from the manager's, with a 10-second window set in initialize.
         */
        private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
        private PreloadMetricReporter mMetricReporter;
        @Nullable private String mPartnerName;

        /**
         * Attempt to extract the partner name from the properties file found at {@code filePath}.
         */
        @Nullable
        private String getPartnerNameFromDisk(final String filePath) {
            try {
                final File propertiesFile = new File(filePath);
                // A missing or unreadable file returns null without logging, and getProperty also
                // returns null when the partnerName key is absent.
                if (propertiesFile.exists() && propertiesFile.canRead()) {
                    final FileInputStream fileInputStream = new FileInputStream(filePath);
                    try {
                        final Properties properties = new Properties();
                        properties.load(fileInputStream);
                        return properties.getProperty(PARTNER_TAG);
                    } finally {
                        // The finally block closes the stream even when load throws; an
                        // IOException from close is caught by the handler below.
                        fileInputStream.close();
                    }
                }
            } catch (final FileNotFoundException e) {
                // The path is masked before it is logged.
                DLog.warnf("Could not find properties file %s for associate tag information.",
                        DLog.maskString(filePath));
            } catch (final IOException e) {
                DLog.warnf("Error reading properties file %s for associate tag information.",
                        DLog.maskString(filePath));
            }

            return null;
        }

        /**
         * Attempt to extract the partner name from the properties files, falling back to extracting
         * it from the resources if it is not found there.
         */
        @Nullable
        private String getPartnerNameFromDiskOrResources(
                @Nonnull final Context context,
                @Nonnull final List<String> filePaths,
                @Nonnegative final int resourceId) {
            // First try to get the partner name by reading all the properties files from the disk.
            for (final String filePath : filePaths) {
                // Paths are tried in configured order and the first non-empty name wins; by
                // default that is the system, then carrier, then oem file.
                final String partnerName = getPartnerNameFromDisk(filePath);
                if (!Strings.isNullOrEmpty(partnerName)) {
                    mMetricReporter.reportPartnerNameLookup(
                            PreloadMetricReporter.PartnerNameLookupResult.FOUND_ON_DISK);
                    return partnerName;
                }
            }

            // If that fails, try to get the partner name from resources.
            final String partnerName = getPartnerNameFromResources(context, resourceId);
            // The string resource is consulted only after every file failed or gave an empty name.
            if (!Strings.isNullOrEmpty(partnerName)) {
                mMetricReporter.reportPartnerNameLookup(
                        PreloadMetricReporter.PartnerNameLookupResult.FOUND_IN_RESOURCES);
                return partnerName;
            }

            // Exactly one lookup result is reported per initialize: disk, resources or not found.
            mMetricReporter.reportPartnerNameLookup(
                    PreloadMetricReporter.PartnerNameLookupResult.NOT_FOUND);
            return null;
        }

        /**
         * Extract the partner name from resources.
         */
        @Nullable
        private String getPartnerNameFromResources(
                @Nonnull final Context context,
                @Nonnegative final int resourceId) {
            try {
                // getString throws Resources.NotFoundException for an unknown id; it is logged and
                // turned into null so lookup reports NOT_FOUND instead of failing initialize.
                return context.getResources().getString(resourceId);
            } catch (final Resources.NotFoundException e) {
                DLog.exceptionf(e, "Got a NotFoundException trying to find the attribution_tag "
                        + "resource");
                return null;
            }
        }

        @Nullable
        String getPartnerName() {
            // Consults the retriever's latch before handing back the name cached by initialize,
            // which may be null.
            mInitializationLatch.checkInitialized();
            return mPartnerName;
        }

        public void initialize(
                @Nonnull final Context context,
                @Nonnull final List<String> filePaths,
                @Nonnegative final int resourceId,
                @Nonnull final PreloadMetricReporter metricReporter) {
            mInitializationLatch.start(10, TimeUnit.SECONDS);
            mMetricReporter = Preconditions.checkNotNull(metricReporter, "metricReporter");
            // The name is resolved once here, so later changes to the files or to the path config
            // have no effect until initialize runs again.
            mPartnerName = getPartnerNameFromDiskOrResources(
                    Preconditions.checkNotNull(context, "context"),
                    Preconditions.checkNotNull(filePaths, "filePaths"),
                    Preconditions2.checkNonNegative(resourceId, "resourceId"));
            mInitializationLatch.complete();
        }
    }

    /**
     * Configuration object to store all of the server config items
     */
    @VisibleForTesting
    static class AssociateTagConfig extends ConfigBase {
        static final String ASSOCIATE_TAG_CODE_US = "us-20";
        static final String ASSOCIATE_TAG_CODE_UK = "uk-21";
        static final String ASSOCIATE_TAG_CODE_DE = "de-21";
        static final String ASSOCIATE_TAG_CODE_JP = "jp-22";
        static final String ASSOCIATE_TAG_CODE_FR = "fr-21";
        static final String ASSOCIATE_TAG_CODE_IT = "it-21";
        static final String ASSOCIATE_TAG_CODE_ES = "es-21";
        static final String ASSOCIATE_TAG_CODE_IN = "in-21";
        static final String ASSOCIATE_TAG_CODE_CN = "cn-23";
        static final String ASSOCIATE_TAG_CODE_CA = "ca-20";
        static final String ASSOCIATE_TAG_CODE_MX = "mx-20";
        static final String ASSOCIATE_TAG_CODE_BR = "br-20";

        // Define a map that keeps track of which tag code applies to which country code
        private static final Map<String, String> COUNTRY_TO_TAG_CODE = ImmutableMap
                .<String, String>builder()
                .put(CountryCode.US.name(), ASSOCIATE_TAG_CODE_US)
                .put(CountryCode.UK.name(), ASSOCIATE_TAG_CODE_UK)
                .put(CountryCode.DE.name(), ASSOCIATE_TAG_CODE_DE)
                .put(CountryCode.JP.name(), ASSOCIATE_TAG_CODE_JP)
                .put(CountryCode.FR.name(), ASSOCIATE_TAG_CODE_FR)
                .put(CountryCode.IT.name(), ASSOCIATE_TAG_CODE_IT)
                .put(CountryCode.ES.name(), ASSOCIATE_TAG_CODE_ES)
                .put(CountryCode.IN.name(), ASSOCIATE_TAG_CODE_IN)
                .put(CountryCode.CN.name(), ASSOCIATE_TAG_CODE_CN)
                .put(CountryCode.CA.name(), ASSOCIATE_TAG_CODE_CA)
                .put(CountryCode.MX.name(), ASSOCIATE_TAG_CODE_MX)
                .put(CountryCode.BR.name(), ASSOCIATE_TAG_CODE_BR)
                .build();

        // Countries that should receive an Associate Tag, as a string of countryCode/tagCode such as:
        // US:us-20,UK:uk-21,DE:de-21
        private final ConfigurationValue<Map<String, String>> mMarketTagByCountry =
                newStringMapConfigValue(
                        "marketTagByCountry",
                        null,
                        ",",
                        ":",
                        ConfigType.SERVER);

        /**
         * Default used when the server sends no propertiesFilepaths value; it is split on commas
         * into three paths.
         */
        private static final String PROPERTIES_FILEPATHS =
                "/system/etc/amzn.aiv.properties,"
                + "/carrier/etc/amzn.aiv.properties,"
                + "/oem/etc/amzn.aiv.properties";
        private final ConfigurationValue<List<String>> mPropertiesFilepathList =
                newStringListConfigValue("propertiesFilepaths",
                        PROPERTIES_FILEPATHS,
                        ",",
                        ConfigType.SERVER);

        /**
         * Off unless the server turns it on, which keeps per-request metrics out by default.
         */
        private final ConfigurationValue<Boolean> mShouldReportToPmet =
                newBooleanConfigValue(
                        "reportAssociateTagAttachedToPmet",
                        false,
                        ConfigType.SERVER);

        private AssociateTagConfig() {
            super("AssociateTagConfig");
        }

        /**
         * Get the singleton instance of this class.
         */
        public static AssociateTagConfig getInstance() {
            return SingletonHolder.INSTANCE;
        }

        private static class SingletonHolder {
            public static final AssociateTagConfig INSTANCE = new AssociateTagConfig();
        }

        @Nullable
        String getMarketTagCode(@Nonnull final String countryCode) {
            // Upper-casing with Locale.US makes "us" match the "US" key whatever the device
            // locale; "de" becomes "DE" and maps to "de-21" under the built-in table.
            final String countryCodeUpper = countryCode.toUpperCase(Locale.US);
            // The config value has a null default, so COUNTRY_TO_TAG_CODE is passed as the
            // fallback; a country missing from whichever map applies gives null, which
            // getAssociateTag reports as NO_TAG_SET.
            final Map<String, String> countryCodes = mMarketTagByCountry.getValue(COUNTRY_TO_TAG_CODE);
            // this will return null if the country name does not exist in the map
            return countryCodes.get(countryCodeUpper);
        }

        List<String> getPropertiesFilepathList() {
            return mPropertiesFilepathList.getValue();
        }

        boolean getShouldReportToPmet() {
            return mShouldReportToPmet.getValue();
        }
    }
}
