package com.amazon.asxr.positano;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Unity fades its secondary surface: the overlay fills it with the colour and alpha given, and posts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FadeOverlayTest {
    /** A surface whose buffer is a bitmap, so that what was drawn on it can be read back. */
    private static final class BitmapSurface extends Surface {
        final Bitmap mBuffer = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        int mPosted;

        @Override
        public Canvas lockCanvas(final Rect inOutDirty) {
            return new Canvas(mBuffer);
        }

        @Override
        public void unlockCanvasAndPost(final Canvas canvas) {
            mPosted++;
        }
    }

    @Test
    public void setColorReplacesWhatTheSurfaceHeldWithTheColourAndAlphaGiven() {
        final BitmapSurface surface = new BitmapSurface();
        surface.mBuffer.eraseColor(Color.BLUE);

        FadeOverlay.SetColor(surface, 255, 0, 0, 128);

        // Half-transparent red, not red blended over the blue that was there.
        assertEquals(Color.argb(128, 255, 0, 0), surface.mBuffer.getPixel(2, 2));
        assertEquals(1, surface.mPosted);
    }
}
