/*
 * Requests playback URLs, cuepoint playlists and PlayReady or Widevine licenses from the
 * GetPlaybackResources service, and turns failures into ContentException or DrmLicensingException.
 * URL and cuepoint requests go through the injected GetPlaybackResources, but a config flag can
 * send URL requests down an older path that builds its own HTTP client. License requests always
 * build a one-off HTTP client and POST the DRM challenge. The hand-built requests (the older URL
 * path and both license paths) start from getCommonParams, which describes the device's video
 * quality, HDR formats, codecs and advertising state; each caller then adds its own
 * desiredResources and overrides. Service error codes are looked up in EXPECTED_CONTENT_ERRORS,
 * and ErrorCodeWrapper picks the streaming or download variant of the mapped error by consumption
 * type.
 */
package com.amazon.avod.media.service;

import android.os.Build;

import com.amazon.atv.cuepoint.CuepointPlaylist;
import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.ResourceUsage;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.atvplaybackresource.PRSException;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.drm.playready.PlayReadyContentIdentifier;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.service.HttpServiceClient;
import com.amazon.avod.http.service.HttpServiceClientRequest;
import com.amazon.avod.http.service.HttpServiceClientRequestBuilder;
import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.service.playbackoptimizationservice.PlaybackSettingsResponseParser;
import com.amazon.avod.net.ATVServiceResponseParser;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.playbackresource.PlaybackResourceConfig;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.playbackresource.PlaybackUrlsTransformer;
import com.amazon.avod.prs.GetPlaybackResources;
import com.amazon.avod.prs.GetPlaybackResourcesFromNetwork;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.service.BoltHttpCaller;
import com.amazon.avod.service.HttpCallerBuilder;
import com.amazon.avod.service.HttpServiceClientBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.BoltException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Implementation of the Playback Resources service client. Provides clients with access to URL's
 * or licenses via GetPlaybackResources.
 */
public class GetPlaybackResourcesServiceClient {
    /**
     * NAME and PATH are passed to every client built by newAdHocClient. The older URL call and
     * both license calls therefore hit the same endpoint and differ only in their parameters, HTTP
     * method and response parser.
     */
    private static final String NAME = "GetPlaybackResources";
    private static final String PATH = "/cdp/catalog/GetPlaybackResources";

    /**
     * Expected error codes returned by the playback resource service, mapped to content and license errors.
     */
    public static final ImmutableMap<String, ErrorCodeWrapper> EXPECTED_CONTENT_ERRORS =
            ImmutableMap.<String, ErrorCodeWrapper>builder()
            .put("PRS.NoRights.NoAvailableStreams", new ErrorCodeWrapper(ContentException.ContentError.NO_AVAILABLE_ONLINE_STREAMS,
                    LicenseError.AIV_LICENSE_SERVICE_CALL_NO_AVAILABLE_ONLINE_STREAMS))
            .put("PRS.CacheLoadShed", new ErrorCodeWrapper(ContentException.ContentError.SERVICE_CALL_LOAD_SHED,
                    LicenseError.AIV_LICENSE_SERVICE_CALL_LOAD_SHED))
            .put("PRS.NoRights.InvalidGeoIP", new ErrorCodeWrapper(ContentException.ContentError.INVALID_GEO_IP,
                    LicenseError.AIV_LICENSE_SERVICE_CALL_INVALID_GEO_IP))
            .put("PRS.Dependency", new ErrorCodeWrapper(ContentException.ContentError.TEMPORARILY_UNAVAILABLE,
                    LicenseError.AIV_LICENSE_SERVICE_CALL_TEMPORARILY_UNAVAILABLE))
            .put("PRS.NoRights.DownloadLimitExceeded", new ErrorCodeWrapper(ContentException.ContentError.SERVICE_ERROR, ContentException.ContentError.NO_AVAILABLE_DOWNLOAD_RIGHTS,
                    LicenseError.AIV_LICENSE_SERVICE_CALL_FAILURE, LicenseError.AIV_LICENSE_SERVICE_CALL_NO_AVAILABLE_DOWNLOAD_RIGHTS))
            .put("PRS.NoRights.NotOwned", new ErrorCodeWrapper(ContentException.ContentError.STREAMING_NOT_OWNED, ContentException.ContentError.DOWNLOAD_NOT_OWNED,
                    LicenseError.AIV_LICENSE_SERVICE_CALL_STREAMING_NOT_OWNED, LicenseError.AIV_LICENSE_SERVICE_CALL_DOWNLOAD_NOT_OWNED))
            .put("PRS.NoRights.AnonymizerIP", new ErrorCodeWrapper(ContentException.ContentError.HTTP_PROXY_ERROR,
                    LicenseError.AIV_LICENSE_HTTP_PROXY_ERROR))
            .put("PRS.NoRights.Blackouts", new ErrorCodeWrapper(ContentException.ContentError.GAME_BLACKOUT, LicenseError.AIV_LICENSE_SERVICE_CALL_GAME_BLACKOUT))
            .build();

    /**
     * Injected service config. It decides the DASH override, the frame-rate override and which of
     * the two URL-fetching paths getUrls takes.
     */
    private final AVODServiceConfig mAVODServiceConfig;
    /**
     * Answers device capability questions per renderer scheme: HD, UHD, HDR formats, codecs,
     * bitrate adaptations and multi-key decryption. Most of the device-describing request
     * parameters come from it.
     */
    private final PlaybackSupportEvaluator mPlaybackSupportEvaluator;
    /**
     * Read only when addRequestOverrides reports a bad DASH configuration, to tag the report with
     * the reporting config version.
     */
    private final QoSConfig mQoSConfig;
    /**
     * Performs the resource fetch for getPlaybackUrls and getCuepointPlaylist. The public
     * constructors supply a network-backed implementation.
     */
    private final GetPlaybackResources mGetPlaybackResources;
    /**
     * Joins lists into comma-separated parameter values. The public constructor's joiner writes
     * null elements as empty strings, so a list of "a", null, "b" becomes "a,,b".
     */
    private final Joiner mJoiner;
    /**
     * Null when the one-argument constructor was used. getCommonParams then leaves out
     * advertisingID and optOutAdTracking, and getCuepointPlaylist passes the null on inside
     * AdvertisingIdInformation.
     */
    @Nullable
    private final AdvertisingIdCollector mAdvertisingIdCollector;
    /**
     * Timeout passed to every advertising-ID lookup. The public constructor reads it from the
     * config singleton once, so later config changes do not reach this instance.
     */
    private final long mAdvertisingIdCollectorTimeoutInMillis;
    /**
     * Whether the advertising-ID lookup may return previously collected data. Like the timeout, it
     * is fixed when the instance is built.
     */
    private final boolean mShouldAdvertisingIdCollectorUseStaleData;
    private final PlaybackUrlsTransformer mPlaybackUrlsTransformer;
    /**
     * Supplies the terminator ID that is attached to each URL request and each license request.
     */
    private final MediaSystemSharedDependencies mMediaSystemSharedDependencies;
    /**
     * These four flags are copied from PlaybackResourceConfig in the constructor. Each one
     * controls whether getCommonParams sends one android.os.Build field.
     */
    private final boolean mShouldAppendManufacturerInfo;
    private final boolean mShouldAppendModelInfo;
    private final boolean mShouldAppendChipsetInfo;
    private final boolean mShouldAppendOSVersionInfo;

