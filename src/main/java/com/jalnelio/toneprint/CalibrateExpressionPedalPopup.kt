/*
 * Shows a full-screen, non-focusable popup that walks the user through a three-screen expression
 * pedal calibration wizard. A local step counter is captured by the Calibrate button's listener.
 * Each press passes the counter to navigateCalibrateWizard, which updates the views and returns
 * the next step, and then the matching native calibration call runs. The popup is built and shown
 * from the constructor.
 */
package com.jalnelio.toneprint

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.Space
import android.widget.TextView
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt

class CalibrateExpressionPedalPopup(_context: Context, _parentView: View) {

    val context: Context
    val activity: Activity
    var popupWindow: PopupWindow? = null

    init {
        context = _context
        // The cast throws ClassCastException if the context passed in is not an Activity.
        activity = context as Activity

        initiateCalibrateExpressionPedalPopup(_parentView)
    }

    fun initiateCalibrateExpressionPedalPopup(parentView : View){
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val calibrateExpressionPedalTips = layoutInflater.inflate(R.layout.popup_calibrate_expression_pedal,null)
        // popupWindow is assigned here, before any listener that dereferences it with !! can fire.
        popupWindow = PopupWindow(calibrateExpressionPedalTips, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, false)

        // Shared by the click listener and the initial call at the end, this counter is already 1
        // when the popup first appears.
        var navSteps = 0

        var btnCancel = calibrateExpressionPedalTips.findViewById<TextView>(R.id.btnCancel)
        btnCancel.setOnClickListener {
            popupWindow!!.dismiss()
        }

        var btnCalibrate = calibrateExpressionPedalTips.findViewById<TextView>(R.id.btnCalibrate)
        btnCalibrate.setOnClickListener {

            // On the first press at step 1, the popup moves to the toe-down screen and records the
            // minimum. On the next press at step 2, it shows success and records the maximum. At
            // step 3, Done closes the popup. The counter runs 1→2→3.
            when(navSteps){
                0->{
                    navSteps = navigateCalibrateWizard(navSteps,calibrateExpressionPedalTips)
                }
                1->{
                    navSteps = navigateCalibrateWizard(navSteps,calibrateExpressionPedalTips)
                    calibrateExpressionPedalMin()
                }
                2->{
                    navSteps = navigateCalibrateWizard(navSteps,calibrateExpressionPedalTips)
                    calibrateExpressionPedalMax()
                }
                3->{
                    popupWindow!!.dismiss()
                }
            }
        }


        popupWindow!!.animationStyle = R.style.PopupAnimation
        popupWindow!!.showAtLocation(parentView, Gravity.CENTER_HORIZONTAL, 0, 0)
        dimBehind(popupWindow!!)

        // Moves from step 0 to 1 by showing Cancel and its spacer, so Calibrate starts by handling
        // step 1 on the layout's initial screen.
        navSteps = navigateCalibrateWizard(navSteps,calibrateExpressionPedalTips)
    }

    /**
     * Updates views for the given step and returns the step plus one. Any step outside 0..2
     * returns 0 with no view changes.
     */
    private fun navigateCalibrateWizard(navStep: Int,calibrateExpressionPedalTips:View): Int {

        var navStep = navStep

        when(navStep){
             0->{
                 calibrateExpressionPedalTips.findViewById<TextView>(R.id.btnCancel).visibility = View.VISIBLE
                 calibrateExpressionPedalTips.findViewById<Space>(R.id.bwspace).visibility = View.VISIBLE
                 navStep++
             }
            1->{
                calibrateExpressionPedalTips.findViewById<ImageView>(R.id.ivCalibrateExpImage).setImageDrawable(ContextCompat.getDrawable(context,R.drawable.exp_pedal_toe_down))
                calibrateExpressionPedalTips.findViewById<TextView>(R.id.tvBeamingInstruction).text = "Press toe down on your expression pedal and press calibrate"
                calibrateExpressionPedalTips.findViewById<TextView>(R.id.btnCalibrate).text = "Calibrate"

                calibrateExpressionPedalTips.findViewById<ImageView>(R.id.ivNav1).setImageResource(R.drawable.nav_circle_notselected)
                calibrateExpressionPedalTips.findViewById<ImageView>(R.id.ivNav2).setImageResource(R.drawable.nav_circle_selected)
                calibrateExpressionPedalTips.findViewById<ImageView>(R.id.ivNav3).setImageResource(R.drawable.nav_circle_notselected)

                navStep++
            }
            2->{
                calibrateExpressionPedalTips.findViewById<ImageView>(R.id.ivCalibrateExpImage).setImageDrawable(ContextCompat.getDrawable(context,R.drawable.success_icon))

                // The dimension is rounded to whole pixels, so 12.6 becomes 13.
                var imagePadding = context.resources.getDimension(R.dimen.ImagePadding).roundToInt()

                calibrateExpressionPedalTips.findViewById<ImageView>(R.id.ivCalibrateExpImage).setPadding(imagePadding,imagePadding,imagePadding,imagePadding)
                calibrateExpressionPedalTips.findViewById<TextView>(R.id.tvBeamingInstruction).text = "The pedal should now be calibrated to your expression pedal"
                calibrateExpressionPedalTips.findViewById<TextView>(R.id.btnCalibrate).text = "Done"

                calibrateExpressionPedalTips.findViewById<ImageView>(R.id.ivNav1).setImageResource(R.drawable.nav_circle_notselected)
                calibrateExpressionPedalTips.findViewById<ImageView>(R.id.ivNav2).setImageResource(R.drawable.nav_circle_notselected)
                calibrateExpressionPedalTips.findViewById<ImageView>(R.id.ivNav3).setImageResource(R.drawable.nav_circle_selected)

                // Cancel and its spacer are hidden on the last screen, leaving only Done.
                calibrateExpressionPedalTips.findViewById<TextView>(R.id.btnCancel).visibility = View.GONE
                calibrateExpressionPedalTips.findViewById<Space>(R.id.bwspace).visibility = View.GONE

                navStep++
            }
            else->{
                navStep = 0
            }
        }
        return navStep

    }

    /**
     * Implemented in native code via JNI. The library must be loaded before steps 1 or 2, or the
     * call throws UnsatisfiedLinkError.
     */
    external fun calibrateExpressionPedalMax()
    external fun calibrateExpressionPedalMin()
}
