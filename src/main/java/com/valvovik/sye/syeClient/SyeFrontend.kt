/*
 * Immutable pair of a frontend base URL and its credentials string.
 */
package com.valvovik.sye.syeClient

class SyeFrontend(val baseUrl: String, val credentials: String)
