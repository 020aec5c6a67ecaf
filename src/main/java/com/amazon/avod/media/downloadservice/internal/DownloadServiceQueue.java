package com.amazon.avod.media.downloadservice.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadRequestPriority;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

/**
 * A wrapper around the download service queue. This queue is self-synchronized.
 */
@ThreadSafe
/* package */ class DownloadServiceQueue {
    /**
     * Initial PriorityTier list capacity
     */
    private static final int INITIAL_LIST_CAPACITY = 10;

    /**
     * The queue of all requests that have been submitted to the Download Service and are awaiting
     * an available download slot. A download will be submitted from the queue as a download slot
     * becomes available to the download service.
     *
     * This data structure groups the requests by priority tier.
     */
    @GuardedBy("mQueuedRequests")
    private final ListMultimap<PriorityTier, DownloadRequest> mQueuedRequests = ArrayListMultimap
            .create(PriorityTier.values().length, INITIAL_LIST_CAPACITY);

    /** The comparator used to sort the queued requests. */
    private final Comparator<DownloadRequest> mRequestComparator = new Comparator<DownloadRequest>() {
        // Orders only by DownloadRequestPriority.compareTo, so Collections.min picks whichever
        // request that ordering ranks first. Among equal priorities, the first one in iteration
        // order wins.
        @Override
        public int compare(final DownloadRequest request1, final DownloadRequest request2) {
                return request1.getPriority().compareTo(request2.getPriority());
            }
        };

    /**
     * If {@code true}, AUXILIARY and BACKGROUND requests are only submitted when they can download
     * within the primary content buffered above the threshold.
     */
    private volatile boolean mRestrictBackgroundDownloads = false;

    /** If {@code false}, AUXILIARY and BACKGROUND requests are not submitted while downloads are restricted. */
    private volatile boolean mEnableSecondaryDownloads = true;

    /** Threshold of the size of the primary buffer. */
    private final long mThresholdPrimaryBufferLengthInNanoseconds;

    /** Tracking of download and bandwidth statistics. */
    private final DownloadServiceStatisticsTracker mDownloadServiceStatsTracker;

    /**
     * Constructor.
     */
    public DownloadServiceQueue(@Nonnull final TimeSpan thresholdPrimaryBufferLength,
                                @Nonnull final DownloadServiceStatisticsTracker downloadServiceStatsTracker) {
        // Stored in nanoseconds so it can be compared directly with the tracker's buffer length.
        mThresholdPrimaryBufferLengthInNanoseconds = thresholdPrimaryBufferLength.getTotalNanoSeconds();
        mDownloadServiceStatsTracker = downloadServiceStatsTracker;
    }

    /**
     * Picks the next request while background downloads are restricted. The order is: auxiliary
     * tiers that fit in the buffer above the threshold, then PRIMARY, then SECONDARY, then
     * BACKGROUND if it fits. Returns null when nothing qualifies, even if the queue is not empty.
     */
    @Nullable
    private DownloadRequest findNextRestrictedRequest() {
        synchronized (mQueuedRequests) {
            // What is the amount of buffered primary content that exceeds the threshold?
            final long bufferLengthAboveThreshold =
                    Math.max(mDownloadServiceStatsTracker.getPrimaryContentBufferLengthInNanos() - mThresholdPrimaryBufferLengthInNanoseconds, 0);

            // The margin is clamped at 0. A buffer at or below the threshold gives 0, and
            // highestPriorityDownloadableRequest then returns null without looking at any request.
            DownloadRequest candidate;
            // With secondary downloads disabled, AUXILIARY is skipped here but AUXILIARY_REQUIRED
            // still gets a chance.
            if (mEnableSecondaryDownloads) {
                // Find an AUXILIARY or AUXILIARY_REQUIRED request that can be downloaded without exceeding threshold
                candidate = highestPriorityDownloadableRequest(bufferLengthAboveThreshold,
                        PriorityTier.AUXILIARY, PriorityTier.AUXILIARY_REQUIRED);
            } else {
                // Find an AUXILIARY_REQUIRED request that can be downloaded without exceeding threshold
                candidate = highestPriorityDownloadableRequest(bufferLengthAboveThreshold, PriorityTier.AUXILIARY_REQUIRED);
            }

            // There is no PriorityTier.AUXILIARY or PriorityTier.AUXILIARY_REQUIRED request that can be downloaded without exceeding threshold.
            // Find a PRIMARY or SECONDARY request to download
            if (candidate == null) {
                // PRIMARY and SECONDARY ignore the buffer threshold and are taken whenever queued.
                // PRIMARY always comes before SECONDARY, whatever their priorities.
                final List<DownloadRequest> primaryQueue = mQueuedRequests.get(PriorityTier.PRIMARY);
                if (!primaryQueue.isEmpty()) {
                    candidate = Collections.min(primaryQueue, mRequestComparator);
                } else {
                    final List<DownloadRequest> secondaryQueue = mQueuedRequests.get(PriorityTier.SECONDARY);

                    if (!secondaryQueue.isEmpty()) {
                        candidate = Collections.min(secondaryQueue, mRequestComparator);
                    } else if (mEnableSecondaryDownloads) {
                        // No PRIMARY request found. No SECONDARY request found. Find the highest priority PriorityTier.BACKGROUND request
                        // that can download without exceeding the threshold
                        candidate = highestPriorityDownloadableRequest(bufferLengthAboveThreshold, PriorityTier.BACKGROUND);
                    } else {
                        candidate = null;
                    }
                }
            }

            return candidate;
        }
    }

    /**
     * The caller must hold the mQueuedRequests lock, because this reads the multimap without
     * taking it; its only caller does hold it. Requests from the given tiers are merged so one
     * sort ranks them together, and the first that fits in time is returned.
     */
    @Nullable
    private DownloadRequest highestPriorityDownloadableRequest(final long bufferedPrimaryLength,
                                                               @Nonnull final PriorityTier... allowedTiers) {
        final List<DownloadRequest> requests = new ArrayList<>();
        for (final PriorityTier allowedTier : allowedTiers) {
                requests.addAll(mQueuedRequests.get(allowedTier));
            }
        // A margin of 0 cannot fit any download, so the sort is skipped.
        if (!requests.isEmpty() && bufferedPrimaryLength > 0) {
            // Sort to retrieve the highest priority first. The comparator sorts items with higher priority before items with lower priority.
            Collections.sort(requests, mRequestComparator);

            Iterator<DownloadRequest> iterator = requests.iterator();
            while (iterator.hasNext()) {
                final DownloadRequest request = iterator.next();
                if (requestWillDownloadInTime(request, bufferedPrimaryLength)) {
                    return request;
                }
            }
        }
        return null;
    }

    /**
     * The comparison is strict, so a request whose estimate equals the margin is not taken. When
     * the tracker has no positive bandwidth average, the estimate is Long.MAX_VALUE and no request
     * passes. The lock is reentrant when this is called from findNextRestrictedRequest.
     */
    private boolean requestWillDownloadInTime(final DownloadRequest request, final long bufferedPrimaryLength) {
        synchronized (mQueuedRequests) {
            final long estimatedTimeNeededForAuxiliaryDownload =
                mDownloadServiceStatsTracker.estimateDownloadTimeInNanos(request.getPriority().getApprxSizeBytes());

            return bufferedPrimaryLength > estimatedTimeNeededForAuxiliaryDownload;
        }
    }

    public boolean areSecondaryDownloadsEnabled() {
        return mEnableSecondaryDownloads;
    }

    /**
     * Dequeue the next download request to submit
     * based on the download priority.
     *
     * @return The next DownloadRequest to submit for download based on the download request
     * priority, can be null if the queue is empty or no request may be submitted.
     */
    public DownloadRequest dequeue() {
        synchronized (mQueuedRequests) {
            DownloadRequest next;

            // Checked first because Collections.min throws NoSuchElementException on an empty
            // collection.
            if (isEmpty()) {
                next = null;
            } else if (mRestrictBackgroundDownloads) {
                    next = findNextRestrictedRequest();
            } else {
                    // Unrestricted case: the single best request across all tiers, chosen by the
                    // comparator alone.
                    next = Collections.min(mQueuedRequests.values(), mRequestComparator);
            }

            if (next != null) {
                // The current priority's tier is used only to decide whether to log. Removal below
                // uses the tier recorded at enqueue, because the multimap is keyed by that tier
                // and the priority may have changed since.
                final PriorityTier nextTier = next.getPriority().getTier();
                if (nextTier == PriorityTier.AUXILIARY || nextTier == PriorityTier.AUXILIARY_REQUIRED) {
                        DLog.devf("Submitting auxiliary request: %s, Queue: %d, Buffer: %s, Bandwidth(KBps): %s, Restricted: %s, URL: %s", next.getPriority(),
                                mQueuedRequests.size(),
                                mDownloadServiceStatsTracker.getPrimaryContentBufferLengthInNanos(),
                                DataUnit.BITS.toKiloBytes(mDownloadServiceStatsTracker.getBandwidthStatistics().getAverage()),
                                mRestrictBackgroundDownloads,
                                next.getUrl());
                }

                mQueuedRequests.remove(next.getEnqueuePriority().getTier(), next);
            }

            return next;
        }
    }

    /**
     * Dequeue and return all DownloadRequests for a given priority tier. Dequeued requests
     * will be removed from queue.
     *
     * @param priorityTier Non-null enum.
     * @return Non-null list of removed requests. Empty if no matching requests
     *         in queue.
     */
    @Nonnull public Collection<DownloadRequest> dequeue(@Nonnull final PriorityTier priorityTier) {
        Preconditions.checkNotNull(priorityTier, "priorityTier");

        synchronized (mQueuedRequests) {
            // removeAll returns the removed values. For a tier with nothing queued this is an
            // empty list, never null.
            return mQueuedRequests.removeAll(priorityTier);
        }
    }

    /**
     * Allows/disallows submission of AUXILIARY and BACKGROUND downloads while downloads are restricted.
     */
    public void enableSecondaryDownloads(final boolean secondaryDownloadsEnabled) {
        mEnableSecondaryDownloads = secondaryDownloadsEnabled;
    }

    /**
     * Enqueue the next download request based on the download priority.
     *
     * @param request The request to submit to the download queue.
     */
    public void enqueue(@Nonnull final DownloadRequest request) {
        Preconditions.checkNotNull(request);

        synchronized (mQueuedRequests) {
            final DownloadRequestPriority priority = request.getPriority();
            // Keyed by the tier at enqueue time. The priority is recorded so remove and dequeue
            // later look under the same key.
            mQueuedRequests.put(priority.getTier(), request);
            request.setEnqueuePriority(priority);
        }
    }

    public boolean isEmpty() {
        synchronized (mQueuedRequests) {
            return mQueuedRequests.isEmpty();
        }
    }

    public boolean remove(@Nonnull final DownloadRequest request) {
        Preconditions.checkNotNull(request);
        synchronized (mQueuedRequests) {
            // Returns false when the request is not queued under its enqueue tier, for example
            // when it was already dequeued.
            return mQueuedRequests.remove(request.getEnqueuePriority().getTier(), request);
        }
    }

    /**
     * Restricts/unrestricts background download requests.
     *
     * @param restrictBackgroundDownloads {@code true} if AUXILIARY and BACKGROUND download requests are
     * only submitted when they can download within the buffered primary content above the threshold.
     * {@code false} means that all download requests are submitted in priority order.
     */
    public void restrictBackgroundDownloads(final boolean restrictBackgroundDownloads) {
        mRestrictBackgroundDownloads = restrictBackgroundDownloads;
    }
}
