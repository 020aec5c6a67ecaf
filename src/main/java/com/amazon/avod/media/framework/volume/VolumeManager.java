package com.amazon.avod.media.framework.volume;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;

import javax.inject.Inject;

/**
 * Service to control changing the system volume.
 */
public class VolumeManager {
    /**
     * Every read and write here targets the media stream only.
     */
    private static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;

    /** Broadcast intent indicating the volume has changed. */
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    /**
     * No flags, so setVolume shows no UI and plays no sound.
     */
    private static final int SET_VOLUME_FLAGS = 0;

    private final Context mContext;
    private final AudioManager mAudioManager;

    /** Mutex used to ensure actions to-and-from {@link #mInitialized} are mutually exclusive. */
    private final Object mVolumeMutex = new Object();

    private boolean mInitialized;
    private int mLastVolume;
    private VolumeChangeListener mVolumeChangeListener;

    /**
     * @param context The context in which to register broadcast receivers.
     */
    @Inject
    public VolumeManager(final Context context) {
        this(context, (AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    /**
     * @param context The context in which to register broadcast receivers.
     * @param audioManager The audio manager.
     */
    public VolumeManager(final Context context, final AudioManager audioManager) {
        mContext = context;
        mAudioManager = audioManager;
    }

    private void onVolumeChanged() {
        synchronized (mVolumeMutex) {
            // NOTE: #mVolumeChangeListener should only be null if #startListening and #stopListening
            // are called out of order.
            if (mVolumeChangeListener != null) {
                // Ringer mode changes also arrive here, so the listener may receive equal old and
                // new values. It runs while mVolumeMutex is held.
                int currentVolume = getCurrentVolume();
                mVolumeChangeListener.onVolumeChange(mLastVolume, currentVolume);
                mLastVolume = currentVolume;
            }
        }
    }

    public int getCurrentVolume() {
        return mAudioManager.getStreamVolume(STREAM_TYPE);
    }

    public int getMaximumVolume() {
        return mAudioManager.getStreamMaxVolume(STREAM_TYPE);
    }

    public int getMinimumVolume() {
        // No API to get current minimum volume. Usually 0 except for STREAM_VOICE_CALL.
        return 0;
    }

    public void setVolume(int volume) {
        mAudioManager.setStreamVolume(STREAM_TYPE, volume, SET_VOLUME_FLAGS);
    }

    /** Display the system volume dialog. */
    public void showSystemVolumeDialog() {
        int currentVolume = getCurrentVolume();

        // Setting to current volume will display the volume dialog. Nothing will happen since
        // the volume has not changed.
        mAudioManager.setStreamVolume(STREAM_TYPE, currentVolume, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * Start listening for the volume changed intent.
     *
     * @param listener Listener for when the volume has been changed.
     */
    public void startListening(VolumeChangeListener listener) {
        synchronized (mVolumeMutex) {
            // Only the first call registers. Later calls while listening are ignored, including
            // their listener.
            if (!mInitialized) {
                mVolumeChangeListener = listener;
                // Captured before registering so the first callback reports the change from the
                // volume at start.
                mLastVolume = getCurrentVolume();

                IntentFilter filter = new IntentFilter();
                filter.addAction(VOLUME_CHANGED_ACTION);
                // Register to listen to phone changing between silent and normal mode
                filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
                mContext.registerReceiver(mVolumeChangedReceiver, filter);

                mInitialized = true;
            }
        }
    }

    /** Stop listening for the volume changed intent. */
    public void stopListening() {
        synchronized (mVolumeMutex) {
            mInitialized = false;

            // This must follow startListening. Android's unregisterReceiver throws
            // IllegalArgumentException for a receiver that is not registered.
            mContext.unregisterReceiver(mVolumeChangedReceiver);

            mVolumeChangeListener = null;
        }
    }

    /** Broadcast receiver used to receive the volume changed intent. */
    @VisibleForTesting
    final BroadcastReceiver mVolumeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            DLog.enterf("Intention action: %s", intent == null ? null : intent.getAction());

            onVolumeChanged();
        }
    };
}