    /**
     * Builds a client without an advertising-ID collector, so requests carry no advertising
     * parameters.
     */
    public GetPlaybackResourcesServiceClient(@Nonnull final PlaybackSupportEvaluator playbackSupportEvaluator) {
        this(playbackSupportEvaluator, null);
    }

    /**
     * Wires this client to the process-wide singletons and a network-backed GetPlaybackResources.
     * The stale-data flag and the timeout are read from AVODServiceConfig here, once per instance.
     */
    public GetPlaybackResourcesServiceClient(@Nonnull final PlaybackSupportEvaluator playbackSupportEvaluator,
            @Nullable final AdvertisingIdCollector advertisingIdCollector) {
        this(AVODServiceConfig.getInstance(),
             playbackSupportEvaluator,
             QoSConfig.INSTANCE,
             Joiner.on(",").useForNull(""),
             advertisingIdCollector,
             AVODServiceConfig.getInstance().isAdvertisingIdCollectorUseStaleData(),
             AVODServiceConfig.getInstance().getAdvertisingIdCollectorTimeoutInMillis(),
             new GetPlaybackResourcesFromNetwork(),
             new PlaybackUrlsTransformer(),
             MediaSystemSharedDependencies.getInstance(),
             PlaybackResourceConfig.getInstance());
    }

    @VisibleForTesting
    GetPlaybackResourcesServiceClient(@Nonnull final AVODServiceConfig avodServiceConfig,
                                      @Nonnull final PlaybackSupportEvaluator playbackSupportEvaluator,
                                      @Nonnull final QoSConfig qosConfig,
                                      @Nonnull final Joiner joiner,
                                      @Nullable final AdvertisingIdCollector advertisingIdCollector,
                                      final boolean shouldAdvertisingIdCollectorUseStaleData,
                                      final long advertisingIdCollectorTimeoutInMillis,
                                      @Nonnull final GetPlaybackResources getPlaybackResources,
                                      @Nonnull final PlaybackUrlsTransformer playbackUrlsTransformer,
                                      @Nonnull final MediaSystemSharedDependencies mediaSystemSharedDependencies,
                                      @Nonnull final PlaybackResourceConfig playbackResourceConfig) {
        // Each required dependency is null-checked here, so a missing one fails at construction
        // with a named NullPointerException rather than deep inside a request.
        mAVODServiceConfig = Preconditions.checkNotNull(avodServiceConfig, "avodServiceConfig");
        mPlaybackSupportEvaluator = Preconditions.checkNotNull(playbackSupportEvaluator, "playbackSupportEvaluator");
        mQoSConfig = Preconditions.checkNotNull(qosConfig, "qosConfig");
        mJoiner = Preconditions.checkNotNull(joiner, "joiner");
        mGetPlaybackResources = Preconditions.checkNotNull(getPlaybackResources, "getPlaybackResources");
        mAdvertisingIdCollector = advertisingIdCollector;
        mAdvertisingIdCollectorTimeoutInMillis = advertisingIdCollectorTimeoutInMillis;
        mShouldAdvertisingIdCollectorUseStaleData = shouldAdvertisingIdCollectorUseStaleData;
        mPlaybackUrlsTransformer = Preconditions.checkNotNull(playbackUrlsTransformer, "playbackUrlsTransformer");
        mMediaSystemSharedDependencies = Preconditions.checkNotNull(mediaSystemSharedDependencies, "mediaSystemSharedDependencies");
        // The config is null-checked as it is first dereferenced. The next three lines can reuse
        // it without a check. Only the four boolean flags are kept, not the config object itself.
        mShouldAppendManufacturerInfo = Preconditions.checkNotNull(playbackResourceConfig, "playbackResourceConfig").shouldAppendManufacturerInfo();
        mShouldAppendModelInfo = playbackResourceConfig.shouldAppendModelInfo();
        mShouldAppendChipsetInfo = playbackResourceConfig.shouldAppendChipsetInfo();
        mShouldAppendOSVersionInfo = playbackResourceConfig.shouldAppendOSVersionInfo();
    }

    /**
     * Adds the two DASH and CENC override keys. The PlayReady path adds them when the caller asks
     * for a DASH override, the Widevine path always adds them, and addRequestOverrides adds them
     * when DASH is forced or enabled by config.
     */
    private void addDashOverrides(final Map<String, String> params) {
        params.put("deviceStreamingTechnologyOverride", "DASH");
        params.put("deviceDrmOverride", "CENC");
    }

    /**
     * Adds the DUAL_KEY scheme only when the evaluator reports multi-key decryption for this
     * renderer and content type. Otherwise the key is absent rather than sent with a default.
     */
    private void addSupportedDrmKeySchemeOverride(@Nonnull final Map<String, String> params, @Nonnull final ContentType contentType, @Nullable final RendererSchemeType rendererSchemeType) {
        if (mPlaybackSupportEvaluator.isMultiKeyDecryptionSupported(rendererSchemeType, contentType)) {
            params.put("supportedDRMKeyScheme", "DUAL_KEY");
        }
    }

    /**
     * Builds the query string that is appended to the PlayReady license POST. It holds the common
     * device parameters plus the requested resource, the second-request flag, optional DASH
     * overrides and the content key ID.
     */
    private String getPlayReadyLicenseUrlParameter(@Nonnull final PlayReadyContentIdentifier contentIdentifier,
                                                   final boolean secondRequest,
                                                   final boolean download,
                                                   @Nonnull final ConsumptionType consumptionType,
                                                   @Nonnull final ContentType contentType,
                                                   final boolean dashOverride,
                                                   @Nonnull final RendererSchemeType rendererSchemeType) {
        final Map<String, String> urlParameters = getCommonParams(contentIdentifier.getTitleId(), download, consumptionType, contentType, rendererSchemeType);
        urlParameters.put("desiredResources", "PlayReadyLicense");
        urlParameters.put("isSecondLicenseRequest", Boolean.toString(secondRequest));
        if (dashOverride) {
            addDashOverrides(urlParameters);
        }

        // The key ID is optional. When the identifier has none, the playReadyKeyId parameter is
        // left out entirely.
        final String keyId = contentIdentifier.getKeyId();
        if (keyId != null) {
            urlParameters.put("playReadyKeyId", keyId);
        }

        // Each pair is written as "&key=value", in the map's iteration order. For example,
        // titleId=T and isSecondLicenseRequest=false give
        // "&titleId=T&isSecondLicenseRequest=false". An empty map would give an empty string.
        final StringBuilder result = new StringBuilder();
        for (final Map.Entry<String, String> paramEntry : urlParameters.entrySet()) {
            result.append(String.format("&%s=%s", paramEntry.getKey(), paramEntry.getValue()));
        }
        return result.toString();
    }

