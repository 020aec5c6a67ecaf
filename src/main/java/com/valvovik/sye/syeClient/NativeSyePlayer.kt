/*
 * Wraps one native player instance. Construction calls create and keeps the returned handle in
 * nativePointer. Most externals take that handle as their first argument, while a few helpers pass
 * it themselves. Results come back as Ints, JSON strings or JNI-mapped objects.
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.audio.SyeAudioSettings
import com.valvovik.sye.syeClient.closedCaptions.SyeDTVCCSettings
import com.valvovik.sye.syeClient.util.DatafulJsonString

/**
 * JNI bindings of the native player.
 */
@Suppress("KotlinJniMissingFunction")
class NativeSyePlayer(
    syeSystem: JNISyeSystem,
    nativeSyePlayerCallback: IBazPlayerCallbackWrapper,
    config: NativeSyePlayerConfig,
    nativeBazPlayerQuery: IBazPlayerQueryWrapper
) {
    /**
     * create runs in the initializer, so the native player exists as soon as this object is
     * constructed, and this val holds its handle from then on.
     */
    internal val nativePointer: Long = create(
        syeSystem,
        nativeSyePlayerCallback,
        nativeBazPlayerQuery,
        config.nativeConfigRef
    )

    /**
     * Kept private so that fetchAudioSettings can bind it to nativePointer.
     */
    private external fun getAudioSettings(nativeRef: Long): SyeAudioSettings

    internal fun fetchAudioSettings(): SyeAudioSettings {
        return getAudioSettings(nativePointer)
    }

    internal external fun reportError(nativeRef: Long, errorValue: Int, message: String)

    private external fun reportWarning(nativeRef: Long, errorValue: Int, message: String)

    /**
     * Warnings go through this helper with the player's own handle, while reportError is internal
     * and takes the handle explicitly.
     */
    internal fun postWarning(errorValue: Int, message: String) {
        reportWarning(nativePointer, errorValue, message)
    }

    internal external fun stopInfluxReporting(nativeRef: Long)

    internal external fun setDTVCCSettings(
        nativeRef: Long,
        settings: SyeDTVCCSettings
    )

    internal external fun getDTVCCSettings(
        nativeRef: Long
    ): SyeDTVCCSettings


    internal external fun synchronize(nativeRef: Long, callback: ISyePlayerSynchronizationCallback)

    internal external fun getStatistics(nativeRef: Long): String

    /**
     * Returns a raw Int code rather than a SyePlayerState, so callers must convert it.
     */
    internal external fun getPlayerState(nativeRef: Long): Int

    internal external fun getSelectedClosedCaptionsType(nativeRef: Long): Int

    internal external fun selectClosedCaptionsType(nativeRef: Long, value: Int)

    internal external fun setAudioSettings(nativeRef: Long, settings: SyeAudioSettings)

    internal external fun setPreferredBitrateFiltering(ref: Long, minBitrate: Int, maxBitrate: Int)

    internal external fun playFromLive(ref: Long, channelID: String)

    internal external fun playFromUtcTime(ref: Long, channelID: String, utcTimePosMillis: Long)

    internal external fun playWithOffset(ref: Long, channelID: String, offset: Long)

    internal external fun playResume(ref: Long)

    internal external fun stop(ref: Long)

    internal external fun startDiagnosticReporting(ref: Long)

    internal external fun stopDiagnosticReporting(ref: Long)

    private external fun poll(ref: Long): Long

    /**
     * Polls with the stored handle and returns the native Long unchanged.
     */
    fun pollNativeEvent(): Long {
        return poll(nativePointer)
    }

    /**
     * Used only by the nativePointer initializer. The config is passed by its native reference
     * rather than as an object.
     */
    private external fun create(
        syeSystem: JNISyeSystem,
        nativeSyePlayerCallback: IBazPlayerCallbackWrapper,
        nativeBazPlayerQuery: IBazPlayerQueryWrapper,
        nativeConfigRef: Long
    ): Long

    internal external fun teardown(ref: Long)

    /**
     * List-valued queries return JSON text that may be null, and parsing is left to the caller.
     */
    internal external fun getAvailableAudioLanguages(nativeRef: Long): String?

    internal external fun getSelectedAudioLanguage(nativeRef: Long): String?

    internal external fun selectAudioLanguage(ref: Long, language: String)

    internal external fun getCurrentAudioTrack(nativeRef: Long): String?

    internal external fun getAudioTracks(nativeRef: Long): String?

    internal external fun getAvailableClosedCaptionsChannels(nativeRef: Long): String?

    internal external fun getSelectedClosedCaptionsChannel(nativeRef: Long): Int

    /**
     * Selection is passed as an Int, the same form that getSelectedClosedCaptionsChannel returns.
     */
    internal external fun selectClosedCaptionsChannel(nativeRef: Long, value: Int)

    internal external fun getAvailableClosedCaptionsServices(nativeRef: Long): String?

    internal external fun getSelectedClosedCaptionsService(nativeRef: Long): Int

    internal external fun selectClosedCaptionsService(nativeRef: Long, value: Int)

    internal external fun getCurrentVideoTrack(ref: Long): String?

    internal external fun getVideoTracks(ref: Long): String?

    internal external fun cacheThumbnailsForInterval(
        ref: Long,
        startUtc: Long,
        endUtc: Long
    )

    internal external fun cacheThumbnailsFromLive(ref: Long, duration: Int)

    /**
     * The search predicate is passed as an Int, and the result is a DatafulJsonString rather than
     * a plain String.
     */
    internal external fun getThumbnail(
        nativeRef: Long,
        utcTimeMillis: Long,
        toleranceMillis: Int,
        searchPredicate: Int
    ): DatafulJsonString

    /**
     * Uses the same JNISyeSystem form as create, so an existing player can be given new frontends.
     */
    internal external fun updateSyeSystem(ref: Long, syeSystem: JNISyeSystem)

    internal external fun getCurrentChannelId(ref: Long): String

    internal external fun isDiagnosticReportingStarted(ref: Long): Boolean
    /**
     * Keys arrive as JNISyeDRMKeys: parallel arrays of identifiers and keys, built to the same
     * length.
     */
    internal external fun addDecryptionKeys(
        nativeRef: Long,
        keys: JNISyeDRMKeys
    )

}
