/*
 * Declares what an implementation must handle to receive player activity. Timing, state and error
 * codes arrive as Ints. Track, caption, timeline and diagnostic details arrive as JSON or plain
 * text. Samples and notifications pair JSON text with raw byte arrays.
 */
package com.valvovik.sye.syeClient

/**
 * Callbacks from the native player.
 * Most data is delivered as JSON strings and left to the platform to interpret.
 */
@Suppress("KotlinJniMissingFunction")
interface IBazPlayerCallbackWrapper {

    fun onEgressContact(timeToResponseMillis: Int)
    fun onEgressAllocated(allocationTimeMillis: Int)
    fun onTimeToFirstFrame(egressTTFFMillis: Int, totalTTFFMillis: Int)
    fun onStopInternal()
    fun onAvailableAudioLanguages(audioLanguages: Array<String>)
    fun onAudioTrackChange(fromJsonString: String, toJsonString: String)
    fun onAvailableClosedCaptionsChannels(jsonArray: String)
    fun onAvailableClosedCaptionsServices(jsonArray: String)
    fun onAudioTracks(jsonString: String)
    fun onVideoTrackChange(fromJsonString: String, toJsonString: String)
    fun onRequestDecryptionKeys(jsonArray: String)
    fun onVideoTracks(jsonString: String)
    fun onError(errorCode: Int, message: String)
    /**
     * Unlike onError, this also carries a retry delay in milliseconds.
     */
    fun onErrorRetry(errorCode: Int, message: String, retryAfterMillis: Int)
    fun onStateChange(fromStateCode: Int, toStateCode: Int)
    /**
     * Pairs JSON text with byte arrays, the same shape used by onAudioSample and
     * onNotificationMessage.
     */
    fun onVideoSample(jsonString: String, byteArrays: Array<ByteArray>)
    fun onAudioSample(jsonString: String, byteArrays: Array<ByteArray>)
    fun onCorrelationStream()
    fun onCorrelationTracks()
    fun onTimelineUpdate(jsonString: String)
    fun onDiagnosticData(data: String)
    fun onNotificationMessage(jsonString: String, byteArrays: Array<ByteArray>)
    fun onCEA608(jsonString: String)
    fun onCEA708(jsonString: String)

}
