package com.valvovik.sye.syeClient

import java.util.Collections

/**
 * Entry point to the Sye.
 *
 *
 * Contains the list of SyeFrontends
 *
 * @see SyeFrontend
 */
class SyeSystem(syeFrontend: SyeFrontend) {
    /**
     * Must stay declared above the init block, which adds the constructor's frontend, because
     * initializers run in declaration order.
     */
    private val syeFrontends: ArrayList<SyeFrontend> = ArrayList()

    /**
     * Add a SyeFrontend to the list of SyeFrontends
     *
     * @param syeFrontend the SyeFrontend to add
     * @return SyeSystem
     */
    fun addSyeFrontend(syeFrontend: SyeFrontend): SyeSystem {
        // Duplicates are kept, and this is returned so calls can be chained.
        syeFrontends.add(syeFrontend)
        return this
    }

    /**
     * @return list of SyeFrontends
     */
    fun getSyeFrontends(): List<SyeFrontend> = Collections.unmodifiableList(syeFrontends)

    /**
     * Create a SyeSystem with a single SyeFrontend
     *
     * @param syeFrontend SyeFrontend
     */
    init {
        addSyeFrontend(syeFrontend)
    }
}
