package com.amazon.avod.content.urlvending;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentException.ContentError;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.util.SlidingWindowEventTracker;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Class that holds all the business logic upon which content url switching is performed.
 * The general rule is: If x number of individual resource fetch errors occur for consumption
 *                         of a resource (e.g.: a video segment), then request a new CDN to get a
 *                         different URL.
 * Note: This class is not thread safe and should be protected by external synchronization
 */
@NotThreadSafe
public class SmoothStreamingContentUrlSwitchingPolicy implements ContentUrlSwitchingPolicy {

    private final int mMaxErrorsForSingleResource;
    private final Map<ContentError, SlidingWindowEventTracker> mErrorCodeWindowMap = Maps.newHashMap();
    /**
     * Only error codes present in this map get a sliding error window; any other code is judged by
     * the single-resource rule alone.
     */
    private final ImmutableMap<ContentError, Integer> mMaxErrorsInWindowByErrorCode;
    private final TimeSpan mErrorCountWindowLength;
    private final int mMaxNumberOfCDNSwitchesPerWindow;
    private final TimeSpan mCDNSwitchCountWindowLength;
    /**
     * Created lazily on the first failure check rather than in the constructor; the public
     * overload depends on that check having run before it records a switch.
     */
    private SlidingWindowEventTracker mCDNSwitchWindow;

    @VisibleForTesting
    /* package */ SmoothStreamingContentUrlSwitchingPolicy(
            final int maxErrorsForSingleResource,
            final ImmutableMap<ContentError, Integer> maxErrorsInWindowByErrorCode,
            final TimeSpan errorCountWindowLength,
            final int maxNumberOfCDNSwitchesPerWindow,
            final TimeSpan cdnSwitchCountWindowLength) {
        // Both limits must be at least 1. The single-resource value is used as a modulus below, so
        // 0 would divide by zero.
        Preconditions.checkArgument(maxErrorsForSingleResource > 0,
                "The max number of retries for the resource cannot be negative");
        mMaxErrorsForSingleResource = maxErrorsForSingleResource;

        Preconditions.checkArgument(maxNumberOfCDNSwitchesPerWindow > 0,
                "The max number of retries before disabling CDN switch should be greater than 0");
        mMaxNumberOfCDNSwitchesPerWindow = maxNumberOfCDNSwitchesPerWindow;

        Preconditions.checkNotNull(maxErrorsInWindowByErrorCode, "Cannot have a null map of ContentErrors to threshold values");
        // Every per-code threshold must also be at least 1.
        for (final Integer threshold : maxErrorsInWindowByErrorCode.values()) {
            Preconditions.checkArgument(threshold > 0,
                    "The max number of retries for threshold of errors cannot be negative");
        }
        mMaxErrorsInWindowByErrorCode = maxErrorsInWindowByErrorCode;
        mErrorCountWindowLength = errorCountWindowLength;
        mCDNSwitchCountWindowLength = cdnSwitchCountWindowLength;
    }

    @Override
    public void onSwitchContentUrl() {
        // Only the per-error-code windows restart for the new URL. The switch-count window is
        // kept, so the switch limit spans URLs.
        mErrorCodeWindowMap.clear();
    }

    @Override
    public boolean shouldSwitchContentUrlOnFailure(final int resourceErrorCount,
            final ContentException contentException) {
        // One timestamp is used for both the error event and the switch event, so they land at the
        // same instant in their windows.
        final TimeSpan currentTimeSpan = TimeSpan.now();
        final boolean didShouldSwitchContentUrlOnFailure =
                shouldSwitchContentUrlOnFailure(resourceErrorCount, contentException, currentTimeSpan);
        // A switch is counted only when one is actually requested. A denied request adds nothing
        // to the switch window.
        if (didShouldSwitchContentUrlOnFailure == true) {
            // Count this CDN switch in the switch window
            mCDNSwitchWindow.recordEvent(currentTimeSpan);
        }
        return didShouldSwitchContentUrlOnFailure;
    }

    /**
     * The switching logic needs to handle two primary use-cases
     *
     * 1) Single resource has multiple failures (e.g.: segment for a single bitrate).
     *    In this case, we need to check against the resource count. If the error
     *    count for that particular resource is a multiple of the threshold we switch
     *    the content URL.
     *
     * 2) Multiple resources have failures (e.g. segment for multiple bitrates).
     *    In this case, we use a sliding window approach of error counts
     *    which notifies us when the overall number of errors of a given error code
     *    is higher than the configured threshold.
     *
     *    The number of switches per window is also limited, so repeated failures do not
     *    keep requesting new URLs.
     */
    @VisibleForTesting
    /* package */ boolean shouldSwitchContentUrlOnFailure(
            final int resourceErrorCount, final ContentException contentException,
            final TimeSpan currentTimeSpan) {
        boolean didShouldSwitchContentUrlOnFailure;
        if (mCDNSwitchWindow == null) {
            mCDNSwitchWindow = new SlidingWindowEventTracker(mCDNSwitchCountWindowLength,
                    mMaxNumberOfCDNSwitchesPerWindow);
        }
        // Once the switch window holds the maximum count (>= check), every failure is denied, and
        // no error event is recorded while that lasts.
        if (mCDNSwitchWindow.isEventCountGreaterThanOrEqualToThreshold()) {
            // Too many switches in the current window
            didShouldSwitchContentUrlOnFailure = false;
        } else {
            final ContentError contentError = contentException.getErrorCode();
            SlidingWindowEventTracker slidingWindowEventTracker = null;
            if (mMaxErrorsInWindowByErrorCode.containsKey(contentError)) {
                //Let's handle the case where we have exceeded threshold for particular error code
                slidingWindowEventTracker = mErrorCodeWindowMap.get(contentError);
                // The first error of a code creates its window, with that code's threshold, and
                // still records the event below.
                if (slidingWindowEventTracker == null) {
                    //Still need to build the window and insert the first event. Not short-circuiting
                    slidingWindowEventTracker = new SlidingWindowEventTracker(mErrorCountWindowLength,
                            mMaxErrorsInWindowByErrorCode.get(contentError));
                    mErrorCodeWindowMap.put(contentError, slidingWindowEventTracker);
                }
                slidingWindowEventTracker.recordEvent(currentTimeSpan);
                // This uses a strict greater-than check, unlike the >= check on the switch window.
                // With a threshold of 3, the fourth error of that code inside the window triggers
                // a switch.
                if (slidingWindowEventTracker.isEventCountGreaterThanThreshold()) {
                    //Its case #2, Multiple resources have failed. Short-circuiting
                    return true;
                }
            }

            //Fallback for case #1. Failures for a single resource
            didShouldSwitchContentUrlOnFailure =  (resourceErrorCount != 0)
                    && (resourceErrorCount % mMaxErrorsForSingleResource == 0);
        }
        return didShouldSwitchContentUrlOnFailure;
    }
}
