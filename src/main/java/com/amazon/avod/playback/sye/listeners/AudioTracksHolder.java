/*
 * Records the audio tracks the player reports, keyed by language, and the track currently
 * selected, so playback code can query them at any time. The player callbacks write both fields
 * and the getters read them, all under one lock.
 */
package com.amazon.avod.playback.sye.listeners;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.audio.ISyeAudioTrack;
import com.valvovik.sye.syeClient.playerListeners.IAudioTrackListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class AudioTracksHolder implements IAudioTrackListener {
    private final Object mMutext = new Object();
    private Map<String, ISyeAudioTrack> mLanguageAudioTrackMap;
    private ISyeAudioTrack mCurrentAudioTrack;


    @Nonnull
    public Set<String> getAudioLanguages() {
        synchronized (mMutext) {
            return MoreObjects.firstNonNull(
                    mLanguageAudioTrackMap != null ? mLanguageAudioTrackMap.keySet() : null,
                    Collections.<String>emptySet());
        }
    }

    @Nullable
    public String getCurrentAudioLanguage() {
        synchronized (mMutext) {
            return mCurrentAudioTrack != null
                    ? mCurrentAudioTrack.getLanguage()
                    : null;
        }
    }

    @Override
    public void onAudioTrackChange(final ISyeAudioTrack oldAudioTrack, final ISyeAudioTrack newAudioTrack) {
        synchronized (mMutext) {
            mCurrentAudioTrack = newAudioTrack;
        }
    }

    @Override
    public void onAudioTracks(final List<ISyeAudioTrack> audioTracks) {
        Preconditions.checkNotNull(audioTracks, "list of ISyeAudioTrack cannot be null");

        // An empty list leaves the previous map in place rather than clearing it.
        if (!audioTracks.isEmpty()) {
            synchronized (mMutext) {
                mLanguageAudioTrackMap = new HashMap<String, ISyeAudioTrack>(audioTracks.size());
                for (final ISyeAudioTrack track : audioTracks) {
                    // Tracks that share a language collapse to one entry, and the last track in
                    // the list wins.
                    mLanguageAudioTrackMap.put(track.getLanguage(), track);
                }
            }
        }
    }
}
