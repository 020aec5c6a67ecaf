package com.valvovik.sye.syeClient

import android.view.SurfaceView
import android.view.TextureView
import com.valvovik.sye.syeClient.audio.ISyeAudioTrack
import com.valvovik.sye.syeClient.closedCaptions.CCType
import com.valvovik.sye.syeClient.closedCaptions.SyeDTVCCSettings
import com.valvovik.sye.syeClient.drm.SyeDRMKey
import com.valvovik.sye.syeClient.generated.enums.SearchPredicate
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState
import com.valvovik.sye.syeClient.generated.enums.cEA608.ChannelIndex
import com.valvovik.sye.syeClient.generated.enums.cEA708.ServiceIndex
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
import com.valvovik.sye.syeClient.video.ISyeVideoTrack
import com.valvovik.sye.syeClient.view.ISyePlayerView
import com.valvovik.sye.syeClient.view.SyeClosedCaptionView
import com.valvovik.sye.syeClient.view.SyeVideoSurfaceView

/**
 * SyePlayer public interface
 */
interface ISyePlayer {
    /**
     * Listeners are overloaded by type, and Kotlin picks the overload from the argument's static
     * type. An object that implements, say, both IStateChangeListener and IErrorListener makes
     * addListener(obj) ambiguous. It must be cast and added once per interface it should receive.
     */
    fun addListener(listener: IDRMKeysListener)
    fun addListener(listener: ITimelineListener)
    fun addListener(listener: IStateChangeListener)
    fun addListener(listener: IErrorListener)
    fun addListener(listener: IAudioLanguagesListener)
    fun addListener(listener: IAudioTrackListener)
    fun addListener(listener: IClosedCaptionListener)
    fun addListener(listener: IVideoTrackListener)
    fun addListener(listener: IDiagnosticsListener)
    fun addListener(listener: ITeardownListener)
    fun addListener(listener: IEgressInfoListener)
    /**
     * Removal is also per listener type. Remove a listener through the same overload, or the same
     * cast, that was used to add it.
     */
    fun removeListener(listener: IDRMKeysListener)
    fun removeListener(listener: ITimelineListener)
    fun removeListener(listener: IStateChangeListener)
    fun removeListener(listener: IErrorListener)
    fun removeListener(listener: IAudioLanguagesListener)
    fun removeListener(listener: IAudioTrackListener)
    fun removeListener(listener: IClosedCaptionListener)
    fun removeListener(listener: IVideoTrackListener)
    fun removeListener(listener: IDiagnosticsListener)
    fun removeListener(listener: ITeardownListener)
    fun removeListener(listener: IEgressInfoListener)

    /**
     * The same overload rules apply here: add and remove INotificationListener through this typed
     * pair.
     */
    fun addListener(listener: INotificationListener)
    fun removeListener(listener: INotificationListener)

    /**
     * Add a DTV Closed Captions listener
     *
     * @param listener - [IDTVClosedCaptionListener]
     */
    fun addListener(listener: IDTVClosedCaptionListener)

    /**
     * Remove a listener
     *
     * @param listener - [IDTVClosedCaptionListener]
     */
    fun removeListener(listener: IDTVClosedCaptionListener)

    /**
     * Attach a [SyeVideoSurfaceView] to a SyePlayer
     *
     * @param view - [SyeVideoSurfaceView] to attach to the SyePlayer
     */
    fun attach(view: SyeVideoSurfaceView)

    /**
     * Detach a [SyeVideoSurfaceView] from a SyePlayer
     *
     * @param view - [SyeVideoSurfaceView] to detach from the SyePlayer
     */
    fun detach(view: SyeVideoSurfaceView)

    /**
     * Attach a [SyeClosedCaptionView] to a SyePlayer
     *
     * @param ccView - [SyeClosedCaptionView] to attach to the SyePlayer
     */
    fun attach(ccView: SyeClosedCaptionView)

    /**
     * Detach a [SyeClosedCaptionView] from a SyePlayer
     *
     * @param ccView - [SyeClosedCaptionView] to detach from the SyePlayer
     */
    fun detach(ccView: SyeClosedCaptionView)

