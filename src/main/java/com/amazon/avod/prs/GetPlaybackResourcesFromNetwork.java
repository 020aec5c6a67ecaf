/*
 * Builds and synchronously sends a request to the catalog playback-resources endpoint, then
 * returns the parsed PlaybackResourcesWrapper. get checks its arguments and has buildRequest put
 * the title, material type, consumption type, resource usage and comma-joined desired resources
 * into the query string, along with any extra parameters from AdditionalParams. Extra post-body
 * parameters switch the request from GET to a form-encoded POST. The request runs on the shared
 * ServiceClient, and the optional listener hears about failure or success before the exception is
 * rethrown or the value is returned. The shorter get overload delegates with the empty
 * NoAdditionalParams singleton.
 */
package com.amazon.avod.prs;

import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.ResourceUsage;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.json.ServiceResponseParser;
import com.amazon.avod.playbackresource.PlaybackResourceParser;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.service.BoltHttpCaller;
import com.amazon.avod.util.URLUtils;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Retrieves playback resources from PRS host.
 */
public class GetPlaybackResourcesFromNetwork implements GetPlaybackResources {
    /**
     * Canonical path to the cdp catalog endpoint to get playback resources in service-land.
     */
    private static final String PATH = "/cdp/catalog/GetPlaybackResources";

    /**
     * skipNulls drops null entries from desiredResources instead of throwing, and each Resource is
     * joined by its toString, so {A, B} becomes "A,B"; an empty set still sends desiredResources
     * with an empty value.
     */
    private final Joiner mCommaSeparatedJoiner = Joiner.on(",").skipNulls();

    private final ServiceClient mServiceClient;
    private final ServiceResponseParser<PlaybackResourcesWrapper> mResponseParser;

    /**
     * Production wiring uses the process-wide ServiceClient and the private parser defined at the
     * bottom of this class.
     */
    public GetPlaybackResourcesFromNetwork() {
        this(ServiceClient.getInstance(), new PlaybackResourceResponseParser());
    }

    @VisibleForTesting
    public GetPlaybackResourcesFromNetwork(@Nonnull final ServiceClient serviceClient,
                                    @Nonnull final ServiceResponseParser<PlaybackResourcesWrapper> responseParser) {
        mServiceClient = Preconditions.checkNotNull(serviceClient, "serviceClient");
        mResponseParser = Preconditions.checkNotNull(responseParser, "responseParser");
    }

    @Nonnull
    private Request<PlaybackResourcesWrapper> buildRequest(final String titleId,
                                                           final VideoMaterialType videoMaterialType,
                                                           final ConsumptionType consumptionType,
                                                           final ResourceUsage resourceUsage,
                                                           final Set<Resource> desiredResources,
                                                           final AdditionalParams additionalParams) {

        // ImmutableMap.Builder throws on a null value, which is why get null-checks every argument
        // first; build() also throws IllegalArgumentException on duplicate keys, so extra query
        // parameters must not reuse titleId, videoMaterialType, consumptionType, resourceUsage or
        // desiredResources.
        final ImmutableMap.Builder<String, String> getParams = ImmutableMap.<String, String>builder()
            .put("titleId", titleId)
            .put("videoMaterialType", videoMaterialType.getValue())
            .put("consumptionType", consumptionType.getValue())
            .put("resourceUsage", resourceUsage.getValue())
            .put("desiredResources", mCommaSeparatedJoiner.join(desiredResources));

        final ImmutableMap.Builder<String, String> postParams = ImmutableMap.builder();

        // Body parameters are gathered only when flagged, and the same flag later chooses POST, so
        // the query-string parameters stay in the URL even for a POST.
        if (additionalParams.hasPostBodyParams()) {
            postParams.putAll(additionalParams.getPostBodyParams());
        }
        if (additionalParams.hasQueryStringParams()) {
            getParams.putAll(additionalParams.getQueryStringParams());
        }

        // Any RequestBuildException from the builder steps is rethrown as an unchecked
        // IllegalStateException, so callers of get see it as a runtime error rather than a
        // BoltException.
        try {
            final ATVRequestBuilder<PlaybackResourcesWrapper> requestBuilder = ATVRequestBuilder.<PlaybackResourcesWrapper>newBuilder()
                .setUrlPath(PATH)
                .setUrlParamMap(getParams.build())
                .setResponseParser(mResponseParser);

            // A terminator id is attached only when a playback token is also present; a terminator
            // id on its own is ignored.
            if (additionalParams.hasTerminatorId() && additionalParams.hasPlaybackToken()) {
                requestBuilder.setTerminatorId(additionalParams.getTerminatorId());
            }

            if (additionalParams.hasPostBodyParams()) {
                requestBuilder.setHttpMethod(Request.HttpMethod.POST);
                requestBuilder.setBody(Request.Body.createFormBody(postParams.build()));
            } else {
                requestBuilder.setHttpMethod(Request.HttpMethod.GET);
            }

            return requestBuilder.legacyBuildWithFillerAuth();
        } catch (final RequestBuildException e) {
            throw new IllegalStateException("Unable to generate a request", e);
        }
    }