    /**
     * Newer URL path. It delegates the request to mGetPlaybackResources, asking for playback URLs
     * and playback settings together, and turns any failure in the returned wrapper into a
     * ContentException.
     */
    private AudioVideoUrls getPlaybackUrls(@Nonnull final String titleId,
                                           @Nonnull final Optional<String> overrideAudioTrackId,
                                           final boolean download,
                                           @Nonnull final ConsumptionType consumptionType,
                                           @Nonnull final ContentType contentType,
                                           @Nonnull final Optional<String> userWatchSessionId,
                                           @Nonnull final Optional<String> requestKidsDisplayVersion,
                                           @Nonnull final PlaybackEventReporter playbackEventReporter,
                                           final boolean headlessVoiceInteraction,
                                           @Nullable final RendererSchemeType rendererSchemeType,
                                           @Nullable final String playbackToken)
            throws ContentException {
        try {
            // Read on every call, so each request carries the terminator ID current at that
            // moment.
            final String terminatorId = mMediaSystemSharedDependencies.getTerminatorId();
            final PlaybackUrlsInformation playbackUrlsInformation =
                    new PlaybackUrlsInformation(titleId,
                            overrideAudioTrackId,
                            consumptionType,
                            contentType,
                            userWatchSessionId,
                            requestKidsDisplayVersion,
                            playbackEventReporter,
                            headlessVoiceInteraction,
                            mPlaybackSupportEvaluator,
                            rendererSchemeType,
                            playbackToken,
                            terminatorId);

            // Player enums are translated to service enums here: the content type through
            // VideoMaterialTypeUtils, and the consumption type by enum name through forValue, so
            // the two enums must share constant names. download=true asks for CacheResources. No
            // response listener is passed.
            final PlaybackResourcesWrapper playbackResourcesWrapper =
                    mGetPlaybackResources.get(titleId,
                            VideoMaterialTypeUtils.fromPlayersContentType(contentType),
                            com.amazon.atvplaybackdevice.types.ConsumptionType.forValue(consumptionType.name()),
                            download ? ResourceUsage.CacheResources : ResourceUsage.ImmediateConsumption,
                            ImmutableSet.of(Resource.PlaybackUrls, Resource.PlaybackSettings),
                            playbackUrlsInformation,
                            null);

            // There are three outcomes. Resources with URLs succeed. Resources without URLs fail
            // with the per-resource error. No resources at all fails with the wrapper-level error.
            final Optional<PlaybackResources> playbackResourceOptional = playbackResourcesWrapper.getPlaybackResources();
            if (playbackResourceOptional.isPresent()) {
                final PlaybackResources playbackResources = playbackResourceOptional.get();
                final Optional<AudioVideoUrls> audioVideoUrlsOptional = playbackResources.getAudioVideoUrls();
                if (audioVideoUrlsOptional.isPresent()) {
                    return audioVideoUrlsOptional.get();
                } else {
                    // A PlaybackUrls error is reported ahead of a PlaybackSettings error. If both
                    // resources failed, the caller sees only the URL failure.
                    final Map<Resource, PRSException> errorsByResource = playbackResources.getErrorsByResource();
                    if (errorsByResource.containsKey(Resource.PlaybackUrls)) {
                        throw toContentException(consumptionType, errorsByResource.get(Resource.PlaybackUrls), download);
                    } else if (errorsByResource.containsKey(Resource.PlaybackSettings)) {
                        throw toContentException(consumptionType, errorsByResource.get(Resource.PlaybackSettings), download);
                    }
                    // Reached when the URLs are missing but neither resource recorded an error, so
                    // there is no service code to map.
                    throw new ContentException(ContentException.ContentError.SERVICE_ERROR, "Failed to get Content urls", download);
                }
            } else {
                // The wrapper error is mapped only when it carries both an error code and a
                // message. A code without a message falls through to the generic SERVICE_ERROR
                // below.
                if (playbackResourcesWrapper.getError().isPresent() && playbackResourcesWrapper.getError().get().errorCode.isPresent() && playbackResourcesWrapper.getError().get().message.isPresent()) {
                    final PRSException prsException = playbackResourcesWrapper.getError().get();
                    throw toContentException(consumptionType, prsException, download);
                } else {
                    throw new ContentException(ContentException.ContentError.SERVICE_ERROR, "Failed to get Content urls", download);
                }
            }
        } catch (final BoltException e) {
            // Bolt failures may wrap a service-side AVODRemoteException. Unwrapping it keeps the
            // service error code, so it can be mapped through EXPECTED_CONTENT_ERRORS instead of
            // being reported as a plain network error.
            final Throwable cause = e.getComponentCause();
            if (cause instanceof AVODRemoteException) {
                // This uses the three-argument mapping, so the download flag is not carried on
                // this branch, unlike the other throws in this method.
                throw toContentException((AVODRemoteException) cause, consumptionType, mAVODServiceConfig);
            } else {
                // Any other Bolt failure, including a null cause, is treated as a network error.
                throw new ContentException(ContentException.ContentError.NETWORK_ERROR, "Failed to get Content urls");
            }
        }
    }

