package com.amazon.avod.media.playback.reporting.aloysius;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;

import javax.annotation.Nullable;
import javax.inject.Singleton;

/**
 * A singleton that keeps references to the current Activity and playback View.
 * These are used by Aloysius for various reporting metrics.
 * IMPORTANT: The reference to the Activity is a WeakReference<>, so its State should never be modified
 */
@Singleton
public class PlaybackDisplayContext {

    /**
     * A reference to the current Activity.
     */
    private WeakReference<Activity> mActivity;

    /**
     * A reference to the current playback View.
     */
    private WeakReference<View> mPlaybackView;

    /**
     * Private constructor satisfying the singleton pattern.
     */
    private PlaybackDisplayContext() {
        // Don't create instances outside of the SingletonHolder.
    }

    /**
     * Gets the singleton instance.
     *
     * @return The singleton instance.
     */
    public static final PlaybackDisplayContext getInstance() {
        // The holder class is initialized on the first call, and the JVM runs that initialization
        // only once, so every caller gets the same instance.
        return SingletonHolder.INSTANCE;
    }

    @Nullable
    public WeakReference<Activity> getActivity() {
        // Check both the wrapper and its referent. The wrapper is null before a set call or after
        // reset(), and the referent becomes null once the Activity is garbage collected.
        return mActivity;
    }

    @Nullable
    public WeakReference<View> getPlaybackView() {
        return mPlaybackView;
    }

    public void reset() {
        // Only the references held here are dropped; the View and Activity themselves are left
        // untouched.
        mPlaybackView = null;
        // ATTENTION: The reference to the Activity is a WeakReference<>, so its State should never
        // be modified
        mActivity = null;
    }

    public void setActivity(@Nullable final WeakReference<Activity> activity) {
        mActivity = activity;
    }

    public void setPlaybackView(@Nullable final WeakReference<View> playbackView) {
        mPlaybackView = playbackView;
    }

    /**
     * Static container class that holds a reference to the singleton instance.
     */
    private static class SingletonHolder {
        private static final PlaybackDisplayContext INSTANCE = new PlaybackDisplayContext();
    }
}
