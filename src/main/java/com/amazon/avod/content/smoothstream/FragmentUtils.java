package com.amazon.avod.content.smoothstream;

import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Class for computing properties about Fragments (MP4 movie fragments).
 */
class FragmentUtils {

    /**
     * Determines the duration in nanoseconds of the given {@link Fragment}
     * @param uri Uri for this fragment
     * @param fragment object that represents the given fragment
     * @return duration in nanoseconds as a long
     */
    public long getFragmentDurationInNanoseconds(@Nonnull final SmoothStreamingURI uri, @Nonnull final Fragment fragment) {
        Preconditions.checkNotNull(fragment, "fragment");
        Preconditions.checkNotNull(uri, "uri");

        // Durations are summed in timescale units and converted once, so rounding is applied only
        // once. For example, samples of 1001, 1001 and 1002 at timescale 30000 sum to 3004.
        long durationInTimeUnit = 0L;
        for (int sampleIndex = 0; sampleIndex < fragment.getSampleCount(); sampleIndex++) {
            durationInTimeUnit += fragment.getSampleDuration(sampleIndex);
        }

        return TimeSpan.nanosecondsFromTimeScale(durationInTimeUnit, uri.getQualityLevel().getTimeScale());
    }

    /**
      * Returns the index of the first sample whose end time is at or after the given time
      * in nanoseconds, or the index of the last sample if there is none.
      *
      * @return the index of the sample near the given time
      */
     public int getSampleNear(final SmoothStreamingURI uri, final Fragment fragment, final long referenceTime) {
         // Starts at the fragment's presentation time. Each sample end is compared against
         // referenceTime, which must be in nanoseconds.
         long clockPosition = uri.getPresentationTimeInNanos();

         for (int i = 0; i < fragment.getSampleCount(); i++) {
             clockPosition += TimeSpan.nanosecondsFromTimeScale(fragment.getSampleDuration(i), uri.getQualityLevel().getTimeScale());
             if (clockPosition >= referenceTime) {
                 return i;
             }
         }
         // A fragment with no samples makes this return -1.
         return fragment.getSampleCount() - 1;
     }
}
