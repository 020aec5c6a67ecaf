/*
 * Holds only a key id, the form in which decryption keys are requested.
 */
package com.valvovik.sye.syeClient.drm

public class SyeDRMKeyIdentifier(val keyId: String)
