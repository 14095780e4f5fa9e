/*
 * Starts entry, exit and emphasis animations on a view. Most helpers load an XML view animation
 * from resources and override its duration, while the alpha helpers use property animators. Entry
 * helpers make the view VISIBLE when the animation starts and exit helpers make it INVISIBLE when
 * it ends, through listeners built as default arguments. Passing a custom listener replaces that
 * visibility handling.
 */
package com.ralrorix.android.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import com.ralrorix.android.R

object AnimationHelper {

    @JvmStatic
    @JvmOverloads
    fun bottomEntry(c: Context, v: View, durationMilli: Long = 500) {
        val editAnim = AnimationUtils.loadAnimation(c, R.anim.bottom_to_top_entry)
        // Setting the duration here overrides any duration declared in the animation resource.
        editAnim.duration = durationMilli
        editAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation?) {
                // Showing the view in onAnimationStart keeps it hidden until the animation begins.
                v.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(p0: Animation?) {
            }

            override fun onAnimationRepeat(p0: Animation?) {
            }
        })
        v.startAnimation(editAnim)
    }

    @JvmStatic
    @JvmOverloads
    fun bottomExit(c: Context, v: View, durationMilli: Long = 500) {
        val outAnim = AnimationUtils.loadAnimation(c, R.anim.bottom_to_top_exit)
        outAnim.duration = durationMilli
        outAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                // INVISIBLE keeps the view's layout space reserved after it leaves, so a later
                // entry reveals it in the same place.
                v.visibility = View.INVISIBLE
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })
        v.startAnimation(outAnim)
    }

    /**
     * The default listener reveals v as the fade begins. A caller passing its own mListener must
     * set visibility itself. If v is null, the safe call leaves visibility untouched.
     */
    @JvmStatic
    @JvmOverloads
    fun fadeIn(v: View?, duration: Long = 500L, mListener: AnimatorListenerAdapter = object : AnimatorListenerAdapter() {
        override fun onAnimationStart(animation: Animator) {
            super.onAnimationStart(animation)
            v?.visibility = View.VISIBLE
        }
    }) {
        // Alpha always starts at 0f, so a view that is already partly visible jumps to transparent
        // before fading to 1f.
        val anim = ObjectAnimator.ofFloat(v, "alpha", 0.0f, 1.0f)
        anim.duration = duration
        val animSet = AnimatorSet()
        animSet.play(anim)
        // The listener is attached to the set rather than to the animator, so its start callback
        // fires when the set starts.
        animSet.addListener(mListener)
        animSet.start()
    }

    @JvmStatic
    @JvmOverloads
    fun animateAlpha(v: View, alpha: Float, duration: Long = 200) {
        // Unlike fadeIn, this animates from the view's current alpha and never changes visibility,
        // so fading to 0f leaves the view VISIBLE and laid out.
        v.animate().alpha(alpha).setDuration(duration).start()
    }

    /**
     * The default listener only makes v visible on start; any caller-supplied listener replaces it
     * entirely.
     */
    @JvmStatic
    @JvmOverloads
    fun rightEntry(c: Context, v: View, duration: Long = 500, mListener: Animation.AnimationListener = object : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation?) {
        }

        override fun onAnimationEnd(animation: Animation?) {
        }

        override fun onAnimationStart(p0: Animation?) {
            v.visibility = View.VISIBLE
        }
    }) {
        val anim = AnimationUtils.loadAnimation(c, R.anim.right_to_left_entry)
        anim.duration = duration
        anim.setAnimationListener(mListener)
        v.startAnimation(anim)
    }

    @JvmStatic
    @JvmOverloads
    fun rightExit(c: Context, v: View, duration: Long = 500, mListener: Animation.AnimationListener = object : Animation.AnimationListener {
        override fun onAnimationEnd(animation: Animation?) {
            v.visibility = View.INVISIBLE
        }

        override fun onAnimationRepeat(animation: Animation?) {
        }

        override fun onAnimationStart(animation: Animation?) {
        }
    }) {
        val anim = AnimationUtils.loadAnimation(c, R.anim.right_to_left_exit)
        anim.duration = duration
        anim.setAnimationListener(mListener)
        v.startAnimation(anim)
    }

    @JvmStatic
    @JvmOverloads
    fun shake(c: Context, v: View, duration: Long = 500) {
        // Shake, swipeAction and rotate attach no listener and leave visibility alone.
        val anim = AnimationUtils.loadAnimation(c, R.anim.shake)
        anim.duration = duration
        v.startAnimation(anim)
    }


    @JvmStatic
    @JvmOverloads
    fun swipeAction(c: Context, v: View, duration: Long = 500) {
        val anim = AnimationUtils.loadAnimation(c, R.anim.swipe_action)
        anim.duration = duration
        v.startAnimation(anim)
    }

    @JvmStatic
    @JvmOverloads
    fun topEntry(c: Context, v: View, duration: Long = 500, mListener: Animation.AnimationListener = object : Animation.AnimationListener {
        override fun onAnimationStart(p0: Animation?) {
            v.visibility = View.VISIBLE
        }

        override fun onAnimationEnd(p0: Animation?) {}

        override fun onAnimationRepeat(p0: Animation?) {}

    }) {
        val anim = AnimationUtils.loadAnimation(c, R.anim.top_to_bottom_entry)
        anim.duration = duration
        anim.setAnimationListener(mListener)
        v.startAnimation(anim)
    }

    @JvmStatic
    @JvmOverloads
    fun topExit(c: Context, v: View, duration: Long = 500, mListener: Animation.AnimationListener = object : Animation.AnimationListener {
        override fun onAnimationStart(p0: Animation?) {}

        override fun onAnimationEnd(p0: Animation?) {
            v.visibility = View.INVISIBLE
        }

        override fun onAnimationRepeat(p0: Animation?) {}

    }) {
        val anim = AnimationUtils.loadAnimation(c, R.anim.top_to_bottom_exit)
        anim.duration = duration
        anim.setAnimationListener(mListener)
        v.startAnimation(anim)
    }

    @JvmStatic
    @JvmOverloads
    fun rotate(c: Context, v: View, duration: Long = 500) {
        val anim = AnimationUtils.loadAnimation(c, R.anim.rotate)
        anim.duration = duration
        v.startAnimation(anim)
    }

    /**
     * There is no duration parameter here, so the timing comes only from the shake_large resource.
     */
    @JvmStatic
    fun shakeLarge(c: Context, v: View) {
        v.startAnimation(AnimationUtils.loadAnimation(c, R.anim.shake_large))
    }

}
