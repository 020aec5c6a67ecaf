package com.valvovik.sye.syeClient

/**
 * Receives the result of a native fetchChannels call.
 */
@Suppress("KotlinJniMissingFunction")
interface IFetchChannelsRequestWrapper {

    /**
     * Called with the available channels as a JSON array string.
     */
    fun onAvailableChannels(jsonArrayOfChannels: String)

    /**
     * Called when fetching channels fails.
     */
    fun onError(errorCode: Int, message: String)

}
