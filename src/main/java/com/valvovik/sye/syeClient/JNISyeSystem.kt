package com.valvovik.sye.syeClient

/**
 * Simple translation of [SyeFrontend]s to a JNI safe representation.
 */
@Suppress("ArrayInDataClass")
class JNISyeSystem(syeSystem: SyeSystem) {

    private val length = syeSystem.getSyeFrontends().size;
    /**
     * urls and credentials are parallel arrays: index i of each comes from the same frontend.
     */
    private val urls = Array(size = length) { i -> syeSystem.getSyeFrontends()[i].baseUrl }
    private val credentials = Array(size = length) { i -> syeSystem.getSyeFrontends()[i].credentials }

}
