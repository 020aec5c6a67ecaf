/*
 * Wraps a parsed VAST linear creative as a playable ad clip. initialize stores the creative and
 * its AdInfo. preload picks a media file at the configured cache bitrate and asks the URI proxy to
 * cache it. createPresentation then uses the proxy's cached URI, or falls back to a directly
 * chosen media file, to build a VideoPresentation and attach a playback-state listener. Tracking
 * beacons, impressions and QOS metrics go out as runnables on the shared executor; they read
 * mMediaUri, mAdInfo and the player's playhead when they run. The expected order is initialize,
 * optionally preload, createPresentation, then onPrepared, which captures the reporter the QOS
 * sends need; releasePresentation undoes createPresentation.
 */
package com.amazon.avod.media.ads.internal;

import android.text.TextUtils;

import com.amazon.avod.ads.api.AdInfo;
import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.api.AdSkipInfo;
import com.amazon.avod.ads.api.Beacon;
import com.amazon.avod.ads.api.CreativeLinear;
import com.amazon.avod.ads.api.Duration;
import com.amazon.avod.ads.api.MediaFile;
import com.amazon.avod.ads.parser.vast.VastTrackingEventType;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.DataRate;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.MimeTypes;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.framework.uriproxy.EnhancedURI;
import com.amazon.avod.media.framework.util.HostNameMatcher;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.VideoAttributes;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.monitoring.TimelineMonitoringTask;
import com.amazon.avod.playback.PlaybackAdStateChangeListener;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.event.playback.AdPlaybackCompletedEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackLoadedEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackPausedEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackPlayingEvent;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.perf.SimpleTimerMetric;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class delegates to the given {@link CreativeLinear} to get relevant ad clip info and creates a
 * {@link VideoPresentation} for it. The URL for the underlying presentation, associated
 * {@link VideoAttributes} and mime-type are determined using a {@link AdClipMediaFileChooser}.
 *
 * During sendStartEvent(), the ad impression is sent.
 *
 * Supports a preLoaded notion where the ad media can be pre-loaded in anticipation of future playback.
 */
public class AdManagerBasedAdClip implements AdClip {
    /**
     * Used by estimateFileSize for images: a 1280x720 image is 921600 pixels, times 4 is 3686400,
     * and divided by the compression ratio of 20 gives an estimate of 184320 bytes.
     */
    static final int BYTES_PER_PIXEL = 4;
    // Average compression ratio assumed for images
    static final int AVG_IMAGE_COMPRESSION_RATIO = 20;
    /**
     * Timer-metric name reported by sendEvent for each VAST tracking event, whatever its outcome.
     */
    private static final String PMET_TRACKING_EVENT = "TrackingAdEvent";
    /**
     * Timer-metric name reported by sendImpression for each impression send.
     */
    private static final String PMET_TRACKING_IMPRESSION = "TrackingAdImpression";

    /**
     * Status strings placed in the metric type lists built by getEventPmetTypeList and
     * getImpressionPmetTypeList.
     */
    private static final String PMET_STATUS_SUCCESS = "Success";
    private static final String PMET_STATUS_FAILURE = "Failure";

    /**
     * Serves as both filter and ranking: findValidMediaFiles drops any other mime type and sorts
     * by index in this list, so mp4 comes before jpeg, and jpeg before png.
     */
    private static final List<String>  SUPPORTED_MIME_TYPES = Lists.newArrayList("video/mp4", "image/jpeg", "image/png");
    /**
     * Prepended to the ad id to form the presentation's reporting tag, giving "AD:" followed by
     * the id.
     */
    private static final String TAG_PREFIX = "AD:";

    /**
     * Runs every beacon, impression, click and QOS send off the calling thread; the public
     * constructor also hands it to the AdErrorReporter it creates.
     */
    private final ExecutorService mExecutor;
    /**
     * Stays null until onPrepared copies it from the presentation; QOS runnables check it and drop
     * their metric while it is null.
     */
    private PlaybackEventReporter mReporter;
    private final AdUriProxy mUriProxy;
    private final AdsConfig mAdsConfig;
    private final AdClipMediaFileChooser mMediaFileChooser;
    private final AdErrorReporter mAdErrorSender;
    private final VideoPresentationFactory mPresentationFactory;
    @Nonnull
    private final QOSCommunicationService mQOSCommunicationService;

    /**
     * Set by initialize; most methods dereference it without a check, so they must not be called
     * before initialize.
     */
    private CreativeLinear mCreativeLinear;
    /**
     * Set by initialize from the creative and required to be non-null there; the getters that do
     * check it return null before initialization.
     */
    private AdInfo mAdInfo;

