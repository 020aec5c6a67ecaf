/*
 * Base class for channel-fetch requests that fixes the target system when the request is built.
 */
package com.valvovik.sye.syeClient.channels

import com.valvovik.sye.syeClient.SyeSystem

abstract class FetchChannelsRequest(
    override val syeSystem: SyeSystem
) : IFetchChannelsRequest
