/*
 * Receives each notification message delivered to the player.
 */
package com.valvovik.sye.syeClient.playerListeners

import com.valvovik.sye.syeClient.notification.ISyeNotificationMessage

interface INotificationListener {
    fun onNotificationMessage(notificationMessage: ISyeNotificationMessage)
}
