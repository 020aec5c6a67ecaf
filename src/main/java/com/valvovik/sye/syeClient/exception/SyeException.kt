/*
 * Unchecked exception for this client, so callers need not declare it.
 */
package com.valvovik.sye.syeClient.exception

/**
 * Its four constructors mirror those of RuntimeException.
 */
class SyeException : RuntimeException {
    constructor() : super()
    constructor(detailMessage: String?) : super(detailMessage)
    constructor(detailMessage: String?, throwable: Throwable?) : super(detailMessage, throwable)
    constructor(throwable: Throwable?) : super(throwable)
}
