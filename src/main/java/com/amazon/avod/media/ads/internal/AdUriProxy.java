package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.downloadservice.DownloadListener;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.uriproxy.EnhancedURI;
import com.amazon.avod.media.framework.uriproxy.PersistentUriProxy;
import com.amazon.avod.media.framework.uriproxy.UriProxy;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.playback.event.playback.AdAcquisitionDownloadedEvent;
import com.amazon.avod.playback.event.playback.AdAcquisitionErroredEvent;
import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This is a specific UriProxy which keeps its own session and persistent caches for ad data, and
 * provides some convenience methods around the raw UriProxy to streamline interaction with the
 * ads code.
 */
@Singleton
public class AdUriProxy {
    /**
     * Separate directory names keep the session and persistent caches apart on the shared file
     * system.
     */
    private static final String AD_TEMP_DIRECTORY = "adSessionCache";
    private static final String AD_CACHE_DIRECTORY = "adPersistentCache";

    private final UriProxy mSessionUriProxy;
    private final PersistentUriProxy mPersistentUriProxy;
    private final AdsConfig mConfig;

    /*
     * Used to post ad acquisition events.
     */
    @Nonnull
    private QOSCommunicationService mQOSCommunicationService;

    /**
     * Creates an instance of AdUriProxy which will use the provided downloader, filesystem,
     * and event listener and which will attempt to load files into the data directories specified.
     *
     * @param downloadService The service which will be used to actually download the data.
     * @param outputFileSystem The filesystem which will be used to store the downloaded data.
     * @param executorService The service used to facilitate background tasks.
     * @param qosCommunicationService the QoS Communication Service.
     */
    @Inject
    public AdUriProxy(
            final DownloadService downloadService,
            final FileSystem outputFileSystem,
            final ExecutorService executorService,
            @Nonnull final QOSCommunicationService qosCommunicationService) {

        // Both proxies are always built, but the persistent one is used only while
        // getPrimePreRollCacheEnabled is true. The flag is checked on every call, not captured
        // here. Timeouts are passed in nanoseconds.
        mSessionUriProxy = new UriProxy(downloadService,
                outputFileSystem,
                executorService,
                AD_TEMP_DIRECTORY,
                AdsConfig.getInstance().getPreloadDownloadTimeout().getTotalNanoSeconds(),
                PriorityTier.AUXILIARY_REQUIRED);

        // The size of the persistent cache is bounded by getCacheMaxSizeBytes from config.
        mPersistentUriProxy =
                new PersistentUriProxy(downloadService,
                        outputFileSystem,
                        executorService,
                        AD_CACHE_DIRECTORY,
                        AdsConfig.getInstance().getPreloadDownloadTimeout().getTotalNanoSeconds(),
                        AdsConfig.getInstance().getCacheMaxSizeBytes(),
                        PriorityTier.AUXILIARY_REQUIRED);

        mConfig = AdsConfig.getInstance();
        mQOSCommunicationService = Preconditions.checkNotNull(qosCommunicationService, "qosCommunicationService");
    }

    /**
     * Cancels the download of the provided URI in the session cache, and in the persistent cache
     * if it is enabled.
     */
    public void cancel(final EnhancedURI uri) {
        if (mConfig.getPrimePreRollCacheEnabled()) { mPersistentUriProxy.cancel(uri); }
        mSessionUriProxy.cancel(uri);
    }

    /**
     * Cancels all in-progress downloads and evicts all downloaded content.
     */
    public void cleanup() {
        if (mConfig.getPrimePreRollCacheEnabled()) { mPersistentUriProxy.cleanup(); }
        mSessionUriProxy.cleanup();
    }

    /**
     * @param uri The EnhancedURI to lookup in the UriProxy.
     * @return true if the data associated with the provided EnhancedURI is already either partially
     * or fully downloaded, false otherwise.
     */
    public boolean contains(final EnhancedURI uri) {
        // The session cache is checked first, and the persistent cache only when it is enabled.
        // Partial downloads count as present.
        return mSessionUriProxy.contains(uri) ||
                (mConfig.getPrimePreRollCacheEnabled() && mPersistentUriProxy.contains(uri));
    }

    /**
     * Loads the provided uri into the persistent cache at background priority, if the persistent
     * cache is enabled, a byte range is used and at least one chunk is requested.
     */
    public void delayLoad(final EnhancedURI uri,
            final int chunkCount,
            final boolean useBytesRange,
            final String consumptionId) {
        // If any condition fails, including a null uri or a chunkCount of zero, the call silently
        // does nothing. A timeout of Long.MAX_VALUE nanoseconds, about 292 years, leaves these
        // background loads effectively unbounded.
        if (mConfig.getPrimePreRollCacheEnabled() && useBytesRange && uri != null && chunkCount > 0) {
            mPersistentUriProxy.load(uri, Long.MAX_VALUE,
                    chunkCount,
                    useBytesRange,
                    PriorityTier.BACKGROUND,
                    new AdUriProxyDownloadListener(consumptionId));
        }
    }

