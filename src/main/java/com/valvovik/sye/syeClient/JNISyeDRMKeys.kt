package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.drm.SyeDRMKey

/**
 * JNI safe representation of a list of [SyeDRMKey]s.
 */
@Suppress("ArrayInDataClass")
internal class JNISyeDRMKeys(list: List<SyeDRMKey>) {

    private val length = list.size;
    /**
     * Ids and keys are parallel arrays: index i of each belongs to the same SyeDRMKey.
     */
    private val identifiers = Array(size = length) { i -> list[i].keyId }
    private val keys = Array(size = length) { i -> list[i].key }

}
