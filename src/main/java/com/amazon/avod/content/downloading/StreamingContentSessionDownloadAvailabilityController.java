/*
 * Decides, each time the buffer level changes, whether secondary downloads may run for one
 * streaming session. It compares the heuristics' bandwidth average and the buffered duration
 * against start and maintain thresholds from the heuristics playback config. When the decision
 * flips, it tells the DownloadService, counts disallow transitions that left in-flight requests
 * running, and posts an eligibility-changed event. Once that count reaches the configured maximum,
 * secondary downloads stay disabled for the rest of the session. All mutable state is guarded by
 * one mutex, so both methods may be called from different threads.
 */
package com.amazon.avod.content.downloading;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig;
import com.amazon.avod.content.event.ContentEventSecondaryDownloadEligibilityStateChanged;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Controls the availability of secondary download requests
 * to the {@link DownloadService} for a content session, using
 * the {@link Heuristics} class in order to determine availability.
 */
@ThreadSafe
public class StreamingContentSessionDownloadAvailabilityController
        implements DownloadAvailabilityController {

    /**
     * The {@link ContentManagementEventBus} to which {@link ContentEventSecondaryDownloadEligibilityStateChanged}
     * instances are posted.
     */
    private final ContentManagementEventBus mEventDispatcher;

    /**
     * The {@link ContentSessionContext}.
     */
    private final ContentSessionContext mSessionContext;

    /**
     * The {@link Heuristics} instance.
     */
    private final Heuristics mHeuristics;

    /**
     * The {@link HeuristicsPlaybackConfig} instance.
     */
    private final HeuristicsPlaybackConfig mConfig;

    /* synchronized by mMutex */
    private int mSecondaryDownloadCancellationCount;

    /* synchronized by mMutex */
    private boolean mSecondaryDownloadsAllowed;

    /**
     * The mutex to be used for synchronized blocks.
     */
    private final Object mMutex = new Object();

    /**
     * Constructor.
     */
    public StreamingContentSessionDownloadAvailabilityController(@Nonnull final Heuristics heuristics,
            @Nonnull final ContentSessionContext sessionContext,
            @Nonnull final ContentManagementEventBus eventDispatcher) {
        mHeuristics = checkNotNull(heuristics, "heuristics");
        mSessionContext = checkNotNull(sessionContext, "sessionContext");
        mEventDispatcher = checkNotNull(eventDispatcher, "eventDispatcher");

        // Fails construction if the heuristics has no playback config, since every threshold is
        // read from it.
        mConfig = checkNotNull(heuristics.getHeuristicsPlaybackConfig(), "HeuristicsPlaybackConfig");
    }

    @Override
    public boolean onBufferSizeChange(@Nonnull final DownloadService downloadService,
                                      final long bufferFullness,
                                      final boolean cancelInFlightRequests) {
        synchronized(mMutex) {
            checkNotNull(downloadService, "downloadService");

            // Limit check comes first: once reached, the state is only forced to false and no
            // service call or event follows. The state is already false then, because the count
            // rises only on a transition to false, or the limit is zero or less and no transition
            // ever happened.
            final int maxAuxiliaryRequestsCancellations = mConfig.getMaxAuxiliaryRequestsCancellation();
            if (mSecondaryDownloadCancellationCount >= maxAuxiliaryRequestsCancellations) {
                mSecondaryDownloadsAllowed = false;
            } else {
                final long bwEstimateBytesPerSec = mHeuristics.getBandwidthAverageBytesPerSecond();
                boolean auxiliaryDownloadsAllowed;
                // Hysteresis: while allowed, the maintain thresholds apply; while not, the start
                // thresholds do. The state begins false, so the first call uses the start
                // thresholds.
                if (mSecondaryDownloadsAllowed) {
                    // bufferFullness is compared in nanoseconds, so a 10-second threshold requires
                    // more than 10,000,000,000 ns buffered; bandwidth is compared after converting
                    // bytes per second to kilobits.
                    auxiliaryDownloadsAllowed =
                            DataUnit.BYTES.toKiloBits(bwEstimateBytesPerSec)  >= mConfig.getMinBandwidthToMaintainAuxiliaryDownloadKbps()
                         && bufferFullness > TimeUnit.SECONDS.toNanos(mConfig.getMinBufferFullnessToMaintainAuxiliaryDownloadSeconds());
                } else {
                    auxiliaryDownloadsAllowed =
                            DataUnit.BYTES.toKiloBits(bwEstimateBytesPerSec) >= mConfig.getMinBandwidthToStartAuxiliaryDownloadKbps()
                         && bufferFullness > TimeUnit.SECONDS.toNanos(mConfig.getMinBufferFullnessToStartAuxiliaryDownloadSeconds());
                }
                DLog.devf("AuxiliaryDownloadsAllowed %s AverageBW(Bps) %d", auxiliaryDownloadsAllowed, bwEstimateBytesPerSec);

                // XOR is true only when the new decision differs from the current state, so the
                // service and event bus are touched on transitions only.
                if (mSecondaryDownloadsAllowed ^ auxiliaryDownloadsAllowed) {
                    mSecondaryDownloadsAllowed = auxiliaryDownloadsAllowed;

                    // Only a disallow that leaves in-flight requests running counts toward the
                    // limit; with a maximum of 2, the second such transition posts an event marked
                    // permanently disabled and later calls stop at the check above.
                    if (!auxiliaryDownloadsAllowed && !cancelInFlightRequests) {
                        // we are not allowing downloads AND NOT cancelling any InFlight
                        mSecondaryDownloadCancellationCount += 1;
                    }

                    DLog.devf("Secondary downloads allowed state changed to %s, number of cancellations in this session %s",
                              mSecondaryDownloadsAllowed, mSecondaryDownloadCancellationCount);

                    // Called while holding mMutex, as is the event post, so transitions reach the
                    // service and listeners in the order they were decided.
                    final Collection<DownloadRequest> auxilliaryRequestsAffected =
                            downloadService.enableSecondaryDownloads(mSecondaryDownloadsAllowed, cancelInFlightRequests);

                    final boolean eligibilityPermanentlyDisabled = mSecondaryDownloadCancellationCount >= maxAuxiliaryRequestsCancellations;
                    mEventDispatcher.postEvent(
                            new ContentEventSecondaryDownloadEligibilityStateChanged(mSecondaryDownloadsAllowed,
                                    cancelInFlightRequests,
                                    eligibilityPermanentlyDisabled,
                                    auxilliaryRequestsAffected,
                                    mSessionContext.getContent(),
                                    mSessionContext.getSessionType()));
                }
            }
            // Returned under the lock, so the caller sees the state this call settled on.
            return mSecondaryDownloadsAllowed;
        }
    }

    @Override
    public boolean secondaryDownloadsAllowed() {
        synchronized (mMutex) {
            // Read under the same mutex so it never observes the state in the middle of an update.
            return mSecondaryDownloadsAllowed;
        }
    }
}
