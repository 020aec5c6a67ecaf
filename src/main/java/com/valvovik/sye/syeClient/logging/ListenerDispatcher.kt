/*
 * Fans out player callbacks to every listener registered for that kind of event. The class
 * implements each listener interface itself, so one instance can stand wherever any of those
 * listener types is expected. Each callback locks its own synchronized list, walks it in
 * registration order and forwards the arguments unchanged. Decoder listeners are the exception:
 * they are reached only through setDecoderSize and setDecoderTimestamp, which pick listeners by
 * display surface. onTeardown is the only callback that empties its list after notifying.
 */
package com.valvovik.sye.syeClient.logging

import com.valvovik.sye.syeClient.SyeDiagnosticData
import com.valvovik.sye.syeClient.audio.ISyeAudioTrack
import com.valvovik.sye.syeClient.drm.SyeDRMKeyIdentifier
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState
import com.valvovik.sye.syeClient.generated.enums.cEA608.ChannelIndex
import com.valvovik.sye.syeClient.generated.enums.cEA708.ServiceIndex
import com.valvovik.sye.syeClient.notification.ISyeNotificationMessage
import com.valvovik.sye.syeClient.playerListeners.IAudioLanguagesListener
import com.valvovik.sye.syeClient.playerListeners.IAudioTrackListener
import com.valvovik.sye.syeClient.playerListeners.IClosedCaptionListener
import com.valvovik.sye.syeClient.playerListeners.IDRMKeysListener
import com.valvovik.sye.syeClient.playerListeners.IDTVClosedCaptionListener
import com.valvovik.sye.syeClient.playerListeners.IDiagnosticsListener
import com.valvovik.sye.syeClient.playerListeners.IEgressInfoListener
import com.valvovik.sye.syeClient.playerListeners.IErrorListener
import com.valvovik.sye.syeClient.playerListeners.INotificationListener
import com.valvovik.sye.syeClient.playerListeners.IStateChangeListener
import com.valvovik.sye.syeClient.playerListeners.ITeardownListener
import com.valvovik.sye.syeClient.playerListeners.ITimelineListener
import com.valvovik.sye.syeClient.playerListeners.IVideoTrackListener
import com.valvovik.sye.syeClient.timeshift.ISyeTimelineInfo
import com.valvovik.sye.syeClient.video.ISyeVideoTrack
import com.valvovik.sye.syeClient.video.codec.BaseVideoDecoderListener
import com.valvovik.sye.syeClient.video.display.DisplaySurface
import java.util.Collections

