package com.amazon.avod.service;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.core.Item;
import com.amazon.avod.core.ItemContainer;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.service.HttpCaller;
import com.amazon.avod.net.TitleResponseParser;
import com.amazon.bolthttp.BoltException;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * A client for the GetContentFromSource discovery service.
 */
public class GetContentFromSourceClient extends AbstractServiceClient<ItemContainer<Item>> {
    private static final String NAME = "GetContentFromSource";
    private static final String PATH = "/cdp/discovery/GetContentFromSource";
    private static final String API_VERSION = "2";
    private static final String PAGE_SIZE = "pageSize";
    private static final String START_INDEX = "startIndex";
    private static final String CONTENT_SOURCE = "contentSourceId";

    /**
     * Initialize a new {@link GetContentFromSourceClient} using a caller configured with the current
     * shared components, with a client that does no retries.
     */
    public GetContentFromSourceClient() {
        // newRecommendationsCaller is static because it runs inside the super(...) argument. The
        // caller never retries.
        super(newRecommendationsCaller(ServiceClientSharedComponents.getInstance()));
    }

    private static HttpCaller<ItemContainer<Item>> newRecommendationsCaller(
            final ServiceClientSharedComponents sharedComponents) {
        return sharedComponents.<ItemContainer<Item>>newHttpCallerBuilder()
                .withName(NAME)
                .withResponseParser(new TitleResponseParser())
                .withAggressivePolicy()
                .withNoRetryClient()
                .withRequestBuilder(PATH, HttpCallerBuilder.HttpRequestType.GET)
                .build();
    }

    /**
     * Gets {@link ItemContainer} for the specified {@link SourceType}.
     *
     * @param type The content source to read from.
     * @param startIndex the start index.
     * @param pageSize the number of items to retrieve.
     * @return {@link ItemContainer}.
     * @throws AVODRemoteException if an unexpected error occurs
     * @throws BoltException               the exception thrown by Bolt.
     */
    public ItemContainer<Item> getContent(final SourceType type,
                                          final int startIndex,
                                          final int pageSize)
            throws AVODRemoteException, BoltException, RequestBuildException {
        // startIndex and pageSize are sent as decimal strings with no range check. For example, 20
        // and 10 send "20" and "10", and negative values pass through unchanged.
        final Map<String, String> parameterMap = Maps.newHashMap();

        parameterMap.put("version", API_VERSION);
        // The enum's wire name is sent, so LAUNCHER_RECOMMENDATIONS sends "launcher-recs". A null
        // type throws NullPointerException here.
        parameterMap.put(CONTENT_SOURCE, type.getName());
        parameterMap.put(START_INDEX, Integer.toString(startIndex));
        parameterMap.put(PAGE_SIZE, Integer.toString(pageSize));

        return this.execute(parameterMap);
    }

    /**
     * A source type for use with {@link GetContentFromSourceClient}.
     */
    public enum SourceType {
        /** Instant Playback. */
        INSTANT_PLAYBACK("instant_playback"),

        /** Top Picks recommendations. */
        TOP_PICKS("top_picks"),

        /** Launcher Recommendations. */
        LAUNCHER_RECOMMENDATIONS("launcher-recs");

        /**
         * This is the value sent as contentSourceId, so changing it changes the request.
         */
        private final String mName;

        private SourceType(final String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }
}
