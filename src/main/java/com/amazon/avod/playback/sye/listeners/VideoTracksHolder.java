/*
 * Keeps the latest video track list and current track reported by the Sye player so that other
 * code can read them. Each list update takes the aspect ratio and codec from the first track and
 * stores a copy of the list sorted by ascending bitrate. Track changes only replace the current
 * track. Every read and write of the four fields goes through one mutex.
 */
package com.amazon.avod.playback.sye.listeners;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.playerListeners.IVideoTrackListener;
import com.valvovik.sye.syeClient.video.ISyeVideoTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

//holds the video tracks and their callback
@ThreadSafe
public class VideoTracksHolder implements IVideoTrackListener{
    /**
     * -1 means unknown: it holds before any track list arrives, or when the first track reports
     * height 0.
     */
    private float mAspectRatio = -1;
    @Nonnull
    private String mCodec = "unknown";
    private ISyeVideoTrack mCurrentVideoTrack;
    private List<ISyeVideoTrack> mSortedVideoTracks;
    private Object mMutex = new Object();

    public float getAspectRatio() {
        synchronized (mMutex) {
            return mAspectRatio;
        }
    }

    @Nonnull
    public String getCodecName() {
        synchronized (mMutex) {
            return mCodec;
        }
    }

    @Nullable
    public ISyeVideoTrack getCurrentVideoTrack() {
        synchronized (mMutex) {
            return mCurrentVideoTrack;
        }
    }

    @Nullable
    public List<ISyeVideoTrack> getSortedVideoTracks() {
        synchronized (mMutex) {
            // Returns the held list itself; each update builds a new list rather than editing the
            // old one.
            return mSortedVideoTracks;
        }
    }

    @Override
    public void onVideoTrackChange(ISyeVideoTrack syeVideoTrackOld, ISyeVideoTrack syeVideoTrackNew) {
        synchronized (mMutex) {
            mCurrentVideoTrack = syeVideoTrackNew;
        }
    }

    @Override
    public void onVideoTracks(List<ISyeVideoTrack> syeVideoTrackList) {
        Preconditions.checkNotNull(syeVideoTrackList, "syeVideoTrackList");
        // An empty list is ignored, which keeps the previous ratio, codec and tracks.
        if (syeVideoTrackList.isEmpty()) {
            DLog.warnf("syeVideoTrackList is empty. Ignore the call");
            return;
        }

        synchronized (mMutex) {
            ISyeVideoTrack ref = syeVideoTrackList.get(0);
            int height = ref.getHeight();
            int width = ref.getWidth();

            if (height == 0) {
                mAspectRatio = -1;
            } else {
                // Casting before the division keeps the fraction; for example, 1920x1080 gives
                // about 1.778 instead of the integer 1.
                mAspectRatio = (float)width/height;
            }

            mCodec = ref.getCodecName();
            // Copying leaves the caller's list unsorted. Sorting by bitrate difference puts lower
            // bitrates first, for example 800000 before 3000000.
            mSortedVideoTracks = new ArrayList<>(syeVideoTrackList);
            Collections.sort(mSortedVideoTracks, new Comparator<ISyeVideoTrack>() {
                @Override
                public int compare(ISyeVideoTrack track1, ISyeVideoTrack track2) {
                    return track1.getBitrate() - track2.getBitrate();
                };
            });
        }
    }
}
