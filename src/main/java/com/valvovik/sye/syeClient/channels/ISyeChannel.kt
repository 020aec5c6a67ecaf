/*
 * Read-only view of a channel: its id, EPG id and type string.
 */
package com.valvovik.sye.syeClient.channels

interface ISyeChannel {
    val channelId: String

    val epgId: String

    val type: String
}
