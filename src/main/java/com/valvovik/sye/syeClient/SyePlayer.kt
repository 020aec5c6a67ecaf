/*
 * Wraps a native streaming player and moves its output onto Android audio, video and caption
 * rendering. Construction builds the native player with a callback wrapper and a query wrapper,
 * applies the current HDMI audio capabilities, starts the caption manager and then starts a poll
 * thread. Each poll of the native player runs the callbacks in CallbackWrapper on that thread,
 * where JSON payloads are parsed and passed to the video manager, the audio manager, the caption
 * manager and the listener dispatcher. Public calls reach the native player through
 * nativePointer(), which throws once teardown has run. Teardown stops and joins the poll thread
 * before releasing the native player, then frees the Android-side resources and notifies the
 * teardown listeners.
 */
package com.valvovik.sye.syeClient

import android.app.Activity
import android.content.IntentFilter
import android.media.AudioManager
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import com.valvovik.sye.syeClient.audio.AudioCapabilities
import com.valvovik.sye.syeClient.audio.AudioCapabilitiesMonitor
import com.valvovik.sye.syeClient.audio.ISyeAudioTrack
import com.valvovik.sye.syeClient.audio.SyeAudioManager
import com.valvovik.sye.syeClient.audio.WrappedAudioTrack
import com.valvovik.sye.syeClient.closedCaptions.CCType
import com.valvovik.sye.syeClient.closedCaptions.CaptionManager
import com.valvovik.sye.syeClient.closedCaptions.SyeDTVCCSettings
import com.valvovik.sye.syeClient.closedCaptions.cea608.Cea608Object
import com.valvovik.sye.syeClient.closedCaptions.cea708.Cea708Captions
import com.valvovik.sye.syeClient.drm.SyeDRMKey
import com.valvovik.sye.syeClient.exception.SyeException
import com.valvovik.sye.syeClient.generated.AudioFrame
import com.valvovik.sye.syeClient.generated.AudioTrack2
import com.valvovik.sye.syeClient.generated.Image2
import com.valvovik.sye.syeClient.generated.Message2
import com.valvovik.sye.syeClient.generated.PlaybackPosition
import com.valvovik.sye.syeClient.generated.VideoFrame
import com.valvovik.sye.syeClient.generated.VideoTrack
import com.valvovik.sye.syeClient.generated.enums.SearchPredicate
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState
import com.valvovik.sye.syeClient.generated.enums.cEA608.ChannelIndex
import com.valvovik.sye.syeClient.generated.enums.cEA708.ServiceIndex
import com.valvovik.sye.syeClient.generated.enums.player.DiagnosticCode
import com.valvovik.sye.syeClient.generated.enums.player.ErrorCode
import com.valvovik.sye.syeClient.logging.ListenerDispatcher
import com.valvovik.sye.syeClient.logging.Logger2
import com.valvovik.sye.syeClient.notification.SyeNotificationMessage
import com.valvovik.sye.syeClient.playerListeners.IAudioLanguagesListener
import com.valvovik.sye.syeClient.playerListeners.IAudioTrackListener
import com.valvovik.sye.syeClient.playerListeners.IClosedCaptionListener
import com.valvovik.sye.syeClient.playerListeners.IDRMKeysListener
import com.valvovik.sye.syeClient.playerListeners.IDTVClosedCaptionListener
import com.valvovik.sye.syeClient.playerListeners.IDiagnosticsListener
import com.valvovik.sye.syeClient.playerListeners.IEgressInfoListener
import com.valvovik.sye.syeClient.playerListeners.IErrorListener
import com.valvovik.sye.syeClient.playerListeners.INotificationListener
import com.valvovik.sye.syeClient.playerListeners.IStateChangeListener
import com.valvovik.sye.syeClient.playerListeners.ITeardownListener
import com.valvovik.sye.syeClient.playerListeners.ITimelineListener
import com.valvovik.sye.syeClient.playerListeners.IVideoTrackListener
import com.valvovik.sye.syeClient.timeshift.ISyeThumbnail
import com.valvovik.sye.syeClient.timeshift.SyeThumbnailImpl
import com.valvovik.sye.syeClient.timeshift.SyeTimelineInfoImpl
import com.valvovik.sye.syeClient.util.DrmKeyIdentifierParser
import com.valvovik.sye.syeClient.util.JsonArrayParser
import com.valvovik.sye.syeClient.util.LogCategories
import com.valvovik.sye.syeClient.video.ISyeVideoTrack
import com.valvovik.sye.syeClient.video.SyeVideoTrackImpl
import com.valvovik.sye.syeClient.video.codec.BaseVideoDecoderListener
import com.valvovik.sye.syeClient.video.decoder.VideoManager
import com.valvovik.sye.syeClient.video.display.DisplaySurface
import com.valvovik.sye.syeClient.video.display.DisplaySurfaceCache
import com.valvovik.sye.syeClient.view.ISyePlayerView
import com.valvovik.sye.syeClient.view.SyeClosedCaptionView
import com.valvovik.sye.syeClient.view.SyeVideoSurfaceView
import org.json.JSONArray
import org.json.JSONObject

