/*
 * A ViewPager whose touch handling is switched off: both touch callbacks return false unless
 * swipeable is true, so users cannot swipe between pages.
 */
package com.jalnelio.toneprint

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class LockableViewPager : ViewPager {
    /**
     * Gates both touch handlers; while false, the pager neither handles nor intercepts touches.
     */
    private var swipeable = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        swipeable = false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (swipeable) {
            super.onTouchEvent(event)
        } else false
    }

    /**
     * Returning false here lets drags flow on to child views instead of being taken by the pager.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (swipeable) {
            super.onInterceptTouchEvent(event)
        } else false
    }
}
