package com.amazon.avod.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.avod.sdk.Constants.UrlType;
import com.amazon.avod.sdk.Constants.VideoMaterialType;
import com.amazon.avod.sdk.internal.CleanupGuard;
import com.amazon.avod.sdk.internal.playback.PlaybackConnection;
import com.amazon.avod.sdk.playback.FeatureSupportResponse;
import com.amazon.avod.sdk.playback.PlaybackStateEventListener;
import com.amazon.avod.sdk.playback.PlaybackSupportResponse;
import com.amazon.avod.sdk.playback.VideoPlaybackStarter;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static com.amazon.avod.sdk.AmazonInstantVideo.SDK_VERSION;
import static com.amazon.avod.sdk.Constants.toVideoMaterialType;
import static com.amazon.avod.sdk.internal.ArgUtils.verifyNotNull;

/**
 * This class deals with playback features such as prepareVideo, cacheContent and playVideo.
 */
public class AivPlayback {
    private final PlaybackConnection mPlaybackConnection;
    private final Context mContext;
    /**
     * Shared by every AivPlayback instance. It holds the extras from the last deep-link intent
     * until play() takes them.
     */
    private static final AtomicReference<Bundle> sRestoreData = new AtomicReference<Bundle>();
    /**
     * Opened by prepareVideo and closed by teardownPreparedVideo. A teardown message is sent only
     * while the guard is open.
     */
    private final CleanupGuard mTeardownGuard = new CleanupGuard();

    AivPlayback(final Context context, final ConnectionListener connectionListener) {
        mContext = verifyNotNull(context, "context must not be null");
        verifyNotNull(connectionListener, "connectionListener must not be null");
        mPlaybackConnection = new PlaybackConnection(context, connectionListener);
    }

    /**
     * @return true if restore data exists waiting to be used, false otherwise.
     */
    public static boolean hasRestoreData() {
        return sRestoreData.get() != null;
    }

    /**
     * @param intentToRestore An intent sent to the launch activity that was likely created from a
     *                          aivsdk://Playback deep link.
     * @return true if restore data was found, false otherwise.
     */
    public static boolean setRestoreData(final Intent intentToRestore) {
        // An intent without this extra stores null, which clears any restore data set earlier.
        final Bundle extras = intentToRestore.getBundleExtra("com.amazon.avod.SDK_DATA");
        sRestoreData.set(extras);
        return extras != null;
    }

    /**
     * Public methods check their arguments before calling this, so a null argument fails the same
     * way whether or not the app is connected.
     */
    private void verifyIsConnected() throws AppNotConnectedException {
        if (!isConnected()) {
            throw new AppNotConnectedException();
        }
    }

    /**
     * Known PlaybackError(S): SDK_NOT_INITIALIZED, UNKNOWN
     *
     * @param eventListener the event listener object to be attached
     * @throws AppNotConnectedException The app is not connected.
     */
    public void attachPlaybackStateEventListener(final PlaybackStateEventListener eventListener)
            throws AppNotConnectedException {

        verifyNotNull(eventListener, "eventListener cannot be null");
        verifyIsConnected();

        mPlaybackConnection.attachPlaybackStateEventListener(eventListener);
    }

    /**
     * Caches the content for the given titleId. Any error received for only one of the titleIds
     * is considered a failure.
     *
     * Known Error(S): PURCHASE_PENDING, CACHE_FAILED
     *
     * @param titleIds list of title IDs to cache
     * @param cacheLevel the level to cache the video at
     * @param urlType urlType the urlType which the title belongs to
     * @return returns a boolean, true if setting the caching was successful, false otherwise
     * @throws AppNotConnectedException The app is not connected.
     */
    public boolean cacheContent(final List<String> titleIds, final CacheLevel cacheLevel,
                                final UrlType urlType) throws AppNotConnectedException {
        verifyNotNull(titleIds, "titleIds cannot be null");
        verifyNotNull(cacheLevel, "cacheLevel cannot be null");
        verifyNotNull(urlType, "urlType cannot be null");
        verifyIsConnected();

        mPlaybackConnection.cacheContent(titleIds, cacheLevel, urlType);
        // There is no false path. Returning true only means the request was handed to the
        // connection.
        return true;
    }

