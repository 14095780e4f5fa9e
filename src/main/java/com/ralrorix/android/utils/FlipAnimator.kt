package com.ralrorix.android.utils

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View

/**
 * The card flip of the selection icons in the editable lists: one view turns away about its
 * vertical axis while the other turns in, swapping at the half-way point.
 */
object FlipAnimator {

    private const val FLIP_DURATION = 300L

    /**
     * showFront true turns back in and front out (from the left); false turns front in and back
     * out (from the right).
     */
    @JvmStatic
    fun flipView(context: Context, back: View, front: View, showFront: Boolean) {
        // A far camera keeps the turning view from being clipped by the screen plane.
        val cameraDistance = 8000 * context.resources.displayMetrics.density
        back.cameraDistance = cameraDistance
        front.cameraDistance = cameraDistance

        val flip = AnimatorSet()
        if (showFront) {
            flip.playTogether(turnIn(back, -180f), turnOut(front, 180f))
        } else {
            flip.playTogether(turnIn(front, 180f), turnOut(back, -180f))
        }
        flip.start()
    }

    /** From edge-on behind (fromDegrees) to facing, appearing half-way. */
    private fun turnIn(view: View, fromDegrees: Float): AnimatorSet {
        view.alpha = 0f
        val rotation = ObjectAnimator.ofFloat(view, View.ROTATION_Y, fromDegrees, 0f).setDuration(FLIP_DURATION)
        val appear = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f).setDuration(1)
        appear.startDelay = FLIP_DURATION / 2
        val set = AnimatorSet()
        set.playTogether(rotation, appear)
        return set
    }

    /** From facing to turned away (toDegrees), vanishing half-way. */
    private fun turnOut(view: View, toDegrees: Float): AnimatorSet {
        val rotation = ObjectAnimator.ofFloat(view, View.ROTATION_Y, 0f, toDegrees).setDuration(FLIP_DURATION)
        val vanish = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f).setDuration(1)
        vanish.startDelay = FLIP_DURATION / 2
        val set = AnimatorSet()
        set.playTogether(rotation, vanish)
        return set
    }
}
