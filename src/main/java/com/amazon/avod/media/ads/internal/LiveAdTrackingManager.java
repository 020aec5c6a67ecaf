/*
 * Fetches live ad tracking beacons from a tracking endpoint, schedules them on the primary
 * player's timeline, and sends audit pings at session start and stop. When tracking is enabled,
 * the instance registers itself on the playback event bus. Each refresh event triggers a
 * background fetch from the current content URL's tracking endpoint. The fetched beacons replace
 * the timeline tasks from the previous fetch, one task per beacon offset, and the next refresh is
 * scheduled a configured interval past the playhead. Session start and stop transitions, as
 * filtered by a state tracker, produce an audit ping URL carrying hashed session ids, a ping type
 * and the opt-out state; a start also goes to the ad identifier reporter.
 */
package com.amazon.avod.media.ads.internal;

import android.net.Uri;
import android.support.annotation.VisibleForTesting;

import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.api.Beacon;
import com.amazon.avod.ads.api.Duration;
import com.amazon.avod.ads.api.TEVSClientDecorator;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.http.AdTEVSClient;
import com.amazon.avod.ads.http.BoltHttpAdClient;
import com.amazon.avod.ads.http.DefaultAdHttpClient;
import com.amazon.avod.ads.http.HttpParameters;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.amazon.avod.ads.parser.vast.VastTrackingEventType;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.smoothstream.EventMessage;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.http.HttpStatusCodeException;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdError;
import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.ads.internal.state.PrimaryPlayerStateTracker;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.monitoring.TimelineMonitoringTask;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusAdIdentifierReporter;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.amazon.avod.playback.event.playback.AdTrackingAuditPingEvent;
import com.amazon.avod.playback.event.playback.AudioTrackChangeEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playback.event.playback.PlaybackStopEvent;
import com.amazon.avod.playback.event.playback.TrackingUriRefreshEvent;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.QALog;
import com.amazon.bolthttp.BoltException;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.google.common.hash.Hashing;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/***
 * Fetches live ad tracking beacons from TEVS and schedules them on the primary player's timeline,
 * and sends audit pings on playback start and stop.
 */
public class LiveAdTrackingManager {

    private final TimelineMonitor mTimelineMonitor;
    private final AdPlaybackStateMachineContext mAdPlaybackStateMachineContext;
    private final ExecutorService mExecutorService;
    private final AdvertisingIdCollector mAdvertisingIdCollector;
    private final PlaybackEventTransport mPlaybackEventTransport;
    /**
     * Timeline tasks created by the latest fetch. They are removed before the next fetch schedules
     * its own, so beacons from an older response do not fire alongside newer ones. The list is
     * only changed inside deployBeacons while mFetchLock is held.
     */
    private final List<TimelineMonitoringTask> mStaleTimelineMonitoringTasks;
    private final AdTEVSClient mTevsClient;
    private final AdHttpClient mAdHttpClient;
    private final AdsConfig mAdsConfig;
    /**
     * Serialises fetch-and-reschedule passes. deployBeacons uses tryLock, so a refresh that
     * arrives while a fetch is still running is dropped rather than queued behind it.
     */
    private final ReentrantLock mFetchLock;
    /**
     * Decides which player start and stop events count as session transitions. The boolean it
     * returns gates the refresh loop and both audit pings.
     */
    private final PrimaryPlayerStateTracker mPrimaryPlayerStateTracker;
    private final AloysiusAdIdentifierReporter mAloysiusAdIdIdentifierReporter;

    // Whether audit pings are enabled in PlaybackConfig.
    private final boolean mIsAuditPingFeatureEnabled;
    /**
     * Value written as the pingtype query parameter for start pings. The stop code below fills the
     * same parameter for stop pings.
     */
    private final int mAuditPingStartCode;
    private final int mAuditPingStopCode;
    /**
     * The two uoo codes fill the uoo query parameter: the opt-out code when the advertising info
     * reports opt-out, and the opt-in code otherwise.
     */
    private final int mAuditPingUooStatusOptOutCode;
    private final int mAuditPingUooStatusOptInCode;
    /**
     * Key passed to ContentSession.getAuditPingUrl to select the audit URL. It is also reported
     * with the start audit event.
     */
    private final String mAdAgencyForAuditPing;

