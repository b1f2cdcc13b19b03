/*
 * Animates the popup's beams image once per timer tick while the ToneprintView is beaming, and
 * when beaming stops, moves the wizard on and cancels the view's beam timer.
 */
package com.jalnelio.toneprint

import android.view.View
import android.widget.ImageView

import java.util.TimerTask

import kotlin.jvm.internal.Ref

class BeamingTimerTask(
    private val toneprintView: ToneprintView,
    private val popupView: View,
    private val beams: IntArray,
    private var counter: Ref.IntRef) : TimerTask(){

    override fun run(){
        if (toneprintView.isBeaming()){
            val beam = beams[counter.element]
            toneprintView.activity!!.runOnUiThread {
                popupView.findViewById<ImageView>(R.id.ivBeams).setImageResource(beam)
            }
            // Wraps at 3, so only beams[0..2] are ever shown: an index of 2 becomes 0.
            counter.element = (counter.element + 1) % 3
        }else {
            toneprintView.activity!!.runOnUiThread {
                toneprintView.navigateBeamingWizard(4, popupView)
            }
            toneprintView.beamTimer?.cancel()
            toneprintView.beamTimer?.purge()
        }
    }
}
