package com.amazon.avod.playback.smoothstream.diagnostics;

import com.amazon.avod.media.TimeSpan;

/**
 * The playback time at which playback started buffering. Equality and order come only from the time stamp.
 */
class BufferingDataPoint extends DataPoint {
    BufferingDataPoint(final TimeSpan timeStamp) {
        super(timeStamp);
    }
}
