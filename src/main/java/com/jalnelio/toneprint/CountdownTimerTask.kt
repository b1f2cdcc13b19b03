/*
 * Shows a countdown number in the popup once per timer tick. On the tick where count is 1, it
 * starts beaming, clears the text, starts the beaming timer and cancels its own countdown timer.
 */
package com.jalnelio.toneprint

import android.view.View
import android.widget.TextView

import java.util.TimerTask

import kotlin.jvm.internal.Ref

class CountdownTimerTask(
    private val toneprintView: ToneprintView,
    private val popupView: View,
    private var count: Ref.IntRef) : TimerTask(){

    override fun run(){
        // Read here, on the timer thread, before the decrement below; the UI runs the text later.
        val shown = count.element.toString()
        toneprintView.activity!!.runOnUiThread {
            popupView.findViewById<TextView>(R.id.tvCountdown).text = shown
            }
        // Starting from 3, the ticks show 3, 2 and 1, and the tick that shows 1 also triggers
        // beaming. The decrement below still runs on that tick, leaving 0.
        if (count.element == 1){
            toneprintView.beamToneprint()
            toneprintView.activity!!.runOnUiThread {
                popupView.findViewById<TextView>(R.id.tvCountdown).text = ""
                }
            toneprintView.beamingTimer(popupView)
            toneprintView.countDownTimer?.cancel()
            toneprintView.countDownTimer?.purge()
        }
        count.element -= 1
    }
}