    /**
     * Cleans up all underlying processes to prevent a memory leak;
     * Do this when done using AivPlayack.
     */
    public void cleanup() {
        // This does not close mTeardownGuard or clear the static restore data.
        mPlaybackConnection.disconnect();
    }


    /**
     * Makes a connection attempt. Should not be used more than once, unless the
     * connection becomes disconnected.
     *
     * @return true if the connection attempt was made, false otherwise. (Typically this could be
     * because the serviceConnection has already been created.
     */
    public boolean connect() {
        return mPlaybackConnection.tryConnect();
    }

    /**
     * @return The connection status.
     */
    public boolean isConnected() {
        return mPlaybackConnection.isConnected();
    }

    /**
     * Plays data associated with the current intent.
     */
    public VideoPlaybackStarter play() throws AppNotConnectedException {
        verifyIsConnected();

        // getAndSet(null) takes the restore data, so a later play() call will not reuse the same
        // deep-link extras.
        final Bundle restoreData = sRestoreData.getAndSet(null);
        final Bundle data = restoreData == null ? new Bundle() : new Bundle(restoreData);
        final String asin = data.getString("asin");
        final VideoMaterialType materialType;

        // videoMaterialType takes precedence over urlType. valueOf needs the exact constant name,
        // such as "Trailer", and throws IllegalArgumentException for any other name.
        if (data.containsKey("videoMaterialType")) {
            materialType = VideoMaterialType.valueOf(data.getString("videoMaterialType"));
        }
        else if (data.containsKey("urlType")) {
            final String videoTypeString = data.getString("urlType");
            // fromValue ignores case. An unknown urlType string gives null, and
            // toVideoMaterialType(null) also gives null, so no type is passed on.
            final UrlType videoType = UrlType.fromValue(videoTypeString);
            materialType = toVideoMaterialType(videoType);
        }
        else {
            // With neither key present, the starter gets a null type, the same as play(titleId).
            materialType = null;
        }

        return new VideoPlaybackStarter(mPlaybackConnection, asin, materialType, SDK_VERSION,
                                        mContext.getPackageName());
    }
    /**
     * The VideoPlaybackStarter is used to build playback requests.
     * @param titleId The Title ID of the video that we want to play.
     * @return a VideoPlaybackStarter object
     * @throws AppNotConnectedException The app is not connected.
     */
    public VideoPlaybackStarter play(final String titleId) throws AppNotConnectedException {
        verifyIsConnected();
        return new VideoPlaybackStarter(
                mPlaybackConnection, titleId, null, SDK_VERSION, mContext.getPackageName());
    }

    /**
     * The VideoPlaybackStarter is used to build playback requests.
     * @param titleId The Title ID of the video that we want to play.
     * @param videoMaterialType The video type of the video that we want to play.
     * @return a VideoPlaybackStarter object
     * @throws AppNotConnectedException The app is not connected.
     */
    public VideoPlaybackStarter play(final String titleId,
                                     final VideoMaterialType videoMaterialType)
            throws AppNotConnectedException {
        // This overload rejects a null type. playMasterAsin accepts one.
        verifyNotNull(videoMaterialType, "videoMaterialType must not be null");
        verifyIsConnected();
        return new VideoPlaybackStarter(
                mPlaybackConnection, titleId, videoMaterialType, SDK_VERSION,
                mContext.getPackageName());
    }

