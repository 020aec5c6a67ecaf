/*
 * Checks that ListenerDispatcher, given a decoder timestamp for a display surface, calls
 * onFrameRendered with that timestamp on the decoder listener bound to that surface.
 */
package com.valvovik.sye.syeClient.logging;

import static org.junit.Assert.assertEquals;

import android.view.TextureView;

import com.valvovik.sye.syeClient.video.codec.BaseVideoDecoderListener;
import com.valvovik.sye.syeClient.video.display.DisplaySurface;
import com.valvovik.sye.syeClient.video.display.DisplaySurfaceCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListenerDispatcherTest {
    @Test
    public void decoderTimestampReachesTheSurfacesListenerAsARenderedFrame() {
        final List<String> events = new ArrayList<>();
        // The same DisplaySurface object is handed both to the listener and to
        // setDecoderTimestamp, so the dispatcher can match the two.
        final DisplaySurface display =
                DisplaySurfaceCache.forTextureView(new TextureView(RuntimeEnvironment.getApplication()));
        final ListenerDispatcher dispatcher = new ListenerDispatcher();
        // Of the listener's callbacks, only rendered and dropped frames are recorded, each as a
        // text entry naming the value passed.
        dispatcher.getDecoderListeners().add(new BaseVideoDecoderListener(display) {
            @Override public void onVideoSizeChanged(int width, int height) { }
            @Override public void onFrameRendered(long timestamp) { events.add("rendered " + timestamp); }
            @Override public void onError(String msg) { }
            @Override public void onFrameDropped(long pts) { events.add("dropped " + pts); }
            @Override public void onWarning(String msg) { }
            @Override public void onReset() { }
        });

        dispatcher.setDecoderTimestamp(display, 40_000L);

        // The list must hold exactly one entry, "rendered 40000". A dropped-frame call or a second
        // render fails the test.
        assertEquals(Collections.singletonList("rendered 40000"), events);
    }
}
