/*
 * Shows a player's video in either a SurfaceView or a TextureView, with a stall spinner and a
 * closed-caption view, all inflated from one layout. The surface starts as the visible view.
 * setSurfaceView and setTextureView swap which view is visible and stored in videoView, and point
 * the caption view at it. attachTo and detachFrom then register the spinner as a listener and hook
 * the caption view and the current videoView to the player. Call the view-switching methods before
 * attachTo, because attach and detach act on whichever view videoView holds at that moment.
 */
package com.valvovik.sye.syeClient.view

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.RelativeLayout
import com.valvovik.sye.syeClient.ISyePlayer
import com.valvovik.sye.syeClient.R

/**
 * A simple view for playing a stream on an SyePlayer.
 */
class BasicSyePlayerView : RelativeLayout, ISyePlayerView {
    private val tag = "BasicSyePlayerView"

    /**
     * either a [SurfaceView] or [TextureView] that is currently showing the video stream.
     */
    private lateinit var videoView: View

    /**
     * Each constructor inflates the same layout and then calls setSurfaceView, so the lateinit
     * videoView is set before any other method reads it.
     */
    constructor (context: Context) : super(context) {
        View.inflate(context, R.layout.view_basic_sye_player, this)
        setSurfaceView()
    }

    constructor (context: Context, attrs: AttributeSet) : super(context, attrs) {
        View.inflate(context, R.layout.view_basic_sye_player, this)
        setSurfaceView()
    }

    constructor (context: Context, attrs: AttributeSet, defStyleArr: Int) : super(context, attrs, defStyleArr) {
        View.inflate(context, R.layout.view_basic_sye_player, this)
        setSurfaceView()
    }

    override fun attachTo(player: ISyePlayer) {
        // The spinner is registered as a player listener, so it shows and hides with stall
        // changes.
        findViewById<StalledCircleView>(R.id.spinner)!!.also { it -> player.addListener(it) }
        findViewById<SyeClosedCaptionView>(R.id.ccView)!!.also(player::attach)
        // Any view that is not a TextureView is cast to SurfaceView, which covers both views that
        // setSurfaceView and setTextureView can store.
        when (videoView) {
            is TextureView -> player.attach(videoView as TextureView)
            else -> player.attach(videoView as SurfaceView)
        }

    }

    override fun detachFrom(player: ISyePlayer) {
        findViewById<StalledCircleView>(R.id.spinner)!!.also { it -> player.removeListener(it) }
        findViewById<SyeClosedCaptionView>(R.id.ccView)!!.also(player::detach)

        // Detaches the view videoView holds now; if the selection changed after attachTo, this is
        // not the view that was attached.
        when (videoView) {
            is TextureView -> player.detach(videoView as TextureView)
            else -> player.detach(videoView as SurfaceView)
        }

    }


    /**
     * getter for [videoView].
     */
    fun getView(): View {
        return videoView
    }

    /**
     * center the surface view in its parent whenever the layout changes.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Runs only when size or position changed, and only for a SurfaceView; it gets new params
        // that fill the parent and are centred.
        if (changed) {
            if (videoView is SurfaceView) {
                val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                (videoView as SurfaceView).layoutParams = layoutParams
            }
        }
    }

    /**
     * When the incoming video view is a surfaceView, show it before attaching.
     */
    fun setSurfaceView() {
        // The caption view compares caption base sizes with this view's width and height, so it
        // must track the visible view.
        videoView = findViewById<View>(R.id.videoSurfaceView)!!
        videoView.visibility = VISIBLE
        (findViewById<View>(R.id.ccView) as SyeClosedCaptionView).also { it ->
            it.setVideoClientView(videoView)
        }
        // Hiding the other view leaves only one video view on screen.
        findViewById<View>(R.id.videoTextureView)!!.visibility = GONE
    }

    /**
     * When the incoming video view is a textureView, show it before attaching.
     */
    fun setTextureView() {
        videoView = findViewById<View>(R.id.videoTextureView)!!
        videoView.visibility = VISIBLE
        findViewById<SyeClosedCaptionView>(R.id.ccView)!!.also { it ->
            it.setVideoClientView(videoView)
        }
        findViewById<View>(R.id.videoSurfaceView)!!.visibility = GONE
    }
}