    /**
     * A client implementation for GetPlaybackResources that calls the service over HTTP directly.
     */
    @Deprecated
    private AudioVideoUrls getUrls(@Nonnull final String titleId,
                                  @Nonnull final Optional<String> overrideAudioTrackId,
                                  final boolean download,
                                  @Nonnull final ConsumptionType requestContentType,
                                  @Nonnull final ContentType contentType,
                                  @Nonnull final Optional<String> requestWatchSessionId,
                                  @Nonnull final Optional<String> requestKidsDisplayVersion,
                                  @Nonnull final PlaybackEventReporter playbackEventReporter,
                                  final boolean headlessVoiceInteraction,
                                  @Nullable final BoltHttpCaller.ResponseListener<JSONObject> callback,
                                  @Nullable final RendererSchemeType rendererSchemeType)
    throws ContentException {
        // Older URL path: it builds a one-off HTTP client, fills in the query parameters by hand
        // and returns the result parsed by PlaybackUrlsParser.
        try {
            // The settings parser is handed to the URL parser, so one response can supply both
            // playback URLs and playback settings.
            final PlaybackSettingsResponseParser playbackSettingsParser = new PlaybackSettingsResponseParser();
            final PlaybackUrlsParser playbackUrlsParser = new PlaybackUrlsParser(playbackEventReporter, playbackSettingsParser);
            // The callback may be null; the public getUrls dispatcher always passes null here.
            final HttpServiceClient httpServiceClient = newAdHocClient(
                    PATH, NAME, playbackUrlsParser, HttpCallerBuilder.HttpRequestType.GET, callback);

            final Map<String, String> urlParameters = getCommonParams(titleId, download, requestContentType, contentType, rendererSchemeType);
            // Asks for both resources in one call; the formatted value is
            // "PlaybackUrls,PlaybackSettings".
            urlParameters.put("desiredResources", String.format("%s,%s", "PlaybackUrls", "PlaybackSettings"));
            // Read from the AVODServiceConfig singleton rather than the injected
            // mAVODServiceConfig.
            urlParameters.put("liveManifestType", AVODServiceConfig.getInstance().getLiveManifestCapabilities());

            addRequestOverrides(urlParameters, contentType, requestContentType, titleId, playbackEventReporter, headlessVoiceInteraction, rendererSchemeType);
            // These optional values are added only when present. An absent audio track, watch
            // session or kids display version leaves its key out of the request rather than
            // sending an empty value.
            if (overrideAudioTrackId.isPresent()) {
                urlParameters.put("audioTrackId", overrideAudioTrackId.get());
            }
            if (requestWatchSessionId.isPresent()) {
                urlParameters.put("userWatchSessionId", requestWatchSessionId.get());
            }
            if (requestKidsDisplayVersion.isPresent()) {
                urlParameters.put("version", requestKidsDisplayVersion.get());
            }

            // Sent on every request made through this path, whatever the caller passes in.
            urlParameters.put("languageFeature", "MLFv2");
            addSupportedDrmKeySchemeOverride(urlParameters, contentType, rendererSchemeType);

            // The parser decides the result type, so this cast depends on PlaybackUrlsParser
            // producing AudioVideoUrls.
            return (AudioVideoUrls) httpServiceClient.execute(urlParameters);
        } catch (final AVODRemoteException e) {
            // A service error thrown directly keeps the download flag, through the four-argument
            // mapping.
            throw toContentException(e, requestContentType, mAVODServiceConfig, download);
        } catch (final RequestBuildException e) {
            // A request that cannot be built is reported as a network error, with no service code
            // attached.
            throw new ContentException(ContentException.ContentError.NETWORK_ERROR,
                                       "Failed to get Content urls");
        } catch (BoltException e) {
            // Same unwrapping as in getPlaybackUrls, except that here the download flag is kept
            // when the cause is a service error.
            final Throwable cause = e.getComponentCause();
            if (cause instanceof AVODRemoteException) {
                throw toContentException((AVODRemoteException) cause, requestContentType, mAVODServiceConfig, download);
            } else {
                throw new ContentException(ContentException.ContentError.NETWORK_ERROR,
                        "Failed to get Content urls");
            }
        }
    }

    /**
     * Builds the query string for the Widevine license POST. DASH overrides are always added here,
     * whereas the PlayReady builder adds them only on request. The bitrate adaptations are always
     * sent as well.
     */
    private String getWidevineLicenseUrlParameter(@Nonnull final String titleId,
                                                  final boolean secondRequest,
                                                  final boolean download,
                                                  @Nonnull final ConsumptionType consumptionType,
                                                  @Nonnull final ContentType contentType,
                                                  @Nonnull final RendererSchemeType rendererSchemeType) {
        final Map<String, String> urlParameters = getCommonParams(titleId, download, consumptionType, contentType, rendererSchemeType);
        urlParameters.put("desiredResources", "Widevine2License");
        urlParameters.put("isSecondLicenseRequest", Boolean.toString(secondRequest));
        addDashOverrides(urlParameters);
        // The key is added even when the evaluator returns no adaptations; an empty list joins to
        // an empty value.
        urlParameters.put("deviceBitrateAdaptationsOverride", mJoiner.join(mPlaybackSupportEvaluator.getDeviceBitrateAdaptationsOverride(rendererSchemeType)));
        addSupportedDrmKeySchemeOverride(urlParameters, contentType, rendererSchemeType);

        final StringBuilder result = new StringBuilder();
        for (final Map.Entry<String, String> paramEntry : urlParameters.entrySet()) {
            result.append(String.format("&%s=%s", paramEntry.getKey(), paramEntry.getValue()));
        }

        return result.toString();
    }

    /**
     * Creates a fresh client for each request, with no retries, so a failed license or URL call
     * surfaces at once to the caller's catch blocks. The response listener may be null.
     */
    private HttpServiceClient newAdHocClient(final String path, final String name, final ATVServiceResponseParser responseParser, final HttpCallerBuilder.HttpRequestType requestType, final BoltHttpCaller.ResponseListener<JSONObject> callback) {
        return HttpServiceClientBuilder.newBuilder()
                .withName(name)
                .withResponseParser(responseParser)
                .withAggressivePolicy()
                .withNoRetryClient()
                .withRequestBuilder(path, requestType)
                .withHttpResponseListener(callback)
                .build();
    }

    /**
     * Mapping the AIV-side errors to ContentException based on the {@link ConsumptionType}.
     *
     * @return a ContentException that indicates the expected ContentError as cause.
     */
    @VisibleForTesting
    static ContentException toContentException(
            final AVODRemoteException remoteException,
            final ConsumptionType requestContentType,
            final AVODServiceConfig config) {
        // Looks up the service error code. A mapped code yields its streaming or download
        // ContentError. For example, "PRS.NoRights.NotOwned" with Streaming gives
        // STREAMING_NOT_OWNED, and with Download gives DOWNLOAD_NOT_OWNED. An unmapped code gives
        // SERVICE_ERROR. The error code and the remote URL are attached in both cases.
        final String errorCode = remoteException.getErrorCode();
        final ErrorCodeWrapper errorCodeWrapper = EXPECTED_CONTENT_ERRORS.get(errorCode);
        if (errorCodeWrapper != null) {
            return new ContentException(errorCodeWrapper.getContentError(requestContentType),
                                        errorCode,
                                        remoteException,
                                        remoteException.getUrl());
        } else {
            return new ContentException(ContentException.ContentError.SERVICE_ERROR,
                                        errorCode,
                                        remoteException,
                                        remoteException.getUrl());
        }
    }

    /**
     * Mapping the AIV-side errors to ContentException based on the {@link ConsumptionType}.
     *
     * @return a ContentException that indicates the expected ContentError as cause.
     */
    @VisibleForTesting
    @Nonnull
    static ContentException toContentException(
            @Nonnull final AVODRemoteException remoteException,
            @Nonnull final ConsumptionType requestContentType,
            @Nonnull final AVODServiceConfig config,
            final boolean cacheResources) {
        // Same mapping as the three-argument form, but it also records whether the request was for
        // cached resources. The older URL path uses this form for both its direct and its
        // unwrapped service errors.
        final String errorCode = remoteException.getErrorCode();
        final ErrorCodeWrapper errorCodeWrapper = EXPECTED_CONTENT_ERRORS.get(errorCode);
        if (errorCodeWrapper != null) {
            return new ContentException(errorCodeWrapper.getContentError(requestContentType),
                                        errorCode,
                                        remoteException,
                                        remoteException.getUrl(),
                                        cacheResources);
        } else {
            return new ContentException(ContentException.ContentError.SERVICE_ERROR,
                                        errorCode,
                                        remoteException,
                                        remoteException.getUrl(),
                                        cacheResources);
        }
    }

