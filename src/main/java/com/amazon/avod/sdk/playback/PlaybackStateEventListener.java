package com.amazon.avod.sdk.playback;

import android.os.Bundle;

/**
 * Receives the playback state events of the Amazon Video app once attached through
 * {@link com.amazon.avod.sdk.AivPlayback#attachPlaybackStateEventListener}. Calls come on the main (UI) thread.
 */
public interface PlaybackStateEventListener {
    /**
     * @param state the new playback state, as the service names it (the {@code type} key of the event)
     * @param event the whole event, e.g. the title's {@code asin} and the playback {@code time}
     */
    void onPlaybackStateEvent(String state, Bundle event);
}