    /**
     * Assigned only by createPresentation when the factory returns a non-null presentation (or by
     * setVideoPresentation), and cleared by releasePresentation.
     */
    private VideoPresentation mPresentation;

    /**
     * MediaFile selected to be sent to player to start the ad.
     */
    private MediaFile mSelectedMediaFile;
    /**
     * URI to the ad.
     */
    private URI mMediaUri;
    /**
     * URI to pre-loaded MediaFile.
     */
    private EnhancedURI mPreloadedUri;
    /**
     * Estimated size of the preLoaded MediaFile.
     */
    private int mEstimatedSize;
    /**
     * Bitrate in kbps used to choose the MediaFile to pre-load.
     */
    private int mCacheBitrateKbps;
    /**
     * Has this ad been played.
     */
    private boolean mIsPlayed = false;
    /**
     * Is this ad prepared.
     */
    private boolean mIsPrepared = false;
    /**
     * Is this ad preloaded for prime pre-roll and persistent.
     */
    private boolean mIsPersistent = false;
    /**
     * Is this ad a cache hit?
     */
    private boolean mIsAdCacheHit = false;

    /**
     * Skip info inherited from an enclosing ad; getAdSkipInfo prefers it over the creative's own
     * unless the master switch is on.
     */
    private AdSkipInfo mParentSkipInfo;

    /**
     * Lets tests inject the error reporter; only the QOS service is null-checked, the other
     * arguments are stored as given.
     */
    @VisibleForTesting
    AdManagerBasedAdClip(@Nonnull final VideoPresentationFactory presentationFactory, @Nonnull final ExecutorService executor,
                         @Nonnull final AdUriProxy uriProxy, @Nonnull final AdErrorReporter adErrorSender, @Nonnull final AdsConfig adsConfig,
                         @Nonnull final AdClipMediaFileChooser mediaFileChooser, @Nonnull QOSCommunicationService qosCommunicationService) {
        mPresentationFactory = presentationFactory;
        mExecutor = executor;
        mUriProxy = uriProxy;
        mAdErrorSender = adErrorSender;
        mAdsConfig = adsConfig;
        mMediaFileChooser = mediaFileChooser;
        mQOSCommunicationService = Preconditions.checkNotNull(qosCommunicationService, "qosCommunicationService");
    }

    /**
     * Builds the AdErrorReporter on the same executor, so error reports share the thread pool with
     * tracking sends.
     */
    public AdManagerBasedAdClip(@Nonnull final VideoPresentationFactory presentationFactory, @Nonnull final ExecutorService executor,
                                @Nonnull final AdUriProxy uriProxy, @Nonnull final AdsConfig adsConfig, @Nonnull final AdClipMediaFileChooser mediaFileChooser,
                                @Nonnull QOSCommunicationService qosCommunicationService) {
        this(presentationFactory,
                executor,
                uriProxy,
                new AdErrorReporter(executor),
                adsConfig,
                mediaFileChooser,
                qosCommunicationService);
    }

    @Nullable
    @Override
    public String getAdId() {
        // Null until initialize has run.
        return mAdInfo != null ? mAdInfo.getAdId() : null;
    }

    /**
     * Both the creative and its AdInfo must be non-null or a NullPointerException is thrown. The
     * cache bitrate is read once here, so a later config change does not affect preload. The media
     * file list is only logged here; validation happens in preload and findBestMediaFile.
     */
    public void initialize(@Nonnull final CreativeLinear creativeLinear, @Nullable final AdSkipInfo parentSkipInfo) {
        mCreativeLinear = Preconditions.checkNotNull(creativeLinear);
        mAdInfo = Preconditions.checkNotNull(creativeLinear.getAdInfo());
        mCacheBitrateKbps = mAdsConfig.getCacheBitrateKbps();
        mParentSkipInfo = parentSkipInfo;
        final List<MediaFile> mediaFiles = mCreativeLinear.getMediaFiles();
        if(mediaFiles != null) {
            DLog.logf("Available Ad MediaFiles:");
            for (MediaFile mediaFile : mediaFiles) {
                DLog.logf(mediaFile.toString());
            }
        }
    }

    @Nullable
    public String getAdServer() {
        return mAdInfo != null ? mAdInfo.getAdServer() : null;
    }

    /**
     * If ad masterSwitch is turned on, get value injected in config otherwise get it from Vast.
     *
     * @see AdClip#isAddToWatchListEnabled()
     */
    @Override
    public boolean isAddToWatchListEnabled() {
        // The master switch makes the config value win over whatever the VAST creative declares.
        if (mAdsConfig.getAdMasterEnabled()) {
            return mAdsConfig.getAddToWatchlistEnabled();
        }
        return mCreativeLinear.isAddToWatchListEnabled();
    }

