package com.amazon.avod.service;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.config.LegacyServiceClientConfig;
import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.core.Item;
import com.amazon.avod.core.ItemContainer;
import com.amazon.avod.core.ItemContainerImpl;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.service.HttpCaller;
import com.amazon.avod.net.TitleResponseParser;
import com.amazon.avod.util.BrowseParams;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.BoltException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A client for the catalog Browse service.
 */
@Deprecated
public class BrowseServiceClient extends AbstractServiceClient<ItemContainer<Item>> {
    private static final String NAME = "Browse";
    private static final String PATH = "/cdp/catalog/Browse";

    /**
     * At most 400 episodes are requested in one call.
     */
    private static final String MAX_EPISODES_PER_SEASON = "400";

    private final LegacyServiceClientConfig mLegacyServiceConfig;

    /**
     * Initialize a new {@link BrowseServiceClient} using a caller configured with the current
     * shared components, with a client that does no retries.
     */
    public BrowseServiceClient() {
        this(ServiceClientSharedComponents.getInstance(), LegacyServiceClientConfig.getInstance());
    }

    /**
     * Initialize a new {@link BrowseServiceClient} using a caller created from the given components.
     *
     * @param sharedComponents  Component singleton to be used by the new client
     * @param legacyServiceClientConfig Service configuration singleton
     */
    @VisibleForTesting
    BrowseServiceClient(@Nonnull final ServiceClientSharedComponents sharedComponents,
                        @Nonnull final LegacyServiceClientConfig legacyServiceClientConfig) {
        // The caller is built before the config is null-checked, so a null config fails only after
        // the caller exists.
        super(newBrowseCaller(sharedComponents));
        mLegacyServiceConfig = Preconditions.checkNotNull(legacyServiceClientConfig, "legacyServiceConfig");
    }

    /**
     * This is static because it runs inside the super(...) argument, before the instance exists.
     * The caller uses the aggressive policy and never retries.
     */
    private static HttpCaller<ItemContainer<Item>> newBrowseCaller(final ServiceClientSharedComponents components) {
        return components.<ItemContainer<Item>>newHttpCallerBuilder()
                .withName(NAME)
                .withResponseParser(new TitleResponseParser())
                .withAggressivePolicy()
                .withNoRetryClient()
                .withRequestBuilder(PATH, HttpCallerBuilder.HttpRequestType.GET)
                .build();
    }

    public ItemContainer<Item> getBrowseItems(final BrowseParams browseParams)
            throws AVODRemoteException, BoltException, RequestBuildException {
        // When legacy calls are unsupported, no request is made and the shared empty result is
        // returned. Callers cannot tell this apart from a genuinely empty browse.
        if (!mLegacyServiceConfig.areLegacyServiceCallsSupported()) {
            DLog.warnf("Attempted to call BrowseServiceClient in marketplace where legacy service calls are unsupported");
            return ItemContainerImpl.EMPTY_RESULT;
        }

        // The parameter map and the raw extra query string are sent together in one GET.
        return this.executeWithQueryArgs(browseParams.getParameterMap(), browseParams.getAdditionalQueryParams());
    }

    /**
     * Fetches the episodes of the specified season.
     * @param seasonAsin The ASIN of the season.
     * @return An {@link ItemContainer} with the season's episodes, or an empty result when
     *         legacy service calls are unsupported.
     * @throws AVODRemoteException if the service call fails.
     */
    public ItemContainer<Item> getEpisodeListBySeason(final String seasonAsin)
            throws AVODRemoteException, BoltException, RequestBuildException {
        // This is the same guard as getBrowseItems: no request is made and the shared empty result
        // is returned.
        if (!mLegacyServiceConfig.areLegacyServiceCallsSupported()) {
            DLog.warnf("Attempted to call BrowseServiceClient in marketplace where legacy service calls are unsupported");
            return ItemContainerImpl.EMPTY_RESULT;
        }

        final Map<String, String> parameterMap = Maps.newHashMap();

        parameterMap.put("SeasonASIN", seasonAsin);
        // These values are sent as fixed strings on every season request.
        parameterMap.put("version", "2");
        parameterMap.put("NumberOfResults", MAX_EPISODES_PER_SEASON);
        parameterMap.put("IncludeAll", "T");
        // Ask for playback information with each title
        parameterMap.put("playbackInformationRequired", String.valueOf(true));

        return this.execute(parameterMap);
    }
}
