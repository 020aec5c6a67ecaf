/*
 * Builds an ad plan for a title from a Base64-encoded cuepoint playlist and hands it to a plan
 * created by AdManagerBasedFactory. newAdPlan takes the playlist either from the supplied playback
 * resources or from the playback-resources service, then decodes it into a VMAP string.
 * processVmap builds HTTP parameters from AdsConfig, picks an ad HTTP client and parses the string
 * into an AdManifest. All stopwatches read the one injected Ticker, and their readings feed timer
 * metrics for the network, parsing and whole-execution steps. A missing manifest yields an empty
 * plan plus a retriable error event. Parse, encoding and bad-argument failures are wrapped in
 * AdException, posted as a retriable error and rethrown.
 */
package com.amazon.avod.media.ads.internal;

import android.util.Base64;

import com.amazon.atv.cuepoint.CuepointPlaylist;
import com.amazon.atv.cuepoint.CuepointPlaylistMetadata;
import com.amazon.avod.ads.api.AdManifest;
import com.amazon.avod.ads.api.AdParsingException;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.http.BoltHttpAdClient;
import com.amazon.avod.ads.http.DefaultAdHttpClient;
import com.amazon.avod.ads.http.HttpParameters;
import com.amazon.avod.ads.parser.VastVmapParser;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.ads.internal.config.AdQualityConfig;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.FirstMatchVideoPresentationFactory;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.service.GetPlaybackResourcesServiceClient;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.event.playback.AdVastManifestDownloadedEvent;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.perf.SimpleTimerMetric;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.service.BoltHttpCaller;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Ticker;
import com.google.common.collect.ImmutableList;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

/***
 * <p>
 * An {@link AdPlanFactory} that is backed by the AdManager
 * </p>
 */
public class AdManagerBasedAdPlanFactory implements AdPlanFactory {
    /**
     * Operation names for the timer metrics: the network and parsing names are reported from
     * processVmap, and the execution name from newAdPlan.
     */
    private static final String GETADS_PARSING = "GetAds-Parsing";
    private static final String GETADS_NETWORK = "GetAds-NetworkRequest";
    private static final String GETADS_EXECUTION_METRIC_NAME = "GetAds-Execution";

    /**
     * Closing fragment of an Ad element. When the empty-manifest optimization is on, a payload
     * that lacks this text is treated as having no ads, and the parser is skipped.
     */
    private static final String VAST_VMAP_AD_XML_TAG = "/Ad>";

    private final AdManagerBasedFactory  mAdManagerBasedFactory;
    private final AdsConfig              mAdsConfig;
    private final HttpParameters.Builder mHttpParamsBuilder;
    private final GetPlaybackResourcesServiceClient mGetPlaybackResourcesServiceClient;
    /**
     * Time source for every stopwatch in this class; the package-private constructor lets a test
     * supply a controllable ticker.
     */
    private final Ticker                 mTicker;
    /**
     * Used only when DefaultAdHttpClient is chosen in processVmap; the BoltHttpAdClient path is
     * not given it.
     */
    private final PersistentAndroidCookieStore mCookieStore;
    @Nonnull private final QOSCommunicationService mQOSCommunicationService;

    /**
     * Takes every collaborator directly and null-checks each one, so a missing dependency fails at
     * construction rather than partway through newAdPlan.
     */
    @VisibleForTesting
    AdManagerBasedAdPlanFactory(@Nonnull final AdManagerBasedFactory adManagerBasedHelper,
                                @Nonnull final AdsConfig adsConfig,
                                @Nonnull final HttpParameters.Builder httpParamsBuilder,
                                @Nonnull final GetPlaybackResourcesServiceClient serviceClient,
                                @Nonnull final PersistentAndroidCookieStore cookieStore,
                                @Nonnull final Ticker serviceTicker,
                                @Nonnull final QOSCommunicationService qosCommunicationService) {
        mAdManagerBasedFactory = Preconditions.checkNotNull(adManagerBasedHelper, "factory");
        mAdsConfig = Preconditions.checkNotNull(adsConfig, "adsConfig");
        mHttpParamsBuilder = Preconditions.checkNotNull(httpParamsBuilder, "httpParamsBuilder");
        mGetPlaybackResourcesServiceClient = Preconditions.checkNotNull(serviceClient, "serviceClient");
        mCookieStore = Preconditions.checkNotNull(cookieStore, "cookieStore");
        mTicker = Preconditions.checkNotNull(serviceTicker, "ticker");
        mQOSCommunicationService = Preconditions.checkNotNull(qosCommunicationService, "qosCommunicationService");
    }

