/*
 * Receives each diagnostic data update from the player.
 */
package com.valvovik.sye.syeClient.playerListeners

import com.valvovik.sye.syeClient.SyeDiagnosticData

interface IDiagnosticsListener {
    fun onDiagnosticsData(data: SyeDiagnosticData)
}
