/*
 * Wraps a generated Message2 as ISyeNotificationMessage, copying each field once at construction.
 */
package com.valvovik.sye.syeClient.notification

import com.valvovik.sye.syeClient.generated.Message2
import kotlin.jvm.JvmStatic

class SyeNotificationMessage private constructor(notificationMessage: Message2) :
    ISyeNotificationMessage {
    override val messageId: Long = notificationMessage.messageId
    override val isSynchronized: Boolean = notificationMessage.isSynchronized
    override val isSticky: Boolean = notificationMessage.isSticky
    override val isCleared: Boolean = notificationMessage.isCleared
    /**
     * Presentation time is taken from the message's localTimeMicros field.
     */
    override val presentationTimeMicros: Long = notificationMessage.localTimeMicros
    override val data: ByteArray = notificationMessage.data

    companion object {
        @JvmStatic
        fun create(message: Message2?): ISyeNotificationMessage? {
            // A null message yields null, not an object.
            return message?.let { SyeNotificationMessage(it) }
        }
    }
}
