/*
 * Callback contract for a channel fetch: it names the system to query and gives one success
 * handler and one error handler.
 */
package com.valvovik.sye.syeClient.channels

import com.valvovik.sye.syeClient.SyeSystem
import com.valvovik.sye.syeClient.generated.enums.SyeFetchChannelsError

interface IFetchChannelsRequest {

    val syeSystem: SyeSystem

    fun onAvailableChannels(channels: List<ISyeChannel>)
    fun onError(error: SyeFetchChannelsError, message: String)
}