    /**
     * Mapping the PRS-side errors to ContentException based on the {@link ConsumptionType}.
     *
     * @return a ContentException that indicates the expected ContentError as cause.
     */
    private ContentException toContentException(
            @Nonnull final ConsumptionType requestContentType,
            @Nonnull final PRSException prsException) {
        // The error code alone decides the mapping. The message falls back to the code, so a
        // PRSException with code "PRS.Dependency" and no message gives TEMPORARILY_UNAVAILABLE
        // with "PRS.Dependency" as its message.
        if (prsException.errorCode.isPresent()) {
            final String errorCode = prsException.errorCode.get();
            final String errorMessage = prsException.message.or(errorCode);
            final ErrorCodeWrapper errorCodeWrapper = EXPECTED_CONTENT_ERRORS.get(errorCode);
            if (errorCodeWrapper != null) {
                return new ContentException(errorCodeWrapper.getContentError(requestContentType), errorMessage);
            }
        }

        // Reached when there is no error code or the code is unmapped. The exception then carries
        // neither a message nor the service code.
        return new ContentException(ContentException.ContentError.SERVICE_ERROR);
    }

    /**
     * Mapping the PRS-side errors to ContentException based on the {@link ConsumptionType}.
     *
     * @return a ContentException that indicates the expected ContentError as cause.
     */
    private ContentException toContentException(
            @Nonnull final ConsumptionType requestContentType,
            @Nonnull final PRSException prsException,
            final boolean cacheResources) {
        // Same as the two-argument form, but the cache-resources flag is passed into both
        // exceptions it can return. getPlaybackUrls uses this form.
        if (prsException.errorCode.isPresent()) {
            final String errorCode = prsException.errorCode.get();
            final String errorMessage = prsException.message.or(errorCode);
            final ErrorCodeWrapper errorCodeWrapper = EXPECTED_CONTENT_ERRORS.get(errorCode);
            if (errorCodeWrapper != null) {
                return new ContentException(errorCodeWrapper.getContentError(requestContentType), errorMessage, cacheResources);
            }
        }

        return new ContentException(ContentException.ContentError.SERVICE_ERROR, cacheResources);
    }

