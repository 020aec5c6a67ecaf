/*
 * Reuses one DisplaySurface wrapper per view. The map is synchronized, holds views weakly and
 * holds wrappers through WeakReferences. An entry disappears once its view is collected, and a
 * wrapper that has been collected is recreated on the next lookup.
 */
package com.valvovik.sye.syeClient.video.display

import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import com.valvovik.sye.syeClient.view.SyeVideoSurfaceView
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

class DisplaySurfaceCache private constructor() {
    companion object {
        /**
         * Both factory methods share this map, so a view is keyed once whatever kind of wrapper
         * was stored for it.
         */
        private val cachedViews = Collections.synchronizedMap(
            WeakHashMap<View, WeakReference<DisplaySurface>>()
        )

        @JvmStatic
        fun forSurfaceView(surfaceView: SurfaceView): DisplaySurface {
            // A stale entry whose wrapper was collected yields null here and is replaced.
            var display = cachedViews.get(surfaceView)?.get()
            if (display == null) {
                display = (SurfaceViewDisplaySurface(surfaceView))
                cachedViews.put(surfaceView, WeakReference(display))
            }
            return display
        }

        @JvmStatic
        fun forTextureView(textureView: TextureView): DisplaySurface {
            var display = cachedViews.get(textureView)?.get()
            if (display == null) {
                display = (TextureViewDisplay(textureView))
                cachedViews.put(textureView, WeakReference(display))
            }
            return display
        }

        @JvmStatic
        fun forSyeSurfaceView(surfaceView: SyeVideoSurfaceView): DisplaySurface {
            // surfaceView is already a DisplaySurface
            return surfaceView
        }

        @JvmStatic
        fun clear() {
            cachedViews.clear()
        }

        @JvmStatic
        fun remove(view: View) {
            // The lookup only guards the remove call; an absent view leaves the map unchanged.
            if (cachedViews.get(view) != null) {
                cachedViews.remove(view)
            }
        }
    }
}