    @Override
    public PlaybackResourcesWrapper get(@Nonnull final String titleId,
                                        @Nonnull final VideoMaterialType videoMaterialType,
                                        @Nonnull final ConsumptionType consumptionType,
                                        @Nonnull final ResourceUsage resourceUsage,
                                        @Nonnull final Set<Resource> desiredResources,
                                        @Nonnull final AdditionalParams additionalParams,
                                        @Nullable final BoltHttpCaller.ResponseListener<PlaybackResourcesWrapper> responseListener)
            throws BoltException {
        // Failing here gives a named message, before a null would reach the map builder or a
        // getValue call in buildRequest.
        Preconditions.checkNotNull(titleId, "titleId");
        Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
        Preconditions.checkNotNull(consumptionType, "consumptionType");
        Preconditions.checkNotNull(resourceUsage, "resourceUsage");
        Preconditions.checkNotNull(desiredResources, "desiredResources");
        Preconditions.checkNotNull(additionalParams, "additionalParams");

        final Request<PlaybackResourcesWrapper> request = buildRequest(titleId, videoMaterialType,
                consumptionType, resourceUsage, desiredResources, additionalParams);

        // executeSync blocks the calling thread until the response, or its exception, is
        // available.
        final Response<PlaybackResourcesWrapper> response = mServiceClient.executeSync(request);
        // The listener is optional; when present it gets the request, the exception and the
        // download statistics before the same exception is thrown to the caller.
        if (response.hasException()) {
            if (responseListener != null) {
                responseListener.onHTTPFailure(request, response.getException(),
                        response.getDownloadStatistics());
            }

            throw response.getException();
        }

        if (responseListener != null) {
            responseListener.onHTTPSuccess(request, response, response.getDownloadStatistics());
        }

        // The value has already been converted by mResponseParser during execution.
        return response.getValue();
    }

    @Override
    public PlaybackResourcesWrapper get(@Nonnull final String titleId,
                                        @Nonnull final VideoMaterialType videoMaterialType,
                                        @Nonnull final ConsumptionType consumptionType,
                                        @Nonnull final ResourceUsage resourceUsage,
                                        @Nonnull final Set<Resource> desiredResources,
                                        @Nullable final BoltHttpCaller.ResponseListener<PlaybackResourcesWrapper> responseListener)
            throws BoltException {
        // Same call with the shared empty AdditionalParams, which yields a plain GET with only the
        // five base query parameters.
        return get(titleId, videoMaterialType, consumptionType, resourceUsage, desiredResources, NoAdditionalParams.instance(), responseListener);
    }

    /**
     * Parse the response into a {@link PlaybackResourcesWrapper}
     */
    private static class PlaybackResourceResponseParser extends ServiceResponseParser<PlaybackResourcesWrapper> {
        /**
         * The JSON-to-wrapper conversion is delegated to PlaybackResourceParser through the
         * ServiceResponseParser base.
         */
        private PlaybackResourceResponseParser() {
            super(new PlaybackResourceParser());
        }

        @Nonnull
        @Override
        protected String getSaveFilename(@Nonnull final Request<PlaybackResourcesWrapper> request) {
            // The save name is derived from the request's titleId parameter: titleId "T1" gives
            // "prs-T1.json", and with no titleId skipNulls leaves just "prs.json".
            final ImmutableMap<String, String> parameters = URLUtils.getRequestParameters(request);
            final String titleId = parameters.get("titleId");

            return Joiner.on("-").skipNulls().join("prs", titleId) + ".json";
        }
    }
}