    /**
     * Throws a {@link NullPointerException} if called before the clip is initialized.
     *
     * @see AdClip#getAdSkipInfo()
     */
    @Override
    public AdSkipInfo getAdSkipInfo() {
        Preconditions.checkNotNull(mCreativeLinear, "getAdSkipInfo should be called after clip is initialized");
        // Precedence is master-switch config first, then the parent's skip info, then the
        // creative's own.
        if (mAdsConfig.getAdMasterEnabled()) {
            return mAdsConfig.getAdSkipInfo();
        }

        if (mParentSkipInfo != null) {
            return mParentSkipInfo;
        }
        return mCreativeLinear.getAdSkipInfo();
    }

    @Nullable
    @Override
    public String getAdSystem() {
        // Returns the same ad server value as getAdServer, with the same null result before
        // initialization.
        return mAdInfo == null ? null : mAdInfo.getAdServer();
    }

    @Override
    public TimeSpan getDuration() {
        // Converted through whole milliseconds from the creative's VAST duration.
        return TimeSpan.fromMilliseconds(mCreativeLinear.getDuration().getTotalMilliseconds());
    }

    @Override
    public String getInfoUrl() {
        // With the master switch on, the injected URL is returned as it is and the click-through
        // URI is ignored.
        if (mAdsConfig.getAdMasterEnabled()) {
            return mAdsConfig.getAdMasterInjectedLearnMoreURL();
        }

        // A missing click-through URI yields null, which makes infoUrlIsSafe return true.
        return mCreativeLinear.getClickThroughUri() != null ? mCreativeLinear.getClickThroughUri().toString() : null;
    }

    @Override
    public VideoPlayer getPlayer() {
        // Null before createPresentation and after releasePresentation, and also whenever the
        // presentation has no player.
        return mPresentation != null ? mPresentation.getPlayer() : null;
    }

    @Nullable
    public VideoPresentation getPresentation() {
        return mPresentation;
    }

    @Nullable
    public MediaFile getSelectedMediaFile() {
        return mSelectedMediaFile;
    }

    @Override
    public boolean infoUrlIsSafe() {
        final String infoUrl = getInfoUrl();

        // No URL to open means there is nothing to check against the host lists.
        if (infoUrl == null) {
            return true;
        }

        final Set<String> blacklistUrls = mAdsConfig.getBlacklistUrls();
        final Set<String> whitelistUrls = mAdsConfig.getWhitelistUrls();

        try {
            // A non-empty whitelist decides alone: the URL passes only if its host matches, and
            // the blacklist is not consulted at all. Only with an empty whitelist does the
            // blacklist apply, where any match rejects the URL.
            if (!whitelistUrls.isEmpty()) {
                return new HostNameMatcher(whitelistUrls).matches(infoUrl);
            } else {
                return !(new HostNameMatcher(blacklistUrls).matches(infoUrl));
            }
        } catch (MalformedURLException e) {
            // A URL that HostNameMatcher cannot parse falls through to false.
            DLog.exceptionf(e, "Error while checking if an ad's click through URL (%s) was safe", infoUrl);
        }

        return false;
    }

    @Override
    public boolean isPlayed() {
        return mIsPlayed;
    }

    @Override
    public boolean isPreloaded() {
        // Delegates to the proxy using the current preload key; that key is null before preload
        // and after a cache miss or clearPreloadedContent.
        return mUriProxy.contains(mPreloadedUri);
    }

    @Override
    public boolean isPrepared() {
        return mIsPrepared;
    }

    /**
     * Requires a presentation from createPresentation; the reporter captured here is what lets
     * later QOS runnables actually report.
     */
    public void onPrepared() {
        DLog.logf("AdManagerBasedAdClip onPrepared called with clip %s", this);
        mIsPrepared = true;
        mReporter = mPresentation.getReporter();
    }