    /**
     * Wires the injected services into a new AdManagerBasedFactory and
     * GetPlaybackResourcesServiceClient, and adds the AdsConfig singleton, a fresh
     * HttpParameters.Builder, a new cookie store and the Android ticker.
     */
    @Inject
    public AdManagerBasedAdPlanFactory(@Nonnull final MediaSystemSharedContext sharedContext,
                                       @Nonnull final FirstMatchVideoPresentationFactory videoPresentationFactory,
                                       @Nonnull final AdUriProxy adUriProxy,
                                       @Nonnull final DownloadService downloadService,
                                       @Nonnull final PlaybackSupportEvaluator playbackSupportEvaluator,
                                       @Nonnull final QOSCommunicationService qosCommunicationService,
                                       @Nonnull final AdvertisingIdCollector advertisingIdCollector) {
        this(new AdManagerBasedFactory(videoPresentationFactory, sharedContext.getExecutorService(),
                adUriProxy, AdsConfig.getInstance(),
                new AdClipMediaFileChooser(downloadService,
                        AdQualityConfig.getInstance(sharedContext.getDeviceConfiguration())),
                        qosCommunicationService),
                AdsConfig.getInstance(),
                new HttpParameters.Builder(),
                new GetPlaybackResourcesServiceClient(playbackSupportEvaluator, advertisingIdCollector),
                new PersistentAndroidCookieStore(),
                Tickers.androidTicker(),
                qosCommunicationService
        );
    }

    /**
     * Tags the timing with "Metric" and the result type and sends it to the Profiler; the two time
     * values are passed to SimpleTimerMetric unchanged.
     */
    private void reportPmetMetric(final String operation, final String adResultType, final long sinceStartTime, final long duration) {
        final ImmutableList<String> adsMetadata = ImmutableList.of("Metric", adResultType);
        final SimpleTimerMetric simpleTimerMetric = new SimpleTimerMetric(operation, adsMetadata, sinceStartTime, duration);
        Profiler.reportTimerMetric(simpleTimerMetric);
    }

