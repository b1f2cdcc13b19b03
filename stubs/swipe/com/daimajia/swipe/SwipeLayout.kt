// Stand-in for the SwipeLayout library (com.daimajia.swipe), which no registry here serves.
// First child: the bottom (button) view; last child: the surface, which a horizontal drag slides
// aside to reveal the bottom view (towards the bottom view's layout_gravity side: end by default).
package com.daimajia.swipe

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

open class SwipeLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    interface SwipeListener {
        fun onStartOpen(layout: SwipeLayout?)
        fun onOpen(layout: SwipeLayout?)
        fun onStartClose(layout: SwipeLayout?)
        fun onClose(layout: SwipeLayout?)
        fun onUpdate(layout: SwipeLayout?, leftOffset: Int, topOffset: Int)
        fun onHandRelease(layout: SwipeLayout?, xvel: Float, yvel: Float)
    }

    var isSwipeEnabled = true
    private val listeners = ArrayList<SwipeListener>()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var startOffset = 0f
    private var dragging = false
    private var velocity: VelocityTracker? = null
    /** Direction last announced through onStartOpen (true) / onStartClose (false), null if none. */
    private var announced: Boolean? = null

    private val surface: View? get() = if (childCount > 1) getChildAt(childCount - 1) else null
    private val bottom: View? get() = if (childCount > 1) getChildAt(0) else null

    /** Signed offset of the surface when open: negative = slid to the left (bottom view at the end). */
    private val openOffset: Float
        get() {
            val b = bottom ?: return 0f
            val gravity = (b.layoutParams as LayoutParams).gravity
            val atLeft = gravity != -1 && Gravity.getAbsoluteGravity(gravity, layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.LEFT
            return if (atLeft) b.width.toFloat() else -b.width.toFloat()
        }

    fun addSwipeListener(listener: SwipeListener) {
        listeners.add(listener)
    }

    private fun open(animate: Boolean) = slideTo(openOffset, true, animate)

    fun close(animate: Boolean) = slideTo(0f, false, animate)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = isSwipeEnabled && track(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val wasDragging = dragging
        if (isSwipeEnabled && track(ev)) {
            // A swipe is no click: the press that began it is cancelled.
            if (!wasDragging) {
                val cancel = MotionEvent.obtain(ev)
                cancel.action = MotionEvent.ACTION_CANCEL
                super.onTouchEvent(cancel)
                cancel.recycle()
            }
            return true
        }
        // Claims the gesture from its start, so that a drag on a surface without clickable
        // children reaches here too.
        return super.onTouchEvent(ev) || (isSwipeEnabled && ev.actionMasked == MotionEvent.ACTION_DOWN)
    }

    /** Follows a gesture; true while it is a horizontal drag of the surface. */
    private fun track(ev: MotionEvent): Boolean {
        val s = surface ?: return false
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            downX = ev.rawX; downY = ev.rawY; startOffset = s.translationX; dragging = false
            velocity?.recycle(); velocity = VelocityTracker.obtain()
        }
        velocity?.addMovement(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.rawX - downX
                if (!dragging && abs(dx) > touchSlop && abs(dx) > abs(ev.rawY - downY)) {
                    dragging = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                    s.animate().cancel()
                    announce(startOffset == 0f)
                }
                if (dragging) {
                    val max = openOffset
                    s.translationX = (startOffset + dx).coerceIn(minOf(max, 0f), maxOf(max, 0f))
                    listeners.toList().forEach { it.onUpdate(this, s.translationX.toInt(), 0) }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val wasDragging = dragging
                dragging = false
                if (wasDragging) {
                    velocity?.computeCurrentVelocity(1000)
                    val xvel = velocity?.xVelocity ?: 0f
                    val yvel = velocity?.yVelocity ?: 0f
                    listeners.toList().forEach { it.onHandRelease(this, xvel, yvel) }
                    val max = openOffset
                    if (max != 0f && abs(s.translationX) > abs(max) / 2) open(true) else close(true)
                }
                velocity?.recycle(); velocity = null
                return wasDragging
            }
        }
        return dragging
    }

    private fun announce(open: Boolean) {
        announced = open
        listeners.toList().forEach { if (open) it.onStartOpen(this) else it.onStartClose(this) }
    }

    private fun slideTo(offset: Float, open: Boolean, animate: Boolean) {
        val s = surface ?: return
        s.animate().cancel()
        if (s.translationX == offset && announced == null) return
        if (announced != open) announce(open)
        val done = Runnable {
            s.translationX = offset
            announced = null
            listeners.toList().forEach { if (open) it.onOpen(this) else it.onClose(this) }
        }
        if (animate) {
            s.animate().translationX(offset).setDuration(200)
                .setUpdateListener { listeners.toList().forEach { l -> l.onUpdate(this, s.translationX.toInt(), 0) } }
                .withEndAction(done).start()
        } else {
            done.run()
        }
    }
}
