/*
 * Holds the process-wide native calls on a class that cannot be instantiated. fetchChannels
 * reports back through its wrapper instead of returning a value.
 */
package com.valvovik.sye.syeClient

/**
 * JNI entry points of the native Sye API.
 */
@Suppress("KotlinJniMissingFunction")
class NativeSyeAPI private constructor() {

    companion object {

        @JvmStatic
        external fun initialize(
            baseUrl:            String,
            clientVersion:      String,
            platform:           String,
            deviceId:           String,
            sessionId:          String,
            storagePath:        String,
            callbackObject:     IHTTPTransportFactoryWrapper,
            logLevel:           String
        )

        @JvmStatic
        external fun fetchChannels(clientSyeSystem: JNISyeSystem, fetchChannelsRequest: IFetchChannelsRequestWrapper)

        @JvmStatic
        external fun getLocalTimeMicros(): Long

        @JvmStatic
        external fun loadProtocolVersion(): Int

    }

}