    @Override
    public void preload(final TimeSpan skipGap, final boolean isPersistent, final String watchSessionId) {
        // Runs at most once per preload key: while mPreloadedUri is set, further calls do nothing.
        // createPresentation on a miss and clearPreloadedContent reset it, which allows a new
        // preload.
        if (mPreloadedUri == null) {
            // Returns a filtered copy sorted with mp4 first, which the chooser then works from.
            final List<MediaFile> mediaFiles = findValidMediaFiles(mCreativeLinear.getMediaFiles());
            final String adId = getAdId();

            if (!mediaFiles.isEmpty()) {
                // Picks by the bitrate read in initialize; null means no file suits it, and then
                // nothing is loaded.
                mSelectedMediaFile = mMediaFileChooser.findMediaFileOfQuality(mediaFiles, mCacheBitrateKbps);
                if (mSelectedMediaFile != null) {
                    // The estimate is kept in mEstimatedSize so createPresentation can reuse it
                    // for a delayed load after a miss.
                    final int estimatedSize = estimateFileSize(mSelectedMediaFile, mCreativeLinear.getDuration());
                    // The cache key pairs the file URI with a server and creative (or ad)
                    // identifier when ad-id based caching is enabled.
                    mPreloadedUri = getEnhancedUri(mSelectedMediaFile, getUniqueIdForAd(), getAdServer(), mAdsConfig.isAdIdBasedCachingEnabled());
                    DLog.logf("Ad cache pre-loading URI %s identifier %s, persistence %s", mPreloadedUri.getURI(), mPreloadedUri.getIdentifier(), Boolean.toString(isPersistent));
                    this.mEstimatedSize = estimatedSize;
                    this.mIsPersistent = isPersistent;
                    // Hands the proxy the skip gap, size estimate, persistence flag and watch
                    // session for the actual download.
                    mUriProxy.load(mPreloadedUri, skipGap, estimatedSize, isPersistent, watchSessionId);
                } else {
                    DLog.warnf("Ad pre-loading failed. Could not find a suitable MediaFile for: %s", adId);
                }
            } else {
                DLog.warnf("Ad pre-loading failed. Could not find any valid MediaFiles for: %s", adId);
            }
        }
    }

    // Returns false if a persistent ad that missed the cache is to be skipped
    public boolean createPresentation(String userWatchSessionId, String persistenceKey) throws AdException {
        // A non-null result is the proxy's URI for the cached media; null means the preload is not
        // available.
        URI maybeProxyUri = mUriProxy.lookup(mPreloadedUri, mIsPersistent);
        final String uriToSend;

        // On a miss, the pending load is cancelled and rescheduled as a delayed load under the
        // persistence key. Both calls must come before mPreloadedUri is nulled, because they need
        // the old key. Nulling it makes isPreloaded false and lets preload run again.
        if (maybeProxyUri == null) {
            mUriProxy.cancel(mPreloadedUri);
            mUriProxy.delayLoad(mPreloadedUri, mEstimatedSize, mIsPersistent, persistenceKey);
            mPreloadedUri = null;
            // A persistent (prime pre-roll) ad that missed the cache is skipped when configured to.
            if (mIsPersistent && mAdsConfig.getSkipMissedPrimePreRollAds()) {
                return false;
            }
            // Chooses afresh from all media files, preferring any already in the proxy cache. It
            // can throw AdException or IllegalStateException. Only this path sets mMediaUri, which
            // the tracking sends pass along.
            mSelectedMediaFile = findBestMediaFile(mCreativeLinear.getMediaFiles());
            mMediaUri = mSelectedMediaFile.getUri();
            uriToSend = mMediaUri.toString();
            DLog.logf("Ad cache miss %s", uriToSend);
        } else {
            uriToSend = maybeProxyUri.toString();
            // Read by sendAdCacheQos when the start event is sent; on a hit, mSelectedMediaFile is
            // still the file chosen during preload.
            mIsAdCacheHit = true;
            DLog.logf("Ad cache hit %s", uriToSend);
        }

        VideoAttributes.Builder attrBuilder = VideoAttributes.newBuilder();
        // Resolution comes from the media file's declared width and height; bitrate is added only
        // when the file declares one.
        VideoResolution resolution = new VideoResolution(mSelectedMediaFile.getWidth(), mSelectedMediaFile.getHeight());
        attrBuilder.setResolution(resolution);
        if (mSelectedMediaFile.getBitrateKbps() !=  null) {
            attrBuilder.setBitrate(new DataRate(mSelectedMediaFile.getBitrateKbps(), DataUnit.KILOBITS));
        }
        VideoAttributes videoAttributes = attrBuilder.build();

        // The ad plays from time zero for its full creative duration. Its reporting tag is "AD:"
        // followed by the ad id, so playback reports can be told apart from main content.
        VideoSpecification path = VideoSpecification.newBuilder()
                .setAttributes(videoAttributes)
                .setAudioFormat(AudioFormat.STEREO)
                .setMediaQuality(MediaQuality.HIGHEST)
                .setMimeType(mSelectedMediaFile.getMimeType())
                .setStartTime(TimeSpan.ZERO)
                .setDuration(getDuration())
                .setUrl(uriToSend)
                .setReportingTag(TAG_PREFIX + mAdInfo.getAdId())
                .build();

        // No license specification is passed, so the presentation is created without one.
        VideoPresentation maybeNewPresentation = mPresentationFactory.newVideoPresentation(
                path, /*licensePathSpecification*/ null, VideoOptions.newBuilder().setUserWatchSessionId(userWatchSessionId).build());

        // A null result throws AdException and leaves any earlier presentation in place.
        if (maybeNewPresentation != null) {
            mPresentation = maybeNewPresentation;
        } else {
            throw new AdException("Failed creating video presentation.");
        }
        VideoPlayer player = mPresentation.getPlayer();
        // Attaching the listener is what forwards the player's ad state changes as QOS events; a
        // presentation with no player gets no listener.
        if (player != null) {
            player.addListener(mAdStateChangeListener);
        }
        return true;
    }

