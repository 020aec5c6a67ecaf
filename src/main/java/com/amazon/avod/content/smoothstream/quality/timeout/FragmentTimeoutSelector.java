package com.amazon.avod.content.smoothstream.quality.timeout;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;

/**
 * Decides how long the download of a fragment may take before it counts as too slow.
 */
public interface FragmentTimeoutSelector {
    /**
     * @return the timeout for downloading the fragment that the state describes at the given
     *         quality, in nanoseconds.
     */
    long getFragmentTimeoutDurationInNanos(StreamingBitrateSelectionState selectionState, QualityLevel qualityLevel);
}