    /**
     * titleId and eventReporter must be non-null. When playbackResources is given, its entitlement
     * type replaces offerType; otherwise the caller's offerType is used, and
     * AdManagerBasedFactory.newAdPlan rejects it if null. Returns a plan already initialized with
     * the parsed or empty manifest.
     */
    @Override
    public AdPlan newAdPlan(@Nonnull final String titleId, @Nullable String offerType, @Nonnull final PlaybackEventReporter eventReporter,
                            @Nullable final TimeSpan primaryContentDuration, final boolean isTrailer,
                            @Nullable final String consumptionId, @Nullable final PlaybackResources playbackResources,
                            @Nullable final RendererSchemeType allowedSchemeType) throws MediaException {
        Preconditions.checkNotNull(titleId, "titleId");
        Preconditions.checkNotNull(eventReporter, "eventReporter");

        // Times the whole call. The start reading is taken right after creation, and the end
        // reading becomes both the GetAds-Execution metric and the AdEvent value.
        final Stopwatch stopwatch = Stopwatch.createStarted(mTicker);
        final long getAdsExecutionStartTime = stopwatch.elapsed(TimeUnit.MILLISECONDS);

        AdManifest adManifest = null;
        boolean showCountdownTimer = false;
        boolean isEmptyAdsPlan = false;

        try {
            // Times only the fetch of the cuepoint playlist; its start and end readings are handed
            // to processVmap, which reports them as the network metric.
            final Stopwatch playbackResourcesWatch = Stopwatch.createStarted(mTicker);
            final long playbackResourcesStartTime = playbackResourcesWatch.elapsed(TimeUnit.MILLISECONDS);
            final long playbackResourcesEndTime;
            final Optional<CuepointPlaylist> cuepointPlaylistOptsl;
            // Without supplied resources, the playlist comes back from the service client, and the
            // listener posts an AdVastManifestDownloadedEvent for either outcome with the download
            // statistics, consumption id and request URL.
            if (playbackResources==null) {

                // Without playback resources, fetch the cuepoint playlist from the service and report the download
                final BoltHttpCaller.ResponseListener listener = new BoltHttpCaller.ResponseListener<PlaybackResourcesWrapper>() {

                    @Override
                    public void onHTTPFailure(@Nonnull final Request<PlaybackResourcesWrapper> request, @Nonnull final BoltException boltException,
                                              @Nonnull final DownloadStatistics downloadStatistics) {
                        // The failure event carries the BoltException; the success event below
                        // passes null in its place.
                        mQOSCommunicationService.getEventTransport().postEvent(
                                new AdVastManifestDownloadedEvent(downloadStatistics, consumptionId, String.valueOf(request.getUrl()), boltException));
                    }

                    @Override
                    public void onHTTPSuccess(@Nonnull final Request<PlaybackResourcesWrapper> request, @Nonnull final Response<PlaybackResourcesWrapper> response,
                                              @Nonnull final DownloadStatistics downloadStatistics) {
                        mQOSCommunicationService.getEventTransport().postEvent(
                                new AdVastManifestDownloadedEvent(downloadStatistics, consumptionId, String.valueOf(request.getUrl()), null));
                    }
                };
                cuepointPlaylistOptsl = mGetPlaybackResourcesServiceClient.getCuepointPlaylist(titleId, isTrailer, listener, allowedSchemeType);
                playbackResourcesEndTime = playbackResourcesWatch.stop().elapsed(TimeUnit.MILLISECONDS);

            } else {
                // The entitlement type must be present here, because its value becomes the offer
                // type for the plan.
                offerType = playbackResources.getEntitlementType().get().getValue();
                cuepointPlaylistOptsl = playbackResources.getCuepointPlaylist();
                playbackResourcesEndTime = playbackResourcesWatch.stop().elapsed(TimeUnit.MILLISECONDS);
            }

            // An absent playlist and a playlist whose encoded manifest is null or empty both take
            // the missing-manifest branch.
            if (cuepointPlaylistOptsl.isPresent() && !Strings.isNullOrEmpty(cuepointPlaylistOptsl.get().encodedManifest)) {

                // If manifest contents exist
                final byte [] decodedVastMap = Base64.decode(cuepointPlaylistOptsl.get().encodedManifest.getBytes(), Base64.DEFAULT);
                // The manifest is decoded from Base64 and then read as UTF-8; a bad Base64 input
                // or an unsupported charset lands in the catch below.
                final String vastMap = new String(decodedVastMap, "UTF-8");
                Preconditions.checkNotNull(vastMap, "vmapContent");

                // Optional full dump of the decoded manifest, gated by config.
                if (mAdsConfig.shouldDumpVastManifestToLogs()) {
                    DLog.logHugeString("AdsManifest:", vastMap);
                }

                // Parsing errors surface as AdParsingException and are handled by the catch below.
                adManifest = processVmap(vastMap, playbackResourcesStartTime, playbackResourcesEndTime);

                // With no metadata, the countdown timer stays false.
                final CuepointPlaylistMetadata cuepointPlaylistMetadataOpt = cuepointPlaylistOptsl.get().additionalMetadata;
                if (cuepointPlaylistMetadataOpt != null) {
                    showCountdownTimer = cuepointPlaylistMetadataOpt.showCountdownTimer;
                }

            } else {
                // If manifest is missing, simply create an empty ad manifest (no ads plan).
                isEmptyAdsPlan = true;
                // An empty manifest lets a plan still be created and initialized. The error event
                // reports the missing manifest without stopping playback setup.
                adManifest = AdManifest.createEmtpyAdManifest();
                mQOSCommunicationService.getEventTransport().postEvent(
                        new RetriablePlaybackErrorEvent(TimeSpan.ZERO,
                                new ContentException(ContentException.ContentError.FAILED_TO_PARSE_MANIFEST, "Ad Manifest Missing")));
            }
        } catch (final AdParsingException | UnsupportedEncodingException | IllegalArgumentException e) {
            // No plan is created on this path; the caller gets the AdException after QoS has been
            // told about the failure.
            final AdException adsException = new AdException(e);

            mQOSCommunicationService.getEventTransport().postEvent(
                    new RetriablePlaybackErrorEvent(TimeSpan.ZERO,
                            adsException));
            throw adsException;
        }

        /* Post-parsing PMET and Metrics reporting */
        final AdManagerBasedAdPlan adPlan = mAdManagerBasedFactory.newAdPlan(offerType, showCountdownTimer);
        // The plan is initialized with the manifest before the result type below is derived from
        // its playable ads.
        adPlan.initialize(adManifest, primaryContentDuration, eventReporter);

        /*
         * The ad result type reported for the ad manifest, 3 scenarios :
         * If there are no playable ads after parsing manifest: EmptyManifest
         * If there are playable ads after parsing manifest: FullManifest
         * If no manifest was found: MissingManifest
         */
        String adResultType = "";
        // For example, a missing playlist gives MissingManifest even though the plan is empty,
        // while a manifest that parses to no playable ads gives EmptyManifest.
        if (isEmptyAdsPlan) {
            adResultType = "MissingManifest";
        } else {
            if (adPlan.hasPlayableAds()) {
                adResultType = "FullManifest";
            } else {
                adResultType = "EmptyManifest";
            }
        }

        final ImmutableList<String> defaultTags = ImmutableList.of("Metric", adResultType);
        // The stopwatch is stopped here, so the reading covers parsing and plan initialization.
        // The same milliseconds go to the profiler and, wrapped in a TimeSpan, to the event
        // reporter under "AdEvent".
        final long getAdsExecutionEndTime = stopwatch.stop().elapsed(TimeUnit.MILLISECONDS);
        Profiler.reportTimerMetric(new SimpleTimerMetric(GETADS_EXECUTION_METRIC_NAME, defaultTags, getAdsExecutionStartTime, getAdsExecutionEndTime));
        eventReporter.reportMetric("AdEvent", adResultType, new TimeSpan(getAdsExecutionEndTime), null, null);

        return adPlan;
    }

