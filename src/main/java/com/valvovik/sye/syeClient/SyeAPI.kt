/*
 * Gives the app a single static entry point that loads the native library, initializes the native
 * SDK with device details, and then creates players, fetches channels and reports versions.
 * `setup` must run first: every method that calls `checkInitialized` throws `SyeException` until
 * it has finished, although `getSyncTimeMicros` does not check. Each player from `createPlayer` is
 * recorded against its activity. The lifecycle observer that `setup` registers forwards pause and
 * resume to those players and tears them down when the activity is destroyed, and a teardown
 * listener then drops each player from the record. Channel fetching hands native code a wrapper
 * that calls back with a JSON array, which is parsed into `SyeChannel` objects, or with an error
 * code.
 */
package com.valvovik.sye.syeClient

import android.app.Activity
import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import com.valvovik.sye.syeClient.channels.IFetchChannelsRequest
import com.valvovik.sye.syeClient.channels.SyeChannel
import com.valvovik.sye.syeClient.closedCaptions.CaptionManager
import com.valvovik.sye.syeClient.device.DeviceInfo
import com.valvovik.sye.syeClient.exception.SyeException
import com.valvovik.sye.syeClient.generated.Channel2
import com.valvovik.sye.syeClient.generated.enums.SyeFetchChannelsError
import com.valvovik.sye.syeClient.logging.Logger2
import com.valvovik.sye.syeClient.playerListeners.IErrorListener
import com.valvovik.sye.syeClient.playerListeners.ITeardownListener
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.Collections
import java.util.WeakHashMap

class SyeAPI {
    // Tracks the players created for each activity so they can follow its lifecycle.
    private interface SyePlayerAssociation {
        fun getPlayers(activity: Activity): Collection<ISyePlayer>
        fun add(activity: Activity, player: ISyePlayer)
        fun remove(activity: Activity, player: ISyePlayer)
    }

    /**
     * Activities are weak keys of the `WeakHashMap`, so an activity that is no longer strongly
     * reachable disappears together with its player set. Every method locks on this instance.
     */
    private class DefaultSyePlayerAssociation : SyePlayerAssociation {
        private val associations = WeakHashMap<Activity, MutableCollection<ISyePlayer>>()

        override fun getPlayers(activity: Activity): Collection<ISyePlayer> {
            synchronized(this) {
                val collection = this.associations[activity] ?: return emptyList()
                // Returns a snapshot copy, so callers can loop over it while the live set changes,
                // for example through `remove` during teardown.
                return Collections.unmodifiableCollection(ArrayList(collection))
            }
        }

        override fun add(activity: Activity, player: ISyePlayer) {
            synchronized(this) {
                // The set is created when the first player is added for an activity. Because it is
                // a `HashSet`, adding the same player twice keeps one entry.
                val collection =
                    this.associations[activity] ?: HashSet<ISyePlayer>()
                        .also { this.associations[activity] = it }
                collection.add(player)
            }
        }

        override fun remove(activity: Activity, player: ISyePlayer) {
            synchronized(this) {
                // An unknown activity or player is ignored. A set that becomes empty stays in the
                // map until its activity key is collected.
                this.associations[activity]?.remove(player)
            }
        }
    }

    companion object {
        private val tag = SyeAPI::class.java.simpleName
        private val logger = Logger2.factory.getInstance()
        /**
         * Guarded together with the fields below by the class and companion locks taken in
         * `setup`.
         */
        private var initialized = false
        private var sdkVersion: String = "undefined"
        private var presetDeviceLabel: String? = null
        private var defaultLabel: String? = null
        private lateinit var deviceInfo: DeviceInfo
        private lateinit var audioManager: AudioManager
        private lateinit var syePlayerAssociation: SyePlayerAssociation

        private fun checkInitialized() {
            if (!initialized) {
                throw SyeException("SyeAPI was not initialized!")
            }
        }

        @Suppress("unused")
        @JvmStatic
        fun setup(context: Context, config: SyeAPIConfig) = synchronized(SyeAPI::class.java) {
            synchronized(this) {
                if (initialized) {
                    logger.warn(tag, "SyeAPI already initialized")
                    return@synchronized
                }

                // Must run before any `NativeSyeAPI` call below, or the native methods cannot be
                // resolved.
                System.loadLibrary("syendk")

                sdkVersion = "1.14.18-r10.0-8371"
                // `defaultLabel` keeps the device name produced without a preset label, while
                // `deviceInfo` is built with `presetDeviceLabel` as its label.
                defaultLabel = DeviceInfo.create(context, null).deviceName
                deviceInfo = DeviceInfo.create(context, presetDeviceLabel)

                // Install a fresh cookie store that only accepts cookies from the original server.
                CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER).also { CookieHandler.setDefault(it) }

                // Native code gets the device fields and SDK version, a factory it uses to create
                // `HttpTransport` instances, and font metrics for caption rendering.
                NativeSyeAPI.initialize(
                        deviceInfo.androidId,
                        deviceInfo.manufacturer,
                        deviceInfo.model,
                        deviceInfo.osVersion,
                        deviceInfo.deviceName,
                        sdkVersion,
                        HttpTransportFactoryWrapper(),
                        CaptionManager.measureFontMetrics()
                )

                audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                syePlayerAssociation = DefaultSyePlayerAssociation()

                // The `context` must be the `Application` object itself. Passing an `Activity`
                // makes this cast throw `ClassCastException`.
                val application = context as Application
                application.registerActivityLifecycleCallbacks(ActivityLifecycleObserver())

                // Set only after every step above has succeeded, so an exception earlier leaves
                // the API reporting itself uninitialized.
                initialized = true
            }
        }