    public void releasePresentation() {
        // Requires a presentation. It is terminated before its player's listeners are cleared, and
        // nulling it afterwards makes getPlayer return null.
        mPresentation.terminate(false);
        VideoPlayer player = mPresentation.getPlayer();
        if (player != null) {
            player.clearAllListeners();
        }

        mPresentation = null;
    }

    @Override
    public void scheduleTimelineEvents(final TimelineMonitor monitor) {

        // Each time-based beacon's offset is resolved against the creative's total duration in
        // milliseconds, giving the playback time at which it fires.
        for (final Beacon beacon : mCreativeLinear.getTimeBasedBeacons()) {
            final TimeSpan eventTime = TimeSpan.fromMilliseconds(beacon.getOffset().getDuration(mCreativeLinear.getDuration().getTotalMilliseconds()).getTotalMilliseconds());

            Runnable action = new Runnable() {
                @Override
                public void run() {
                    sendBeacon(beacon);
                }
            };

            // Tasks are bound to the player current at call time, so this must follow
            // createPresentation.
            monitor.scheduleTask(getPlayer(), new TimelineMonitoringTask(action, eventTime));
        }
    }

    @Override
    public void sendAddToWatchListClickedEvent() {
        DLog.logf("Sending VAST event(ClickTracking) for ad(%s)", mAdInfo.getAdId());
        // The playhead is read when the runnable runs, not when the click happened; a network
        // failure is only logged.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mCreativeLinear.sendAddToWatchlistClickEvent(getPlayHead(), mMediaUri);
                } catch (final AdNetworkException e) {
                    DLog.exceptionf(e, "Failure to send AddToWatchList clicked event for %s", mAdInfo.getAdId());
                }
            }
        });
    }

    @Override
    public void sendCloseEvent(final String offerType) {
        sendEvent(VastTrackingEventType.close, offerType);
    }

    @Override
    public void sendCompleteEvent(final String offerType) {
        sendEvent(VastTrackingEventType.complete, offerType);
    }

    @Override
    public void sendError(AdInfoErrorCode errorCode) {
        // Reports on two channels: the ad server gets the VAST error code, and QOS gets a
        // retriable playback error at time zero, mapped to a content error with a message naming
        // the code.
        mAdErrorSender.sendError(mAdInfo, errorCode);
        RetriablePlaybackErrorEvent retriableError = new RetriablePlaybackErrorEvent(
                TimeSpan.ZERO, 
                new ContentException(
                        convertAdInfoErrorToContentError(errorCode), 
                        String.format("AdInfoErrorCode: %s", errorCode)));
       mQOSCommunicationService.getEventTransport().postEvent(retriableError);
    }

    @Override
    public void sendInfoUrlClickedEvent() {
        DLog.logf("Sending VAST event(ClickTracking) for ad(%s)", mAdInfo.getAdId());
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Click-through tracking takes the same asynchronous, log-on-failure path as
                    // the watchlist click.
                    mCreativeLinear.sendClickThroughEvent(getPlayHead(), mMediaUri);
                } catch (final AdNetworkException e) {
                    DLog.exceptionf(e, String.format("Failure to send info url clicked event for %s", mAdInfo.getAdId()));
                }
            }
        });
    }

    @Override
    public void sendMuteEvent(final String offerType) {
        sendEvent(VastTrackingEventType.mute, offerType);
    }

    @Override
    public void sendPauseEvent(final String offerType) {
        sendEvent(VastTrackingEventType.pause, offerType);
    }

    @Override
    public void sendResumeEvent(final String offerType) {
        sendEvent(VastTrackingEventType.resume, offerType);
    }

    @Override
    public void sendSkipClipEvent(final String offerType) {
        // The skip beacon is queued before the skip QOS metric; the metric's playhead is taken on
        // the calling thread.
        sendEvent(VastTrackingEventType.skip, offerType);
        sendAdSkipQos();
    }

    @Override
    public void sendStartEvent(final String offerType) {
        // Impression, creativeView, start and the cache-hit QOS report are submitted in this
        // order; whether they also complete in this order depends on the executor.
        sendImpression(offerType);
        sendEvent(VastTrackingEventType.creativeView, offerType);
        sendEvent(VastTrackingEventType.start, offerType);

        // Report whether the ad was served from the cache.
        sendAdCacheQos();
    }

    @Override
    public void sendUnmuteEvent(final String offerType) {
        sendEvent(VastTrackingEventType.unmute, offerType);
    }

    @Override
    public void clearPreloadedContent() {
        // Removes the cached media from the proxy and resets the key so a later preload starts
        // over.
        if (mPreloadedUri != null) {
            mUriProxy.remove(mPreloadedUri);
            mPreloadedUri = null;
        }
    }

    /**
     * Set by the caller; the clip never changes this flag itself.
     */
    public void setPlayed(final boolean wasPlayed) {
        mIsPlayed = wasPlayed;
    }

    @VisibleForTesting
    void setVideoPresentation(final VideoPresentation presentation) {
        mPresentation = presentation;
    }

    private ContentException.ContentError convertAdInfoErrorToContentError(AdInfoErrorCode errorCode) {
        ContentException.ContentError convertedError;
        // Parsing, schema and version errors map to MALFORMED_MANIFEST, the two timeouts map to
        // NETWORK_ERROR, a missing media file maps to FILE_MISSING, and every other code maps to
        // UNKNOWN_ERROR.
        switch(errorCode) {
            case XML_PARSING_ERROR:
            case VAST_SCHEMA_VALIDATION_ERROR:
            case VAST_VERSION_NOT_SUPPORTED:
                convertedError = ContentException.ContentError.MALFORMED_MANIFEST;
                break;
            case WRAPPER_HTTP_TIMEOUT:
            case MEDIA_FILE_URI_TIMEOUT:
                convertedError = ContentException.ContentError.NETWORK_ERROR;
                break;
            case MEDIA_FILE_NOT_FOUND:
                convertedError = ContentException.ContentError.FILE_MISSING;
                break;
            default:
                convertedError = ContentException.ContentError.UNKNOWN_ERROR;
        }
        return convertedError;
                       
    }
    /**
     * Calculates the size of the image/video.
     */
    private int estimateFileSize(@Nonnull final MediaFile file, @Nonnull final Duration duration) {
        // Mime types that are neither image nor video leave the estimate at 0.
        final String mimeType = file.getMimeType();
        int estimatedSize = 0;
        // For images
        if (MimeTypes.isImageType(mimeType)) {
            final int numberOfPixels = file.getHeight() * file.getWidth();
            // 4 - Bytes/pixel, 20 - avg compression ratio
            estimatedSize = numberOfPixels * BYTES_PER_PIXEL / AVG_IMAGE_COMPRESSION_RATIO;
            // For Videos
        } else if (MimeTypes.isVideoType(mimeType)) {
            // Kilobits per second times the clip seconds cast to int, converted to bytes by
            // DataUnit. For example, 1000 kbps for 30 seconds is 30000 kilobits before conversion.
            estimatedSize = (int) DataUnit.KILOBITS.toBytes(file.getBitrateKbps() * (int) duration.getTotalSeconds());
        }
        return estimatedSize;
    }

    private MediaFile findBestMediaFile(final List<MediaFile> mediaFiles) throws AdException {
        // An empty list is reported to the ad server and to QOS, and then checkState throws
        // IllegalStateException, because the condition is false here.
        if (mediaFiles.isEmpty()) {
            mAdErrorSender.sendError(mAdInfo, AdInfoErrorCode.GENERAL_LINEAR_ERROR);
            mQOSCommunicationService.getEventTransport().postEvent(
                    new RetriablePlaybackErrorEvent(
                            TimeSpan.ZERO,
                            new ContentException(ContentException.ContentError.FILE_MISSING, "No media files found")));
            Preconditions.checkState(!mediaFiles.isEmpty(), "No media files found");
        }

        final List<MediaFile>  validMediaFiles = findValidMediaFiles(mediaFiles);
        // Files exist but none has a supported mime type; after both reports this surfaces as
        // AdException.
        if (validMediaFiles.isEmpty()) {
            mAdErrorSender.sendError(mAdInfo, AdInfoErrorCode.MEDIA_FILE_NOT_SUPPORTED);
            mQOSCommunicationService.getEventTransport().postEvent(new RetriablePlaybackErrorEvent(
                    TimeSpan.ZERO,
                    new ContentException(ContentException.ContentError.FILE_MISSING,
                            "No appropriate media files present.")));
            throw new AdException("No appropriate media files present.");
        }

        // Walks the files in sorted order (mp4 first) and returns the first one the proxy already
        // holds, so a cached file wins over the bandwidth choice.
        for (MediaFile file : validMediaFiles) {
            EnhancedURI uri = getEnhancedUri(file, getUniqueIdForAd(), getAdServer(), mAdsConfig.isAdIdBasedCachingEnabled());

            if (mUriProxy.contains(uri)) {
                return file;
            }
        }
        return mMediaFileChooser.findBestMediaFileForBandwidth(validMediaFiles);
    }

    private List<MediaFile> findValidMediaFiles(final List<MediaFile> mediaFiles) {

        // Works on a copy, so the creative's own list is never modified.
        final List<MediaFile> matchingMediaFiles = Lists.newArrayList(mediaFiles);
        Iterator<MediaFile> itr = matchingMediaFiles.iterator();
        while (itr.hasNext()) {
            final MediaFile file = itr.next();
            if (!SUPPORTED_MIME_TYPES.contains(file.getMimeType())) {
                itr.remove();
            }
        }

        // Sort the MediaFiles by MimeType to prefer MP4s over JPEG or PNG.
        Collections.sort(matchingMediaFiles, new Comparator<MediaFile>() {
            @Override
            public int compare(final MediaFile o1, final MediaFile o2) {
                return Integer.compare(SUPPORTED_MIME_TYPES.indexOf(o1.getMimeType()), SUPPORTED_MIME_TYPES.indexOf(o2.getMimeType()));
            }
        });

        return matchingMediaFiles;
    }

    @VisibleForTesting
    @Nonnull
    static EnhancedURI getEnhancedUri(@Nonnull final MediaFile mediaFile, @Nullable String uniqueAdId, @Nullable String adServer, boolean isAdIdBasedCachingEnabled) {
        String uniqueAdIdentifier = null;
        // An identifier is built only when both values are non-empty and the flag is on. For
        // example, server "s" and id "c" give "s-c"; otherwise the identifier is null.
        if (!TextUtils.isEmpty(uniqueAdId) && !TextUtils.isEmpty(adServer) && isAdIdBasedCachingEnabled) {
            final StringBuilder builder = new StringBuilder(adServer).append("-").append(uniqueAdId);
            uniqueAdIdentifier = builder.toString();
        }
        return new EnhancedURI(mediaFile.getUri(), uniqueAdIdentifier);
    }

    private ImmutableList<String> getEventPmetTypeList(final String offerType, final String status, final VastTrackingEventType eventType) {
        final String eventTypeStr = eventType.toString();
         // With offer "O", event string E and status "Success", this yields Metric, O, E, Success,
         // "O-E-Success" and "O-Success".
         return ImmutableList.of("Metric", offerType, eventTypeStr, status, String.format("%s-%s-%s", offerType,eventTypeStr,status), String.format("%s-%s", offerType, status));
    }

    private ImmutableList<String> getImpressionPmetTypeList(final String offerType, final String status) {
        // With offer "O" and status "Failure", this yields Metric, O, Failure and "O-Failure".
        return ImmutableList.of("Metric", offerType, status, String.format("%s-%s", offerType, status));
    }

    private Duration getPlayHead() {
        final VideoPlayer player = getPlayer();
        // With no player the playhead reported to beacons is 0 ms.
        return player != null ? new Duration(player.getCurrentPosition()) : new Duration(0L);
    }

    private String getUniqueIdForAd() {
        // The creative id is preferred for the cache identifier; an empty or null one falls back
        // to the ad id.
        return !Strings.isNullOrEmpty(mCreativeLinear.getCreativeId()) ? mCreativeLinear.getCreativeId() : getAdId();
    }

    private void reportPmetMetric(final String metricName,
            final ImmutableList<String> types,
            final long startTime,
            final long endTime) {
        Profiler.reportTimerMetric(new SimpleTimerMetric(metricName, types, startTime, endTime));
    }

    private void sendAdCacheQos() {
        // The hit-or-miss value is fixed when the event is queued, not when it runs.
        final String subEventType = mIsAdCacheHit ? "AdCacheHit" : "AdCacheMiss";
        DLog.logf("Sending Ad QOS event(%s) for subEvent(%s)", "AdEvent", subEventType);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mReporter != null) {
                    mReporter.reportMetric("AdEvent", subEventType, null, null, null);
                }
            }
        });
    }

    private void sendAdSkipQos() {
        // Built on the calling thread so that the playhead is the position at the moment of the
        // skip.
        final String subEventNotes =  String.format("AdPlayHead: %d, AdClipDuration: %d",
                getPlayHead().getTotalMilliseconds(),
                getDuration().getTotalMilliseconds());
        DLog.logf("Sending Ad QOS event(%s) for subEvent(%s) : %s", "AdEvent", "AdClipSkipped", subEventNotes);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mReporter != null) {
                    mReporter.reportMetric("AdEvent", "AdClipSkipped", null, subEventNotes, null);
                }
            }
        });
    }

    // Used only for timed based events.
    private void sendBeacon(final Beacon beacon) {
        // The beacon fires from a timeline task; the send itself runs on the executor, and a
        // failure is only logged.
        DLog.logf("Sending VAST event(%s) for ad(%s)", beacon.getEventType(), mAdInfo.getAdId());
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    beacon.sendEvent(getPlayHead(), mMediaUri);
                } catch (final AdNetworkException e) {
                    DLog.exceptionf(e, String.format("Failure to send timed based beacon for %s", mAdInfo.getAdId()));
                }
            }
        });
    }

    private void sendEvent(final VastTrackingEventType eventType, final String offerType) {
        DLog.logf("Sending VAST event(%s) for ad(%s)", eventType, mAdInfo.getAdId());
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The stopwatch times only the tracking call, and the metric is reported with
                // Success or Failure in either case.
                final Stopwatch stopwatch = Stopwatch.createStarted(Tickers.androidTicker());
                final long start = stopwatch.elapsed(TimeUnit.MILLISECONDS);
                String status;
                try {
                    mCreativeLinear.sendTrackingEvent(eventType, getPlayHead(), mMediaUri);
                    status = PMET_STATUS_SUCCESS;
                } catch (final AdNetworkException e) {
                    DLog.exceptionf(e, String.format("Failure to send VAST beacon of type(%s) for ad(%s)", eventType, mAdInfo.getAdId()));
                    // A failed tracking event also produces an AdBeaconError QOS report through
                    // the same helper that impressions use.
                    sendImpressionFailureQos(e.getMessage());
                    status = PMET_STATUS_FAILURE;
                }
                final long end = stopwatch.stop().elapsed(TimeUnit.MILLISECONDS);
                reportPmetMetric(PMET_TRACKING_EVENT, getEventPmetTypeList(offerType, status, eventType), start, end);
            }
        });
    }

    private void sendImpression(final String offerType) {
        DLog.logf("Sending VAST event(impression) for ad(%s)", mAdInfo.getAdId());
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Stopwatch stopwatch = Stopwatch.createStarted(Tickers.androidTicker());
                long start = stopwatch.elapsed(TimeUnit.MILLISECONDS);
                String status;
                try {
                    // Impressions go through AdInfo rather than the creative, using the playhead
                    // and media URI current when the runnable runs.
                    mAdInfo.sendImpression(getPlayHead(), mMediaUri);
                    status = PMET_STATUS_SUCCESS;
                } catch (final AdNetworkException e) {
                    DLog.exceptionf(e, String.format("Failure to send impression for %s", mAdInfo.getAdId()));
                    sendImpressionFailureQos(e.getMessage());
                    status = PMET_STATUS_FAILURE;
                }
                long end = stopwatch.stop().elapsed(TimeUnit.MILLISECONDS);
                reportPmetMetric(PMET_TRACKING_IMPRESSION, getImpressionPmetTypeList(offerType, status), start, end);
            }
        });
    }

    /**
     * This queues a further runnable, so the QOS report follows the failed send and is dropped if
     * onPrepared has not yet set the reporter.
     */
    private void sendImpressionFailureQos(final String exceptionMessage) {
        DLog.logf("Sending Ad QOS event (%s) for subEvent (%s)", "AdEvent", "AdBeaconError");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mReporter != null) {
                    mReporter.reportMetric("AdEvent", "AdBeaconError", null, exceptionMessage, null);
                }
            }
        });
    }

    /**
     * Loaded and paused events are always posted; completed and playing are suppressed when the
     * config asks to skip ad clip start reporting.
     */
    private final PlaybackAdStateChangeListener mAdStateChangeListener = new PlaybackAdStateChangeListener() {
        @Override
        public void onAdPlaybackCompleted() {
            if (!mAdsConfig.shouldSuppressAdClipStartStartReporting()) {
                mQOSCommunicationService.getEventTransport().postEvent(new AdPlaybackCompletedEvent());
            }
        }

        @Override
        public void onAdPlaybackLoaded() {
            mQOSCommunicationService.getEventTransport().postEvent(new AdPlaybackLoadedEvent());
        }

        @Override
        public void onAdPlaybackPaused() {
            mQOSCommunicationService.getEventTransport().postEvent(new AdPlaybackPausedEvent());
        }

        @Override
        public void onAdPlaybackPlaying() {
            if (!mAdsConfig.shouldSuppressAdClipStartStartReporting()) {
                mQOSCommunicationService.getEventTransport().postEvent(new AdPlaybackPlayingEvent());
            }
        }
    };
}