    /**
     * Set the first time no tracking endpoint is found, so the warning metric goes out once per
     * instance instead of on every refresh.
     */
    private boolean mHasReportedMissingTEVSEndpoint;

    /**
     * Captured in init from the playback session context and may be null. Every read below checks
     * it, or runs only after checkAuditPingUrl has confirmed it is non-null.
     */
    private ContentSession mContentSession;
    private VideoSpecification mVideoSpecification;

    /***
     * Constructs a new LiveAdTrackingManager.
     */
    public LiveAdTrackingManager(@Nonnull final PlaybackEventTransport playbackEventTransport,
                                 @Nonnull final AloysiusAdIdentifierReporter aloysiusAdIdentifierReporter,
                                 @Nonnull final TimelineMonitor timelineMonitor,
                                 @Nonnull final AdPlaybackStateMachineContext adPlaybackStateMachineContext,
                                 @Nonnull final ExecutorService executorService,
                                 @Nonnull final AdvertisingIdCollector advertisingIdCollector) {
        // Production entry point: builds the tracking client on the shared ServiceClient and reads
        // audit settings from the global PlaybackConfig.
        this(playbackEventTransport, aloysiusAdIdentifierReporter, timelineMonitor, adPlaybackStateMachineContext,
                executorService, advertisingIdCollector, new AdTEVSClient(ServiceClient.getInstance(), null),
            PlaybackConfig.INSTANCE);
    }

    @VisibleForTesting
    LiveAdTrackingManager(@Nonnull final PlaybackEventTransport playbackEventTransport,
                          @Nonnull final AloysiusAdIdentifierReporter aloysiusAdIdentifierReporter,
                          @Nonnull final TimelineMonitor timelineMonitor,
                          @Nonnull final AdPlaybackStateMachineContext adPlaybackStateMachineContext,
                          @Nonnull final ExecutorService executorService,
                          @Nonnull final AdvertisingIdCollector advertisingIdCollector,
                          @Nonnull final AdTEVSClient adTEVSClient,
                          @Nonnull final PlaybackConfig playbackConfig) {
        DLog.devf("LiveAdTrackingManager: new instance created");
        mPlaybackEventTransport = Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");
        mAloysiusAdIdIdentifierReporter = Preconditions.checkNotNull(aloysiusAdIdentifierReporter, "aloysiusAdIdentifierReporter");
        mTimelineMonitor = Preconditions.checkNotNull(timelineMonitor, "timelineMonitor");
        mAdPlaybackStateMachineContext = Preconditions.checkNotNull(adPlaybackStateMachineContext, "adPlaybackStateMachineContext");
        mAdvertisingIdCollector = Preconditions.checkNotNull(advertisingIdCollector, "advertisingIdCollectorProvider");
        mExecutorService = Preconditions.checkNotNull(executorService, "executorService");
        mStaleTimelineMonitoringTasks = Lists.newLinkedList();
        mTevsClient = Preconditions.checkNotNull(adTEVSClient, "adTEVSClient");
        // createAdHttpClient reads mAdPlaybackStateMachineContext, so this line must stay after
        // that field is assigned.
        mAdHttpClient = createAdHttpClient();
        mAdsConfig = AdsConfig.getInstance();
        mFetchLock = new ReentrantLock();
        mPrimaryPlayerStateTracker = new PrimaryPlayerStateTracker();

        // Audit ping settings are read once here; later changes to PlaybackConfig do not affect
        // this instance.
        Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        mIsAuditPingFeatureEnabled = playbackConfig.isAuditPingEnabled();
        mAuditPingStartCode = playbackConfig.getAuditPingStartCode();
        mAuditPingStopCode = playbackConfig.getAuditPingStopCode();
        mAuditPingUooStatusOptOutCode = playbackConfig.getAuditPingUooStatusOptOutCode();
        mAuditPingUooStatusOptInCode = playbackConfig.getAuditPingUooStatusOptInCode();

        mHasReportedMissingTEVSEndpoint = false;
        mAdAgencyForAuditPing = playbackConfig.getSupportedAdAgencyForAuditPing();

        // Called last so every final field is set before event bus registration lets handlers run.
        init();
    }

