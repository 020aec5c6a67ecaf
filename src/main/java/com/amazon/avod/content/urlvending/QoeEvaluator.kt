/*
 * Turns playback measurements into a quality-of-experience score for each network and asks the URL
 * selector to switch CDN when that score keeps falling. `begin` must run first; it accepts only
 * streaming sessions that are live or feature VOD with the matching config flag on, and only then
 * registers this object on the event bus. Video buffer, manifest and fragment events, plus the
 * buffering callbacks, first refresh the network name and then feed the aggregator for that
 * network. Each video fragment runs the subclass's `reCalculateQoe`, posts a `QoeUpdateEvent` and
 * updates the rolling averages that drive the switch decision. A CDN switch discards all gathered
 * statistics, and `end` unregisters the handler.
 */
package com.amazon.avod.content.urlvending

import com.amazon.avod.content.ContentSessionType
import com.amazon.avod.content.dash.quality.heuristic.Heuristics
import com.amazon.avod.content.event.CdnSwitchedEvent
import com.amazon.avod.content.event.ContentEventBufferFullnessChanged
import com.amazon.avod.content.event.ContentEventFragmentDownloaded
import com.amazon.avod.content.event.ContentManagementEventBus
import com.amazon.avod.content.smoothstream.manifest.acquisition.events.NewContentDownloadedEvent
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamper
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.framework.network.NetworkHistoryManager
import com.amazon.avod.media.framework.util.FloatRollingStatisticsAggregator
import com.amazon.avod.media.playback.ContentType
import com.amazon.avod.media.playback.VideoSpecification
import com.amazon.avod.media.playback.util.SlidingWindowEventTracker
import com.amazon.avod.util.DLog
import com.google.common.annotations.VisibleForTesting
import com.google.common.eventbus.Subscribe

/**
 * The base class of QoE (Quality of Experience) evaluator.
 * It is responsible for calculating the QoE value, and determining whether to switch CDN.
 */
