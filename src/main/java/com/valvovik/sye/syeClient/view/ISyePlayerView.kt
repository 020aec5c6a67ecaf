package com.valvovik.sye.syeClient.view

import com.valvovik.sye.syeClient.ISyePlayer

/**
 * Functions common for Syeplayer views to attach to the underlying player.
 */
interface ISyePlayerView {
    /**
     * Attach a Player to this view.
     */
    fun attachTo(player: ISyePlayer)

    /**
     * Detach a Player from this view.
     */
    fun detachFrom(player: ISyePlayer)

}
