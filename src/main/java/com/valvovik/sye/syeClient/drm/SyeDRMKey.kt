/*
 * Pairs a key id with its key, both held as strings.
 */
package com.valvovik.sye.syeClient.drm

class SyeDRMKey(val keyId: String, val key: String)