    /**
     * Attach a [TextureView]
     *
     * @param view - [TextureView] to attach to the SyePlayer
     */
    fun attach(view: TextureView)

    /**
     * Detach a [TextureView]
     *
     * @param view - [TextureView] to detach from the SyePlayer
     */
    fun detach(view: TextureView)

    /**
     * Attach a [ISyePlayerView]
     *
     * @param view - [ISyePlayerView] to attach to the SyePlayer
     */
    fun attach(view: ISyePlayerView)

    /**
     * Detach a [ISyePlayerView]
     *
     * @param view - [ISyePlayerView] to detach from the SyePlayer
     */
    fun detach(view: ISyePlayerView)

    /**
     * Attach a [SurfaceView]
     *
     * @param view - [SurfaceView] to attach to the SyePlayer
     */
    fun attach(view: SurfaceView)

    /**
     * Detach a [SurfaceView]
     *
     * @param view - [SurfaceView] to detach from the SyePlayer
     */
    fun detach(view: SurfaceView)

    /**
     * Play from live
     *
     * @param request - [SyePlayRequest]
     */
    fun playFromLive(request: SyePlayRequest)

    /**
     * Play from live for a given channel id
     *
     * @param channelId - string representation of a channel id to play
     */
    fun playFromLive(channelId: String)

    /**
     * Play from UTC
     *
     * @param request          - [SyePlayRequest]
     * @param utcTimePosMillis - the UTC time position to play from
     */
    fun playFromUtcTime(request: SyePlayRequest, utcTimePosMillis: Long)

    /**
     * Play from UTC
     *
     * @param channelId        - string representation of a channel id to play
     * @param utcTimePosMillis - the UTC time position to play from
     */
    fun playFromUtcTime(channelId: String, utcTimePosMillis: Long)

    /**
     * Play with offset
     *
     * @param request - [SyePlayRequest]
     * @param offset  - the relative time offset to play from
     */
    fun playWithOffset(request: SyePlayRequest, offset: Long)

    /**
     * Play with offset
     *
     * @param channelId - string representation of a channel id to play
     * @param offset    - the relative time offset to play from
     */
    fun playWithOffset(channelId: String, offset: Long)

    /**
     * Play resume
     */
    fun playResume()

    /**
     * Stop the player
     */
    fun stop()

    /**
     * Start fetching diagnostic information, will be delivered via [IDiagnosticsListener]
     *
     * @see [IDiagnosticsListener]
     */
    fun startDiagnosticReporting()

    /**
     * Stop fetching diagnostic information
     */
    fun stopDiagnosticReporting()

    /**
     * Tear down a SyePlayer
     */
    fun teardown()

    /**
     * Get available audio languages.
     *
     * @return a [List] of available audio languages
     */
    fun getAvailableAudioLanguages(): List<String>

    /**
     * Get selected audio language
     *
     * @return the [String] language of the selected language or null when no audio is available / selected
     */
    fun getSelectedAudioLanguage(): String?

    /**
     * Select an audio language.
     *
     * @param language - the [String] language to select
     */
    fun selectAudioLanguage(language: String)

    /**
     * Get current audio track.
     *
     * @return the current [ISyeAudioTrack] or null when no audio is available / selected
     */
    fun getCurrentAudioTrack(): ISyeAudioTrack?

    /**
     * Get available audio tracks.
     *
     * @return a [List] of available [ISyeAudioTrack]
     */
    fun getAudioTracks(): List<ISyeAudioTrack>

    /**
     * Get available closed captions channels.
     *
     * @return a [List] of available closed captions channels
     */
    fun getAvailableClosedCaptionsChannels(): List<ChannelIndex>

    /**
     * Get available closed captions services
     *
     * @return a [List] of available closed captions services
     */
    fun getAvailableClosedCaptionsServices(): List<ServiceIndex>

    /**
     * Get the selected closed captions channel.
     *
     * @return a [ChannelIndex] or null when no channel is selected or not available
     */
    fun getSelectedClosedCaptionsChannel(): ChannelIndex?

