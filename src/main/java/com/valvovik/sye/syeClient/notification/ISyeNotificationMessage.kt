/*
 * Read-only notification message: its id, timing and flags, plus its raw payload bytes.
 */
package com.valvovik.sye.syeClient.notification

interface ISyeNotificationMessage {
    val messageId: Long

    val isSynchronized: Boolean

    val isSticky: Boolean

    val isCleared: Boolean

    val presentationTimeMicros: Long

    val data: ByteArray
}
