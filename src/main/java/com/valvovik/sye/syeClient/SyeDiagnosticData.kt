/*
 * Immutable holder for a single diagnostic data string.
 */
package com.valvovik.sye.syeClient

class SyeDiagnosticData(val data: String)
