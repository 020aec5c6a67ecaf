/*
 * Holds a settable consumption id and records, per id, which actions were logged, for
 * hasLoggedEventForId to query.
 */
package com.amazon.avod.playback.session

open class ConsumptionIdProvider() {

    open var consumptionId: String? = null
    /**
     * Each id maps to its set of actions, so a repeated action is stored once.
     */
    private val eventMap: MutableMap<String, MutableSet<String>> = LinkedHashMap()

    constructor(id: String) : this() {
        this.consumptionId = id
    }

    open fun eventLoggedForId(id: String?, action: String) {
        if (id == null) return
        val set = eventMap[id]
        if (set != null) {
            set.add(action)
        } else {
            eventMap[id] = mutableSetOf(action)
        }
    }

    open fun hasLoggedEventForId(id: String?, action: String): Boolean {
        // A null id, or an id never logged, yields false.
        return id?.let { eventMap[it]?.contains(action) } ?: false
    }
}