    /**
     * Mapping the AIV-side errors to a DrmLicensingException based on the {@link ConsumptionType}.
     *
     * @param remoteException Exception that caused the failure.
     * @return a DrmLicensingException that indicates the expected failure as cause.
     */
    @VisibleForTesting
    static DrmLicensingException toDrmLicensingException(
            final AVODRemoteException remoteException,
            final ConsumptionType requestContentType,
            final AVODServiceConfig config,
            final DrmScheme drmScheme) {
        // License counterpart of the content mapping, choosing a LicenseError instead. For
        // example, "PRS.NoRights.DownloadLimitExceeded" gives the generic service-call failure for
        // Streaming but the download-rights error for Download. Unmapped codes give the generic
        // service-call failure, and the DRM scheme is recorded in both cases.
        final String errorCode = remoteException.getErrorCode();
        final ErrorCodeWrapper errorCodeWrapper = EXPECTED_CONTENT_ERRORS.get(errorCode);
        if (errorCodeWrapper != null) {
            return new DrmLicensingException(errorCodeWrapper.getLicenseError(requestContentType),
                                             errorCode,
                                             remoteException,
                                             drmScheme,
                                             remoteException.getUrl());
        } else {
            return new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_FAILURE,
                                             errorCode,
                                             remoteException,
                                             drmScheme,
                                             remoteException.getUrl());
        }
    }

    /**
     * Decides whether a URL request asks for DASH. DASH is requested when the caller forces it or
     * config enables it for this content and consumption type, but a config-only request for
     * non-live content with no bitrate adaptations is rejected instead.
     */
    @VisibleForTesting
    void addRequestOverrides(@Nonnull final Map<String, String> urlParameters,
                             @Nonnull final ContentType contentType,
                             @Nonnull final ConsumptionType requestContentType,
                             @Nonnull final String titleId,
                             @Nonnull final PlaybackEventReporter playbackEventReporter,
                             final boolean dashOverride,
                             @Nullable final RendererSchemeType rendererSchemeType) {
        if (dashOverride || mAVODServiceConfig.isDashOverrideEnabled(contentType, requestContentType)) {
            final List<String> bitrates = mPlaybackSupportEvaluator.getDeviceBitrateAdaptationsOverride(rendererSchemeType);
            // Example: config enables DASH, the content is not live and the evaluator returns no
            // bitrates. Nothing is added, and a BadStreamingOverrides error is logged and
            // reported. If dashOverride were true, the same empty list would still add the DASH
            // keys.
            if (!dashOverride && !ContentType.isLive(contentType) && bitrates.isEmpty()) {
                final String gitHash = String.format("ConfigVersion: %s.", mQoSConfig.getReportingConfigVersion());
                DLog.logf("Looks like we have some bad server configs - %s",
                          "Requesting DASH without specifying a bitrate adaptation.");

                // The reporter is null-checked even though the parameter is marked @Nonnull, so a
                // null reporter skips the report instead of throwing.
                if (playbackEventReporter != null) {
                    playbackEventReporter.reportError("BadStreamingOverrides",
                                                      "Requesting DASH without specifying a bitrate adaptation.",
                                                      gitHash,
                                                      titleId,
                                                      false);
                }
            } else {
                // The DASH keys are always added on this branch. The bitrate key is added only
                // when at least one adaptation exists, since live content may reach here with an
                // empty list.
                addDashOverrides(urlParameters);
                if (!bitrates.isEmpty()) {
                    urlParameters.put("deviceBitrateAdaptationsOverride", mJoiner.join(bitrates));
                }
            }
        }
    }

    /**
     * Builds the parameters shared by the hand-built requests: resource usage, consumption type,
     * title, advertising state, video quality, frame rate, HDR formats, material type, codecs and,
     * if configured, device build details. Callers then add their own entries to the returned map.
     */
    @VisibleForTesting
    Map<String, String> getCommonParams(@Nonnull final String titleId,
                                        final boolean download,
                                        @Nonnull final ConsumptionType consumptionType,
                                        @Nonnull final ContentType contentType,
                                        @Nullable final RendererSchemeType rendererSchemeType) {
        final UrlParamsMap urlParamsMap = new UrlParamsMap();
        // download=true sends "CacheResources", and false sends "ImmediateConsumption".
        urlParamsMap.put("resourceUsage",
                         download ? "CacheResources"
                                 : "ImmediateConsumption");

        // Any consumption type other than Streaming is sent as "Download".
        urlParamsMap.put("consumptionType",
                         consumptionType == ConsumptionType.Streaming ? "Streaming"
                                 : "Download");
        urlParamsMap.put("titleId", titleId);

        // Null-guard since there is code path that does not initialize an AdvertisingIdCollector instance
        if (mAdvertisingIdCollector != null) {
            // Blocks for up to the configured timeout, and may use stale data if configured. The
            // collector is asked once per request.
            final AdvertisingIdCollector.AdvertisingInfo advertisingInfo = mAdvertisingIdCollector.get(
                    mAdvertisingIdCollectorTimeoutInMillis,
                    mShouldAdvertisingIdCollectorUseStaleData);
            // A missing ad ID is sent as an empty string rather than being left out, so
            // advertisingID is always present whenever a collector exists.
            urlParamsMap.put("advertisingID", Strings.nullToEmpty(advertisingInfo.getAdId()));
            urlParamsMap.put("optOutAdTracking", String.valueOf(advertisingInfo.isOptOut()));
        }

        // Each tier the device supports puts the same key again, in the order SD, HD, UHD. On a
        // device reporting both HD and UHD, the UHD put is the last one made. A device reporting
        // neither has only the SD put.
        urlParamsMap.put("deviceVideoQualityOverride", PlaybackResourceServiceConstants.VideoQuality.SD.toString());
        if (mPlaybackSupportEvaluator.isHdSupported(rendererSchemeType)) {
            urlParamsMap.put("deviceVideoQualityOverride", PlaybackResourceServiceConstants.VideoQuality.HD.toString());
        }

        if (mPlaybackSupportEvaluator.isUhdSupported(rendererSchemeType)) {
            urlParamsMap.put("deviceVideoQualityOverride", PlaybackResourceServiceConstants.VideoQuality.UHD.toString());
        }

        // High frame rate is requested only when config enables it and the device reports UHD, HDR
        // or HD. getCuepointPlaylist repeats the same condition.
        if (mAVODServiceConfig.isVideoFrameRateOverrideEnabled()
                && (mPlaybackSupportEvaluator.isUhdSupported(rendererSchemeType)
                        || mPlaybackSupportEvaluator.isHdrSupported(rendererSchemeType)
                        || mPlaybackSupportEvaluator.isHdSupported(rendererSchemeType))) {
            urlParamsMap.put("deviceFrameRateOverride",
                    PlaybackResourceServiceConstants.VideoFrameRate.High.toString());
        }

        final ImmutableList<PlaybackResourceServiceConstants.HdrFormat> supportedHdrFormats;
        // Without HDR support, the single format None is sent, so the parameter is never empty on
        // that branch. For example, it joins to the string form of None.
        if (mPlaybackSupportEvaluator.isHdrSupported(rendererSchemeType)) {
            supportedHdrFormats = mPlaybackSupportEvaluator.getSupportedHdrFormats(rendererSchemeType);
        } else {
            supportedHdrFormats = ImmutableList.of(PlaybackResourceServiceConstants.HdrFormat.None);
        }
        DLog.devf("HdrMode: supported hdr modes %s", mJoiner.join(supportedHdrFormats));
        urlParamsMap.put("deviceHdrFormatsOverride",
                         mJoiner.join(supportedHdrFormats));

        // Uses the content type's toString form, unlike getPlaybackUrls, which converts it through
        // VideoMaterialTypeUtils.
        urlParamsMap.put("videoMaterialType", contentType.toString());

        // Codec list from the evaluator for this renderer, joined with commas.
        urlParamsMap.put("deviceVideoCodecOverride",
                         mJoiner.join(mPlaybackSupportEvaluator.getDeviceVideoCodecOverride(rendererSchemeType)));

        // Append various device information depending on config settings.
        if (mShouldAppendManufacturerInfo) {
            // These values come straight from android.os.Build. The chipset is taken from
            // Build.BOARD, and the full build fingerprint, not just a version number, is sent as
            // operatingSystemVersion.
            urlParamsMap.put("manufacturer", Build.MANUFACTURER);
        }
        if (mShouldAppendModelInfo) {
            urlParamsMap.put("deviceModel", Build.MODEL);
        }
        if (mShouldAppendChipsetInfo) {
            urlParamsMap.put("deviceChipset", Build.BOARD);
        }
        if (mShouldAppendOSVersionInfo) {
            urlParamsMap.put("operatingSystemVersion", Build.FINGERPRINT);
        }

        // The returned map is mutated by every caller through put, which adds desiredResources and
        // other request-specific keys.
        return urlParamsMap.getParamsMap();
    }

    /**
     * Fetches only the cuepoint playlist, always as immediate streaming, with the material type
     * chosen by isTrailer. Returns the playlist, or an absent Optional when the service reports
     * none and records no error for it.
     */
    public Optional<CuepointPlaylist> getCuepointPlaylist(final String titleId,
                                                          final boolean isTrailer,
                                                          @Nullable final BoltHttpCaller.ResponseListener<PlaybackResourcesWrapper> responseListener,
                                                          @Nullable final RendererSchemeType rendererSchemeType)
            throws MediaException {
        // With the ad master switch on, the injected cuepoint from AdsConfig is returned and no
        // service call is made.
        if (AdsConfig.getInstance().getAdMasterEnabled()) {
            return Optional.of(AdsConfig.getInstance().getAdMasterInjectedCuepoint());
        }

        try {
            // Computed here with the same condition as getCommonParams, because this request is
            // built from AdvertisingIdInformation rather than from the common parameter map.
            final boolean frameRateOverride = mAVODServiceConfig.isVideoFrameRateOverrideEnabled()
                    && (mPlaybackSupportEvaluator.isUhdSupported(rendererSchemeType)
                            || mPlaybackSupportEvaluator.isHdrSupported(rendererSchemeType)
                            || mPlaybackSupportEvaluator.isHdSupported(rendererSchemeType));
            // The collector may be null here; what happens then is left to
            // AdvertisingIdInformation.
            final AdvertisingIdInformation advertisingIdInformation = new AdvertisingIdInformation(mAdvertisingIdCollector,
                    mShouldAdvertisingIdCollectorUseStaleData,
                    mAdvertisingIdCollectorTimeoutInMillis,
                    frameRateOverride);

            // Trailers are requested as VideoMaterialType.Trailer and everything else as Feature.
            // The response listener, if given, is passed through to the fetch.
            final PlaybackResourcesWrapper playbackResourcesWrapper =
                    mGetPlaybackResources.get(titleId,
                            isTrailer ? VideoMaterialType.Trailer : VideoMaterialType.Feature,
                            com.amazon.atvplaybackdevice.types.ConsumptionType.Streaming,
                            ResourceUsage.ImmediateConsumption,
                            ImmutableSet.of(Resource.CuepointPlaylist),
                            advertisingIdInformation,
                            responseListener);

            final Optional<PlaybackResources> playbackResourceOptional = playbackResourcesWrapper.getPlaybackResources();
            // Unlike getPlaybackUrls, any wrapper error is mapped here, even when it lacks a code
            // or message; in that case the mapping yields SERVICE_ERROR.
            if (!playbackResourceOptional.isPresent()) {
                if (playbackResourcesWrapper.getError().isPresent()) {
                    final PRSException prsException = playbackResourcesWrapper.getError().get();
                    // This uses the two-argument mapping with Streaming, so no cache-resources
                    // flag is set.
                    throw toContentException(ConsumptionType.Streaming, prsException);
                }
                throw new ContentException(ContentException.ContentError.SERVICE_ERROR, "Failed to get CuepointPlaylist");
            } else {
                final Optional<CuepointPlaylist> cuepointPlaylistOptional = playbackResourceOptional.get().getCuepointPlaylist();
                if (cuepointPlaylistOptional.isPresent()) {
                    return cuepointPlaylistOptional;
                } else {
                    final Map<Resource, PRSException> errorsByResource = playbackResourceOptional.get().getErrorsByResource();
                    if (errorsByResource.containsKey(Resource.CuepointPlaylist)) {
                        throw toContentException(ConsumptionType.Streaming, errorsByResource.get(Resource.CuepointPlaylist));
                    } else {
                        // A missing playlist with no recorded error is not a failure; the absent
                        // Optional is returned to the caller.
                        return cuepointPlaylistOptional;
                    }
                }
            }
        } catch (final BoltException e) {
            final Throwable cause = e.getComponentCause();
            if (cause instanceof AVODRemoteException) {
                // Service errors wrapped in Bolt failures are mapped as streaming errors; any
                // other cause becomes a network error.
                throw toContentException((AVODRemoteException) cause, ConsumptionType.Streaming, mAVODServiceConfig);
            } else {
                throw new ContentException(ContentException.ContentError.NETWORK_ERROR, "Failed to get cuepoint playlist");
            }
        }
    }


    /**
     * POSTs a PlayReady challenge and returns the license response as JSON. The DASH overrides are
     * added only when dashOverride is true, and all failures are converted to
     * DrmLicensingException tagged with the PlayReady scheme.
     */
    public JSONObject getPlayReadyLicense(@Nonnull final PlayReadyContentIdentifier contentIdentifier,
                                          @Nonnull final String base64EncodedChallenge,
                                          final boolean secondRequest,
                                          @Nonnull final Optional<String> customerIDOverride,
                                          final boolean download,
                                          @Nonnull final ConsumptionType consumptionType,
                                          @Nonnull final ContentType contentType,
                                          final boolean dashOverride,
                                          @Nullable final BoltHttpCaller.ResponseListener<JSONObject> callback,
                                          @Nonnull final RendererSchemeType rendererSchemeType,
                                          @Nullable final String playbackToken)
            throws DrmLicensingException {

        // Everything except the flags, callback and playback token must be non-null. The renderer
        // scheme is required here because it feeds the capability queries in getCommonParams.
        Preconditions.checkNotNull(contentIdentifier, "contentIdentifier");
        Preconditions.checkNotNull(base64EncodedChallenge, "base64EncodedChallenge");
        Preconditions.checkNotNull(customerIDOverride, "customerIDOverride");
        Preconditions.checkNotNull(consumptionType, "consumptionType");
        Preconditions.checkNotNull(contentType, "contentType cannnot be null");
        Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType cannot be null");

        final HttpServiceClient httpServiceClient = newAdHocClient(
                PATH, NAME, new PlayReadyLicenseParser(), HttpCallerBuilder.HttpRequestType.POST, callback);

        // Device and title parameters travel as extra query arguments, while the challenge and the
        // token go in the request parameters built below.
        String urlParameters =
                getPlayReadyLicenseUrlParameter(
                        contentIdentifier, secondRequest, download,
                        consumptionType, contentType, dashOverride, rendererSchemeType);

        // HashMap accepts a null value, so a null playbackToken is stored as a null entry rather
        // than being dropped or rejected.
        final Map<String, String> requestParameters = new HashMap<>();
        requestParameters.put(
                "playReadyChallenge",
                base64EncodedChallenge);
        requestParameters.put("playbackToken", playbackToken);

        // An absent customer ID override is passed to the builder as null.
        final HttpServiceClientRequest request = HttpServiceClientRequestBuilder.newBuilder()
                .withRequestParameters(requestParameters)
                .withAdditionalQueryArgs(urlParameters)
                .withCustomerIdOverride(customerIDOverride.isPresent() ? customerIDOverride.get() : null)
                .withTerminatorId(mMediaSystemSharedDependencies.getTerminatorId())
                .build();

        try {
            return (JSONObject) httpServiceClient.execute(request);
        } catch (final AVODRemoteException e) {
            // Direct service errors and Bolt-wrapped service errors both map through
            // EXPECTED_CONTENT_ERRORS, using the license variant for this consumption type.
            throw toDrmLicensingException(e, consumptionType, mAVODServiceConfig, DrmScheme.PLAYREADY);
        } catch (final RequestBuildException e) {
            // Request-build failures and non-service Bolt failures both become a network license
            // error that keeps the original exception as its cause.
            throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_NETWORK_ERROR, e);
        } catch (BoltException e) {
            final Throwable cause = e.getComponentCause();
            if (cause instanceof AVODRemoteException) {
                throw toDrmLicensingException((AVODRemoteException) cause, consumptionType, mAVODServiceConfig, DrmScheme.PLAYREADY);
            } else {
                throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_NETWORK_ERROR, e);
            }
        }
    }

    /**
     * A client implementation for GetPlaybackResources.
     */
    public AudioVideoUrls getUrls(@Nonnull final String titleId,
                                  @Nonnull final Optional<String> overrideAudioTrackId,
                                  final boolean download,
                                  @Nonnull final ConsumptionType requestContentType,
                                  @Nonnull final ContentType contentType,
                                  @Nonnull final Optional<String> requestWatchSessionId,
                                  @Nonnull final Optional<String> requestKidsDisplayVersion,
                                  @Nonnull final PlaybackEventReporter playbackEventReporter,
                                  final boolean headlessVoiceInteraction,
                                  @Nullable final RendererSchemeType rendererSchemeType)
    throws ContentException {
        // Same as the eleven-argument overload with no playback token. The trailing null matches
        // the String token parameter, so overload resolution picks the public method, not the
        // private older one.
        return getUrls(titleId,
                overrideAudioTrackId,
                download,
                requestContentType,
                contentType,
                requestWatchSessionId,
                requestKidsDisplayVersion,
                playbackEventReporter,
                headlessVoiceInteraction,
                rendererSchemeType,
                null);
    }

    /**
     * Checks the required arguments, then picks the URL-fetching path from config. Both paths
     * return AudioVideoUrls or throw ContentException.
     */
    public AudioVideoUrls getUrls(@Nonnull final String titleId,
                                  @Nonnull final Optional<String> overrideAudioTrackId,
                                  final boolean download,
                                  @Nonnull final ConsumptionType requestContentType,
                                  @Nonnull final ContentType contentType,
                                  @Nonnull final Optional<String> requestWatchSessionId,
                                  @Nonnull final Optional<String> requestKidsDisplayVersion,
                                  @Nonnull final PlaybackEventReporter playbackEventReporter,
                                  final boolean headlessVoiceInteraction,
                                  @Nullable final RendererSchemeType rendererSchemeType,
                                  @Nullable final String playbackToken)
            throws ContentException {
        // Only these five are checked here. The kids display version and the event reporter are
        // passed on unchecked.
        Preconditions.checkNotNull(titleId, "titleId cannot be null");
        Preconditions.checkNotNull(overrideAudioTrackId, "audioTrackId");
        Preconditions.checkNotNull(requestContentType, "consumptionType");
        Preconditions.checkNotNull(contentType, "contentType cannot be null");
        Preconditions.checkNotNull(requestWatchSessionId, "userWatchSessionId");

        // When the flag is on, the request goes through mGetPlaybackResources and carries the
        // playback token.
        if (mAVODServiceConfig.isPlaybackUrlsFromGetPlaybackResourcesClient()) {
            return getPlaybackUrls(titleId, overrideAudioTrackId, download, requestContentType,
                    contentType, requestWatchSessionId, requestKidsDisplayVersion,
                    playbackEventReporter, headlessVoiceInteraction,
                    rendererSchemeType, playbackToken);
        } else {
            // The null in the callback position and the RendererSchemeType last select the private
            // older overload. That path is called with no response listener and receives no
            // playback token.
            return getUrls(titleId, overrideAudioTrackId, download, requestContentType,
                    contentType, requestWatchSessionId, requestKidsDisplayVersion,
                    playbackEventReporter, headlessVoiceInteraction, null,
                    rendererSchemeType);
        }
    }

    /**
     * Gets a Widevine license from GetPlaybackResources.
     *
     * @param titleId the Title ID
     * @param base64EncodedChallenge the DRM challenge request
     * @param secondRequest whether this is a second license request.
     * @param customerIDOverride the customer ID, if any, to use for this specific request.
     * @param download whether the resources are requested for caching rather than immediate consumption.
     *
     * @return the license response as a JSONObject
     * @throws DrmLicensingException thrown if an error occurs obtaining the license.
     */
    public JSONObject getWidevineLicense(@Nonnull final String titleId,
                                         @Nonnull final String base64EncodedChallenge,
                                         final boolean secondRequest,
                                         @Nonnull final Optional<String> customerIDOverride,
                                         final boolean download,
                                         @Nonnull final ConsumptionType consumptionType,
                                         @Nonnull final ContentType contentType,
                                         final BoltHttpCaller.ResponseListener<JSONObject> callback,
                                         @Nonnull final RendererSchemeType rendererSchemeType,
                                         @Nullable final String playbackToken)
            throws DrmLicensingException {
        Preconditions.checkNotNull(titleId, "titleId");
        Preconditions.checkNotNull(base64EncodedChallenge, "base64EncodedChallenge");
        Preconditions.checkNotNull(customerIDOverride, "customerIDOverride");
        Preconditions.checkNotNull(consumptionType, "consumptionType");
        Preconditions.checkNotNull(contentType, "contentType");

        // Same endpoint as PlayReady, but with a Widevine response parser and the Widevine
        // challenge key.
        final HttpServiceClient httpServiceClient = newAdHocClient(
                PATH, NAME, new WidevineLicenseParser(), HttpCallerBuilder.HttpRequestType.POST, callback);

        // The query string always includes the DASH overrides and the bitrate adaptations,
        // whatever the content type.
        final String urlParameters =
                getWidevineLicenseUrlParameter(
                        titleId, secondRequest, download, consumptionType, contentType, rendererSchemeType);

        // As with PlayReady, a null playbackToken is stored as a null entry in the request
        // parameters.
        final Map<String, String> requestParameters = new HashMap<>();
        requestParameters.put("widevine2Challenge", base64EncodedChallenge);
        requestParameters.put("playbackToken", playbackToken);

        final HttpServiceClientRequest request = HttpServiceClientRequestBuilder.newBuilder()
                .withRequestParameters(requestParameters)
                .withAdditionalQueryArgs(urlParameters)
                .withTerminatorId(mMediaSystemSharedDependencies.getTerminatorId())
                .withCustomerIdOverride(customerIDOverride.isPresent() ? customerIDOverride.get() : null)
                .build();

        try {
            return (JSONObject) httpServiceClient.execute(request);
        } catch (final AVODRemoteException e) {
            // Failures map in the same way as in getPlayReadyLicense, except that they are tagged
            // with the Widevine DRM scheme.
            throw toDrmLicensingException(e, consumptionType, mAVODServiceConfig, DrmScheme.WIDEVINE);
        } catch (final RequestBuildException e) {
            // Request-build failures are reported as a network license error, with the original
            // exception kept as the cause.
            throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_NETWORK_ERROR, e);
        } catch (BoltException e) {
            final Throwable cause = e.getComponentCause();
            // A Bolt failure whose cause is a service error is mapped by error code; any other
            // cause becomes a network license error.
            if (cause instanceof AVODRemoteException) {
                throw toDrmLicensingException((AVODRemoteException) cause, consumptionType, mAVODServiceConfig, DrmScheme.WIDEVINE);
            } else {
                throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_NETWORK_ERROR, e);
            }
        }
    }

    /**
     * Wrapper class to map the errors coming out of the service to content or license exception
     */
    public static class ErrorCodeWrapper {
        /**
         * The four fields are split two ways: content versus license, and streaming versus
         * download. This lets one service code map differently for each kind of request.
         */
        private final ContentException.ContentError mStreamingContentError;
        private final ContentException.ContentError mDownloadContentError;
        private final LicenseError mStreamingLicenseError;
        private final LicenseError mDownloadLicenseError;

        /**
         * Used where streaming and download requests need different errors for the same service
         * code. For example, "PRS.NoRights.NotOwned" maps to STREAMING_NOT_OWNED or
         * DOWNLOAD_NOT_OWNED.
         */
        ErrorCodeWrapper(final ContentException.ContentError streamingContentError,
                         final ContentException.ContentError downloadContentError,
                         final LicenseError streamingLicenseError,
                         final LicenseError downloadLicenseError) {
            mStreamingContentError = streamingContentError;
            mDownloadContentError = downloadContentError;
            mStreamingLicenseError = streamingLicenseError;
            mDownloadLicenseError = downloadLicenseError;
        }

        /**
         * Uses the same content error and the same license error for both consumption types.
         */
        ErrorCodeWrapper(final ContentException.ContentError contentError,
                         final LicenseError licenseError) {
            this(contentError, contentError, licenseError, licenseError);
        }

        /**
         * Only ConsumptionType.Streaming selects the streaming error. Every other value, including
         * null, gets the download error.
         */
        public ContentException.ContentError getContentError(final ConsumptionType consumptionType) {
            return consumptionType == ConsumptionType.Streaming ? mStreamingContentError : mDownloadContentError;
        }

        /**
         * Same selection as getContentError, applied to license errors; anything other than
         * Streaming gets the download variant.
         */
        LicenseError getLicenseError(final ConsumptionType consumptionType) {
            return consumptionType == ConsumptionType.Streaming ? mStreamingLicenseError : mDownloadLicenseError;
        }
    }
}