    /**
     * Builds a playback request for a master ASIN or external guid.
     * @param externalGuid The guid of the video that we want to play.
     * @param externalGuidType The video type of the guid; may be null.
     *
     * @return a VideoPlaybackStarter object
     * @throws AppNotConnectedException The app is not connected.
     */
    public VideoPlaybackStarter playMasterAsin(final String externalGuid,
            final VideoMaterialType externalGuidType)
            throws AppNotConnectedException {
        verifyIsConnected();
        return new VideoPlaybackStarter(this.mPlaybackConnection, externalGuid, externalGuidType,
                SDK_VERSION, mContext.getPackageName());
    }

    /**
     * Prepares and caches a video by downloading it on the server side.
     * The AIV application will only permit videos to be prepared which have already been purchased.
     * The responseHandler will only be called in the event of a failure. A failure is defined as
     * any non-success callResponse, or any error received from the AIV service.
     *
     * @param titleId The Title ID of the video that we want to play.
     * @param Type    The urlType of the video. Can be the following: trailer, content, live, external.
     *                This is found in the intent received from aivsdk://Playback
     * @return returns a boolean, returns true if preparing the video was successful, false otherwise.
     * @throws AppNotConnectedException The app is not connected.
     */
    public boolean prepareVideo(final String titleId, final ResponseHandler responseHandler,
                                final UrlType Type) throws AppNotConnectedException {
        verifyNotNull(titleId, "titleId cannot be null");
        verifyNotNull(Type, "urlType cannot be null");
        verifyIsConnected();

        mPlaybackConnection.prepareVideo(titleId, responseHandler, Type);
        // The guard opens only after the request has been handed off. If a check throws first, it
        // stays closed and a later teardown sends nothing.
        mTeardownGuard.open("teardownPreparedVideo");

        return true;
    }

    /**
     *  Queries the current Playback client for support of various Client-side playback features.
     *
     * @param callback fired when Playback responds if the feature is supported.
     * @throws AppNotConnectedException The app is not connected.
     */
    public void queryFeatureSupport(final FeatureSupportResponse callback)
            throws AppNotConnectedException {
        verifyNotNull(callback, "callback cannot be null");
        verifyIsConnected();

        mPlaybackConnection.queryFeatureSupport(callback);
    }

    /**
     * Queries the current Playback client for playback support for specific titleIds.
     * @param callback fired when Playback responds if the feature is supported.
     * @throws AppNotConnectedException The app is not connected.
     */
    public void queryPlaybackSupport(final PlaybackSupportResponse callback)
            throws AppNotConnectedException {
        verifyNotNull(callback, "callback cannot be null");
        verifyIsConnected();

        mPlaybackConnection.queryPlaybackSupport(callback);
    }

    /**
     * Tears down the currently prepared video by freeing up the space occupied by downloading it.
     * This will only succeed if it is called when a video is currently prepared. This same method
     * may be used to cancel a video that has been started to be prepared.
     * If a teardown is requested when no video is prepared, no message is sent.
     * The responseHandler will only be called in the event of a failure. A failure is defined as
     * any non-success callResponse, or any error received from the AIV service.
     *
     * @param responseHandler The callback which captures the response of this request;
     *                        if null, the responseHandler is not called.
     * @return returns a boolean, returns true if the message was actually sent, which can be used
     * to gauge whether or not we're tearing down a prepared video, false in all other cases.
     * @throws AppNotConnectedException The app is not connected.
     */
    public boolean teardownPreparedVideo(final ResponseHandler responseHandler)
            throws AppNotConnectedException {
        final boolean messageSent;
        // nothing to do if no video is prepared or teardown has already been done
        if (!mTeardownGuard.isOpen()) {
            messageSent = false;
        } else {
            // Connection is checked only when there is something to tear down. With the guard
            // closed this returns false even when disconnected.
            verifyIsConnected();
            mPlaybackConnection.teardownPreparedVideo(responseHandler);
            // Closing after the send makes a second teardown call return false without sending.
            mTeardownGuard.close();
            messageSent = true;
        }
        return messageSent;
    }
}