/**
 * The player behind [ISyePlayer]. The native player does the streaming; this side polls it for
 * events, decodes the audio and video samples it hands over, draws closed captions and fans the
 * native callbacks out to the registered listeners. Created through SyeAPI.createPlayer.
 */
class SyePlayer(
    system: SyeSystem,
    private val config: SyePlayerConfig,
    errorListener: IErrorListener,
    audioManager: AudioManager,
    activity: Activity
) : ISyePlayer {
    /**
     * Taken from a process-wide counter, so the first player gets 1 and the third gets 3. It
     * appears in the log tag, in the poll thread's name and in the video and audio managers.
     */
    private val playerNumber = nextPlayerNumber()
    private val tag = "SyePlayer_P$playerNumber"
    private val logger = Logger2.configureTag(tag, LogCategories.LogCategory.AllLog)

    /**
     * Holds every listener list, including the decoder listeners that attachDisplay adds and
     * detachDisplay removes.
     */
    private val listeners = ListenerDispatcher()
    /**
     * These managers are built before the init block runs, so CallbackWrapper can use them as soon
     * as polling starts. They are touched both by the poll thread and by the caller's thread.
     */
    private val videoManager = VideoManager(playerNumber)
    private val syeAudioManager = SyeAudioManager(audioManager, playerNumber)
    private val captionManager = CaptionManager()
    /**
     * The receiver is registered and unregistered through this application context, so both calls
     * use the same context.
     */
    private val appContext = activity.applicationContext

    /**
     * Set once in init. Every native call passes its nativePointer, either directly or through
     * nativePointer().
     */
    private val nativePlayer: NativeSyePlayer
    private val audioCapabilitiesMonitor: AudioCapabilitiesMonitor

    /**
     * Guards polling and pollThread together, so that starting and stopping never interleave.
     */
    private val pollLock = Any()
    /**
     * Volatile because stopPolling writes it on one thread and the poll loop reads it on another.
     */
    @Volatile
    private var polling = false
    /**
     * Read and written only while pollLock is held.
     */
    private var pollThread: Thread? = null
    /**
     * Volatile because the poll thread reads it, for example in postDiagnostic, while teardown
     * sets it on the caller's thread.
     */
    @Volatile
    private var tornDown = false
    /**
     * Set while the activity is paused and the player was suspended for it, so resuming restarts
     * playback.
     */
    private var suspended = false

    /**
     * The order matters here. The error listener is added before the native player exists.
     * nativePlayer must be assigned before applyAudioCapabilities uses it. Polling starts last, so
     * no native callback can run until every field is set.
     */
    init {
        listeners.addErrorListener(errorListener)
        // Errors can only arrive through callbacks, and callbacks only run while polling, so the
        // error listener added above is in place before the first callback.
        nativePlayer = NativeSyePlayer(JNISyeSystem(system), CallbackWrapper(), config.nativeConfig, QueryWrapper())

        // The monitor skips the sticky broadcast delivered on registration, so the capabilities it
        // carries are applied here; later plug changes come through the monitor.
        audioCapabilitiesMonitor = AudioCapabilitiesMonitor(appContext, object : AudioCapabilitiesMonitor.Listener {
            override fun onAudioCapabilitiesChanged(audioCapabilities: AudioCapabilities) {
                applyAudioCapabilities(audioCapabilities)
            }
        })
        // registerReceiver returns the currently sticky intent, or null. If the monitor has no
        // receiver, nothing is registered and stickyIntent stays null.
        val stickyIntent = audioCapabilitiesMonitor.receiver?.let {
            appContext.registerReceiver(it, IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG))
        }
        applyAudioCapabilities(AudioCapabilities.fromIntent(stickyIntent))

        // Captions are started before the first poll, so CEA-608/708 events from that poll already
        // have a running manager.
        captionManager.start()
        startPolling()
    }

    /**
     * Reads the native player's current audio settings, overlays the device capabilities on them
     * and writes them back, so settings the capabilities do not cover are kept. It runs once from
     * init and again for each change the monitor reports.
     */
    private fun applyAudioCapabilities(audioCapabilities: AudioCapabilities) {
        val settings = nativePlayer.fetchAudioSettings()
        settings.readFromAudioCapabilities(audioCapabilities)
        nativePlayer.setAudioSettings(nativePlayer.nativePointer, settings)
    }

    /**
     * Native callbacks are delivered while the native player is polled, on the poll thread.
     */
    private fun startPolling() {
        // Resets polling and creates a new thread while the lock is held, so stopPolling cannot
        // see a half-started state.
        synchronized(pollLock) {
            polling = true
            // The loop checks the volatile flag once per iteration. After stopPolling it finishes
            // after at most one more poll, and the interrupt cuts short the sleep that follows.
            pollThread = Thread({
                while (polling) {
                    // poll returns the milliseconds until the native player wants the next poll;
                    // the wait is kept within bounds so the loop neither spins nor lags the stream.
                    val waitMillis = nativePlayer.pollNativeEvent()
                    try {
                        // The wait is clamped between the bounds. A reply of 0 sleeps 1 ms, a
                        // reply of 500 sleeps 20 ms, and a negative reply sleeps 1 ms.
                        Thread.sleep(waitMillis.coerceIn(MIN_POLL_INTERVAL_MILLIS, MAX_POLL_INTERVAL_MILLIS))
                    } catch (e: InterruptedException) {
                        // If the interrupt lands during pollNativeEvent, the thread's interrupt
                        // flag stays set, so the next sleep throws at once and the loop still ends
                        // here.
                        break
                    }
                }
                Logger2.verbose(tag, "native event polling stopped")
            }, "SyePlayerPoll_P$playerNumber").also { it.start() }
        }
    }

    private fun stopPolling() {
        // Takes the thread and clears the field while the lock is held, so a second stopPolling
        // gets null and does nothing.
        val thread = synchronized(pollLock) {
            polling = false
            pollThread.also { pollThread = null }
        }
        // A teardown called from a callback runs on the poll thread itself, which then just ends
        // its loop.
        if (thread != null && thread !== Thread.currentThread()) {
            // The interrupt wakes the sleep, and join waits until the loop has ended. No poll can
            // then overlap the native teardown that teardown performs next.
            thread.interrupt()
            thread.join()
        }
    }

    /**
     * Goes through nativePointer(), so it throws SyeException after teardown. The activity hooks
     * check tornDown before calling it.
     */
    private fun reportError(errorCode: ErrorCode, message: String) {
        Logger2.warn(tag, "reporting $errorCode: $message")
        nativePlayer.reportError(nativePointer(), errorCode.code, message)
    }

    /**
     * Used by every public call, so any use after teardown fails with SyeException instead of
     * handing a released pointer to native code.
     */
    private fun nativePointer(): Long {
        if (tornDown) {
            throw SyeException("SyePlayer was torn down")
        }
        return nativePlayer.nativePointer
    }

    /**
     * Does nothing when background playback is allowed or the player is already torn down.
     * Otherwise it marks the player suspended first, so that onActivityResumed knows to restart
     * playback. It then reports the suspension to the native player and drops the video, caption
     * and audio output.
     */
    internal fun onActivityPaused() {
        if (!config.continuePlaybackInBackground && !tornDown) {
            suspended = true
            reportError(ErrorCode.ApplicationSuspended, "application moved to the background")
            clearDisplay()
            syeAudioManager.stopAudio()
        }
    }

    /**
     * Restarts playback only if onActivityPaused suspended it, and clears the mark so a second
     * resume does not play again.
     */
    internal fun onActivityResumed() {
        if (suspended && !tornDown) {
            suspended = false
            playResume()
        }
    }

    /**
     * Stops the decoders and drops buffered frames and shown captions, so the next play starts on
     * a clear picture.
     */
    private fun clearDisplay() {
        // Resets the decoders and their queued frames before the captions are cleared.
        videoManager.reset()
        // Uses the same lock on the renderer list as the isClosedCaptionsEnabled setter. Renderers
        // that are not SyeClosedCaptionView are left as they are.
        synchronized(captionManager.renderers) {
            for (renderer in captionManager.renderers) {
                (renderer as? SyeClosedCaptionView)?.clearText()
            }
        }
    }

    // Listeners

    override fun addListener(listener: IDRMKeysListener) { listeners.drmListeners.add(listener) }
    /**
     * Each overload adds to its own list in the dispatcher. Error listeners go through
     * addErrorListener, the same path init uses for the constructor's listener.
     */
    override fun addListener(listener: ITimelineListener) { listeners.timelineListeners.add(listener) }
    override fun addListener(listener: IStateChangeListener) { listeners.stateChangeListeners.add(listener) }
    override fun addListener(listener: IErrorListener) { listeners.addErrorListener(listener) }
    override fun addListener(listener: IAudioLanguagesListener) { listeners.audioLanguagesListeners.add(listener) }
    override fun addListener(listener: IAudioTrackListener) { listeners.audioTrackListeners.add(listener) }
    override fun addListener(listener: IClosedCaptionListener) { listeners.closedCaptionListeners.add(listener) }
    override fun addListener(listener: IVideoTrackListener) { listeners.videoTrackListeners.add(listener) }
    override fun addListener(listener: IDiagnosticsListener) { listeners.diagnosticsListeners.add(listener) }
    override fun addListener(listener: ITeardownListener) { listeners.tearDownListeners.add(listener) }
    override fun addListener(listener: IEgressInfoListener) { listeners.egressInfoListeners.add(listener) }
    override fun addListener(listener: INotificationListener) { listeners.notificationListeners.add(listener) }
    override fun addListener(listener: IDTVClosedCaptionListener) { listeners.dtvClosedCaptionListeners.add(listener) }

    /**
     * Each overload removes the listener only from the list its type selects.
     */
    override fun removeListener(listener: IDRMKeysListener) { listeners.drmListeners.remove(listener) }
    override fun removeListener(listener: ITimelineListener) { listeners.timelineListeners.remove(listener) }
    override fun removeListener(listener: IStateChangeListener) { listeners.stateChangeListeners.remove(listener) }
    override fun removeListener(listener: IErrorListener) { listeners.errorListeners.remove(listener) }
    override fun removeListener(listener: IAudioLanguagesListener) { listeners.audioLanguagesListeners.remove(listener) }
    override fun removeListener(listener: IAudioTrackListener) { listeners.audioTrackListeners.remove(listener) }
    override fun removeListener(listener: IClosedCaptionListener) { listeners.closedCaptionListeners.remove(listener) }
    override fun removeListener(listener: IVideoTrackListener) { listeners.videoTrackListeners.remove(listener) }
    override fun removeListener(listener: IDiagnosticsListener) { listeners.diagnosticsListeners.remove(listener) }
    override fun removeListener(listener: ITeardownListener) { listeners.tearDownListeners.remove(listener) }
    override fun removeListener(listener: IEgressInfoListener) { listeners.egressInfoListeners.remove(listener) }
    override fun removeListener(listener: INotificationListener) { listeners.notificationListeners.remove(listener) }
    override fun removeListener(listener: IDTVClosedCaptionListener) { listeners.dtvClosedCaptionListeners.remove(listener) }

    // Views

    override fun attach(view: SyeVideoSurfaceView) = attachDisplay(DisplaySurfaceCache.forSyeSurfaceView(view))
    /**
     * Each view type is turned into a DisplaySurface through DisplaySurfaceCache. detachDisplay
     * finds decoder listeners by equality with the surface returned here.
     */
    override fun detach(view: SyeVideoSurfaceView) = detachDisplay(DisplaySurfaceCache.forSyeSurfaceView(view))
    override fun attach(view: TextureView) = attachDisplay(DisplaySurfaceCache.forTextureView(view))
    override fun detach(view: TextureView) = detachDisplay(DisplaySurfaceCache.forTextureView(view))
    override fun attach(view: SurfaceView) = attachDisplay(DisplaySurfaceCache.forSurfaceView(view))
    override fun detach(view: SurfaceView) = detachDisplay(DisplaySurfaceCache.forSurfaceView(view))

    /**
     * Lets the view decide how to bind itself, by calling back into this player with attachTo or
     * detachFrom.
     */
    override fun attach(view: ISyePlayerView) = view.attachTo(this)
    override fun detach(view: ISyePlayerView) = view.detachFrom(this)

    /**
     * Once added, the view receives caption output from the caption manager.
     */
    override fun attach(ccView: SyeClosedCaptionView) = captionManager.addRenderer(ccView)

    override fun detach(ccView: SyeClosedCaptionView) {
        captionManager.removeRenderer(ccView)
        // The view is cleared after it is removed, so it does not keep showing the last caption.
        ccView.clearText()
    }

    private fun attachDisplay(display: DisplaySurface) {
        // Each attach makes a new DisplayListener, so attaching the same surface twice adds two
        // listeners.
        val listener = DisplayListener(display)
        listeners.decoderListeners.add(listener)
        // bindListener registers the surface with its listener and starts a decoder on it when
        // decoding is already running.
        videoManager.bindListener(display, listener)
    }

    private fun detachDisplay(display: DisplaySurface) {
        // Despite its name, addDisplaySurface takes the surface out and stops its decoder.
        videoManager.addDisplaySurface(display)
        // Locks the list while removing, and removes every listener whose surface equals this one,
        // including duplicates from repeated attaches.
        synchronized(listeners.decoderListeners) {
            listeners.decoderListeners.removeAll { it.getDisplaySurface() == display }
        }
    }

    /**
     * Decoder events of one display surface. Decode failures and dropped frames go to the native
     * player as diagnostics.
     */
    private inner class DisplayListener(display: DisplaySurface) : BaseVideoDecoderListener(display) {
        /**
         * Only logged. The surface and decoder handle the new size themselves.
         */
        override fun onVideoSizeChanged(width: Int, height: Int) {
            Logger2.verbose(tag, "video size ${width}x$height")
        }

        override fun onFrameRendered(timestamp: Long) {
            Logger2.verbose(tag, "first frame rendered at $timestamp us")
        }

        /**
         * Errors and warnings both go to the native player under DecodeFailure. A warning with a
         * null message is sent as "decoder warning".
         */
        override fun onError(msg: String) {
            postDiagnostic(DiagnosticCode.DecodeFailure, msg)
        }

        /**
         * Each dropped frame becomes one DroppedFrames diagnostic carrying its presentation time.
         */
        override fun onFrameDropped(pts: Long) {
            postDiagnostic(DiagnosticCode.DroppedFrames, "frame dropped at $pts us")
        }

        override fun onWarning(msg: String?) {
            postDiagnostic(DiagnosticCode.DecodeFailure, msg ?: "decoder warning")
        }

        override fun onReset() {
            Logger2.verbose(tag, "decoder reset")
        }

        /**
         * Skipped after teardown, because the native player has been released by then. It is
         * called from decoder threads as well as the poll thread.
         */
        private fun postDiagnostic(code: DiagnosticCode, msg: String) {
            if (!tornDown) {
                nativePlayer.postWarning(code.code, msg)
            }
        }
    }

    // Playback

    override fun playFromLive(request: SyePlayRequest) {
        // The display is cleared before the native call, so samples from the new request do not
        // land on an old picture.
        prepareRequest(request)
        nativePlayer.playFromLive(nativePointer(), request.channelId)
    }

    /**
     * The channel-id overloads wrap the id in a SyePlayRequest built from the channel id alone,
     * then take the request path.
     */
    override fun playFromLive(channelId: String) = playFromLive(SyePlayRequest(channelId))

    override fun playFromUtcTime(request: SyePlayRequest, utcTimePosMillis: Long) {
        prepareRequest(request)
        nativePlayer.playFromUtcTime(nativePointer(), request.channelId, utcTimePosMillis)
    }

    override fun playFromUtcTime(channelId: String, utcTimePosMillis: Long) =
        playFromUtcTime(SyePlayRequest(channelId), utcTimePosMillis)

    override fun playWithOffset(request: SyePlayRequest, offset: Long) {
        prepareRequest(request)
        nativePlayer.playWithOffset(nativePointer(), request.channelId, offset)
    }

    override fun playWithOffset(channelId: String, offset: Long) = playWithOffset(SyePlayRequest(channelId), offset)

    private fun prepareRequest(request: SyePlayRequest) {
        if (request.isShouldClearDisplay) {
            clearDisplay()
        }
    }

    /**
     * These calls pass straight through to the native player and throw SyeException after
     * teardown.
     */
    override fun playResume() = nativePlayer.playResume(nativePointer())

    override fun stop() = nativePlayer.stop(nativePointer())

    override fun startDiagnosticReporting() = nativePlayer.startDiagnosticReporting(nativePointer())

    override fun stopDiagnosticReporting() = nativePlayer.stopDiagnosticReporting(nativePointer())

    override val isDiagnosticReportingStarted: Boolean
        get() = nativePlayer.isDiagnosticReportingStarted(nativePointer())

    /**
     * Stops polling, releases the native player, the decoders and the captions, then tells the
     * teardown listeners. Later calls do nothing.
     */
    override fun teardown() {
        // Locking on this makes the check and the native release atomic, so concurrent teardowns
        // release the native player only once. If teardown runs on the poll thread, stopPolling
        // does not join that thread. The loop simply ends when the callback returns.
        synchronized(this) {
            if (tornDown) {
                return
            }
            stopPolling()
            // The pointer is read directly here. tornDown is still false at this point, and Influx
            // reporting is stopped before the native player is torn down.
            val pointer = nativePlayer.nativePointer
            nativePlayer.stopInfluxReporting(pointer)
            nativePlayer.teardown(pointer)
            tornDown = true
        }
        // Runs only for the caller that passed the check, so the receiver is unregistered once.
        // Listeners hear of the teardown only after every resource is released.
        audioCapabilitiesMonitor.receiver?.let { appContext.unregisterReceiver(it) }
        videoManager.reset()
        syeAudioManager.stopAudio()
        captionManager.stop()
        listeners.onTeardown()
    }

    // Tracks

    override fun getAvailableAudioLanguages(): List<String> {
        // A null reply from native becomes an empty list, not an error.
        val json = nativePlayer.getAvailableAudioLanguages(nativePointer()) ?: return emptyList()
        return JsonArrayParser.parseStringArray(json, ArrayList())
    }

    override fun getSelectedAudioLanguage(): String? = nativePlayer.getSelectedAudioLanguage(nativePointer())

    override fun selectAudioLanguage(language: String) = nativePlayer.selectAudioLanguage(nativePointer(), language)

    /**
     * A null reply means no current track and yields null.
     */
    override fun getCurrentAudioTrack(): ISyeAudioTrack? =
        nativePlayer.getCurrentAudioTrack(nativePointer())?.let { WrappedAudioTrack.fromTrack(AudioTrack2.parse(it)) }

    override fun getAudioTracks(): List<ISyeAudioTrack> {
        val json = nativePlayer.getAudioTracks(nativePointer()) ?: return emptyList()
        return WrappedAudioTrack.fromTrackList(AudioTrack2.parseList(json))
    }

    override fun getAvailableClosedCaptionsChannels(): List<ChannelIndex> {
        val json = nativePlayer.getAvailableClosedCaptionsChannels(nativePointer()) ?: return emptyList()
        return ChannelIndex.parseJsonArray(json, ArrayList())
    }

    override fun getAvailableClosedCaptionsServices(): List<ServiceIndex> {
        val json = nativePlayer.getAvailableClosedCaptionsServices(nativePointer()) ?: return emptyList()
        return ServiceIndex.parseJsonArray(json, ArrayList())
    }

    /**
     * A code that names no channel means none is selected.
     */
    override fun getSelectedClosedCaptionsChannel(): ChannelIndex? = try {
        ChannelIndex.parseValue(nativePlayer.getSelectedClosedCaptionsChannel(nativePointer()))
    } catch (e: IllegalArgumentException) {
        null
    }

    override fun selectClosedCaptionsChannel(ccChannelIndex: ChannelIndex) =
        nativePlayer.selectClosedCaptionsChannel(nativePointer(), ccChannelIndex.value)

    /**
     * As with the channel getter, an IllegalArgumentException from parseValue yields null.
     */
    override fun getSelectedClosedCaptionsService(): ServiceIndex? = try {
        ServiceIndex.parseValue(nativePlayer.getSelectedClosedCaptionsService(nativePointer()))
    } catch (e: IllegalArgumentException) {
        null
    }

    override fun selectClosedCaptionsService(ccServiceIndex: ServiceIndex) =
        nativePlayer.selectClosedCaptionsService(nativePointer(), ccServiceIndex.value)

    override fun getCurrentVideoTrack(): ISyeVideoTrack? =
        nativePlayer.getCurrentVideoTrack(nativePointer())?.let { SyeVideoTrackImpl.create(VideoTrack.parse(it)) }

    override fun getVideoTracks(): List<ISyeVideoTrack> {
        val json = nativePlayer.getVideoTracks(nativePointer()) ?: return emptyList()
        return SyeVideoTrackImpl.createList(VideoTrack.parseList(json))
    }

    override var audioVolume: Float
        get() = syeAudioManager.volume
        set(value) {
            // Locks the audio manager while storing the volume and applying it to each of its
            // current tracks. The getter reads without the lock.
            synchronized(syeAudioManager) {
                syeAudioManager.volume = value
                for (track in syeAudioManager.audioTracks) {
                    SyeAudioManager.applyVolume(track, value)
                }
            }
        }

    /**
     * The type crosses the JNI boundary as an integer code in both directions.
     */
    override var selectedCCType: CCType
        get() = CCType.parseValue(nativePlayer.getSelectedClosedCaptionsType(nativePointer()))
        set(value) = nativePlayer.selectClosedCaptionsType(nativePointer(), value.value)

    /**
     * Captions keep being decoded either way; this shows or hides their views.
     */
    override var isClosedCaptionsEnabled: Boolean
        get() = captionManager.visible
        set(value) {
            // The flag is stored first. Each View renderer's visibility is then changed on the
            // main thread while the renderer list is locked.
            captionManager.visible = value
            synchronized(captionManager.renderers) {
                for (renderer in captionManager.renderers) {
                    if (renderer is View) {
                        CaptionManager.setVisibilityOnMainThread(renderer, value)
                    }
                }
            }
        }

    override fun setPreferredBitrateFiltering(minBitrate: Int, maxBitrate: Int) =
        nativePlayer.setPreferredBitrateFiltering(nativePointer(), minBitrate, maxBitrate)

    /**
     * The keys are packed into JNISyeDRMKeys for the JNI call.
     */
    override fun addDecryptionKeys(keys: List<SyeDRMKey>) =
        nativePlayer.addDecryptionKeys(nativePointer(), JNISyeDRMKeys(keys))

    override fun updateSyeSystem(syeSystem: SyeSystem) =
        nativePlayer.updateSyeSystem(nativePointer(), JNISyeSystem(syeSystem))

    override fun cacheThumbnailsForInterval(startIntervalUtcMillis: Long, endIntervalUtcMillis: Long) =
        nativePlayer.cacheThumbnailsForInterval(nativePointer(), startIntervalUtcMillis, endIntervalUtcMillis)

    override fun cacheThumbnailsFromLive(durationmMillis: Int) =
        nativePlayer.cacheThumbnailsFromLive(nativePointer(), durationmMillis)

    /**
     * The native result carries a JSON description plus raw byte arrays. Both are parsed together,
     * and creation may yield null.
     */
    override fun getThumbnail(utcTimeMillis: Long, toleranceMillis: Int, searchPredicate: SearchPredicate): ISyeThumbnail? {
        val result = nativePlayer.getThumbnail(nativePointer(), utcTimeMillis, toleranceMillis, searchPredicate.value)
        return SyeThumbnailImpl.create(Image2.parse(result.jsonString, result.byteArrays))
    }

    override fun getCurrentChannelId(): String? = nativePlayer.getCurrentChannelId(nativePointer())

    override fun getPlayerState(): SyePlayerState? =
        SyePlayerState.parseValue(nativePlayer.getPlayerState(nativePointer()))

    /**
     * The native player calls back through the given callback to fetch the wanted state.
     */
    override fun synchronize(callback: ISyePlayerSynchronizationCallback) =
        nativePlayer.synchronize(nativePointer(), callback)

    override fun getStatistics(): String = nativePlayer.getStatistics(nativePointer())

    override fun getDTVCCSettings(): SyeDTVCCSettings = nativePlayer.getDTVCCSettings(nativePointer())

    override fun setDTVCCSettings(settings: SyeDTVCCSettings) = nativePlayer.setDTVCCSettings(nativePointer(), settings)

    /**
     * Turns the native callbacks, JSON strings and codes, into the SDK's types and hands them to
     * the decoders, the caption manager and the listeners.
     */
    private inner class CallbackWrapper : IBazPlayerCallbackWrapper {
        // Every method here runs on the poll thread, while pollNativeEvent is in progress.
        override fun onEgressContact(timeToResponseMillis: Int) = listeners.onEgressContact(timeToResponseMillis)

        override fun onEgressAllocated(allocationTimeMillis: Int) = listeners.onEgressAllocated(allocationTimeMillis)

        override fun onTimeToFirstFrame(egressTTFFMillis: Int, totalTTFFMillis: Int) =
            listeners.onTimeToFirstFrame(egressTTFFMillis, totalTTFFMillis)

        /**
         * The native player stopped on its own: the decoders and their buffered samples go.
         */
        override fun onStopInternal() {
            // Only the Android-side playback is dropped. The native player has already stopped.
            videoManager.reset()
            syeAudioManager.stopAudio()
        }

        override fun onAvailableAudioLanguages(audioLanguages: Array<String>) =
            listeners.onAvailableAudioLanguages(audioLanguages.toList())

        // A missing previous track is passed on as null. If the new track cannot be built, the
        // whole change is dropped. A format the audio manager rejects is reported to the native
        // player as UnsupportedAudioFormat, and the listeners are still told of the change.
        override fun onAudioTrackChange(fromJsonString: String, toJsonString: String) {
            val from = WrappedAudioTrack.fromTrack(AudioTrack2.parse(fromJsonString))
            val to = WrappedAudioTrack.fromTrack(AudioTrack2.parse(toJsonString)) ?: return
            try {
                syeAudioManager.onAudioTrackChange(from, to)
            } catch (e: SyeException) {
                reportError(ErrorCode.UnsupportedAudioFormat, e.message ?: "unsupported audio track ${to.codecName}")
            }
            listeners.onAudioTrackChange(from, to)
        }

        override fun onAvailableClosedCaptionsChannels(jsonArray: String) =
            listeners.onAvailableClosedCaptionChannels(ChannelIndex.parseJsonArray(jsonArray, ArrayList()))

        override fun onAvailableClosedCaptionsServices(jsonArray: String) =
            listeners.onAvailableDTVClosedCaptionServices(ServiceIndex.parseJsonArray(jsonArray, ArrayList()))

        // The audio manager gets the list before the listeners, so it already knows the tracks
        // when they react.
        override fun onAudioTracks(jsonString: String) {
            val tracks = WrappedAudioTrack.fromTrackList(AudioTrack2.parseList(jsonString))
            syeAudioManager.onAudioTracks(tracks)
            listeners.onAudioTracks(tracks)
        }

        // As with audio, a new track that cannot be built drops the change, and the previous track
        // may be null. The video manager is updated before the listeners are.
        override fun onVideoTrackChange(fromJsonString: String, toJsonString: String) {
            val from = SyeVideoTrackImpl.create(VideoTrack.parse(fromJsonString))
            val to = SyeVideoTrackImpl.create(VideoTrack.parse(toJsonString)) ?: return
            videoManager.onVideoTrackChange(from, to)
            listeners.onVideoTrackChange(from, to)
        }

        override fun onRequestDecryptionKeys(jsonArray: String) =
            listeners.onRequestDecryptionKeys(DrmKeyIdentifierParser.parseKeyIdentifiers(jsonArray))

        // An IllegalArgumentException from the video manager is reported as
        // UnsupportedVideoFormat, and the listeners still receive the track list.
        override fun onVideoTracks(jsonString: String) {
            val tracks = SyeVideoTrackImpl.createList(VideoTrack.parseList(jsonString))
            try {
                videoManager.onVideoTracks(tracks)
            } catch (e: IllegalArgumentException) {
                reportError(ErrorCode.UnsupportedVideoFormat, e.message ?: "unsupported video tracks")
            }
            listeners.onVideoTracks(tracks)
        }

        // Native error and state codes are turned into SDK enums before they are dispatched.
        override fun onError(errorCode: Int, message: String) =
            listeners.onError(SyePlayerError.parseValue(errorCode), message)

        override fun onErrorRetry(errorCode: Int, message: String, retryAfterMillis: Int) =
            listeners.onErrorRetry(SyePlayerError.parseValue(errorCode), message, retryAfterMillis)

        override fun onStateChange(fromStateCode: Int, toStateCode: Int) =
            listeners.onStateChange(SyePlayerState.parseValue(fromStateCode), SyePlayerState.parseValue(toStateCode))

        // A sample whose JSON does not parse is dropped without notice. Otherwise the frame is
        // queued for the decoders.
        override fun onVideoSample(jsonString: String, byteArrays: Array<ByteArray>) {
            val frame: VideoFrame = VideoFrame.parse(jsonString, byteArrays) ?: return
            videoManager.queueFrame(frame)
        }

        override fun onAudioSample(jsonString: String, byteArrays: Array<ByteArray>) {
            val frame: AudioFrame = AudioFrame.parse(jsonString, byteArrays) ?: return
            syeAudioManager.queueSample(frame)
        }

        override fun onCorrelationStream() {
            Logger2.verbose(tag, "stream correlated")
        }

        override fun onCorrelationTracks() {
            Logger2.verbose(tag, "tracks correlated")
        }

        // A timeline update that cannot be built is skipped, and so is a notification that cannot
        // be built.
        override fun onTimelineUpdate(jsonString: String) {
            val timelineInfo = SyeTimelineInfoImpl.create(PlaybackPosition.parse(jsonString)) ?: return
            listeners.onTimelineUpdate(timelineInfo)
        }

        override fun onDiagnosticData(data: String) = listeners.onDiagnosticsData(SyeDiagnosticData(data))

        override fun onNotificationMessage(jsonString: String, byteArrays: Array<ByteArray>) {
            val message = SyeNotificationMessage.create(Message2.parse(jsonString, byteArrays)) ?: return
            listeners.onNotificationMessage(message)
        }

        // CEA-608 and CEA-708 payloads go to the caption manager, which the views draw from.
        override fun onCEA608(jsonString: String) = captionManager.addEvent(Cea608Object(jsonString))

        override fun onCEA708(jsonString: String) = captionManager.addCaptions(Cea708Captions(jsonString))
    }

    /**
     * Tells the native player the sizes of the attached views, as a JSON array of
     * {"width", "height"} objects, so it can pick fitting tracks.
     */
    private inner class QueryWrapper : IBazPlayerQueryWrapper {
        /**
         * For a 1920x1080 surface and a 640x360 surface this returns
         * [{"width":1920,"height":1080},{"width":640,"height":360}]. With no surfaces it returns
         * [].
         */
        override fun getViewResolutions(): String {
            val resolutions = JSONArray()
            for (display in videoManager.getDisplaySurfaces()) {
                val resolution = display.getResolution()
                resolutions.put(JSONObject().put("width", resolution.width).put("height", resolution.height))
            }
            return resolutions.toString()
        }
    }

    companion object {
        /**
         * The bounds for the poll loop's sleep, in milliseconds.
         */
        private const val MIN_POLL_INTERVAL_MILLIS = 1L
        private const val MAX_POLL_INTERVAL_MILLIS = 20L
        private var playerCount = 0

        @Synchronized
        private fun nextPlayerNumber(): Int = ++playerCount
    }
}
