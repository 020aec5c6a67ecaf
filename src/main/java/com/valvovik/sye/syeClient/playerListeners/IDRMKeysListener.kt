/*
 * Asks the app for decryption keys, with one identifier for each key needed.
 */
package com.valvovik.sye.syeClient.playerListeners

import com.valvovik.sye.syeClient.drm.SyeDRMKeyIdentifier

interface IDRMKeysListener {
    fun onRequestDecryptionKeys(keyIds: List<SyeDRMKeyIdentifier>)
}
