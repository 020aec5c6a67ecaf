package com.amazon.avod.service.downloadaction;

import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.core.parser.mobileservices.GetDataByTransformRequestFactory;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.userdownload.DownloadAction;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Used to check the downloadability of a batch of titles.
 */
public class DownloadActionServiceClient extends GetDataByTransformRequestFactory {
    /**
     * Also used as the query parameter name that carries the title id.
     */
    public static final String TITLE_ID = "itemId";
    private static final String TRANSFORM_ID = "/api_downloadability/v1.jstl";

    /**
     * Creates the URL parameters for the service call.
     */
    private Map<String, String> createParameters(final String titleId) {
        return ImmutableMap.of(
                TITLE_ID, titleId
        );
    }

    /**
     * Helper method to create a single Request for a single {@link DownloadAction}.
     */
    private Request<DownloadActions> createRequest(final String titleId,
                                                   final boolean isBackground) throws RequestBuildException {
        // Background callers get BACKGROUND priority. All other calls are sent as CRITICAL.
        final ATVRequestBuilder<DownloadActions> builder = ATVRequestBuilder
                .<DownloadActions>newBuilder()
                .setHttpMethod(Request.HttpMethod.GET)
                .setUrlPath(getCompletePath())
                .setUrlParamMap(createParameters(titleId))
                .setResponseHandler(Optional.of(new DownloadActionResponseHandler(titleId)))
                .setRequestPriority(isBackground ? RequestPriority.BACKGROUND : RequestPriority.CRITICAL);
        return builder.legacyBuildWithFillerAuth();
    }

    /**
     * Helper method to execute the api call synchronously and wait for the response.
     */
    private ImmutableMap<String, Optional<DownloadAction>> fetchDownloadAction(
            final String titleId, final boolean isBackground) {
        // Starts empty, so a build failure or a response without a value returns an empty map. The
        // caller turns that into AVODRemoteException.
        ImmutableMap<String, Optional<DownloadAction>> downloadActions = ImmutableMap.of();
        try {
            final Request<DownloadActions> request = createRequest(titleId, isBackground);
            final Response<DownloadActions> response = ServiceClient.getInstance().executeSync(request);

            //Make sure we have response object
            if (response.getValue() != null) {
                downloadActions = response.getValue().getDownloadActions();
            }
        } catch (final RequestBuildException e) {
            return downloadActions;
        }
        return downloadActions;
    }

    /**
     * Method to retrieve a batch of {@link DownloadAction}s for a list of titles.
     * @param titleIds The IDs of the titles to check.
     * @return A map of the titleIds and their respective DownloadAction.
     * @throws AVODRemoteException If no result could be retrieved for one of the titles.
     */
    public ImmutableMap<String, Optional<DownloadAction>> getDownloadActions(@Nonnull final List<String> titleIds,
                                                                             final boolean isBackground) throws AVODRemoteException {
        // An empty list makes no requests and returns an empty map.
        Preconditions.checkNotNull(titleIds, "titleIds");

        final ImmutableMap.Builder<String, Optional<DownloadAction>> downloadActionsBuilder= ImmutableMap.builder();

        //Iterate over the list of titles and make a synchronous call to get the downloadability
        //Return with the details of the single title
        for (final String titleId : titleIds) {
            // Each title makes one blocking request, in list order. For example, three titles mean
            // three sequential round trips on the calling thread.
            ImmutableMap<String, Optional<DownloadAction>> downloadActions = fetchDownloadAction(titleId, isBackground);
            // One failed title aborts the whole batch, and the results already fetched for earlier
            // titles are dropped.
            if (downloadActions == null || downloadActions.isEmpty()) {
                throw new AVODRemoteException(String.format("unable to retrieve result for %s", titleId), null);
            }
            downloadActionsBuilder.putAll(downloadActions);
        }
        // ImmutableMap.Builder throws IllegalArgumentException on duplicate keys. A titleIds list
        // that repeats an id fails here, after all of its requests have run.
        return downloadActionsBuilder.build();
    }

    @Override
    @Nonnull
    protected String getTransformPath() {
        // Selects the downloadability transform for requests built by this client.
        return TRANSFORM_ID;
    }
}
