/*
 * Runs once after the fragment's root view lays out. It gives each modifier button an equal share
 * of the root width and sets the modifier row height. It then removes itself, and one second later
 * redraws the modifier lines on the UI thread.
 */
package com.jalnelio.toneprint

import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import java.util.Timer

import kotlin.concurrent.schedule

class ModLayoutListener(private val fragment: ModifierTabFragment) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val width: Int = fragment.rootView.width
        val linLayoutHolder = fragment.rootView.findViewById<LinearLayout>(R.id.modifierLayout)
        val count = linLayoutHolder.childCount
        for (i in count - 1 downTo 0) {
            if (fragment.numberOfModifierButtonsInView > 0) {
                val child = linLayoutHolder.getChildAt(i)
                // For example, 1080 px over 4 buttons gives 270 px each; the > 0 check avoids
                // dividing by zero.
                child.layoutParams = LinearLayout.LayoutParams(width / fragment.numberOfModifierButtonsInView, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        }
        if (fragment.isAdded) {
            val resources = fragment.resources
            // Converts 120 dp to pixels, rounded to nearest; a density of 2.0 gives 240.
            val pixels = (120 * resources.displayMetrics.density + 0.5).toInt()

            linLayoutHolder.layoutParams = ConstraintLayout.LayoutParams(0, pixels)
        }
        // redraw the modifier lines once the new layout has settled
        val timer = Timer("modLinesDelay", true)
        timer.schedule(1000) {
            timer.cancel()
            // Drawing is posted to the UI thread because views must only be touched there, and the
            // timer runs on its own thread.
            fragment.activity?.runOnUiThread(object : Runnable {
                override fun run() {
                    fragment.run {
                        drawModifierLines()
                    }
                }
            })
        }
        fragment.rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