    /**
     * Builds and schedules one timeline task per beacon. Beacons whose offset or offset duration
     * is null are skipped, so the returned list can be shorter than the input. For example, a
     * beacon offset of 30000 ms becomes a 30-second TimeSpan on the primary player's timeline, and
     * the task sends that beacon when reached.
     */
    private List<TimelineMonitoringTask> addTimelineEvents(final List<Beacon> beacons) {
        final List<TimelineMonitoringTask> tasks = Lists.newLinkedList();

        for(final Beacon beacon : beacons) {
            final TimeSpan timeSpan;

            if(beacon.getOffset() != null && beacon.getOffset().getDuration() != null) {
                timeSpan = TimeSpan.fromMilliseconds(beacon.getOffset().getDuration().getTotalMilliseconds());
            } else {
                continue;
            }

            final TimelineMonitoringTask monitoringTask = new TimelineMonitoringTask(
                    new Runnable() {
                        @Override
                        public void run() {
                            sendBeacon(beacon);
                        }
                    },
                    timeSpan,
                    true,
                    true);

            // Scheduled before being recorded. If scheduleTask throws, the exception leaves this
            // method and the caller handles it.
            mTimelineMonitor.scheduleTask(mAdPlaybackStateMachineContext.getPrimaryPlayer(), monitoringTask);
            tasks.add(monitoringTask);
        }
        return tasks;
    }

    /**
     * Returns true only when audit pings are enabled in config, the content session and its URL
     * selector exist, and the agency's audit URL is non-empty. Success reports an info metric with
     * the URL and event; a missing session reports an auditPingError info metric. Callers fetch
     * the URL again after a true result.
     */
    private boolean checkAuditPingUrl(final PlaybackEvent playbackEvent) {
        if (!mIsAuditPingFeatureEnabled) {
            return false;
        }

        String currAuditPingUrl = null;

        if(mContentSession != null && mContentSession.getContentUrlSelector() != null) {
            currAuditPingUrl = mContentSession.getAuditPingUrl(mAdAgencyForAuditPing);
            // Despite its name, this text is reported as an informational note on the success
            // path, not as an error.
            final String errorMessage = String.format("audit ping , auditpingurl = %s, event = %s",
                    currAuditPingUrl,
                    playbackEvent.toString());

            if (Strings.isNullOrEmpty(currAuditPingUrl)) {
                DLog.warnf("audit ping url not available");
                return false;
            }
            DLog.devf("audit ping available");
            reportInfo(errorMessage, "auditPing");
            return true;
        } else {
            DLog.devf("content session not set up yet");
            reportInfo("content session not set up yet", "auditPingError");
            return false;
        }
    }

    /**
     * Builds the HTTP client shared by timed beacons and audit pings. The user agent comes from
     * the JVM http.agent property and falls back to the ads config value when that is empty. Retry
     * counts and timeouts also come from the ads config.
     */
    private AdHttpClient createAdHttpClient() {
        @Nonnull final AdsConfig adsConfig = mAdPlaybackStateMachineContext.getAdsConfig();
        String userAgent = System.getProperty("http.agent");
        if (Strings.isNullOrEmpty(userAgent)) {
            userAgent = adsConfig.getUserAgent();
        }
        final HttpParameters parameters =
                new HttpParameters.Builder()
                        .followRedirects(true)
                        .withBeaconRetryCount(adsConfig.getBeaconRetries())
                        .withBeaconTimeout((int) adsConfig.getLiveBeaconTimeout().getTotalMilliseconds())
                        .withRequestRetryCount(adsConfig.getRequestRetries())
                        .withRequestTimeout((int) adsConfig.getRequestTimeout().getTotalMilliseconds())
                        .withUserAgent(userAgent)
                        .build();

        DLog.devf("userAgent for Ads Beacon = %s", userAgent);

        final AdHttpClient adHttpClient;

        // The config flag chooses between the Bolt-based client and the default client backed by a
        // persistent cookie store.
        if(adsConfig.isBoltHttpClientEnabledForAds()) {
            adHttpClient = new BoltHttpAdClient(parameters);
        } else {
            adHttpClient = new DefaultAdHttpClient(parameters, new PersistentAndroidCookieStore());
        }

        return adHttpClient;
    }

