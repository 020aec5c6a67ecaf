package com.amazon.avod.sdk.playback;

import android.os.Bundle;

import com.amazon.avod.sdk.Constants.VideoMaterialType;
import com.amazon.avod.sdk.ParameterKeys;
import com.amazon.avod.sdk.internal.playback.PlaybackConnection;

import static com.amazon.avod.sdk.internal.ArgUtils.verifyNotNull;

/**
 * Builds a playback request for one title and hands it to the Amazon Video app.
 */
public class VideoPlaybackStarter {
    private final PlaybackConnection mPlaybackConnection;
    private final String mTitleId;
    private final VideoMaterialType mVideoMaterialType;
    private final String mSdkVersion;
    private final String mSdkSource;

    /**
     * @param titleId the title (or external guid) to play
     * @param videoMaterialType the kind of video; may be null when not known
     * @param sdkSource the package name of the calling app
     */
    public VideoPlaybackStarter(final PlaybackConnection playbackConnection,
                                final String titleId,
                                final VideoMaterialType videoMaterialType,
                                final String sdkVersion,
                                final String sdkSource) {
        mPlaybackConnection = verifyNotNull(playbackConnection, "playbackConnection cannot be null");
        mTitleId = verifyNotNull(titleId, "titleId cannot be null");
        mVideoMaterialType = videoMaterialType;
        mSdkVersion = sdkVersion;
        mSdkSource = sdkSource;
    }

    /**
     * Sends the playback request. It is sent in the background, once the connection is bound.
     */
    public void start() {
        final Bundle request = new Bundle();
        request.putString(ParameterKeys.PlaybackKeys.ASIN, mTitleId);
        if (mVideoMaterialType != null) {
            request.putString(ParameterKeys.AIV_BUNDLE_VIDEO_MATERIAL_TYPE, mVideoMaterialType.getValue());
        }
        request.putString(ParameterKeys.PlaybackKeys.SDK_VERSION, mSdkVersion);
        request.putString(ParameterKeys.PlaybackKeys.SDK_SOURCE, mSdkSource);
        mPlaybackConnection.startPlayback(request);
    }
}
