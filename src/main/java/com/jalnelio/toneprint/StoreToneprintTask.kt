/*
 * Drives a three-step store sequence, one step per timer tick, with the ToneprintView's
 * storeCounter as the step number. Each tick moves to the UI thread. Step 0 hides the beaming
 * controls, shows the storing label and starts the store. Step 1 shows the success dialog. Step 2
 * dismisses the dialog, restores the controls, resets the counter to 0 and stops this timer.
 */
package com.jalnelio.toneprint

import androidx.constraintlayout.widget.ConstraintLayout

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import java.util.Timer
import java.util.TimerTask

class StoreToneprintTask(
    private val toneprintView: ToneprintView,
    private val storeSuccessAlert: TonePrintStoredDialog,
    private val storeToneprintTimer: Timer) : TimerTask(){

    override fun run() {
        // A tick that arrives after the parent fragment has lost its activity does nothing, so the
        // step does not advance on that tick.
        if (toneprintView.parentFragment!!.activity != null){
            (toneprintView.parentFragment!!.activity)!!.runOnUiThread{
                // A value other than 0, 1 or 2 matches no branch, so nothing changes and the timer
                // keeps ticking.
                when (toneprintView.storeCounter) {
                    0 -> {
                        toneprintView.storeCounter = toneprintView.storeCounter + 1
                        // Clicks on the beaming area stay off until step 2 turns them back on.
                        toneprintView.thisView.findViewById<ConstraintLayout>(R.id.clBeaming).isClickable = false
                        toneprintView.thisView.findViewById<ImageView>(R.id.ivBeamingButton).visibility = View.INVISIBLE
                        toneprintView.thisView.findViewById<TextView>(R.id.tv_beaming).visibility = View.INVISIBLE
                        toneprintView.thisView.findViewById<TextView>(R.id.tv_storing).visibility = View.VISIBLE
                        toneprintView.storeToneprintToTarget()
                        }
                    1 -> {
                        toneprintView.storeCounter = toneprintView.storeCounter + 1
                        if (toneprintView.fragmentManager != null)
                            storeSuccessAlert.show(toneprintView.fragmentManager!!, "toneprintStoredAlertDialog")
                        }
                    2 -> {
                        toneprintView.storeCounter = 0
                        if (toneprintView.fragmentManager != null)
                            storeSuccessAlert.dismiss()
                        toneprintView.thisView.findViewById<ConstraintLayout>(R.id.clBeaming).isClickable = true
                        toneprintView.thisView.findViewById<ImageView>(R.id.ivBeamingButton).visibility = View.VISIBLE
                        toneprintView.thisView.findViewById<TextView>(R.id.tv_beaming).visibility = View.VISIBLE
                        toneprintView.thisView.findViewById<TextView>(R.id.tv_storing).visibility = View.INVISIBLE
                        storeToneprintTimer.cancel()
                        storeToneprintTimer.purge()
                    }
                }
            }
        }
    }
}
