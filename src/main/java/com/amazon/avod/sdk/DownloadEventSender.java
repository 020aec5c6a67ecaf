/*
 * Forwards download-manager change events over Binder to SDK listeners that other apps register. A
 * client calls register with its package name. The listener is then held both by the
 * RemoteCallbackList base, which watches for binder death, and by a multimap keyed by package.
 * onCallbackDied later removes it from that multimap. Each download event is routed by the
 * download's owning package to that package's listeners as a Bundle holding the key, the SDK state
 * string, the rounded progress and an optional error or unavailable reason. initialize must finish
 * before register, onCallbackDied or any event handler runs, because each of these checks the
 * initialization latch.
 */
package com.amazon.avod.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.sdk.internal.aidl.SdkDownloadEventListener;
import com.amazon.avod.userdownload.Downloads;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadChangeListener;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Shared listener state is only touched while holding the mEventListeners monitor. Remote calls
 * are made on a snapshot taken outside that lock.
 */
@ThreadSafe
class DownloadEventSender extends RemoteCallbackList<SdkDownloadEventListener>
        implements UserDownloadChangeListener {

    /**
     * A blacklist of download error codes that are not possible to retry.
     *
     * @return set of error codes that are unable to be retried.
     */
    @Nonnull
    private static Set<String> getRetryErroredDownloadErrorCodeBlacklist() {
        // The blacklist is read from the queue config on every call rather than cached, so
        // translateToSdkState always checks the current config value.
        return Downloads.getInstance().getQueueConfig().getRetryErroredDownloadErrorCodeBlacklist();
    }

    /**
     * Several internal states collapse to one SDK string: PAUSED, WAITING and QUEUEING all become
     * QUEUED, and DELETE_REQUESTED becomes DELETING. ERROR is absent because translateToSdkState
     * resolves it before the lookup.
     */
    private static final ImmutableMap<UserDownloadState, String> INTERNAL_TO_SDK_STATE =
            Maps.immutableEnumMap(new ImmutableMap.Builder<UserDownloadState, String>()
                    .put(UserDownloadState.DELETED, "DELETED")
                    .put(UserDownloadState.DELETE_REQUESTED, "DELETING")
                    .put(UserDownloadState.DELETING, "DELETING")
                    .put(UserDownloadState.QUEUED, "QUEUED")
                    .put(UserDownloadState.PAUSED, "QUEUED")
                    .put(UserDownloadState.WAITING, "QUEUED")
                    .put(UserDownloadState.DOWNLOADED, "DOWNLOADED")
                    .put(UserDownloadState.DOWNLOADING, "DOWNLOADING")
                    .put(UserDownloadState.QUEUEING, "QUEUED")
                    .build());

    /**
     * The latch is started and completed by initialize. register, onCallbackDied and each event
     * handler call checkInitialized on it before touching the fields below.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /**
     * Mapping of app package name to an event listener.
     */
    @GuardedBy("mEventListeners")
    private final HashMultimap<String, SdkDownloadEventListener> mEventListeners = HashMultimap.create();

    /**
     * Assigned once in initialize and read afterwards by the event handlers and by getListeners.
     */
    private UserDownloadManager mDownloadManager;
    private Identity mIdentity;
    private Context mContext;

    /**
     * @param download
     *            a {@link UserDownload}
     * @return a {@link Bundle} containing the download's state, percentage complete, and opaque download key
     */
    @Nonnull
    static Bundle newSdkResponse(final UserDownload download) {
        // The keys written here are the ones SDK clients read. onDownloadAvailabilityChanged later
        // overwrites downloadState and unavailableReason in this same Bundle.
        Bundle result = new Bundle();
        result.putString("downloadKey", download.getOpaqueDownloadKey());
        result.putString("downloadState", translateToSdkState(download));
        // The percentage is rounded half up to an int, so 42.5 is reported as 43.
        result.putInt("progress", Math.round(download.getPercentage()));

        if (download.getOwningAppSpecificId().isPresent()) {
            result.putString("owningAppSpecificId", download.getOwningAppSpecificId().get());
        }

        // A MEDIA_EJECTED code is stored under unavailableReason (value 5) instead of errorCode.
        // Every other code, including an untranslated one (Integer.MAX_VALUE), goes under
        // errorCode.
        if (download.getErrorCode().isPresent()) {
            int error = translateToSdkError(download.getErrorCode().get());

            if (download.getErrorCode().get() == StandardErrorCode.MEDIA_EJECTED) {
                result.putInt("unavailableReason", error);
            } else {
                result.putInt("errorCode", error);
            }
        }

        return result;
    }

    /**
     * Codes are compared by identity in order and the first matching branch wins. The DrmErrorCode
     * branch tests the type, so every DRM code maps to 7 unless an earlier branch already matched
     * it.
     */
    static int translateToSdkError(@Nonnull final MediaErrorCode error) {
        if (error == StandardErrorCode.DISK_FULL
                || error == DownloadErrorCode.DISK_FULL
                || error == DownloadErrorCode.INTERNAL_DISK_FULL
                || error == DownloadErrorCode.EXTERNAL_DISK_FULL) {
            return 2;
        } else if (error == StandardErrorCode.MEDIA_EJECTED) {
            return 5;
        } else if (error == StandardErrorCode.DATA_CONNECTION_UNAVAILABLE) {
            return 4;
        } else if (error == StandardErrorCode.NETWORK_ERROR
                || error == StandardErrorCode.CDN_ERROR
                || error == StandardErrorCode.AD_ERROR
                || error == StandardErrorCode.PLAYBACK_RENDERER_ERROR
                || error == StandardErrorCode.CONTENT_ERROR
                || error == StandardErrorCode.SAMPLE_ERROR
                || error == StandardErrorCode.MANIFEST_ERROR
                || error == StandardErrorCode.NATIVE_PLAYBACK_ERROR
                || error == StandardErrorCode.IMAGE_VIDEO_PLAYER_ERROR
                || error == StandardErrorCode.ANDROID_MEDIAPLAYER_ERROR) {
            return 8;
        } else if (error == StandardErrorCode.FILE_MISSING
                || error == StandardErrorCode.DISK_IO_ERROR) {
            return 3;
        } else if (error == ServiceErrorCode.INVALID_GEO_IP
                || error == ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS
                || error == ServiceErrorCode.NO_AVAILABLE_ONLINE_STREAMS
                || error == ServiceErrorCode.TEMPORARILY_UNAVAILABLE) {
            return 1;
        } else if (error == ServiceErrorCode.SERVICE_ERROR
                || error == ServiceErrorCode.URL_ERROR
                || error == ServiceErrorCode.CONCURRENCY_OFFLINE_ERROR) {
            return 6;
        } else if (error instanceof DrmErrorCode) {
            return 7;
        }

        // Reached only when no branch matched. The caller still receives a value,
        // Integer.MAX_VALUE, rather than an exception.
        DLog.warnf("DWNLD SDK Untranslated error in SDK %s", error.getName());

        return Integer.MAX_VALUE;
    }

    @Nonnull
    static String translateToSdkState(@Nonnull final UserDownload download) {
        final UserDownloadState downloadState = download.getState();
        final Optional<MediaErrorCode> errorCode = download.getErrorCode();

        // For an ERROR download, the error code's toString is checked against the retry blacklist.
        // If the blacklist contains it, the result is PERMANENT_ERROR; otherwise it is
        // TRANSIENT_ERROR.
        if (downloadState == UserDownloadState.ERROR) {
            if (!errorCode.isPresent()) {
                // failWeakly reports the inconsistency but still returns a value. A missing code
                // is therefore treated as retryable.
                Preconditions2.failWeakly("DWNLD SDK Errored download %s doesn't have error code", download.getAsin());
                return "TRANSIENT_ERROR";
            }

            final MediaErrorCode error = errorCode.get();

            if (getRetryErroredDownloadErrorCodeBlacklist().contains(error.toString())) {
                return "PERMANENT_ERROR";
            } else {
                return "TRANSIENT_ERROR";
            }

        } else if (INTERNAL_TO_SDK_STATE.containsKey(downloadState)) {
            return INTERNAL_TO_SDK_STATE.get(downloadState);
        }

        // Any state that is neither ERROR nor a key of INTERNAL_TO_SDK_STATE ends here. Adding a
        // UserDownloadState therefore needs a matching map entry.
        throw new IllegalStateException("Unhandled Download state in SDK; fix immediately");
    }

    /**
     * The download manager is asked for every download. Filtering by owner happens later, in
     * getListeners.
     */
    @Nonnull
    @Override
    public Predicate<UserDownload> getFilterForCallback() {
        // Events for all downloads regardless of their status
        return Predicates.alwaysTrue();
    }

    @VisibleForTesting
    @Nonnull
    Set<SdkDownloadEventListener> getListeners(final String packageName) {
        final Set<SdkDownloadEventListener> listeners;

        // Downloads owned by this app's own package are never delivered to SDK listeners. This
        // also makes onCallbackDied a no-op for that package name.
        if (packageName.equals(mContext.getPackageName())) {
            DLog.logf("DWNLD SDK Ignoring event for user initiated download");
            return Collections.emptySet();
        }

        synchronized (mEventListeners) {
            // The copy is taken under the lock so callers can iterate and make remote calls
            // without holding it. This keeps concurrent register or removal from disturbing their
            // loops.
            listeners = ImmutableSet.copyOf(mEventListeners.get(packageName));
        }

        if (listeners.isEmpty()) {
            DLog.warnf("DWNLD SDK No listener attached by app %s. Skipping event delivery.", packageName);
            return Collections.emptySet();
        }

        return listeners;
    }

    @Nonnull
    @Override
    public ImmutableSet<User> getListeningUsers() {
        // Every registered household user is reported as listening, so per-user filtering does not
        // narrow which events arrive here.
        return mIdentity.getHouseholdInfo().getAllRegisteredUsers();
    }

    /**
     * Initialize the EventSender.
     *
     * Registers itself with {@link UserDownloadManager#addDownloadChangeListener(UserDownloadChangeListener)}.
     * so that it will listen for events.
     *
     * @param downloadManager a {@link UserDownloadManager}
     * @param identity A {@link com.amazon.avod.identity.Identity} object
     * @param context A {@link Context}
     */
    public void initialize(@Nonnull final UserDownloadManager downloadManager, @Nonnull final Identity identity,
                           @Nonnull final Context context) {
        // Starts the latch with a 30 second limit on the initialization.
        mInitializationLatch.start(30, TimeUnit.SECONDS);
        try {
            mDownloadManager = Preconditions.checkNotNull(downloadManager, "downloadManager");
            mIdentity = Preconditions.checkNotNull(identity, "identity");
            // Registering here is what starts the manager's calls into the on-Download handlers.
            mDownloadManager.addDownloadChangeListener(this);
            mContext = Preconditions.checkNotNull(context);
        } finally {
            // Completing in finally releases waiters even when one of the null checks throws.
            mInitializationLatch.complete();
        }
    }

    /**
     * Listener that is called when the remote {@link SdkDownloadEventListener} dies.
     *
     * @param listener listener whose hosting app has terminated or otherwise released the remote {@link IBinder}
     * @param callingAppPackageName {@link String} containing the calling application's package name
     */
    @Override
    public void onCallbackDied(@Nonnull final SdkDownloadEventListener listener, @Nonnull final Object callingAppPackageName) {
        Preconditions.checkNotNull(listener, "callback");
        Preconditions.checkArgument(callingAppPackageName instanceof String, "callingAppPackageName");
        mInitializationLatch.checkInitialized();

        String appPackageName = (String) callingAppPackageName;

        // Only listeners recorded for this package are searched. An empty result means there is
        // nothing to remove.
        Set<SdkDownloadEventListener> listeners = getListeners(appPackageName);
        if (listeners.isEmpty()) {
            DLog.logf("DWNLD SDK No listener for package name %s", appPackageName);
            return;
        }

        // Listeners are matched by their binder rather than by object equality, since a proxy for
        // the same remote object can be a different instance. Only the first match is removed.
        IBinder listenerBinder = listener.asBinder();
        for (SdkDownloadEventListener eventListener : listeners) {
            if (listenerBinder.equals(eventListener.asBinder())) {
                synchronized (mEventListeners) {
                    mEventListeners.remove(appPackageName, eventListener);
                }

                DLog.logf("DWNLD SDK Reaped dead callback for app with package name: %s", appPackageName);
                return;
            }
        }
    }

    @Override
    public void onDownloadAvailabilityChanged(@Nonnull final UserDownload download) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(download, "download");

        final String appPackageName = download.getOwningAppPackageName();

        final Set<SdkDownloadEventListener> listeners = getListeners(appPackageName);

        if (listeners.isEmpty()) {
            return;
        }

        Bundle sdkDownload = newSdkResponse(download);
        // The state is set to DOWNLOADED if the manager can still find a matching download, and to
        // UNAVAILABLE otherwise. unavailableReason is always set to 5, the same value
        // newSdkResponse uses for MEDIA_EJECTED.
        boolean isDownloaded = mDownloadManager.getDownload(UserDownloadFilter.matches(download)).isPresent();
        sdkDownload.putString("downloadState",
                isDownloaded ? "DOWNLOADED" : "UNAVAILABLE");
        sdkDownload.putInt("unavailableReason", 5);

        // Unlike the progress and state handlers, this loop sends the same Bundle instance to
        // every listener.
        for (SdkDownloadEventListener listener : listeners) {
            try {
                listener.onDownloadStateChange(sdkDownload);
            } catch (final RemoteException e) {
                // A failing remote listener is logged and skipped, so the remaining listeners of
                // the package still receive the event.
                DLog.exceptionf(e, "DWNLD SDK Ignoring callback failure for app[packageName=%s]", appPackageName);
            }
        }
    }

    /**
     * Batch availability changes are not forwarded. Clients only hear about availability through
     * the per-download callback.
     */
    @Override
    public void onDownloadsAvailabilityChanged(@Nonnull final ImmutableSet<UserDownload> downloads) {
        // Intentionally left empty
    }

    @Override
    public void onDownloadProgressChanged(@Nonnull final UserDownload download) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(download, "download");

        final String appPackageName = download.getOwningAppPackageName();

        Set<SdkDownloadEventListener> listeners = getListeners(appPackageName);
        if (listeners.isEmpty()) {
            return;
        }

        for (SdkDownloadEventListener listener : listeners) {
            try {
                // A fresh Bundle is built for each listener. Progress events go through
                // onDownloadProgressChange rather than onDownloadStateChange.
                listener.onDownloadProgressChange(newSdkResponse(download));
            } catch (final RemoteException e) {
                DLog.exceptionf(e, "DWNLD SDK Ignoring callback failure for app[packageName=%s]", appPackageName);
            }
        }
    }

    @Override
    public void onDownloadStateChanged(@Nonnull final UserDownload download) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(download, "download");
        final String appPackageName = download.getOwningAppPackageName();

        Set<SdkDownloadEventListener> listeners = getListeners(appPackageName);
        // DELETE_REQUESTED is still reported, mapped to DELETING. This means clients can see
        // DELETING even though the internal DELETING state is filtered here.
        if (listeners.isEmpty() || download.getState() == UserDownloadState.QUEUEING
                || download.getState() == UserDownloadState.DELETING) {
            // QUEUEING and DELETING are not reported to callers
            return;
        }

        for (final SdkDownloadEventListener listener : listeners) {
            try {
                listener.onDownloadStateChange(DownloadEventSender.newSdkResponse(download));
            } catch (final RemoteException rex) {
                DLog.exceptionf(rex, "DWNLD SDK Ignoring callback failure for app[packageName=%s]", appPackageName);
            }
        }
    }

    @Override
    public boolean register(@Nonnull final SdkDownloadEventListener listener,
            @Nonnull final Object callingAppPackageName) {
        Preconditions.checkNotNull(listener, "callback");
        Preconditions.checkArgument(callingAppPackageName instanceof String, "callingAppPackageName not a String");
        mInitializationLatch.checkInitialized();
        // The base class registration comes first. The multimap entry is added only when that
        // succeeds, because the base returns false once the list has been killed or the listener's
        // binder is already dead. A second put of an equal listener leaves the HashMultimap
        // unchanged.
        boolean successfulRegister = super.register(listener, callingAppPackageName);

        if (successfulRegister) {
            synchronized (mEventListeners) {
                mEventListeners.put((String) callingAppPackageName, listener);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Blocks the caller until initialize has completed the latch, without giving up on thread
     * interrupts.
     */
    public void waitOnInitializationUninterruptibly() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }
}
