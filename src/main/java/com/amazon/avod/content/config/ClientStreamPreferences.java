package com.amazon.avod.content.config;

import com.amazon.avod.playbackclient.audiotrack.AudioTrackPreference;
import com.google.common.base.Preconditions;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is a non-configurable singleton class used for maintaining client-driven stream selection preferences
 * for session.
 */
public class ClientStreamPreferences {
    //Used to make class a singleton
    private static class SingletonHolder {
        /**
         * The holder class is initialized only on the first getInstance call, and class
         * initialization creates the instance exactly once.
         */
        private static ClientStreamPreferences INSTANCE = new ClientStreamPreferences();
    }

    private ArrayList<AudioTrackPreference> mAudioTrackPreferences;

    private ClientStreamPreferences() {
    }

    public static ClientStreamPreferences getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Nullable
    public ArrayList<AudioTrackPreference> getAudioTrackPreferences() {
        // Null until setAudioTrackPreferences is first called. The stored list itself is returned,
        // so callers share it.
        return mAudioTrackPreferences;
    }

    /**
     * Sets the preference list for audio track selection for session.
     */
    public void setAudioTrackPreferences(@Nonnull final ArrayList<AudioTrackPreference> audioTrackPreferences) {
        // A null argument throws NullPointerException. Once a list is set, the getter never
        // returns null again.
        mAudioTrackPreferences = Preconditions.checkNotNull(audioTrackPreferences, "audioTrackPreferences");
    }
}
