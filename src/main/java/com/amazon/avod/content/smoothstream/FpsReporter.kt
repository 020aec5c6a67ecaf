package com.amazon.avod.content.smoothstream

import com.amazon.avod.content.ContentSessionContext
import com.amazon.avod.content.event.ContentFpsEvent
import com.amazon.avod.content.event.ContentManagementEventBus
import com.amazon.avod.media.framework.config.MediaConfigBase
import com.amazon.avod.util.DLog

/**
 * FpsReporter calculates frames per second and reports it for the title by posting an event to the
 * supplied event transport.
 */
class FpsReporter(private val eventTransport: ContentManagementEventBus,
                  private val shouldPostSingleContentFpsEvent: Boolean)
        : FpsReporterInterface {

    /**
     * This is set only when an event is actually posted. It is consulted only when single posting
     * is configured.
     */
    private var postedOnce: Boolean = false

    constructor(eventTransport: ContentManagementEventBus)
            : this(eventTransport, FpsReporterConfig.shouldPostSingleContentFpsEvent)

    /**
     * Notifies this FpsReporter to see if the supplied Fragment is useful in terms of frame rate
     * determination. That is, if the URI belongs to a video fragment.
     *
     * @param context supplies interesting information like content type, etc which is
     *         used to filter content
     * @param fragmentUri containing stream information
     * @param fragment containing actual data corresponding to each sample in the fragment
     *         and corresponding durations
     */
    override fun processFragment(context: ContentSessionContext,
                               fragmentUri: SmoothStreamingURI,
                               fragment: Fragment) {
        // We are reporting FPS information for video tracks only - calculating based on audio
        // fragments doesn't make any sense. Additionally, when configured, only the first
        // report is posted.
        if (fragmentUri.stream.isVideo &&
            (!postedOnce || !shouldPostSingleContentFpsEvent)) {
            // Only the sample count and durations are used, so the rate is averaged over the whole
            // fragment.
            val numFrames = fragment.sampleCount
            var totalDuration = 0.0f
            // Without a quality level or timescale, sample durations are taken as already being in
            // seconds.
            val timescaleFor: Float = fragmentUri.qualityLevel?.timeScale?.toFloat() ?: 1.0f
            for (i in 0 until numFrames) {
                totalDuration += fragment.getSampleDuration(i) / timescaleFor
            }
            // The rate is scaled by 1000 before rint and then divided back, which rounds to three
            // decimals. For example, 60 samples of 166833 ticks at a timescale of 10000000 give
            // 1.000998 s, then 59940.2, then 59940, and finally 59.94.
            var framesPerSecond = numFrames * ROUNDING_PRECISION / totalDuration
            framesPerSecond = Math.rint(framesPerSecond) / ROUNDING_PRECISION

            // Post an event about the frames per second of this content.  A user of this event
            // can detect transitions (between 30 and 60 for instance). If there is no FPS change,
            // the ContentFpsEvent is not posted.
            if (framesPerSecond != priorReportedFramesPerSecond) {
                DLog.devf("Reporting ContentFpsEvent with $framesPerSecond FPS")
                eventTransport.postEvent(ContentFpsEvent(context.content,
                        context.sessionType, framesPerSecond))
                priorReportedFramesPerSecond = framesPerSecond
                // When configured, this is only reported once
                postedOnce = true
            }
        }
    }

    /**
     * Starting at 0.0 means the first nonzero rate computed always differs from it, so the first
     * rate is posted.
     */
    private var priorReportedFramesPerSecond = 0.0

    companion object {
        const val ROUNDING_PRECISION = 1000.0
    }

    /**
     * The config value is read once, when this object is first accessed. Later changes are not
     * seen by reporters built after that.
     */
    private object FpsReporterConfig : MediaConfigBase() {
        val shouldPostSingleContentFpsEvent: Boolean = newBooleanConfigValue(
                "fpsReporter_shouldPostSingleContentFpsEvent",
                false).value
    }
}
