/*
 * Adds aggregated bandwidth, latency and qoeValue to a timestamped DataPoint.
 */
package com.amazon.avod.playback.smoothstream.diagnostics

import com.amazon.avod.media.TimeSpan

class AggregatedDataPoint(
    timeStamp: TimeSpan,
    val aggregatedBandwidthBps: Int,
    val aggregatedLatencyMillis: Int,
    val qoeValue: Float
) : DataPoint(timeStamp)