        fun getDeviceInfo(): DeviceInfo {
            checkInitialized()
            return deviceInfo
        }

        @JvmStatic
        fun getSyncTimeMicros(): Long {
            // Unlike the other accessors, this one does not call `checkInitialized`.
            return NativeSyeAPI.getLocalTimeMicros()
        }

        @JvmStatic
        fun fetchChannels(request: IFetchChannelsRequest) = synchronized(SyeAPI::class.java) {
            synchronized(this) {
                checkInitialized()
                val syeSystem = request.syeSystem
                NativeSyeAPI.fetchChannels(JNISyeSystem(syeSystem), ChannelsRequestWrapper(request))
            }
        }

        @JvmStatic
        fun createPlayer(
            system: SyeSystem,
            config: SyePlayerConfig,
            activity: Activity,
            errorListener: IErrorListener
        ): ISyePlayer = synchronized(SyeAPI::class.java) {
            synchronized(this) {
                checkInitialized()
                // The audio manager and activity are handed to the player, and the activity is
                // also the key under which it is recorded below.
                val player = SyePlayer(system, config, errorListener, audioManager, activity)
                // The listener removes the player from the association when it tears down, whether
                // the app calls teardown or `onActivityDestroyed` does.
                player.addListener(TeardownListener(activity, player))
                syePlayerAssociation.add(activity, player)
                player
            }
        }

        @JvmStatic
        fun getProtocolVersion(): Int {
            checkInitialized()
            return NativeSyeAPI.loadProtocolVersion()
        }

        @JvmStatic
        fun getSDKVersion(): String {
            checkInitialized()
            return sdkVersion
        }
    }

    /**
     * Holds the `SyePlayer` reference and its activity so that `onTeardown` can remove exactly
     * this entry.
     */
    private class TeardownListener(
        private val activity: Activity,
        private val player: SyePlayer
    ) : ITeardownListener {
        override fun onTeardown() {
            syePlayerAssociation.remove(activity, player)
        }
    }

    private class ChannelsRequestWrapper(private val request: IFetchChannelsRequest) : IFetchChannelsRequestWrapper {
        override fun onAvailableChannels(jsonArrayOfChannels: String) {
            // The JSON text is parsed into `Channel2` records, and each record is converted to a
            // `SyeChannel`. The request receives a read-only list.
            val channels = Channel2.parseList(jsonArrayOfChannels).map { SyeChannel.create(it) }
            request.onAvailableChannels(Collections.unmodifiableList(channels))
        }

        override fun onError(errorCode: Int, message: String) {
            // Maps the native integer error code onto the `SyeFetchChannelsError` enum before
            // forwarding it with the message.
            val error = SyeFetchChannelsError.parseValue(errorCode)
            request.onError(error, message)
        }
    }

    private class HttpTransportFactoryWrapper : IHTTPTransportFactoryWrapper {
        /**
         * Each call from native code gets a new `HttpTransport` instance.
         */
        override fun createHttpTransport(): IHTTPTransportWrapper = HttpTransport()
    }

    /**
     * Registered once in `setup`. Create, start and save-state callbacks do nothing.
     */
    private class ActivityLifecycleObserver : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        /**
         * Tears down every player recorded for the destroyed activity, iterating over a snapshot
         * from `getPlayers`.
         */
        override fun onActivityDestroyed(activity: Activity) {
            if (activity != null) {
                logger.verbose("LIFECYCLE_TEST", "onActivityDestroyed " + activity.javaClass.simpleName)
                for (player in syePlayerAssociation.getPlayers(activity)) {
                    player.teardown()
                }
            }
        }
        /**
         * Stopping only logs; players are not told about it.
         */
        override fun onActivityStopped(activity: Activity) {
            if (activity != null) {
                logger.verbose("LIFECYCLE_TEST", "onActivityStopped " + activity.javaClass.simpleName)
            }
        }
        override fun onActivityResumed(activity: Activity) {
            if (activity != null) {
                logger.verbose("LIFECYCLE_TEST", "onActivityResumed " + activity.javaClass.simpleName)
                // The cast to `SyePlayer` holds because `createPlayer` is the only caller of
                // `add`, and it always adds a `SyePlayer`.
                for (player in syePlayerAssociation.getPlayers(activity)) {
                    (player as SyePlayer).onActivityResumed()
                }
            }
        }
        override fun onActivityPaused(activity: Activity) {
            if (activity != null) {
                logger.verbose("LIFECYCLE_TEST", "onActivityPaused " + activity.javaClass.simpleName)
                for (player in syePlayerAssociation.getPlayers(activity)) {
                    (player as SyePlayer).onActivityPaused()
                }
            }
        }
    }
}
