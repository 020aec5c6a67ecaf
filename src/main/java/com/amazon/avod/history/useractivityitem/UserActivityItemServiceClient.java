package com.amazon.avod.history.useractivityitem;

import com.amazon.avod.cms.LauncherItem;
import com.amazon.avod.core.parser.mobileservices.GetDataByTransformRequestFactory;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.ServiceClient;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A {@link ServiceClient} implementation for making calls to the getDataByTransform/for_you Transform endpoint,
 * in order to get a {@link UserActivityItemWireModel}.
 */
public class UserActivityItemServiceClient extends GetDataByTransformRequestFactory {

    /**
     * getTransformPath() returns this path as the transform to run.
     */
    private static final String TRANSFORM_ID = "/for_you/v1.jstl";
    /**
     * These are query parameter names and values sent with every request. The title id goes under
     * the key "itemId".
     */
    private static final String TITLE_ID = "itemId";
    private static final String PRESENTATION_SCHEME_KEY = "presentationScheme";
    private static final String PRESENTATION_SCHEME_VALUE = "borg-android";

    /**
     * Creates parameters to be passed to the transform.
     *
     * @param titleId Asin of the title to fetch user activity item for.
     * @return The UrlParamMap for the service request.
     */
    private Map<String, String> createParameters(final String titleId) {
        // ImmutableMap.of throws NullPointerException on a null value, so titleId must be
        // non-null. getUserActivityItem checks this before any request is built.
        return ImmutableMap.of(
            TITLE_ID, titleId,
            PRESENTATION_SCHEME_KEY, PRESENTATION_SCHEME_VALUE);
    }

    /**
     * Creates a {@link Request} to be executed.
     *
     * @param requestPriority The priority of the request.
     * @return {@link Request}.
     */
    private Request<Optional<LauncherItem.Builder>> createRequest(final String titleId, final boolean requestPriority)
            throws RequestBuildException {
        // Each request gets a new response handler. A true flag maps to CRITICAL priority and
        // false maps to BACKGROUND.
        return ATVRequestBuilder.<Optional<LauncherItem.Builder>>newBuilder().setHttpMethod(Request.HttpMethod.GET)
                                .setUrlPath(getCompletePath())
                                .setUrlParamMap(createParameters(titleId))
                                .setResponseHandler(Optional.of(new UserActivityItemResponseHandler()))
                                .setRequestPriority(requestPriority ?
                                    RequestPriority.CRITICAL : RequestPriority.BACKGROUND)
                                .legacyBuildWithFillerAuth();
    }

    /**
     * Makes a service call to the getDataByTransform Service to retrieve a user activity item.
     */
    private Optional<LauncherItem.Builder> fetchUserActivityItem(final String titleId, final boolean requestPriority) {
        try {
            final Request<Optional<LauncherItem.Builder>> request = createRequest(titleId, requestPriority);
            final Response<Optional<LauncherItem.Builder>> response = ServiceClient.getInstance().executeSync(request);
            // A null response value becomes absent, so this method never returns null. Only
            // RequestBuildException is caught here; anything unchecked that executeSync throws is
            // not caught.
            final Optional<LauncherItem.Builder> userActivityItem = null == response.getValue() ?
                Optional.<LauncherItem.Builder>absent() : response.getValue();
            return userActivityItem;
        } catch (final RequestBuildException e) {
            return Optional.absent();
        }
    }

    @Nonnull
    @Override
    protected String getTransformPath() {
        return TRANSFORM_ID;
    }

    /**
     * Executes a service call to the getDataByTransform Service to retrieve a LauncherItem with user-specific
     * status markers.
     * @param titleId The ID of the title for which the LauncherItem should be fetched.
     * @param shouldRequestBeTreatedAsCritical Whether the service request is time sensitive.
     * @return An Optional containing a LauncherItem Builder for the title, or Absent if no such item is found or an
     *         error occurs.
     */
    public Optional<LauncherItem.Builder> getUserActivityItem(@Nonnull final String titleId,
                                                              final boolean shouldRequestBeTreatedAsCritical) {
        // This fails fast with NullPointerException before a request is built.
        Preconditions.checkNotNull(titleId, "titleId");
        return fetchUserActivityItem(titleId, shouldRequestBeTreatedAsCritical);
    }
}
