/*
 * Turns playback download outcomes into acquisition media events and adds them to a shared
 * MediaEventQueue. Subscriber methods receive events for manifest downloads, media fragments, DRM
 * licenses, ad manifests, ad media files and content errors. They arrive from up to two optional
 * buses, which the reporter joins in initialize and leaves in terminate. Each handler fills an
 * AcquisitionMediaEvent.Builder with asset, request and response blocks, and usually a performance
 * block, then queues the built event. Failure details become a response type and status code,
 * taken either from a ContentError value or from a download exception. Building a request block
 * resolves the server hostname to an IP address, and most handlers log and drop the event when its
 * URL cannot be parsed.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.event.ContentEventErrorBase;
import com.amazon.avod.content.event.ContentEventFragmentDownloaded;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.DrmLicenseDownloadEvent;
import com.amazon.avod.content.event.FatalContentEventError;
import com.amazon.avod.content.event.FragmentInformationHolder;
import com.amazon.avod.content.event.RetriableContentEventError;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.acquisition.events.NewContentDownloadedEvent;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.http.HttpStatusCodeException;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.exceptions.InvalidCDNResponseException;
import com.amazon.avod.media.downloadservice.exceptions.NetworkIOException;
import com.amazon.avod.media.downloadservice.exceptions.NetworkResponseException;
import com.amazon.avod.media.downloadservice.exceptions.NoDataConnectionException;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.playback.event.playback.AdAcquisitionDownloadedEvent;
import com.amazon.avod.playback.event.playback.AdAcquisitionErroredEvent;
import com.amazon.avod.playback.event.playback.AdVastManifestDownloadedEvent;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.JSONUtils;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.policy.RetryLimitException;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.eventbus.Subscribe;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.conn.util.InetAddressUtils;

//Listens to content and ad event buses and reports acquisition events to the media event queue.
public class AloysiusAcquisitionReporter implements MediaEventReporter {
    /**
     * Length limit for each response header key, passed to JSONUtils.truncateMultimap together
     * with the value limit below.
     */
    private static final int ACQUISITION_RESPONSE_HEADER_KEY_STRING_LENGTH = 50;
    private static final int ACQUISITION_RESPONSE_HEADER_VALUE_STRING_LENGTH = 200;

    /**
     * May be null; initialize and terminate then skip this bus, and no handler is registered on
     * it.
     */
    private final ContentManagementEventBus mEventBus;
    private final AdEventTransport mAdEventTransport;
    /**
     * Converts the nanosecond timings from statistics and events to milliseconds;
     * TimeUnit.toMillis truncates, so 2,999,999 ns becomes 2 ms.
     */
    private final TimeUnit nanoConverter = TimeUnit.NANOSECONDS;

    /**
     * Destination for every event built in this class; handlers only ever add to it.
     */
    private final MediaEventQueue mMediaEventQueue;

    /**
     * Both buses are nullable, so the reporter can listen to content events only, ad events only,
     * or neither; nothing is registered until initialize runs.
     */
    public AloysiusAcquisitionReporter(final @Nonnull MediaEventQueue mediaEventQueue,
            final @Nullable com.amazon.avod.content.event.ContentManagementEventBus eventBus,
            final @Nullable AdEventTransport adEventTransport) {
        mMediaEventQueue = mediaEventQueue;

        mEventBus = eventBus;
        mAdEventTransport = adEventTransport;
    }

    /**
     * Builds a DRMLicense event from the license request's statistics. The request block gets a
     * server and URL only when requestUrl is non-empty. A URL that cannot be parsed throws
     * MalformedURLException to the caller, which logs it and drops the event. Bytes are clamped at
     * zero and both timings are converted to milliseconds, so a negative timing would make the
     * Performance constructor throw IllegalArgumentException.
     */
    @SuppressFBWarnings({"NP_PARAMETER_MUST_BE_NONNULL_BUT_MARKED_AS_NULLABLE"})
    private MediaEvent buildDrmAcquisitionMediaEvent(
            final AcquisitionMediaEvent.Response.Type responseType,
            final DownloadStatistics downloadStatistics,
            final @Nullable String requestUrl,
            final @Nullable String assetId,
            final boolean isPrefetch, final int responseCode) throws MalformedURLException {
        final AcquisitionMediaEvent.Builder acquisitionMediaEventBuilder = new AcquisitionMediaEvent.Builder();
        final AcquisitionMediaEvent.Request.Builder requestBuilder = new AcquisitionMediaEvent.Request.Builder();

        // isPrefetch is stored as the asset's caching flag.
        acquisitionMediaEventBuilder.asset(AcquisitionMediaEvent.Asset.Type.DRMLicense, assetId, isPrefetch);
        if (!Strings.isNullOrEmpty(requestUrl)) {
            requestBuilder.server(getHostname(requestUrl));
            requestBuilder.url(requestUrl);
        }
        acquisitionMediaEventBuilder.request(requestBuilder.build());
        acquisitionMediaEventBuilder.response(responseType, responseCode, getBytesProcessed(downloadStatistics.getBytesProcessed()),
                getFormattedHeadersFromMapList(downloadStatistics.getUnformattedHeaders()));
        // Latency becomes time to first byte; total time becomes time to last byte.
        acquisitionMediaEventBuilder.performance(nanoConverter.toMillis(downloadStatistics.getLatencyInNanos()), nanoConverter.toMillis(downloadStatistics.getTotalTimeInNanos()));

        return acquisitionMediaEventBuilder.build();
    }

    /**
     * Gives the HTTP status carried by a download failure. A NetworkResponseException reports its
     * own code and a BoltException is unwrapped by findStatusCode. Any other exception yields 0,
     * and so does null, because instanceof is false for null.
     */
    private static int convertDownloadServiceExceptionToResponseErrorCode(final Exception e) {
        if (e instanceof NetworkResponseException) {
            return ((NetworkResponseException)e).getResponseCode();
        } else if (e instanceof BoltException) {
            return findStatusCode((BoltException)e);
        }
        // Default to using 0 as an unknown response status code.
        return 0;
    }

    /**
     * Classifies a download failure for the response block. The 404 test runs first, so a
     * NetworkResponseException or BoltException with status 404 is FileNotFound, while any other
     * status falls through to the later checks. Example: a BoltException wrapping a
     * RetryLimitException that wraps HttpStatusCodeException(404) gives FileNotFound with code
     * 404. A NoDataConnectionException gives NetworkTimeout with code 0.
     */
    private static AcquisitionMediaEvent.Response.Type convertDownloadServiceExceptionToResponseErrorType(final Exception e) {
        if ((e instanceof NetworkResponseException || e instanceof BoltException)
                && convertDownloadServiceExceptionToResponseErrorCode(e) == HttpURLConnection.HTTP_NOT_FOUND) {
            return AcquisitionMediaEvent.Response.Type.FileNotFound;
        } else if (e instanceof NetworkIOException
                || e instanceof NoDataConnectionException
                || e instanceof InvalidCDNResponseException) {
            return AcquisitionMediaEvent.Response.Type.NetworkTimeout;
        } else {
            return AcquisitionMediaEvent.Response.Type.UnknownError;
        }
    }

    /**
     * Builds the request block for an ad media file. Unlike createRequest, it catches a parse
     * failure itself, logs it and returns a request without server or URL, so the ad event is
     * still reported. A null or empty URL also yields such a request, whose URL the Request
     * constructor turns into the empty string.
     */
    private AcquisitionMediaEvent.Request createAdMP4Request(final @Nullable String url) {
        final AcquisitionMediaEvent.Request.Builder requestBuilder = new AcquisitionMediaEvent.Request.Builder();
        try {
            if (!Strings.isNullOrEmpty(url)) {
                requestBuilder.server(getHostname(url));
                requestBuilder.url(url);
            }
        } catch (final MalformedURLException e) {
            DLog.exceptionf(e, "bad url syntax in createAdMP4Request");
        }
        return requestBuilder.build();
    }

    /**
     * Builds the request block for a downloaded fragment from its information holder. The hostname
     * is parsed from the absolute URL first, so a parse failure throws to
     * handleFragmentDownloadedEvent before anything else is set.
     */
    private AcquisitionMediaEvent.Request createRequest(final FragmentInformationHolder fragmentInfo) throws MalformedURLException {
        final AcquisitionMediaEvent.Request.Builder requestBuilder = new AcquisitionMediaEvent.Request.Builder()
                .bitrate(fragmentInfo.getBitrate())
                .server(getHostname(fragmentInfo.getAbsoluteUrl()));
        // Init fragments and the last fragment of a stream are reported without a chunk index,
        // which also leaves isFragment false for them.
        if (!fragmentInfo.isInitFragment() && !fragmentInfo.isLastInStream()) {
            requestBuilder.fragmentIndex(fragmentInfo.getChunkIndex());
        }
        final String url = fragmentInfo.getAbsoluteUrl();
        if (!Strings.isNullOrEmpty(url)) {
            requestBuilder.url(url);
        }
        // Only a non-negative chunk size is reported as bytes expected; a negative size leaves the
        // field null.
        if (fragmentInfo.getDownloadChunkSize() >= 0) {
            requestBuilder.bytesExpected(fragmentInfo.getDownloadChunkSize());
        }
        return requestBuilder.build();
    }

    /**
     * Digs the HTTP status out of a BoltException's cause chain, looking through at most one
     * RetryLimitException wrapper. Returns 0 when the cause is absent or, after that single
     * unwrap, is not an HttpStatusCodeException. A RetryLimitException nested inside another one,
     * for example, gives 0.
     */
    private static int findStatusCode(final @Nonnull BoltException boltError) {
        Throwable cause = boltError.getCause();
        int status = 0;

        if (cause instanceof RetryLimitException) {
            cause = ((RetryLimitException)cause).getCause();
        }

        if (cause instanceof HttpStatusCodeException) {
            status = ((HttpStatusCodeException)cause).getStatusCode();
        }
        return status;
    }

    /**
     * Reads the stream type through the error's smooth-streaming URI; the caller must already have
     * checked that this URI is non-null.
     */
    private AcquisitionMediaEvent.Asset.Type getAssetType(final ContentEventErrorBase contentEventErrorBase) {
        final StreamType type = contentEventErrorBase.getSmoothStreamingUri().getStream().getType();
        return this.getAssetType(type);
    }

    /**
     * Maps a stream type to the reported asset type. Any other type returns null, and both callers
     * treat null as unsupported and discard the event.
     */
    private AcquisitionMediaEvent.Asset.Type getAssetType(final StreamType type) {
        final AcquisitionMediaEvent.Asset.Type assetType;

        // Switching on a null StreamType throws NullPointerException rather than reaching the
        // default branch.
        switch (type) {
            case AUDIO:
                assetType = AcquisitionMediaEvent.Asset.Type.Audio;
                break;
            case VIDEO:
                assetType = AcquisitionMediaEvent.Asset.Type.Video;
                break;
            case SUBTITLES:
                assetType = AcquisitionMediaEvent.Asset.Type.TimedText;
                break;
            default:
                assetType = null;
                break;
        }

        return assetType;
    }

    /**
     * Clamps byte counts at zero: -1 and 0 both report 0, while 5120 stays 5120.
     */
    private long getBytesProcessed(final long processedBytes) {
        return (processedBytes <= 0) ? 0 : processedBytes;
    }

    /**
     * Converts raw header lists to a multimap and truncates keys and values to the two length
     * constants, which bounds the header data attached to each response.
     */
    @Nonnull
    private ImmutableMultimap<String, String> getFormattedHeadersFromMapList(final @Nullable Map<String, List<String>> headers) {
        return JSONUtils.truncateMultimap(JSONUtils.mapListToMultimap(headers), ACQUISITION_RESPONSE_HEADER_KEY_STRING_LENGTH, ACQUISITION_RESPONSE_HEADER_VALUE_STRING_LENGTH);
    }

    /**
     * Parses with java.net.URL and returns only the host part, without scheme, port or path.
     * Throws MalformedURLException for an unknown protocol or unparsable input.
     */
    private String getHostname(final String url) throws MalformedURLException {
        return new URL(url).getHost();
    }

    /**
     * Variant for callers that must not fail: it logs the parse error and returns the empty string
     * instead of throwing.
     */
    private String getHostnameSafe(final @Nonnull String url) {
        try {
            return getHostname(url);
        } catch (final MalformedURLException e) {
            DLog.exceptionf(e, "bad url syntax on fragmentInfo.getContentUrl.getUrl() method for %s", url);
        }
        return "";
    }

    /**
     * Uses the same grouping as setErrorResponseData: network and CDN errors count as
     * NetworkTimeout, a missing file as FileNotFound, and everything else as UnknownError.
     */
    private AcquisitionMediaEvent.Response.Type getResponseType(final ContentException.ContentError error) {
        final AcquisitionMediaEvent.Response.Type responseType;

        switch (error) {
            case NETWORK_ERROR:
            case CDN_ERROR:
                responseType = AcquisitionMediaEvent.Response.Type.NetworkTimeout;
                break;
            case FILE_MISSING:
                responseType = AcquisitionMediaEvent.Response.Type.FileNotFound;
                break;
            default:
                responseType = AcquisitionMediaEvent.Response.Type.UnknownError;
                break;
        }
        return responseType;
    }

    /**
     * Shared handler for fatal and retriable content errors. Events without a URL or
     * smooth-streaming URI are dropped without logging, and unsupported stream types are logged
     * and dropped. The request takes its bitrate from the quality level and its server from the
     * event URL's host. A parse failure on that URL aborts the event in the catch below. The
     * response comes from the error code alone, with no byte count and no performance block.
     */
    private void handleContentEventErrorBase(final ContentEventErrorBase event) {
        if (event.getUrl() != null && event.getSmoothStreamingUri() != null) {
            try {
                AcquisitionMediaEvent.Builder acquisitionMediaEventBuilder = new AcquisitionMediaEvent.Builder();
                final AcquisitionMediaEvent.Asset.Type type = getAssetType(event);
                if (type == null) {
                    DLog.errorf("discarding content error event. Reason: stream type is UNSUPPORTED");
                    return;
                }
                acquisitionMediaEventBuilder.asset(type, event.getUrl().getSessionId(), false);
                //event.getSmoothStreamingUri() is accessed several times, use it locally.
                final SmoothStreamingURI smoothStreamingUri = event.getSmoothStreamingUri();
                AcquisitionMediaEvent.Request.Builder requestBuilder = new AcquisitionMediaEvent.Request.Builder()
                        .bitrate(smoothStreamingUri.getQualityLevel().getBitrate())
                        .server(getHostname(event.getUrl().getUrl()));
                // Only init fragments skip the chunk index here; unlike createRequest, a last
                // fragment still gets one.
                if (!smoothStreamingUri.isInitFragment()) {
                    requestBuilder.fragmentIndex(smoothStreamingUri.getChunkIndex());
                }
                if (event.getUrl() != null && !Strings.isNullOrEmpty(event.getUrl().getUrl())) {
                    if  (type.equals(AcquisitionMediaEvent.Asset.Type.Audio)
                            || type.equals(AcquisitionMediaEvent.Asset.Type.Video)
                            || type.equals(AcquisitionMediaEvent.Asset.Type.TimedText)) {
                        // Reports the URL that the smooth-streaming URI resolves from the event's
                        // URL, rather than the event URL itself.
                        requestBuilder.url(String.valueOf(smoothStreamingUri.getAbsoluteUrl(event.getUrl().getUrl())));
                    } else {
                        requestBuilder.url(event.getUrl().getUrl());
                    }
                }
                // Same rule as createRequest: negative chunk sizes are left out.
                if( smoothStreamingUri.getDownloadChunkSize() >= 0) {
                    requestBuilder.bytesExpected(smoothStreamingUri.getDownloadChunkSize());
                }
                acquisitionMediaEventBuilder.request(requestBuilder.build());

                setErrorResponseData(event.getErrorCode(), acquisitionMediaEventBuilder, event.getUnformattedHeaders());

                mMediaEventQueue.add(acquisitionMediaEventBuilder.build());

            } catch (MalformedURLException e) {
                DLog.exceptionf(e, "bad url syntax on fragmentInfo.getContentUrl.getUrl() method");
            }
        }
    }

    /**
     * Treats a URL as a manifest when it ends in .mpd or .ism, or has either extension directly
     * followed by a query string. Example: a URL ending in video.mpd?t=1 matches through the .mpd?
     * test, while one ending in .mp4 does not. The test is case-sensitive, so .MPD does not match.
     */
    private boolean isManifestUrl(final String contentUrl) {
        return contentUrl.endsWith(".mpd") || contentUrl.contains(".mpd?") || contentUrl.endsWith(".ism") || contentUrl.contains(".ism?");
    }

    /**
     * Fills the response for content errors with a fixed status per error kind. NETWORK_ERROR and
     * CDN_ERROR give NetworkTimeout with 504, and FILE_MISSING gives FileNotFound with 404. Any
     * other error, including null, gives UnknownError with 500, because the == tests all fail.
     * Bytes acquired is always null here.
     */
    private void setErrorResponseData(final ContentException.ContentError error, final AcquisitionMediaEvent.Builder acquisitionMediaEventBuilder, final @Nullable Map<String, List<String>> unformattedHeaders) {
        if (error == ContentException.ContentError.NETWORK_ERROR || error == ContentException.ContentError.CDN_ERROR) {
            acquisitionMediaEventBuilder.response(AcquisitionMediaEvent.Response.Type.NetworkTimeout, 504, null,
                    getFormattedHeadersFromMapList(unformattedHeaders));
        } else if (error == ContentException.ContentError.FILE_MISSING) {
            acquisitionMediaEventBuilder.response(AcquisitionMediaEvent.Response.Type.FileNotFound, 404, null,
                    getFormattedHeadersFromMapList(unformattedHeaders));
        } else {
            acquisitionMediaEventBuilder.response(AcquisitionMediaEvent.Response.Type.UnknownError, 500, null,
                    getFormattedHeadersFromMapList(unformattedHeaders));
        }
    }

    /**
     * Reports a VAST ad manifest download, whether it succeeded or failed.
     */
    @Subscribe
    public void handleAdManifestDownloadedEvent(final @Nonnull AdVastManifestDownloadedEvent event) {
        Preconditions.checkNotNull(event, "event");

        final DownloadStatistics statistics = event.getDownloadStatistics();

        final AcquisitionMediaEvent.Builder acquisitionMediaEventBuilder = new AcquisitionMediaEvent.Builder();
        final AcquisitionMediaEvent.Asset.Type type = AcquisitionMediaEvent.Asset.Type.Manifest;
        // A null consumption id is replaced so the asset always carries a string.
        acquisitionMediaEventBuilder.asset(type, event.getConsumptionId() != null ? event.getConsumptionId() : "", false);
        // Performance is recorded for failures as well as successes, unlike the ad media error
        // handler.
        acquisitionMediaEventBuilder.performance(nanoConverter.toMillis(statistics.getLatencyInNanos()), nanoConverter.toMillis(statistics.getTotalTimeInNanos()));
        // getHostnameSafe keeps a URL that cannot be parsed from aborting the report; the URL
        // itself goes to url(), which throws on null.
        acquisitionMediaEventBuilder.request(new AcquisitionMediaEvent.Request.Builder().server(getHostnameSafe(event.getUrl())).url(event.getUrl()).build());
        // With no exception the download counts as a 200 success. Otherwise the type and code come
        // from the exception, with code 0 when no status can be found.
        if (event.getException() == null) {
            acquisitionMediaEventBuilder.response(AcquisitionMediaEvent.Response.Type.Success, HttpURLConnection.HTTP_OK, getBytesProcessed(statistics.getBytesProcessed()),
                    getFormattedHeadersFromMapList(statistics.getUnformattedHeaders()));
        } else {
            final int responseCode = convertDownloadServiceExceptionToResponseErrorCode(event.getException());
            acquisitionMediaEventBuilder.response(convertDownloadServiceExceptionToResponseErrorType(event.getException()),
                    responseCode,
                    getBytesProcessed(statistics.getBytesProcessed()),
                    getFormattedHeadersFromMapList(statistics.getUnformattedHeaders()));
        }

        mMediaEventQueue.add(acquisitionMediaEventBuilder.build());
    }

    /**
     * Reports a failed ad media download as a Video asset. Bytes acquired is fixed at 0 and no
     * performance block is set, so getPerformance returns null for these events.
     */
    @Subscribe
    public void handleAdPlaybackErroredEvent(final AdAcquisitionErroredEvent event) {
        final AcquisitionMediaEvent.Builder acquisitionMediaEventBuilder = new AcquisitionMediaEvent.Builder();
        final AcquisitionMediaEvent.Asset.Type type = AcquisitionMediaEvent.Asset.Type.Video;

        acquisitionMediaEventBuilder.asset(type, event.getConsumptionId(), false);
        acquisitionMediaEventBuilder.request(createAdMP4Request(event.getRequest().getUrl()));

        final int responseCode = convertDownloadServiceExceptionToResponseErrorCode(event.getFailureCause());
        acquisitionMediaEventBuilder.response(convertDownloadServiceExceptionToResponseErrorType(event.getFailureCause()),
                responseCode,
                0L,
                getFormattedHeadersFromMapList(event.getStatistics().getUnformattedHeaders()));

        mMediaEventQueue.add(acquisitionMediaEventBuilder.build());
    }

    /**
     * Reports a completed ad media download as a 200 Video success. The byte count is passed as
     * reported, without the clamping used by the other handlers.
     */
    @Subscribe
    public void handleAdPlaybackLoadedEvent(final AdAcquisitionDownloadedEvent event) {
        final AcquisitionMediaEvent.Builder acquisitionMediaEventBuilder = new AcquisitionMediaEvent.Builder();
        final AcquisitionMediaEvent.Asset.Type type = AcquisitionMediaEvent.Asset.Type.Video;

        acquisitionMediaEventBuilder.asset(type, event.getConsumptionId(), false);
        acquisitionMediaEventBuilder.request(createAdMP4Request(event.getRequest().getUrl()));

        acquisitionMediaEventBuilder.response(AcquisitionMediaEvent.Response.Type.Success,
                HttpURLConnection.HTTP_OK,
                event.getStatistics().getBytesProcessed(),
                getFormattedHeadersFromMapList(event.getStatistics().getUnformattedHeaders()));
        acquisitionMediaEventBuilder.performance(nanoConverter.toMillis(event.getStatistics().getLatencyInNanos()), nanoConverter.toMillis(event.getStatistics().getTotalTimeInNanos()));

        mMediaEventQueue.add(acquisitionMediaEventBuilder.build());
    }

    /**
     * Reports a DRM license request. The event only says whether it succeeded, so every failure is
     * reported as UnknownError together with the event's own response code. A license URL that
     * cannot be parsed is logged and the event is dropped.
     */
    @Subscribe
    public void handleContentEventDrmLicenseDownload(final @Nonnull DrmLicenseDownloadEvent event) {
        Preconditions.checkNotNull(event, "event");

        try {
            AcquisitionMediaEvent.Response.Type responseType;
            if (event.isSuccess()) {
                responseType = AcquisitionMediaEvent.Response.Type.Success;
            } else {
                responseType = AcquisitionMediaEvent.Response.Type.UnknownError;
            }

            mMediaEventQueue.add(
                    buildDrmAcquisitionMediaEvent(responseType,
                            event.getStatistics(),
                            event.getUrl(),
                            event.getConsumptionId(),
                            event.isCaching(), event.getResponseCode()));
        } catch (MalformedURLException e) {
            DLog.exceptionf(e, "bad url syntax on DRM getContentUrl.getUrl() method");
        }
    }

    /**
     * Fatal and retriable errors are reported identically; the resulting event does not say which
     * kind it was.
     */
    @Subscribe
    public void handleFatalContentEventError(final FatalContentEventError event) {
        handleContentEventErrorBase(event);
    }

    /**
     * Reports a successfully downloaded media fragment. Fragments with no content URL are ignored
     * silently, and unsupported stream types are logged and dropped. Timings come from the event's
     * own time-to-first-byte and download-time values, not from a DownloadStatistics object.
     */
    @Subscribe
    public void handleFragmentDownloadedEvent(final ContentEventFragmentDownloaded event) {
        final FragmentInformationHolder fragmentInfo = event.getFragmentInformationHolder();

        if (fragmentInfo.getContentUrl() == null) {
            return;
        }

        try {
            final AcquisitionMediaEvent.Builder acquisitionMediaEventBuilder = new AcquisitionMediaEvent.Builder();
            final AcquisitionMediaEvent.Asset.Type assetType = getAssetType(fragmentInfo.getStreamType());
            if (assetType == null) {
                DLog.errorf("discarding fragment downloaded event. Reason: stream type is UNSUPPORTED");
                return;
            }
            acquisitionMediaEventBuilder.asset(assetType, fragmentInfo.getContentUrl().getSessionId(), false);
            acquisitionMediaEventBuilder.request(createRequest(fragmentInfo));
            // The byte count is the event's fragment size clamped at zero; the headers come from
            // the holder's download headers.
            acquisitionMediaEventBuilder.response(AcquisitionMediaEvent.Response.Type.Success, HttpURLConnection.HTTP_OK, getBytesProcessed(event.getFragmentSizeBytes()),
                    getFormattedHeadersFromMapList(fragmentInfo.getUnformattedDownloadHeaders()));
            acquisitionMediaEventBuilder.performance(nanoConverter.toMillis(event.getTimeToTheFirstByteInNanos()), nanoConverter.toMillis(event.getDownloadTimeInNanos()));

            mMediaEventQueue.add(acquisitionMediaEventBuilder.build());
        } catch (MalformedURLException e) {
            DLog.exceptionf(e, "bad url syntax on fragmentInfo.getContentUrl.getUrl() method, url: %s", fragmentInfo.getAbsoluteUrl());
        }
    }

    @Subscribe
    public void handleNewContentDownloadedEvent(final NewContentDownloadedEvent event) {
        // Only downloads whose URL looks like a manifest are reported, always as 200 successes
        // with the statistics' byte count and timings; every other new-content download is ignored
        // here.
        if (isManifestUrl(event.getContentUrl().getUrl())) {
            try {
                DownloadStatistics downloadStatistics = event.getDownloadStatistics();
                final AcquisitionMediaEvent.Builder acquisitionMediaEventBuilder = new AcquisitionMediaEvent.Builder();

                acquisitionMediaEventBuilder.asset(AcquisitionMediaEvent.Asset.Type.Manifest, event.getContentUrl().getSessionId(), false);
                acquisitionMediaEventBuilder.request(new AcquisitionMediaEvent.Request.Builder().
                        server(getHostname(event.getContentUrl().getUrl())).
                        url(event.getContentUrl().getUrl()).
                        build()
                );
                acquisitionMediaEventBuilder.response(AcquisitionMediaEvent.Response.Type.Success, HttpURLConnection.HTTP_OK, getBytesProcessed(downloadStatistics.getBytesProcessed()),
                        getFormattedHeadersFromMapList(downloadStatistics.getUnformattedHeaders()));
                acquisitionMediaEventBuilder.performance(nanoConverter.toMillis(downloadStatistics.getLatencyInNanos()), nanoConverter.toMillis(downloadStatistics.getTotalTimeInNanos()));

                mMediaEventQueue.add(acquisitionMediaEventBuilder.build());
            } catch (MalformedURLException e) {
                DLog.exceptionf(e, "bad url syntax on fragmentInfo.getContentUrl.getUrl() method");
            }
        }
    }

    @Subscribe
    public void handleRetriableContentEventError(final RetriableContentEventError event) {
        handleContentEventErrorBase(event);
    }

    @Override
    public void initialize() {
        if (mEventBus != null) {
            mEventBus.registerEventBusHandler(this);
        }
        if (mAdEventTransport != null) {
            mAdEventTransport.registerEventBusHandler(this);
        }
    }

    /**
     * Mirrors initialize by unregistering from the same buses, so the handlers stop receiving
     * events and no further events are queued.
     */
    @Override
    public void terminate() {
        if (mEventBus != null) {
            mEventBus.unregisterEventBusHandler(this);
        }
        if (mAdEventTransport != null) {
            mAdEventTransport.unregisterEventBusHandler(this);
        }
    }

    /**
     * Immutable acquisition event made of four blocks: asset, request, response and performance. A
     * block the handler never set stays null. The content error handlers and the ad media error
     * handler leave performance unset.
     */
    @VisibleForTesting
    static class AcquisitionMediaEvent implements MediaEvent {
        private final Asset mAsset;
        private final Request mRequest;
        private final Response mResponse;
        private final Performance mPerformance;

        /**
         * Copies the builder's blocks as they are. No block is required here; checks live in each
         * block's constructor or builder method.
         */
        private AcquisitionMediaEvent(final @Nonnull Builder builder) {
            Preconditions.checkNotNull(builder, "builder");

            mAsset = builder.mAsset;
            mRequest = builder.mRequest;
            mResponse = builder.mResponse;
            mPerformance = builder.mPerformance;
        }

        @Nonnull
        public Asset getAsset() {
            return mAsset;
        }

        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Acquisition;
        }

        @Nullable
        public Performance getPerformance() {
            return mPerformance;
        }

        @Nonnull
        public Request getRequest() {
            return mRequest;
        }

        @Nonnull
        public Response getResponse() {
            return mResponse;
        }

        /**
         * Describes what was fetched: the asset type, an optional consumption or session id, and a
         * caching flag, which only the DRM path sets from its prefetch value.
         */
        @VisibleForTesting
        static class Asset {
            private final Type mType;
            private final @Nullable String mConsumptionId;
            private final boolean mCaching;

            /**
             * A null type fails here at once with NullPointerException.
             */
            private Asset(final @Nonnull Type type, final @Nullable String consumptionId, final boolean caching) {
                mType = Preconditions.checkNotNull(type, "asset type");
                mConsumptionId = consumptionId;
                mCaching = caching;
            }

            @Nullable
            public String getConsumptionId() {
                return mConsumptionId;
            }

            @Nonnull
            public Type getType() {
                return mType;
            }

            public boolean isCaching() { return mCaching; }

            enum Type {
                Manifest,
                Video,
                Audio,
                TimedText,
                DRMLicense
            }
        }

        /**
         * Mutable collector used once per handler call. Each setter replaces any earlier value of
         * its block and returns this for chaining. build copies the current block references, so
         * setting a block after build does not change an event that was already built.
         */
        private static class Builder {
            private Asset mAsset;
            private Performance mPerformance;
            private Request mRequest;
            private Response mResponse;

            Builder asset(final @Nonnull Asset.Type type, final @Nullable String consumptionId, final boolean caching) {
                mAsset = new Asset(type, consumptionId, caching);
                return this;
            }

            public MediaEvent build() {
                return new AcquisitionMediaEvent(this);
            }

            /**
             * Takes milliseconds; the Performance constructor rejects negative values with
             * IllegalArgumentException.
             */
            Builder performance(final long firstDataMillis, final long totalTimeMillis) {
                mPerformance = new Performance(firstDataMillis, totalTimeMillis);
                return this;
            }

            /**
             * A null request fails here, not later at build time.
             */
            Builder request(final @Nonnull Request request) {
                mRequest = Preconditions.checkNotNull(request, "request");
                return this;
            }

            /**
             * Callers pass int codes, which are boxed here. bytesAcquired may be null, as the
             * content error responses pass it.
             */
            Builder response(final @Nonnull Response.Type type, final @Nonnull Integer responseCode, final @Nullable Long bytesAcquired, final @Nonnull ImmutableMultimap<String, String> headersFormatted) {
                mResponse = new Response(type, responseCode, bytesAcquired, headersFormatted);
                return this;
            }
        }

        @VisibleForTesting
        static class Performance {
            private final long mTimeToFirstByteMillis;
            private final long mTotalTimeMillis;

            private Performance(final long timeToFirstByteMillis, final long totalTimeMillis) {
                Preconditions.checkArgument(timeToFirstByteMillis >= 0, "timeToFirstByte must be non negative");
                Preconditions.checkArgument(totalTimeMillis >= 0, "timeToLastByte must be non negative");

                mTimeToFirstByteMillis = timeToFirstByteMillis;
                mTotalTimeMillis = totalTimeMillis;
            }

            @Nonnegative
            public long getTimeToFirstByte() {
                return mTimeToFirstByteMillis;
            }

            @Nonnegative
            public long getTimeToLastByte() {
                return mTotalTimeMillis;
            }
        }

        @VisibleForTesting
        static class Request {
            private final Integer mBitrate;
            private final boolean mFragment;
            private final Integer mFragmentIndex;
            private final Long mBytesExpected;
            private final String mUrl;
            private final Server mServer;

            private Request(final @Nonnull Builder builder) {
                Preconditions.checkNotNull(builder, "AcquisitionMediaEvent.Request.Builder");

                mBitrate = builder.mBitrate;
                mFragment = builder.mFragment;
                mFragmentIndex = builder.mFragmentIndex;
                mBytesExpected = builder.mBytesExpected;
                // A null URL becomes the empty string, so getUrl never returns null.
                mUrl = Strings.nullToEmpty(builder.mUrl);
                mServer = builder.mServer;
            }

            @Nonnegative
            @Nullable
            public Integer getBitrate() {
                return mBitrate;
            }

            @Nonnegative
            @Nullable
            public Long getBytesExpected() {
                return mBytesExpected;
            }

            @Nonnegative
            @Nullable
            public Integer getFragmentIndex() {
                return mFragmentIndex;
            }

            @Nonnull
            public Server getServer() {
                return mServer;
            }

            @Nonnull
            public String getUrl() {
                return mUrl;
            }

            public boolean isFragment() {
                return mFragment;
            }

            /**
             * Each numeric setter rejects negative values with IllegalArgumentException, and
             * server() performs a name lookup while the request is being built.
             */
            private static class Builder {
                private Integer mBitrate;
                private Long mBytesExpected;
                private boolean mFragment;
                private Integer mFragmentIndex;
                private Server mServer;
                private String mUrl;

                /**
                 * InetAddress.getByName returns an IP literal as given and otherwise resolves the
                 * hostname, which can block on DNS.
                 */
                private String getIpAddress(final String url) throws UnknownHostException {
                    final InetAddress address = InetAddress.getByName(url);
                    return address.getHostAddress();
                }

                Builder bitrate(final @Nonnegative int bitrate) {
                    Preconditions.checkArgument(bitrate >= 0, "bitrate must be non-negative");

                    mBitrate = bitrate;
                    return this;
                }

                Request build() {
                    return new Request(this);
                }

                Builder bytesExpected(@Nonnegative final long bytesExpected) {
                    Preconditions.checkArgument(bytesExpected >= 0, "bytesExpected must be non-negative");

                    mBytesExpected = bytesExpected;
                    return this;
                }

                /**
                 * Setting an index also marks the request as a fragment; a request built without
                 * this call has isFragment false.
                 */
                Builder fragmentIndex(final @Nonnegative int fragmentIndex) {
                    Preconditions.checkArgument(fragmentIndex >= 0, "fragmentIndex must be non-negative");

                    mFragment = true;
                    mFragmentIndex = fragmentIndex;
                    return this;
                }

                /**
                 * Expects a hostname, and callers pass the URL's host part rather than the full
                 * URL. The host is stored together with its resolved address, placed in the IPv4
                 * or IPv6 slot that matches the address form. A host that resolves to a dotted
                 * four-part address gets ipv4 set and ipv6 null. If resolution fails, the
                 * exception is logged and mServer keeps its previous value, which is null on a
                 * fresh builder.
                 */
                Builder server(final @Nonnull String url) {
                    try {
                        final String ip = getIpAddress(url);
                        boolean isIpv4 = InetAddressUtils.isIPv4Address(ip);
                        boolean isIpv6 = InetAddressUtils.isIPv6Address(ip);
                        mServer = new Server(url, isIpv4 ? ip : null, isIpv6 ? ip : null);
                    } catch (final UnknownHostException e) {
                        DLog.exceptionf(e, "unable to convert a hostname into a IP address, ignoring server block");
                    }
                    return this;
                }

                /**
                 * A null URL throws NullPointerException here, even though the Request constructor
                 * would turn null into an empty string.
                 */
                Builder url(final @Nonnull String url) {
                    mUrl = Preconditions.checkNotNull(url, "url");
                    return this;
                }
            }

            /**
             * Server block holding the hostname and, as built by Request.Builder.server, at most
             * one of the two address forms. The Jackson NON_NULL rule leaves the absent address
             * out of serialized output.
             */
            @JsonInclude(JsonInclude.Include.NON_NULL)
            @VisibleForTesting
            static class Server {
                private final String mHostname;
                private final String mIpv4;
                private final String mIpv6;

                /**
                 * The parameter named url receives a hostname from Request.Builder.server and must
                 * be non-null.
                 */
                private Server(final @Nonnull String url, final @Nullable String ipv4, final @Nullable String ipv6) {
                    mHostname = Preconditions.checkNotNull(url, "hostname");
                    mIpv4 = ipv4;
                    mIpv6 = ipv6;
                }

                @Nonnull
                public String getHostname() {
                    return mHostname;
                }

                @Nullable
                public String getIpv4() {
                    return mIpv4;
                }

                @Nullable
                public String getIpv6() {
                    return mIpv6;
                }
            }
        }

        @VisibleForTesting
        static class Response {
            private final Type mResponse;
            private final Integer mResponseCode;
            private final Long mBytesAcquired;
            private final @Nonnull ImmutableMultimap<String, String> mHeadersFormatted;

            /**
             * Type and headers are required and throw NullPointerException when null; the code and
             * byte count may be null.
             */
            private Response(final @Nonnull Type type, final @Nullable Integer responseCode,
                             final @Nullable Long bytesAcquired, final @Nonnull ImmutableMultimap<String, String> headersFormatted) {
                mResponse = Preconditions.checkNotNull(type);
                mResponseCode = responseCode;
                mBytesAcquired = bytesAcquired;
                mHeadersFormatted = Preconditions.checkNotNull(headersFormatted, "headersFormatted");
            }

            @Nullable
            public Long getBytesAcquired() {
                return mBytesAcquired;
            }

            /**
             * Returns the multimap's Map view, with each header's values grouped under its key.
             */
            @Nonnull
            public Map<String,Collection<String>> getHeaders() {
                return mHeadersFormatted.asMap();
            }

            @Nonnull
            public Type getResponse() {
                return mResponse;
            }

            @Nullable
            public Integer getResponseCode() {
                return mResponseCode;
            }

            /**
             * Of these values, the converters and handlers in the outer class produce Success,
             * FileNotFound, NetworkTimeout and UnknownError.
             */
            enum Type {
                Success,
                FileNotFound,
                NetworkTimeout,
                HostNameNotFound,
                HostLookupTimeout,
                UnknownError
            }
        }
    }
}