abstract class QoeEvaluator(
    private val contentEventDispatcher: ContentManagementEventBus,
    val qoeConfig: QoeConfigInterface) {

    /**
     * contentUrlSelector for notifying CDN switch
     */
    private lateinit var contentUrlSelector: ContentUrlSelector
    /**
     * Set only in `begin`; `currentQoeAggregator` reads it when creating an aggregator, so that
     * getter throws before `begin` has accepted a session.
     */
    private lateinit var videoSpecification: VideoSpecification

    /**
     * The CDN URL whose quality is being scored; it is reported in `notifyQoeDecrease` and
     * replaced when a `CdnSwitchedEvent` arrives.
     */
    private lateinit var contentUrlEvaluating: ContentUrl
    /**
     * Both may be null; each new `QoeAggregator` receives whichever value they hold at its
     * creation.
     */
    private var heuristics: Heuristics? = null
    private var clamper: QualityLevelClamper? = null

    /**
     * NetworkHistoryManager for getting current network name
     */
    private lateinit var networkHistoryManager: NetworkHistoryManager

    /**
     * Current network name.
     */
    var currentNetworkName: String = "init"

    /**
     * The key is network name, the value is QoeAggregator for certain network.
     */
    val qoeAggregators = HashMap<String, QoeAggregatorInterface>()
    /**
     * Written by subclasses through `setQoeValue` inside `reCalculateQoe` and read right after
     * that call.
     */
    private var qoeValue: Float = 0f

    /**
     * Aggregator to calculate the average QoE value.
     */
    internal var aggregatorForAvgQoeValue =
        FloatRollingStatisticsAggregator(qoeConfig.numOfSamplesForAvgQoe)

    /**
     * Aggregator to smooth QoE change value, which is used for determining CDN switch.
     */
    internal var aggregatorForQoeChangeSmoothing =
        FloatRollingStatisticsAggregator(qoeConfig.numOfSamplesForQoeChangeSmoothing)

    /**
     * SlidingWindowEventTracker for tracking CDN switch window.
     */
    internal val cdnSwitchWindow =
        SlidingWindowEventTracker(qoeConfig.windowLengthForTrackingCdnSwitchesCausedByQoe,
                qoeConfig.maxNumOfCdnSwitchesCausedByQoeWithinWindow)

    /**
     * Becomes true only in the accepted branch of `begin`; the public notification methods do
     * nothing while it is false.
     */
    var isStarted: Boolean = false
        private set

    /**
     * Creates an aggregator for the current network name on first use and returns the same one
     * afterwards, so each network keeps separate statistics.
     */
    open val currentQoeAggregator: QoeAggregatorInterface
        get() {
            var qoeAggregator: QoeAggregatorInterface? = qoeAggregators.get(currentNetworkName)
            if (qoeAggregator == null) {
                qoeAggregator = QoeAggregator(currentNetworkName, clamper, videoSpecification,
                        heuristics, qoeConfig)
                qoeAggregators.put(currentNetworkName, qoeAggregator)
            }
            return qoeAggregator
        }

    fun getQoeValue(): Float {
        return qoeValue
    }

    protected fun setQoeValue(qoeValue: Float) {
        this.qoeValue = qoeValue
    }

    /**
     * If the session is rejected, no field is assigned and no handler is registered, so later
     * calls stay no-ops.
     */
    fun begin(_contentUrlSelector: ContentUrlSelector,
              _videoSpecification: VideoSpecification,
              _heuristics: Heuristics?,
              _networkHistoryManager: NetworkHistoryManager,
              contentSessionType: ContentSessionType) {

        // `&&` binds tighter than `||`: a live stream qualifies only with the live flag, and a VOD
        // stream only with the VOD flag and `ContentType.Feature`; any non-streaming session is
        // always skipped.
        if (contentSessionType === ContentSessionType.STREAMING
                && (qoeConfig.isQoeEvaluatorEnabledForLive && _videoSpecification.isLiveStream
                || (qoeConfig.isQoeEvaluatorEnabledForVOD
                        && _videoSpecification.contentType === ContentType.Feature))) {

            this.contentUrlSelector = _contentUrlSelector

            videoSpecification = _videoSpecification
            heuristics = _heuristics
            networkHistoryManager = _networkHistoryManager

            // Events can reach the handlers from this point on, which is why the required fields
            // are assigned above.
            contentEventDispatcher.registerEventBusHandler(this)

            // The starting CDN is whatever the selector is currently using.
            contentUrlEvaluating = _contentUrlSelector.currentContentUrl
            isStarted = true

            DLog.logf("QoeEvaluator is started for SessionType "
                    + contentSessionType + " and ContentType "
                    + videoSpecification.contentType)
        } else {
            DLog.logf("Skipped starting QoeEvaluator for SessionType "
                    + contentSessionType + " and ContentType "
                    + _videoSpecification.getContentType())
        }
    }

    /**
     * Compares the current network name from the NetworkHistoryManager
     * with the stored value in [QoeEvaluator.currentNetworkName].
     * Logs an entry and stores the newly retrieved name if they are different.
     */
    @VisibleForTesting
    internal fun checkNetworkName() {
        // Before `begin` the manager is unset, so the name stays "init"; a null name from the
        // manager is stored as the string "null" and used as an aggregator key.
        if (this::networkHistoryManager.isInitialized) {
            val newNetworkName = networkHistoryManager.currentNetworkName ?: "null"
            if (newNetworkName != currentNetworkName) {
                DLog.logf("QoeEvaluator finds network name changed from %s to %s",
                        currentNetworkName, newNetworkName)
                currentNetworkName = newNetworkName
            }
        }
    }


    // Implementation of QoE Formula
    internal val bitrateInput: Float
        get() {
            val input: Float
            // A zero bitrate range yields 0 to avoid dividing by zero. Otherwise the bitrate is
            // scaled into its range, e.g. min 1000, max 5000, current 3000 gives 0.5 × weight.
            if (currentQoeAggregator.maxBitrateBps - currentQoeAggregator.minBitrateBps == 0)
                input = 0f
            else {
                input = (qoeConfig.bitrateWeight
                        * ((currentQoeAggregator.bitrateBps - currentQoeAggregator.minBitrateBps).toFloat()
                        / (currentQoeAggregator.maxBitrateBps - currentQoeAggregator.minBitrateBps)))
            }

            return input
        }

    internal val bandwidthInput: Float
        get() {
            // The raw bandwidth is not normalised, so the weight alone sets its scale.
            return qoeConfig.bandwidthWeight *
                    currentQoeAggregator.bandwidthBps
        }

    internal val timeSpentBufferingInput: Float
        get() {
            val input: Float
            // A zero-length window yields 0. Otherwise buffering time is a share of the window,
            // e.g. 3000 ms in a 60000 ms window gives 0.05 × weight.
            if (qoeConfig.windowLengthForTrackingBufferingEvent.totalMilliseconds == 0L) {
                input = 0f
            } else {
                input = (qoeConfig.timeSpentBufferingWeight
                        * ((currentQoeAggregator.timeSpentBufferingMillis).toFloat()
                        / qoeConfig.windowLengthForTrackingBufferingEvent.totalMilliseconds))
            }
            return input
        }

    internal val numOfBufferingEventInput: Float
        get() {
            val input: Float
            if (qoeConfig.windowLengthForTrackingBufferingEvent.totalMilliseconds == 0L) {
                input = 0f
            } else {
                // The input is a count of buffering events per millisecond of the window.
                input = (qoeConfig.numOfBufferingEventWeight
                        * (currentQoeAggregator.numOfBufferingEvent.toFloat()
                        / qoeConfig.windowLengthForTrackingBufferingEvent.totalMilliseconds))
            }
            return input
        }

    internal val bandwidthChangeInput: Float
        get() {
            val input: Float
            // The input is the relative change against the average, e.g. change 500000 with
            // average 2000000 gives 0.25 × weight; a zero average yields 0.
            if (currentQoeAggregator.avgBandwidthBps == 0) {
                input = 0f
            } else {
                input = (qoeConfig.bandwidthChangeWeight
                        * (currentQoeAggregator.bandwidthChangeBps.toFloat()
                        / currentQoeAggregator.avgBandwidthBps))
            }
            return input
        }

    internal val latencyInput: Float
        get() {
            return qoeConfig.latencyWeight *
                    currentQoeAggregator.latencyMillis
        }

    internal val latencyChangeInput: Float
        get() {
            val input: Float
            // Works like `bandwidthChangeInput`: the latency change divided by the average
            // latency, or 0 when the average is 0.
            if (currentQoeAggregator.avgLatencyMillis == 0) {
                input = 0f
            } else {
                input = (qoeConfig.latencyChangeWeight
                        * (currentQoeAggregator.latencyChangeMillis.toFloat()
                        / currentQoeAggregator.avgLatencyMillis))
            }
            return input
        }

    internal val manifestLatencyInput: Float
        get() {
            return qoeConfig.manifestLatencyWeight *
                    currentQoeAggregator.manifestLatencyMillis
        }

    internal val manifestLatencyChangeInput: Float
        get() {
            val input: Float
            // Works the same way for manifest latency, guarded against a zero average.
            if (currentQoeAggregator.avgManifestLatencyMillis == 0) {
                input = 0f
            } else {
                input = qoeConfig.manifestLatencyChangeWeight * (currentQoeAggregator.manifestLatencyChangeMillis.toFloat() / currentQoeAggregator.avgManifestLatencyMillis)
            }

            return input
        }

    internal val frontBufferSizeInput: Float
        get() {
            val input: Float
            // The input is the front buffer as a share of its maximum, e.g. 5000 of 20000 ms gives
            // 0.25 × weight; a zero maximum yields 0.
            if (currentQoeAggregator.maxFrontBufferSizeMillis == 0L) {
                input = 0f
            } else {
                input = (qoeConfig.frontBufferSizeWeight
                        * (currentQoeAggregator.frontBufferSizeMillis.toFloat()
                        / currentQoeAggregator.maxFrontBufferSizeMillis))
            }
            return input
        }

    /**
     * Handle ContentEventBufferFullnessChanged.
     * @param bufferFullness
     */
    @Subscribe
    fun handleBufferFullnessChangedEvent(bufferFullness: ContentEventBufferFullnessChanged) {
        // Only video stream fullness is counted.
        if (bufferFullness.stream.isVideo()) {
            checkNetworkName()
            currentQoeAggregator.handleBufferFullnessChangedEvent(bufferFullness)
        }
    }

    /**
     * Clear previous data in cases of CdnSwitchedEvent.
     * @param cdnSwitchedEvent
     */
    @Subscribe
    fun handleCdnSwitchedEvent(cdnSwitchedEvent: CdnSwitchedEvent) {
        // Statistics gathered on the old CDN are dropped, for every network, before the new URL is
        // evaluated.
        clear()
        contentUrlEvaluating = cdnSwitchedEvent.newContentUrl
        DLog.logf("QoeEvaluator receives CdnSwitchedEvent, current CDN is %s",
                contentUrlEvaluating.cdnName)
    }

    /**
     * Clear previous data.
     */
    @VisibleForTesting
    internal fun clear() {
        // Fresh aggregators replace the old ones; `cdnSwitchWindow` is kept, so the switch limit
        // spans CDN changes.
        aggregatorForAvgQoeValue = FloatRollingStatisticsAggregator(qoeConfig.numOfSamplesForAvgQoe)
        aggregatorForQoeChangeSmoothing =
                FloatRollingStatisticsAggregator(qoeConfig.numOfSamplesForQoeChangeSmoothing)
        qoeAggregators.clear()
        DLog.logf("QoeEvaluator is cleared after CDN switched.")
    }

    /**
     * Update QoE in cases of content downloaded.
     * @param contentDownloaded
     */
    @Subscribe
    fun handleManifestDownloadedEvent(contentDownloaded: NewContentDownloadedEvent) {
        val url = contentDownloaded.contentUrl.url
        if (isManifestUrl(url)) {
            checkNetworkName()
            currentQoeAggregator.handleManifestDownloadedEvent(contentDownloaded)
        }
    }

    @VisibleForTesting
    internal fun isManifestUrl(url: String): Boolean {
        // Matches a manifest extension at the end or just before a query string, e.g. "a.mpd?x=1"
        // matches but "a.mpdx" does not.
        return url.endsWith(".mpd") || url.contains(".mpd?")
                || url.endsWith(".ism") || url.contains(".ism?")
    }

    /**
     * Update QoE in cases of FragmentDownloadedEvent.
     * @param fragmentDownloaded
     */
    @Subscribe
    @Throws(Throwable::class)
    fun handleFragmentDownloadedEvent(
            fragmentDownloaded: ContentEventFragmentDownloaded) {

        val fragmentInfo = fragmentDownloaded.fragmentInformationHolder
        if (fragmentInfo.isVideo) {
            checkNetworkName()
            currentQoeAggregator.handleFragmentDownloadedEvent(fragmentDownloaded)
            // The fragment's presentation time is passed on to the selector if a switch is
            // requested.
            reCalculateQoeAndMayTriggerCdnSwitch(fragmentDownloaded.fragmentInformationHolder.presentationTimeInNanos)
        }
    }

    /**
     * Recalculate QoE.
     */
    abstract fun reCalculateQoe()

    /**
     * Recalculate QoE and decide if CDN switching is needed.
     */
    @VisibleForTesting
    @Throws(Throwable::class)
    internal fun reCalculateQoeAndMayTriggerCdnSwitch(presentationTimeInNanos: Long) {
        // The subclass must store its result with `setQoeValue` here, because `qoeValue` is read
        // just below.
        reCalculateQoe()
        val currentTimeSpan = TimeSpan.now()
        contentEventDispatcher.postEvent(QoeUpdateEvent(currentTimeSpan,
                qoeValue, currentQoeAggregator));

        // Order matters: the change is measured against the average before this sample is added.
        // E.g. average 0.8 and new value 0.6 add −0.2 to the smoothing window.
        aggregatorForQoeChangeSmoothing.addSample(qoeValue - aggregatorForAvgQoeValue.average)
        aggregatorForAvgQoeValue.addSample(qoeValue)

        // All of these must hold: switching is enabled, the smoothed change is below the
        // threshold, the current network's aggregator has more samples than required, the window
        // is under its switch cap, and a selector was set.
        if (qoeConfig.isQoeCdnSwitchingEnabled
                && aggregatorForQoeChangeSmoothing.average < qoeConfig.thresholdForCdnSwitching
                && currentQoeAggregator.sampleCount > qoeConfig.numOfSamplesBeforeSwitching
                && !cdnSwitchWindow.isEventCountGreaterThanOrEqualToThreshold
                && this::contentUrlSelector.isInitialized) {
            contentUrlSelector.notifyQoeDecrease(contentUrlEvaluating,
                    presentationTimeInNanos)
            // Recording the switch lets the window cap how many switches a run of QoE drops can
            // cause.
            cdnSwitchWindow.recordEvent(TimeSpan.now())

            DLog.logf("QoeEvaluator notifies ContentUrlSelector to switch CDN")
        }
    }

    /**
     * Ignored before `begin`. Aggregators created later receive the stored clamper when they are
     * built.
     */
    fun setClamper(_clamper: QualityLevelClamper) {
        if (isStarted) {
            this.clamper = _clamper
            // Is there any qoe aggregator that has been created?
            if (qoeAggregators.size > 0) {
                currentQoeAggregator.setClamper(_clamper)
            }

            DLog.logf("QoeEvaluator sets QualityLevelClamper.")
        }
    }

    /**
     * Call this method to notify QoeEvaluator a buffering starts.
     */
    fun onBufferingStart() {
        if (isStarted) {
            checkNetworkName()
            currentQoeAggregator.onBufferingStart()
            DLog.logf("QoeEvaluator records buffering start")
        }
    }

    /**
     * Call this method to notify QoeEvaluator a buffering is stopped.
     */
    fun onBufferingStop() {
        if (isStarted) {
            checkNetworkName()
            currentQoeAggregator.onBufferingStop()
            DLog.logf("QoeEvaluator records buffering end")
        }
    }

    /**
     * Call this method when QoeEvaluator is not needed in order to release resources.
     */
    fun end() {
        // Unregistering happens only when `begin` has registered the handler.
        if (isStarted) {
            // The handler is only registered once begin has started the evaluator.
            contentEventDispatcher.unregisterEventBusHandler(this)
        }
    }
}