    /**
     * Exceptions inside the try are wrapped in AdParsingException; the config reads and the
     * parameter building above it are outside the try and are not wrapped. The execution arguments
     * are the playlist-fetch readings from newAdPlan.
     */
    @VisibleForTesting
    AdManifest processVmap(@Nonnull final String vastPayload, final long executionStartTime, final long executionDuration) throws AdParsingException {
        // The configured user agent is used unless device user agents are enabled and the
        // http.agent system property is non-empty.
        String userAgent = mAdsConfig.getUserAgent();
        if (mAdsConfig.shouldUseDeviceUserAgent()) {
            final String systemUserAgent = System.getProperty("http.agent");
            if (!Strings.isNullOrEmpty(systemUserAgent)) {
                userAgent = systemUserAgent;
            }
        }

        // The builder is a shared field; each call sets every listed option again before build.
        // TimeSpan timeouts are converted to int milliseconds.
        final HttpParameters httpParams = mHttpParamsBuilder
                .followRedirects(true)
                .withBeaconRetryCount(mAdsConfig.getBeaconRetries())
                .withBeaconTimeout((int)mAdsConfig.getBeaconTimeout().getTotalMilliseconds())
                .withRequestRetryCount(mAdsConfig.getRequestRetries())
                .withRequestTimeout((int)mAdsConfig.getRequestTimeout().getTotalMilliseconds())
                .withUserAgent(userAgent)
                .build();

        // The chosen client is stored inside the manifest for its later ad requests, and only the
        // default client gets the cookie store.
        final AdHttpClient httpClient = mAdsConfig.isBoltHttpClientEnabledForAds() ?
            new BoltHttpAdClient(httpParams) : new DefaultAdHttpClient(httpParams, mCookieStore);

        try {
            final Stopwatch timer = Stopwatch.createStarted(mTicker);

            final long startTime = timer.elapsed(TimeUnit.MILLISECONDS);
            final AdManifest adManifest;
            String metricStatus = "";
            // For example, with the optimization on and no "/Ad>" in the payload, the result is an
            // empty manifest tagged EmptyManifest. Otherwise the payload is parsed and tagged
            // FullManifest, even if it has no ads, so this tag can differ from newAdPlan's result
            // type.
            if (mAdsConfig.shouldEnableEmptyAdsManifestParsingOptimization() &&
                (!vastPayload.contains(VAST_VMAP_AD_XML_TAG))){
                /*
                 The VMAP does not contain any ads and is empty.
                 */
                adManifest = AdManifest.createEmtpyAdManifest();
                metricStatus = "EmptyManifest";
            } else {
                adManifest = AdManifest.createAdManifest(VastVmapParser.loadVmapDocument(vastPayload).getAdBreaks(), httpClient);
                metricStatus = "FullManifest";
            }
            final long endTime = timer.stop().elapsed(TimeUnit.MILLISECONDS);
            // The network timing is reported only here, so that it carries the same status tag as
            // the parsing timing.
            reportPmetMetric(GETADS_NETWORK, metricStatus, executionStartTime, executionDuration);
            reportPmetMetric(GETADS_PARSING, metricStatus, startTime, endTime);
            return adManifest;
        } catch (final Exception e) {
            // Any exception, runtime ones included, becomes an AdParsingException, which newAdPlan
            // turns into an AdException.
            throw new AdParsingException(e);
        }
    }
}