    /**
     * Runs one fetch on the executor, so callers on the event bus never block on network I/O. A
     * null or empty URL reports the missing endpoint warning once and schedules nothing.
     * Request-build, malformed-URL and Bolt failures are reported as errors. In every case the
     * existing timeline tasks stay as they are.
     */
    private void deployBeacons(@Nullable final String url) {
        mExecutorService.submit(new Runnable() {

            @Override
            public void run() {
                // Non-blocking: if another fetch holds the lock, this run does nothing. The
                // finally below unlocks only when the lock was actually taken.
                if(mFetchLock.tryLock()) {
                    try {
                        if (!Strings.isNullOrEmpty(url)) {
                            final List<Beacon> beacons = getBeaconList(url);

                            reScheduleTimelineEvents(beacons);
                        } else if(!mHasReportedMissingTEVSEndpoint) {
                            mHasReportedMissingTEVSEndpoint = true;
                            reportWarning("unable to find TEVS end point from the audio video url",
                                    AdError.LIVE_TEVS_TRACKING_REQUEST_ERROR);
                        }
                    } catch (final RequestBuildException requestBuildException) {
                        reportError("Invalid Request", AdError.LIVE_TEVS_TRACKING_REQUEST_ERROR, requestBuildException);
                    } catch (final MalformedURLException mue) {
                        reportError("Malformed Url", AdError.LIVE_TEVS_MALFORMED_URI_ERROR, mue);
                    } catch (final BoltException bhe) {
                        // When the Bolt failure wraps an HTTP status exception, the inner
                        // exception is reported, so the error message carries the status detail.
                        if(bhe.getCause() instanceof HttpStatusCodeException) {
                            reportError("Server response exception", AdError.LIVE_TEVS_TRACKING_REQUEST_ERROR, bhe.getCause());
                        } else {
                            reportError("Server response exception", AdError.LIVE_TEVS_TRACKING_REQUEST_ERROR, bhe);
                        }
                    } finally {
                        mFetchLock.unlock();
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the request decoration before every fetch so each request carries the current
     * advertising id, opt-out flag and consumption id, then fetches with the shared HTTP client.
     */
    private List<Beacon> getBeaconList(final String url)
            throws BoltException, RequestBuildException, MalformedURLException {
        mTevsClient.decorateTEVSRequest(constructTEVSDecorator());
        return mTevsClient.getBeaconList(url, mAdHttpClient);
    }

    @Nullable
    private String getConsumptionId() {
        return mContentSession == null ? null : mContentSession.getConsumptionId();
    }

    private Duration getPlayHead() {
        final VideoPlayer videoPlayer = mAdPlaybackStateMachineContext.getPrimaryPlayer();
        final long position = videoPlayer.getCurrentPosition();
        return new Duration(position);
    }

    /**
     * retrieves the TEVS end point from the content url selector for the
     * current video spec
     *
     * @return returns a string or null
     */
    @Nullable
    private String getTEVSEndPoint() {
        // Null when there is no content session or URL selector. deployBeacons treats null the
        // same as an empty endpoint.
        return mContentSession != null && mContentSession.getContentUrlSelector() != null
                ? mContentSession.getContentUrlSelector()
                .getCurrentContentUrl()
                .getAdsTrackingEndpoint()
                : null;
    }

    /**
     * Used for audit pings, which fire without a playhead, unlike sendBeacon. On success it
     * reports a QoS metric and a QA sent event. On a network failure it reports an audit ping
     * error and a QA error event with the same URI.
     */
    private void pingBeacon(final Beacon beacon) {
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DLog.devf("LiveAdTrackingManager: submitting beacon request, type: %s",
                            beacon.getEventType());
                    beacon.pingEvent();
                    reportQuartilesInfoToQos(beacon);
                    QALog.newQALog(QALog.QAEvent.AUDIT_PING_SENT).addMetric(QALog.QAMetric.AUDIT_PING_URL, beacon.getEvent().getUri()).send();
                } catch(final AdNetworkException ae) {
                    final String error = String.format("Failure to send audit beacon for %s", beacon.getEvent().getUri());
                    reportError(error, AdError.AUDIT_PING_NETWORK_ERROR, ae);
                    QALog.newQALog(QALog.QAEvent.AUDIT_PING_ERROR).addMetric(QALog.QAMetric.AUDIT_PING_URL, beacon.getEvent().getUri()).send();
                }
            }
        });
    }

    /**
     * Removes first, then adds. The tasks from the previous fetch leave the timeline before the
     * new response's tasks are scheduled. An IllegalStateException, taken as a halted monitor, is
     * only logged and skips the list update below.
     */
    private void reScheduleTimelineEvents(final List<Beacon> beacons) {
        try {
            removeTimeLineEvents(mStaleTimelineMonitoringTasks);

            final List<TimelineMonitoringTask> newMonitoringTasks =
                    addTimelineEvents(beacons);

            // Clear plus addAll keeps the same final list object while replacing its contents.
            mStaleTimelineMonitoringTasks.clear();
            mStaleTimelineMonitoringTasks.addAll(newMonitoringTasks);
        } catch (final IllegalStateException ise) {
            DLog.warnf("timeline monitor is halted, no TEVS beacon tasks scheduled");
        }
    }

    private void removeTimeLineEvents(final List<TimelineMonitoringTask> monitoringTasks) {
        for (TimelineMonitoringTask monitoringTask : monitoringTasks) {
            mTimelineMonitor.removeTask(mAdPlaybackStateMachineContext.getPrimaryPlayer(), monitoringTask);
        }
    }

    /**
     * Logs with the stack trace and reports the error code with the throwable's message, so the
     * throwable must be non-null.
     */
    private void reportError(final String errorMessage,
                             final AdError error,
                             final Throwable throwable) {
        DLog.exceptionf(throwable, "LiveAdTrackingManager: %s", errorMessage);
        mAdPlaybackStateMachineContext.getPrimaryEventReporter().reportError(error.toString(),
                throwable.getMessage(), null);
    }

    /**
     * Logs at warn level even though the metric it reports has the Information event type with the
     * given subtype.
     */
    private void reportInfo(final String errorMessage, final String subtype) {
        DLog.warnf(errorMessage);
        mAdPlaybackStateMachineContext.getPrimaryEventReporter().reportMetric(
                new MetricsBuilder()
                        .eventType(QOSEventName.Information.toString())
                        .eventSubtype(subtype)
                        .note(errorMessage));
    }

    /**
     * Reports an AdEvent metric whose subtype is the beacon's event type and whose note is the
     * tracking URI. Both timed beacons and audit pings call this after a successful send.
     */
    private void reportQuartilesInfoToQos(final Beacon beacon) {
        DLog.devf(beacon.getEventType().toString());
        mAdPlaybackStateMachineContext.getPrimaryEventReporter().reportMetric(
                new MetricsBuilder()
                        .eventType("AdEvent")
                        .eventSubtype(beacon.getEventType().toString())
                        .note(beacon.getEvent().getUri().toString()));
    }

    /**
     * Despite its name, this emits an AdEvent metric with the error code as subtype rather than an
     * error report.
     */
    private void reportWarning(final String errorMessage,
                               final AdError error) {
        DLog.warnf(errorMessage);
        mAdPlaybackStateMachineContext.getPrimaryEventReporter().reportMetric(
                new MetricsBuilder()
                        .eventType("AdEvent")
                        .eventSubtype(error.toString())
                        .note(errorMessage));
    }

    /**
     * Sends the audit ping for start and stop audit ping types
     * @param playbackEvent event to debug
     * @param currAuditPingUrl is the url to send audit ping to.
     */
    private void sendAuditPing(final PlaybackEvent playbackEvent,
                               final String currAuditPingUrl) {
        // Creation time in seconds from the wall clock, as returned by TimeSpan.getTotalSeconds,
        // and written into the createtm parameter.
        final long createTime = TimeSpan.fromMilliseconds(System.currentTimeMillis()).getTotalSeconds();
        final String nielsenAuditPingUrl = constructNielsenAuditPingUrl(playbackEvent, currAuditPingUrl, createTime);

        DLog.logf("Attempting audit ping on %s", nielsenAuditPingUrl);
        // The builder returns null for events other than start and stop; in that case no ping is
        // sent.
        if (!Strings.isNullOrEmpty(nielsenAuditPingUrl)) {
            // The built URL becomes an auditPingEvent tracking entry with a null second argument
            // and is sent through the shared HTTP client.
            final VastTracking vastTracking = new VastTracking(VastTrackingEventType.auditPingEvent, null, URI.create(nielsenAuditPingUrl));
            final Beacon beacon = new Beacon(vastTracking, mAdHttpClient);
            pingBeacon(beacon);
        }
    }

    /**
     * Runs when a beacon's timeline task fires and hands the network call to the executor. The
     * playhead passed is read when the executor runs the task, not when the beacon was scheduled.
     */
    private void sendBeacon(final Beacon beacon) {
        mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        DLog.devf("LiveAdTrackingManager: submitting beacon request, type: %s",
                                beacon.getEventType());
                        beacon.sendEvent(getPlayHead(), null);
                        reportQuartilesInfoToQos(beacon);
                    } catch(final AdNetworkException ae) {
                        // The offset chain is non-null here because addTimelineEvents only
                        // schedules beacons that have an offset duration.
                        final String error = String.format("Failure to send timed based beacon for %d", beacon.getOffset().getDuration().getTotalMilliseconds());
                        reportError(error, AdError.LIVE_TEVS_TRACKING_REQUEST_ERROR, ae);
                    }
                }
        });
    }

    /**
     * Schedules the next refresh event at playhead plus the configured request frequency, in
     * nanoseconds. For example, a 60000 ms frequency at position 120000 ms gives 180000 ms, which
     * is 180,000,000,000 ns.
     */
    private void setUpNextFetch() {
        DLog.devf("LiveAdTrackingManager: setting up next fetch");
        final VideoPlayer primaryPlayer = mAdPlaybackStateMachineContext.getPrimaryPlayer();
        final long nextFetchMilli = mAdPlaybackStateMachineContext.getAdsConfig().getTEVSRequestFrequency().getTotalMilliseconds();
        final TimeSpan nextSchedule =  new TimeSpan(TimeUnit.MILLISECONDS.toNanos(nextFetchMilli + primaryPlayer.getCurrentPosition()));

        final TimelineMonitoringTask timelineMonitoringTask = new TimelineMonitoringTask(new Runnable() {
            @Override
            public void run() {
               // The posted event reaches handleTrackingUriRefreshMessageEvent, which fetches and
               // calls this method again. That cycle keeps the refresh loop running.
               mPlaybackEventTransport.postEvent(new TrackingUriRefreshEvent(nextSchedule));
            }
        }, nextSchedule, false, true);

        // A halted monitor ends the refresh loop: the failure is logged and no further refresh is
        // scheduled.
        try {
            mTimelineMonitor.scheduleTask(primaryPlayer, timelineMonitoringTask);
        } catch (final IllegalStateException ise) {
            DLog.warnf("timeline monitor is halted, no TEVS refresh tasks scheduled");
        }
    }


    // Create the final url to be sent for audit ping from the given audit ping url.
    // Returns null for events other than playback start and stop.
    @VisibleForTesting
    String constructNielsenAuditPingUrl(final PlaybackEvent playbackEvent,
                                        final String currAuditPingUrl,
                                        final long createTime) {


        // Both ids are SHA-256 hashed into hex before they go into the URL, so the raw ids do not
        // appear in it.
        final String sessionId = mAdPlaybackStateMachineContext.getPrimaryEventReporter().getUserWatchSessionId();
        final String streamId = mAdPlaybackStateMachineContext.getPrimaryEventReporter().getPrimitiveSessionId();

        final long getAdIdTimeOutMs = mAdPlaybackStateMachineContext.getAdsConfig().getGPAIDFetchTimeOut().getTotalMilliseconds();

        // The advertising info is fetched with the configured timeout before the event type is
        // checked. A non-start, non-stop event still performs this lookup before returning null.
        final AdvertisingIdCollector.AdvertisingInfo advertisingInfo = mAdvertisingIdCollector.get(getAdIdTimeOutMs, false);
        String deviceId = advertisingInfo.getAdId();
        final Boolean isOptOut = advertisingInfo.isOptOut();

        int pingType;

        if (playbackEvent instanceof PlaybackStartEvent) {
            pingType = mAuditPingStartCode;
        } else if (playbackEvent instanceof PlaybackStopEvent) {
            pingType = mAuditPingStopCode;
        } else {
            return null;
        }

        // uoo is taken as optOut
        int uoo;
        // A null opt-out flag counts as opted in. When the user has opted out, the device id is
        // blanked and the opt-out code is sent.
        if (isOptOut != null && isOptOut) {
            deviceId = "";
            uoo = mAuditPingUooStatusOptOutCode;
        } else {
            uoo = mAuditPingUooStatusOptInCode;
        }
        // Resulting shape: the audit URL plus streamid, sessionid, pingtype, uoo, createtm and
        // devid query parameters. The Uri builder encodes each value, and any query already on the
        // audit URL is kept.
        return Uri.parse(currAuditPingUrl).buildUpon()
                .appendQueryParameter("streamid", Hashing.sha256().hashString(streamId, Charsets.UTF_8).toString())
                .appendQueryParameter("sessionid", Hashing.sha256().hashString(sessionId, Charsets.UTF_8).toString())
                .appendQueryParameter("pingtype", String.valueOf(pingType))
                .appendQueryParameter("uoo", String.valueOf(uoo))
                .appendQueryParameter("createtm", String.valueOf(createTime))
                .appendQueryParameter("devid", deviceId).build().toString();
    }

    /**
     * Reads the advertising id timeout from the global AdsConfig, not from the state machine
     * context. When no advertising id is available, it reports an advertising id error and passes
     * a placeholder id, so the fetch still goes ahead with the opt-out flag and consumption id.
     */
    @VisibleForTesting
    protected TEVSClientDecorator constructTEVSDecorator() {
        final String consumptionId = getConsumptionId();
        final long getAdIdTimeOutMs = AdsConfig.getInstance().getGPAIDFetchTimeOut().getTotalMilliseconds();
        final AdvertisingIdCollector.AdvertisingInfo advertisingInfo = mAdvertisingIdCollector.get(getAdIdTimeOutMs, false);

        if(Strings.isNullOrEmpty(advertisingInfo.getAdId())) {
            DLog.errorf("LiveAdTrackingManager: cant retrieve GPAID");
            mAdPlaybackStateMachineContext.getPrimaryEventReporter().reportError( AdError.LIVE_TEVS_ADVERTISING_ID_ERROR.toString(),
                    "LiveAdTrackingManager: cant retrieve GPAID", null);
            return new TEVSClientDecorator("null" , advertisingInfo.isOptOut(), consumptionId);
        }
        return new TEVSClientDecorator(advertisingInfo.getAdId(), advertisingInfo.isOptOut(), consumptionId);
    }

    /**
     * Uses the same tracking-enabled check as init, so it only unregisters when init would have
     * registered.
     */
    public void deInit() {
        if(mAdPlaybackStateMachineContext.getAdsConfig().isTrackingEnabled()) {
            DLog.devf("LiveAdTrackingManager: deInit");
            mPlaybackEventTransport.unregisterEventBusHandler(this);
        }
    }

    /**
     * Audio track changes reach the state tracker as RESTARTING transitions, the same as playback
     * restarts. The returned flag is not used here.
     */
    @Subscribe
    public void handleAudioChangeRestartEvent(@Nonnull final AudioTrackChangeEvent playbackRestartEvent) {
        mPrimaryPlayerStateTracker.isSessionTransition(PrimaryPlayerStateTracker.PlayerStateTransitions.RESTARTING);
    }

    @Subscribe
    public void handleFragmentEventMessageEvent(@Nonnull final EventMessage eventMessage) {
        // When enabled in config, each in-band event message triggers a fetch. Unlike the refresh
        // event, it does not schedule a follow-up fetch.
        if(mAdPlaybackStateMachineContext.getAdsConfig().shouldRefreshTrackingUriOnEmsg()) {
            DLog.devf("LiveAdTrackingManager: EventMessage received, presentation delta time: %s",
                    eventMessage.getPresentationTimeDelta());
            deployBeacons(getTEVSEndPoint());
        }
    }

    @Subscribe
    public void handlePlaybackRestartEvent(@Nonnull final PlaybackRestartEvent playbackRestartEvent) {
        mPrimaryPlayerStateTracker.isSessionTransition(PrimaryPlayerStateTracker.PlayerStateTransitions.RESTARTING);
    }

    @Subscribe
    public void handlePlaybackStartEvent(@Nonnull final PlaybackStartEvent playbackStartEvent) {
        DLog.devf("LiveAdTrackingManager: playback start event received");

        // The tracker is asked once, and the single result gates both the refresh loop start and
        // the audit ping.
        final boolean isSessionStart =
                mPrimaryPlayerStateTracker.isSessionTransition(PrimaryPlayerStateTracker.PlayerStateTransitions.STARTING);

        // The refresh loop is started only on a session start, for live streams whose spec is
        // known, with a zero event timestamp.
        if (isSessionStart && mAdPlaybackStateMachineContext.getAdsConfig().shouldRefreshTrackingUriForLive() &&
                mVideoSpecification != null && mVideoSpecification.isLiveStream()) {
            DLog.devf("LiveAdTrackingManager: posting tracking uri refresh event");
            // A zero timestamp marks this first refresh; the refresh handler then fetches and
            // schedules the later ones itself.
            mPlaybackEventTransport.postEvent(new TrackingUriRefreshEvent(TimeSpan.ZERO));
        }

        if(isSessionStart) {
            if (checkAuditPingUrl(playbackStartEvent)) {
                // Non-null here because checkAuditPingUrl returned true only after confirming the
                // content session exists.
                final String currAuditPingUrl = mContentSession.getAuditPingUrl(mAdAgencyForAuditPing);
                sendAuditPing(playbackStartEvent, currAuditPingUrl);

                // Send an event to Aloysius as well

                final TimeSpan playheadTime = TimeSpan.fromMilliseconds(mAdPlaybackStateMachineContext.getPrimaryPlayer().getCurrentPosition());
                // These are the raw session ids, which the ping URL carries only in hashed form;
                // here they go unhashed to the reporter.
                final String sessionId = mAdPlaybackStateMachineContext.getPrimaryEventReporter().getUserWatchSessionId();
                final String streamId = mAdPlaybackStateMachineContext.getPrimaryEventReporter().getPrimitiveSessionId();
                AdTrackingAuditPingEvent adTrackingAuditPingEvent = new AdTrackingAuditPingEvent(playheadTime, currAuditPingUrl, getConsumptionId(), mAdAgencyForAuditPing, sessionId, streamId);
                mAloysiusAdIdIdentifierReporter.onAdTrackingAuditPingEvent(adTrackingAuditPingEvent);
            }
        } else {
            DLog.devf("skipped START audit pings for invalid player transitions");
        }
    }

    @Subscribe
    public void handlePlaybackStopEvent(@Nonnull final PlaybackStopEvent playbackStopEvent) {
        // A stop counts only when the tracker accepts a STOPPING transition. A stop ping never
        // triggers the ad identifier reporter event.
        if(mPrimaryPlayerStateTracker.isSessionTransition(PrimaryPlayerStateTracker.PlayerStateTransitions.STOPPING)) {
            if (checkAuditPingUrl(playbackStopEvent)) {
                final String auditPingUrl = mContentSession.getAuditPingUrl(mAdAgencyForAuditPing);
                sendAuditPing(playbackStopEvent, auditPingUrl);
            }
        } else {
            DLog.devf("skipped STOP audit pings for invalid player transitions");
        }
    }

    @Subscribe
    public void handleTrackingUriRefreshMessageEvent(@Nonnull final TrackingUriRefreshEvent trackingUriRefreshEvent) {
        // The finally block schedules the next refresh even if deployBeacons throws, for example
        // when the executor rejects the task.
        try {
            DLog.devf("LiveAdTrackingManager: TrackingUriRefreshEvent received, event time stamp: %s", trackingUriRefreshEvent.getEventTimeStamp());
            deployBeacons(getTEVSEndPoint());
        } finally {
            setUpNextFetch();
        }
    }

    /**
     * Public, and also run by the constructor. The content session and video spec are captured
     * whether or not tracking is enabled; the refresh loop checks the spec to confirm a live
     * stream.
     */
    public void init() {
        if(mAdPlaybackStateMachineContext.getAdsConfig().isTrackingEnabled()) {
            DLog.devf("LiveAdTrackingManager: initializing, event bus instance: %s", mPlaybackEventTransport);
            mPlaybackEventTransport.registerEventBusHandler(this);
        }

        final PlaybackSessionContext playbackSessionContext = mAdPlaybackStateMachineContext.getPlaybackSessionContext();
        mContentSession = playbackSessionContext.getContentSession();
        mVideoSpecification = playbackSessionContext.getVideoSpec();
    }
}
