/*
 * Gives a NativeScript vertical scroll view a rubber-band edge: during a drag it may overscroll up
 * to a third of the screen height, and after release that allowance eases down to zero along a
 * decelerating curve over the system's medium animation time. The start time is state shared
 * between the touch and non-touch calls of overScrollBy.
 */
package com.lordetro.util

import android.animation.TimeInterpolator
import android.content.Context
import android.view.MotionEvent
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator

import org.nativescript.widgets.VerticalScrollView

class BounceVerticalScrollView(context: Context) : VerticalScrollView(context) {
    private var mMaxOverscrollDistance = 0
    private var mStartTime: Long = 0
    private var mAnimTime = 0
    private var mInterpolator: TimeInterpolator = DecelerateInterpolator()

    init {
        init()
    }

    private fun init() {
        // A 1920 px tall screen gives a 640 px limit.
        mMaxOverscrollDistance = context.resources.displayMetrics.heightPixels / DIVIDER
        mAnimTime = context.resources.getInteger(android.R.integer.config_mediumAnimTime)
        overScrollMode = OVER_SCROLL_ALWAYS
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_UP) {
            smoothScrollBy(0, 0)
        }
        return super.onTouchEvent(ev)
    }

    override fun overScrollBy(deltaX: Int, deltaY: Int, scrollX: Int, scrollY: Int, scrollRangeX: Int, scrollRangeY: Int, maxOverScrollX: Int, maxOverScrollY: Int, isTouchEvent: Boolean): Boolean {
        var newMaxOverscrollDistance: Int
        if (isTouchEvent) {
            newMaxOverscrollDistance = mMaxOverscrollDistance
            mStartTime = AnimationUtils.currentAnimationTimeMillis()
        } else {
            val elapsed = AnimationUtils.currentAnimationTimeMillis() - mStartTime
            // Past the animation time the fraction is clamped to 1, the interpolator returns 1 and
            // the limit reaches zero.
            val pct = mInterpolator.getInterpolation(minOf(elapsed.toFloat() / mAnimTime, 1.0f))
            newMaxOverscrollDistance = mMaxOverscrollDistance - (mMaxOverscrollDistance * pct).toInt()
            if (newMaxOverscrollDistance < 0) {
                newMaxOverscrollDistance = 0
            }
        }
        // Only the vertical limit is swapped in; the horizontal one is passed through unchanged.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, newMaxOverscrollDistance, isTouchEvent)
    }

    companion object {
        private const val DIVIDER = 3
    }
}
