/*
 * Appends each element of a JSON array, read as a string, to the caller's collection and returns
 * that same collection.
 */
package com.valvovik.sye.syeClient.util

import org.json.JSONArray
import org.json.JSONException

class JsonArrayParser {
    companion object {

        @JvmStatic
        @Throws(JSONException::class)
        fun<T : MutableCollection<String>> parseStringArray(json: String, container: T): T {
            // Invalid JSON throws before anything is added. A failure inside the loop leaves
            // earlier elements added.
            val array = JSONArray(json)
            for (i in 0 until array.length()) {
                container.add(array.getString(i))
            }
            return container
        }
    }
}
