/*
 * Reports which CEA-708 caption services are available.
 */
package com.valvovik.sye.syeClient.playerListeners

import com.valvovik.sye.syeClient.generated.enums.cEA708.ServiceIndex

interface IDTVClosedCaptionListener {
    fun onAvailableDTVClosedCaptionServices(closedCaptionServices: List<ServiceIndex>)
}
