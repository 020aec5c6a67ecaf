/*
 * Fills a Surface with one ARGB colour, each channel in 0 to 255. It clears the surface first,
 * then draws in SRC mode, so the new alpha replaces the old pixels instead of blending with them.
 * Any exception is printed and swallowed.
 */
package com.amazon.asxr.positano;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.Surface;

public class FadeOverlay
{
    public final static String TAG = "FadeOverlay";

    public static void SetColor (Surface secondaryUnitySurface, int r, int g, int b, int a)
    {
        try {
            Canvas canvas = secondaryUnitySurface.lockCanvas(null);
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            canvas.drawColor(Color.argb(a, r, g, b), PorterDuff.Mode.SRC); 
            secondaryUnitySurface.unlockCanvasAndPost(canvas);
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
    }
}
