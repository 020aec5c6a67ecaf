// Stand-in for ExoPlayer's ExoPlayerFactory of the 2.x releases before 2.14, which Maven Central's
// exoplayer-core 2.14.2 no longer has. It builds the player through the served
// SimpleExoPlayer.Builder.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

/**
 * Creates {@link SimpleExoPlayer} instances.
 */
public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    /**
     * Creates a player that renders with the factory's renderers, selects tracks with the given
     * selector and buffers as the load control decides.
     */
    public static SimpleExoPlayer newSimpleInstance(Context context, RenderersFactory renderersFactory,
            TrackSelector trackSelector, LoadControl loadControl) {
        return new SimpleExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .build();
    }
}
