/*
 * Spinner that appears when the player enters the stalled state and disappears when it leaves it,
 * driven by the state-change listener callback. Visibility changes are posted to the view's
 * handler instead of being set directly.
 */
package com.valvovik.sye.syeClient.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState
import com.valvovik.sye.syeClient.playerListeners.IStateChangeListener

/**
 * A standard [ProgressBar] which responds to stalled/unstalled changes.
 */
class StalledCircleView : ProgressBar, IStateChangeListener {
    constructor (context: Context) : super(context)
    constructor (context: Context, attributeSet: AttributeSet) : super(context, attributeSet)
    constructor (context: Context, attributeSet: AttributeSet, defStytle: Int) : super(context, attributeSet, defStytle)


    private fun setVisibilityOnUiThread(newVisibility: Int) {
        // handler is null while the view is not attached to a window, so the change is dropped
        // then.
        handler?.post {
            visibility = newVisibility
        }
    }

    override fun onStateChange(from: SyePlayerState, to: SyePlayerState) {
        when {
            // Entering Stalled shows the spinner and leaving it hides the spinner; transitions
            // between two other states change nothing.
            to == SyePlayerState.Stalled -> {
                setVisibilityOnUiThread(View.VISIBLE)
            }
            from == SyePlayerState.Stalled -> {
                setVisibilityOnUiThread(View.INVISIBLE)
            }
        }
    }

}
