package com.valvovik.sye.syeClient.util

/**
 * This class is to pass both a json string and an array of the byte arrays it references.
 * @param jsonString represent the json string.
 * @param byteArrays are the array of byte arrays that are referenced by the json string
 */
class DatafulJsonString(@JvmField val jsonString: String, @JvmField val byteArrays: Array<ByteArray>)