class ListenerDispatcher:
    IAudioLanguagesListener,
    IAudioTrackListener,
    IClosedCaptionListener,
    IDiagnosticsListener,
    IDRMKeysListener,
    IDTVClosedCaptionListener,
    IEgressInfoListener,
    IErrorListener,
    INotificationListener,
    IStateChangeListener,
    ITeardownListener,
    ITimelineListener,
    IVideoTrackListener {

    /**
     * Collections.synchronizedList locks single calls such as add and remove, but not iteration.
     * That is why every dispatch below wraps its loop in synchronized on the same list. Any other
     * code that iterates one of these public lists must lock it the same way, or a concurrent add
     * can throw ConcurrentModificationException mid-loop.
     */
    val audioTrackListeners: MutableList<IAudioTrackListener> = Collections.synchronizedList(mutableListOf())
    val videoTrackListeners: MutableList<IVideoTrackListener> = Collections.synchronizedList(mutableListOf())
    val closedCaptionListeners: MutableList<IClosedCaptionListener> = Collections.synchronizedList(mutableListOf())
    val dtvClosedCaptionListeners: MutableList<IDTVClosedCaptionListener> = Collections.synchronizedList(mutableListOf())
    val errorListeners: MutableList<IErrorListener> = Collections.synchronizedList(mutableListOf())
    val audioLanguagesListeners: MutableList<IAudioLanguagesListener> = Collections.synchronizedList(mutableListOf())
    val stateChangeListeners: MutableList<IStateChangeListener> = Collections.synchronizedList(mutableListOf())
    val tearDownListeners: MutableList<ITeardownListener> = Collections.synchronizedList(mutableListOf())
    val timelineListeners: MutableList<ITimelineListener> = Collections.synchronizedList(mutableListOf())
    val notificationListeners: MutableList<INotificationListener> = Collections.synchronizedList(mutableListOf())
    /**
     * This list belongs to none of the implemented interfaces, so no override below touches it;
     * only the two surface-filtered methods read it.
     */
    val decoderListeners: MutableList<BaseVideoDecoderListener> = Collections.synchronizedList(mutableListOf())
    val egressInfoListeners: MutableList<IEgressInfoListener> = Collections.synchronizedList(mutableListOf())
    val diagnosticsListeners: MutableList<IDiagnosticsListener> = Collections.synchronizedList(mutableListOf())
    val drmListeners: MutableList<IDRMKeysListener> = Collections.synchronizedList(mutableListOf())

    /**
     * Only the error list has an add helper; the other lists are changed directly through their
     * properties. Duplicates are not checked, so a listener added twice receives each error twice.
     */
    fun addErrorListener(listener: IErrorListener) {
        errorListeners.add(listener)
    }

    //Special listeners

    fun setDecoderSize(displaySurface: DisplaySurface, width:Int, height:Int) {
        // The lock is held while listeners run, so a slow listener blocks other threads that try
        // to add or remove decoder listeners. A listener that adds to this list from inside its
        // callback succeeds, because the lock is reentrant, but the loop's iterator then throws
        // ConcurrentModificationException.
        synchronized(decoderListeners) {
            for (listener: BaseVideoDecoderListener in decoderListeners) {
                // Kotlin == calls equals, so several listeners sharing one surface are all
                // notified. For example, with two listeners on surface A and one on B,
                // setDecoderSize(A, 1920, 1080) calls onVideoSizeChanged(1920, 1080) on the two A
                // listeners only.
                if (displaySurface == listener.getDisplaySurface()) {
                    listener.onVideoSizeChanged(width, height)
                }
            }
        }
    }

    /**
     * Uses the same surface filter as setDecoderSize. The timestamp reaches matching listeners
     * through onFrameRendered.
     */
    fun setDecoderTimestamp(displaySurface: DisplaySurface, timestamp: Long) {
        synchronized(decoderListeners) {
            for (listener: BaseVideoDecoderListener in decoderListeners) {
                if (displaySurface == listener.getDisplaySurface()) {
                    // If no listener matches the surface, the timestamp is dropped without any
                    // signal.
                    listener.onFrameRendered(timestamp)
                }
            }
        }
    }

    /**
     * from is nullable and is passed on as null when there was no previous track; to is always
     * non-null.
     */
    override fun onAudioTrackChange(from: ISyeAudioTrack?, to: ISyeAudioTrack) {
        synchronized(audioTrackListeners) {
            for (listener in audioTrackListeners) {
                listener.onAudioTrackChange(from, to)
            }
        }
    }

    /**
     * The same list reference reaches every listener, one after another.
     */
    override fun onAudioTracks(audioTracks: List<ISyeAudioTrack>) {
        synchronized(audioTrackListeners) {
            for (listener in audioTrackListeners) {
                listener.onAudioTracks(audioTracks)
            }
        }
    }

    override fun onAvailableAudioLanguages(audioLanguages: List<String>) {
        synchronized(audioLanguagesListeners) {
            for (listener in audioLanguagesListeners) {
                listener.onAvailableAudioLanguages(audioLanguages)
            }
        }
    }

    override fun onAvailableClosedCaptionChannels(closedCaptionChannels: List<ChannelIndex>) {
        synchronized(closedCaptionListeners) {
            for (listener in closedCaptionListeners) {
                listener.onAvailableClosedCaptionChannels(closedCaptionChannels)
            }
        }
    }

    override fun onAvailableDTVClosedCaptionServices(closedCaptionServices: List<ServiceIndex>) {
        synchronized(dtvClosedCaptionListeners) {
            for (listener in dtvClosedCaptionListeners) {
                listener.onAvailableDTVClosedCaptionServices(closedCaptionServices)
            }
        }
    }

    override fun onDiagnosticsData(data: SyeDiagnosticData) {
        synchronized(diagnosticsListeners) {
            for (listener in diagnosticsListeners) {
                listener.onDiagnosticsData(data)
            }
        }
    }

    /**
     * The egress list serves onEgressAllocated, onEgressContact and onTimeToFirstFrame, so one
     * listener registered there receives all three.
     */
    override fun onEgressAllocated(allocationTimeMillis: Int) {
        synchronized(egressInfoListeners) {
            for (listener in egressInfoListeners) {
                listener.onEgressAllocated(allocationTimeMillis)
            }
        }
    }

    override fun onEgressContact(timeToResponseMillis: Int) {
        synchronized(egressInfoListeners) {
            for (listener in egressInfoListeners) {
                listener.onEgressContact(timeToResponseMillis)
            }
        }
    }

    /**
     * If a listener throws, the exception leaves this loop and the remaining listeners are
     * skipped. The same holds for every dispatch in this class.
     */
    override fun onError(error: SyePlayerError, message: String) {
        synchronized(errorListeners) {
            for (listener in errorListeners) {
                listener.onError(error, message)
            }
        }
    }

    /**
     * retryAfterMillis is only forwarded; nothing here schedules or performs a retry.
     */
    override fun onErrorRetry(
        error: SyePlayerError,
        message: String,
        retryAfterMillis: Int
    ) {
        synchronized(errorListeners) {
            for (listener in errorListeners) {
                listener.onErrorRetry(error, message, retryAfterMillis)
            }
        }
    }

    override fun onNotificationMessage(notificationMessage: ISyeNotificationMessage) {
        synchronized(notificationListeners) {
            for (listener in notificationListeners) {
                listener.onNotificationMessage(notificationMessage)
            }
        }
    }

    /**
     * Every DRM listener is asked for the same key ids, so two registered listeners each receive
     * the full request.
     */
    override fun onRequestDecryptionKeys(keyIds: List<SyeDRMKeyIdentifier>) {
        synchronized(drmListeners) {
            for (listener in drmListeners) {
                listener.onRequestDecryptionKeys(keyIds)
            }
        }
    }

    /**
     * Listeners see the states in the order this method is called; no transition is checked or
     * filtered here.
     */
    override fun onStateChange(from: SyePlayerState, to: SyePlayerState) {
        synchronized(stateChangeListeners) {
            for (listener in stateChangeListeners) {
                listener.onStateChange(from, to)
            }
        }
    }

    override fun onTeardown() {
        synchronized(tearDownListeners) {
            for (listener in tearDownListeners) {
                listener.onTeardown()
            }
        }
        // Clearing after notifying means each teardown listener fires at most once per
        // registration. A second onTeardown reaches no one unless listeners are added again. The
        // other lists are left as they are.
        synchronized(tearDownListeners) { tearDownListeners.clear() }
    }

    /**
     * Both durations are forwarded as given, egress first and total second, with no check that one
     * is within the other.
     */
    override fun onTimeToFirstFrame(egressTTFFMillis: Int, totalTTFFMillis: Int) {
        synchronized(egressInfoListeners) {
            for (listener in egressInfoListeners) {
                listener.onTimeToFirstFrame(egressTTFFMillis, totalTTFFMillis)
            }
        }
    }

    override fun onTimelineUpdate(
        timelineInfo: ISyeTimelineInfo
    ) {
        // Timeline listeners get the info object itself, one after another, under this list's
        // lock.
        synchronized(timelineListeners) {
            for (listener in timelineListeners) {
                listener.onTimelineUpdate(timelineInfo)
            }
        }
    }

    override fun onVideoTrackChange(from: ISyeVideoTrack?, to: ISyeVideoTrack) {
        synchronized(videoTrackListeners) {
            for (listener in videoTrackListeners) {
                listener.onVideoTrackChange(from, to)
            }
        }
    }

    /**
     * Like onVideoTrackChange, this uses videoTrackListeners, so a listener added there receives
     * both track callbacks.
     */
    override fun onVideoTracks(videoTracks: List<ISyeVideoTrack>) {
        synchronized(videoTrackListeners) {
            for (listener in videoTrackListeners) {
                listener.onVideoTracks(videoTracks)
            }
        }
    }
}
