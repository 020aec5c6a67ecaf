/*
 * Turns a JSON array of objects into a list of SyeDRMKeyIdentifier, one per object, taken from its
 * "kid" string and kept in array order.
 */
package com.valvovik.sye.syeClient.util

import com.valvovik.sye.syeClient.drm.SyeDRMKeyIdentifier
import org.json.JSONArray
import org.json.JSONException

class DrmKeyIdentifierParser {
    companion object {

        @JvmStatic
        @Throws(JSONException::class)
        fun parseKeyIdentifiers(jsonArray: String) : List<SyeDRMKeyIdentifier> {
            // Throws JSONException if the text is not an array, an element is not an object, or
            // "kid" is missing. An empty array yields an empty list.
            val jsonKeysArray = JSONArray(jsonArray)
            val keys = ArrayList<SyeDRMKeyIdentifier>()

            for (i in 0 until jsonKeysArray.length()) {
                val keyJson = jsonKeysArray.getJSONObject(i)
                val keyIdentifier = keyJson.getString("kid")
                keys.add(SyeDRMKeyIdentifier(keyIdentifier))
            }

            return keys
        }
    }
}