    /**
     * Select a closed captions channel.
     *
     * @param ccChannelIndex a [ChannelIndex] to select
     */
    fun selectClosedCaptionsChannel(ccChannelIndex: ChannelIndex)

    /**
     * Get the selected closed captions service
     *
     * @return a [ServiceIndex] or null when no service id is selected or not available
     */
    fun getSelectedClosedCaptionsService(): ServiceIndex?

    /**
     * Select a closed captions service.
     *
     * @param ccServiceIndex a [ServiceIndex] to select
     */
    fun selectClosedCaptionsService(ccServiceIndex: ServiceIndex)

    /**
     * Get current video track.
     *
     * @return the current [ISyeVideoTrack] or null when no video is available / selected
     */
    fun getCurrentVideoTrack(): ISyeVideoTrack?

    /**
     * Get available video tracks.
     *
     * @return a [List] of available [ISyeVideoTrack]
     */
    fun getVideoTracks(): List<ISyeVideoTrack>

    /**
     * Audio volume of the player.
     */
    var audioVolume: Float

    /**
     * The native binding reads and writes the caption type as an Int through
     * getSelectedClosedCaptionsType and selectClosedCaptionsType. CCType values must therefore
     * convert to and from those codes.
     */
    var selectedCCType: CCType

    /**
     * Whether closed captions are enabled.
     */
    var isClosedCaptionsEnabled: Boolean

    /**
     * Set the preferred bit rate range.
     *
     * @param minBitrate - minimum desired bitrate
     * @param maxBitrate - maximum desired bitrate
     */
    fun setPreferredBitrateFiltering(minBitrate: Int, maxBitrate: Int)

    /**
     * Add DRM decryption keys.
     *
     * @param keys - the list of [SyeDRMKey] to add to the player to support encrypted content
     */
    fun addDecryptionKeys(keys: List<SyeDRMKey>)

    /**
     * Update the SYE system.
     *
     * @param syeSystem - [SyeSystem] to update the player with
     */
    fun updateSyeSystem(syeSystem: SyeSystem)

    /**
     * Cache thumbnails over an interval.
     *
     * @param startIntervalUtcMillis - interval start in utc millis
     * @param endIntervalUtcMillis - interval end in utc millis
     */
    fun cacheThumbnailsForInterval(startIntervalUtcMillis: Long, endIntervalUtcMillis: Long)

    /**
     * Cache thumbnails based on the desired temporal distance to live.
     *
     * @param durationmMillis - distance to live in millis
     */
    fun cacheThumbnailsFromLive(durationmMillis: Int)

    /**
     * Get thumbnail for a requested utc time and search predicate.
     *
     * @param utcTimeMillis - requested time
     * @param toleranceMillis - search tolerance in millis
     * @param searchPredicate - a predicate of whether or not to search before or after the specified time
     */
    fun getThumbnail(utcTimeMillis: Long, toleranceMillis: Int, searchPredicate: SearchPredicate): ISyeThumbnail?

    /**
     * Returns true if diagnostic reporting has been started
     */
    val isDiagnosticReportingStarted: Boolean


    /**
     * Get current channel Id.
     *
     * @return the current channel id
     */
    fun getCurrentChannelId(): String?

    /**
     * Get current state
     *
     * @return the current [SyePlayerState]
     */
    fun getPlayerState(): SyePlayerState?

    /**
     * Synchronize the player to wanted state
     *
     * @param callback to fetch wanted state.
     * @see ISyePlayerSynchronizationCallback
     *
     */
    fun synchronize(callback: ISyePlayerSynchronizationCallback)
    /**
     * Statistics come back from native code as one String, and callers interpret it themselves.
     */
    fun getStatistics(): String
    /**
     * The settings object crosses JNI whole, in both directions, through
     * NativeSyePlayer.getDTVCCSettings and setDTVCCSettings.
     */
    fun getDTVCCSettings(): SyeDTVCCSettings
    fun setDTVCCSettings(settings: SyeDTVCCSettings)

}
