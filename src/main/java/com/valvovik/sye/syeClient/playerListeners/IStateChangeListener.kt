/*
 * Reports each player state transition as the old and new state.
 */
package com.valvovik.sye.syeClient.playerListeners

import com.valvovik.sye.syeClient.generated.enums.SyePlayerState

interface IStateChangeListener {
    fun onStateChange(from: SyePlayerState, to: SyePlayerState)
}
