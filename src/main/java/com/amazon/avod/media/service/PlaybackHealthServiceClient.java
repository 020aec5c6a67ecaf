/*
 * Sends a playback health check to the service and returns the parsed result. The constructor
 * builds the request from the content session, identity, URLs and video specification. If that
 * build throws, the error is logged and the request is kept as null, which isInBadState reports.
 * The constructor also builds a no-retry POST client bound to the CheckHealth path and the
 * response parser. The service-call method then turns the stored request into JSON, posts it and
 * returns the parsed response. Callers should confirm isInBadState is false before calling it.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.service.HttpServiceClient;
import com.amazon.avod.http.service.HttpServiceClientRequest;
import com.amazon.avod.http.service.HttpServiceClientRequestBuilder;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.net.ATVServiceResponseParser;
import com.amazon.avod.service.HttpCallerBuilder;
import com.amazon.avod.service.HttpServiceClientBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.BoltException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

import org.json.JSONObject;

/**
 * Client class which constructs the {@link PlaybackHealthServiceRequest}
 * and sends it to the PlaybackHealthService.
 */
public class PlaybackHealthServiceClient {

    private static final String PATH = "/cdp/playback/CheckHealth";
    private static final String HTTP_SERVICE_CLIENT_NAME = "PlaybackHealthServiceController";
    /**
     * Used for both the Content-Type and Accept headers, so the body is sent as JSON and JSON is
     * requested back.
     */
    private static final String APPLICATION_JSON_HEADER_VALUE = "application/json";

    private final PlaybackHealthServiceRequest mPlaybackHealthServiceRequest;
    private final HttpServiceClient<PlaybackHealthServiceResponse> mDelegateClient;
    private final PlaybackHealthServiceResponseParser mPlaybackHealthServiceResponseParser;

    /**
     * Client constructor which creates a {@link PlaybackHealthServiceRequest} with the given
     * {@link ContentSession} {@link AndroidIdentity} {@link AudioVideoUrls} and {@link VideoSpecification}.
     */
    public PlaybackHealthServiceClient(@Nonnull final ContentSession contentSession, @Nonnull final AndroidIdentity identity,
            @Nonnull final AudioVideoUrls audioVideoUrls, @Nonnull final VideoSpecification videoSpecification) {
        // Supplies a new default parser; the test constructor below lets the parser be injected.
        this(contentSession, identity, audioVideoUrls, videoSpecification, new PlaybackHealthServiceResponseParser());
    }

    @VisibleForTesting
    PlaybackHealthServiceClient(@Nonnull final ContentSession contentSession, @Nonnull final AndroidIdentity identity,
            @Nonnull final AudioVideoUrls audioVideoUrls, @Nonnull final VideoSpecification videoSpecification,
            @Nonnull final PlaybackHealthServiceResponseParser playbackHealthServiceResponseParser) {

        // These checks run before the request is built, so a null argument fails fast with
        // NullPointerException instead of being logged as a request-build failure.
        Preconditions.checkNotNull(contentSession, "contentSession");
        Preconditions.checkNotNull(identity, "identity");
        Preconditions.checkNotNull(audioVideoUrls, "audioVideoUrls");
        Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        mPlaybackHealthServiceResponseParser = Preconditions.checkNotNull(
                playbackHealthServiceResponseParser, "playbackHealthServiceResponseParser");

        // Stays null when the request constructor throws, which lets the final field be assigned
        // exactly once below.
        PlaybackHealthServiceRequest playbackHealthServiceRequest = null;
        try {
            playbackHealthServiceRequest = new PlaybackHealthServiceRequest(contentSession, identity,
                    audioVideoUrls, videoSpecification);
        } catch (final PlaybackHealthServiceRequestException pe) {
            // The exception is logged and swallowed, so construction still succeeds and the
            // failure is visible only through isInBadState.
            DLog.errorf(String.format("Error happened when creating PlaybackHealthServiceRequest: %s", pe));
        }
        mPlaybackHealthServiceRequest = playbackHealthServiceRequest;

        // The HTTP client is created even when the request failed to build.
        mDelegateClient = newAdHocClient(PATH, HTTP_SERVICE_CLIENT_NAME,
                mPlaybackHealthServiceResponseParser, HttpCallerBuilder.HttpRequestType.POST);
    }

    private HttpServiceClient newAdHocClient(final String path,
            final String httpServiceClientName, final ATVServiceResponseParser responseParser,
            final HttpCallerBuilder.HttpRequestType httpRequestType) {
        // withNoRetryClient means each execute attempts the call once, so a failure reaches the
        // caller immediately.
        return HttpServiceClientBuilder.newBuilder()
                .withName(httpServiceClientName)
                .withResponseParser(responseParser)
                .withNoRetryClient()
                .withRequestBuilder(path, httpRequestType)
                .build();
    }

    /**
     * Creates {@link HttpServiceClientRequest}
     * from the created {@link PlaybackHealthServiceRequest} and executes it.
     * @return {@link PlaybackHealthServiceResponse}.
     *
     * @throws PlaybackHealthServiceException If there is an exception in making playback health service call
     */
    @Nonnull
    public PlaybackHealthServiceResponse getPlaybackHealthServiceResponseWithServiceCall()
            throws PlaybackHealthServiceException {
        try {
            // Requires a request that was built successfully; when isInBadState is true this field
            // is null.
            final JSONObject playbackHealthServiceRequestJSON =
                    mPlaybackHealthServiceRequest.getPlaybackHealthServiceRequestJSON();

            final HttpServiceClientRequest request = HttpServiceClientRequestBuilder.newBuilder()
                    .withStringEntity(playbackHealthServiceRequestJSON.toString())
                    .withHeader("Content-Type", APPLICATION_JSON_HEADER_VALUE)
                    .withHeader("Accept", APPLICATION_JSON_HEADER_VALUE)
                    .build();

            // execute performs the POST, and the injected parser converts the reply into the
            // returned response.
            return mDelegateClient.execute(request);
        } catch (final AVODRemoteException e) {
            // Each of the three failure types is wrapped with its cause kept, so callers handle a
            // single checked exception.
            throw new PlaybackHealthServiceException(
                    "AVODRemoteException while making Playback Health Service call", e);
        } catch (final RequestBuildException e) {
            throw new PlaybackHealthServiceException(
                    "RequestBuildException while making Playback Health Service call", e);
        } catch (final BoltException e) {
            throw new PlaybackHealthServiceException(
                    "BoltException while making Playback Health Service call", e);
        }
    }

    /**
     * Returns whether or not {@link #mPlaybackHealthServiceRequest} was properly initialized.
     */
    public boolean isInBadState() {
        // True only when the request constructor threw during this object's construction; the
        // state never changes afterward.
        return mPlaybackHealthServiceRequest == null;
    }
}