    /**
     * Passes a request to the underlying UriProxy to load the data associated with the provided
     * EnhancedURI into the UriProxy.
     *
     * @param uri The EnhancedURI representing the data which should be downloaded
     * @param timeout Preload download timeout
     * @param chunkCount The number of parallel downloads to initate for this piece of data
     * @param useBytesRange True if this data is a byte-range, false otherwise
     * @param consumptionId The consumption ID for this chunk
     */
    public void load(final EnhancedURI uri,
            final TimeSpan timeout,
            final int chunkCount,
            final boolean useBytesRange,
            final String consumptionId) {
        // Byte-range loads go to the persistent cache when it is enabled. Everything else goes to
        // the session cache, as do all loads while it is disabled. For example, a 5 second timeout
        // is passed as 5,000,000,000 ns.
        if (mConfig.getPrimePreRollCacheEnabled() && useBytesRange) {
            mPersistentUriProxy.load(uri, timeout.getTotalNanoSeconds(),
                    chunkCount,
                    useBytesRange,
                    new AdUriProxyDownloadListener(consumptionId));
        } else {
            mSessionUriProxy.load(uri, timeout.getTotalNanoSeconds(),
                    chunkCount,
                    useBytesRange,
                    new AdUriProxyDownloadListener(consumptionId));
        }
    }

    /**
     * Looks up the provided uri in this instance's managed UriProxy.
     * If the EnhancedURI is already present in the session temporary-cache, the session temporary-cache
     * location will be returned.
     * Otherwise, if it is present in the on-disk persistent cache, the on-disk location will be
     * returned.
     * Otherwise, null will be returned.
     *
     * @param uri The EnhancedURI to be looked up
     * @param persistent If false, the persistent UriProxy cache won't be searched by this method.
     * @return The local Uri of the data, or null.
     */
    @Nullable
    public URI lookup(@Nullable final EnhancedURI uri, final boolean persistent) {
        final URI localURI;
        if (uri == null) {
            localURI = null;
        } else {
            // A session hit wins even when persistent is true. A null uri returns null without
            // touching either cache.
            final URI sessionURI = mSessionUriProxy.lookup(uri);
            if (sessionURI != null) {
                localURI = sessionURI;
            } else {
                localURI = mConfig.getPrimePreRollCacheEnabled() && persistent ? mPersistentUriProxy.lookup(uri) : null;
            }
        }
        return localURI;
    }

    /**
     * Remove the provided EnhancedURI from the session UriProxy. This involves cancelling the data's
     * load if it is currently in-flight as well as evicting it from the UriProxy's on-disk cache.
     *
     * @param uri The EnhancedURI to be evicted.
     */
    public void remove(final EnhancedURI uri) {
        // Only the session cache is touched. Entries in the persistent cache stay.
        mSessionUriProxy.remove(uri);
    }

    /**
     * Synchronize the underlying UriProxy lastAccess with the filesystem atine/mtime - if the
     * PersistentUriProxy is enabled.
     */
    public void sync() {
        if (mConfig.getPrimePreRollCacheEnabled()) { mPersistentUriProxy.sync(); }
    }

    /**
     * Each load gets its own listener, so every QoS event carries that load's consumption id.
     * Cancellation and progress are not reported.
     */
    class AdUriProxyDownloadListener implements DownloadListener {
        private final String mConsumptionId;

        public AdUriProxyDownloadListener(final String consumptionId) {
            mConsumptionId = consumptionId;
        }

        @Override
        public void onCancel(final DownloadRequest request) {
            //do nothing
        }

        @Override
        public void onDownloadProgress(DownloadRequest request, DownloadStatistics statistics, long totalFileSizeOnDisk) {
            //do nothing
        }

        @Override
        public void onFailure(final DownloadRequest request,
                              final Exception exception,
                              final DownloadStatistics statistics) {
            mQOSCommunicationService.getEventTransport().postEvent(
                    new AdAcquisitionErroredEvent(request, exception, statistics, mConsumptionId));
        }

        @Override
        public void onSuccess(final DownloadRequest request,
                              final DownloadStatistics statistics) {
            mQOSCommunicationService.getEventTransport().postEvent(
                    new AdAcquisitionDownloadedEvent(request, statistics, mConsumptionId));
        }
    }
}
