/*
 * Adapts a generated Channel2 into ISyeChannel by copying its three strings once at construction.
 */
package com.valvovik.sye.syeClient.channels

import com.valvovik.sye.syeClient.generated.Channel2

class SyeChannel private constructor(channel: Channel2) :
    ISyeChannel {
    override val channelId: String = channel.channelId
    override val epgId: String = channel.epgId
    override val type: String = channel.type

    companion object {
        /**
         * The constructor is private, so this factory is the only way to build a SyeChannel.
         */
        fun create(channel: Channel2): ISyeChannel = SyeChannel(channel)
    }
}
