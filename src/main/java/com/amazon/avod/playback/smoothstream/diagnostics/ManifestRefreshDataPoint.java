package com.amazon.avod.playback.smoothstream.diagnostics;

import com.amazon.avod.media.TimeSpan;

/**
 * The playback time at which a live manifest was refreshed. Equality and order come only from the time stamp.
 */
class ManifestRefreshDataPoint extends DataPoint {
    ManifestRefreshDataPoint(final TimeSpan timeStamp) {
        super(timeStamp);
    }
}
