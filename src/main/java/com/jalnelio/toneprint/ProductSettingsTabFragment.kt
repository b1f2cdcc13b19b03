/*
 * Builds a product settings tab whose rows depend on what native code reports about the connected
 * product: two hardware DIP switch indicators, one control per status parameter, and an expression
 * pedal calibration button. The external functions are the only source of product data.
 * onCreateView queries them to decide which rows to build. dipSwitchValuesChanged,
 * expressionPedalSenseChanged and onStatusParametersReceived re-query them to update rows already
 * held in fields. User taps on status parameter controls go back to native code through
 * toggleStatusParameter with the parameter's index and name.
 */
package com.jalnelio.toneprint

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

class ProductSettingsTabFragment : Fragment() {

    lateinit var rootView: View
    var externalTapTempoEnableSwitch: Switch? = null
    var mashEnableSwitch: Switch? = null
    var globalTapTempoEnableSwitch: Switch? = null
    var bypassDipSwitch: Switch? = null
    var killDryDipSwitch: Switch? = null
    var virtualBypassDipSwitch: Switch? = null
    var virtualKillDryDipSwitch: Switch? = null
    var calibrateExpressionPedalButton: Button? = null
    /**
     * Holds the status parameter controls in the order they were added; onStatusParametersReceived
     * uses each list position as the native parameter index.
     */
    private var statusParameterControls = mutableListOf<Switch>()
    /**
     * Kept so the open popup can be dismissed in onPause or when the pedal sense value drops to
     * zero.
     */
    var calibrateExpressionPedalPopup: CalibrateExpressionPedalPopup? = null

    /**
     * Native (JNI) functions; every indexIntoArray or watchedStatusParameterIndex argument is a
     * position in the native status parameter list, from 0 to
     * getNumberOfStatusParametersToControl() minus one.
     */
    external fun getModelId(): Int
    external fun isAMultiEffect(): Boolean
    external fun supportsMashModifier(): Boolean
    external fun supportsDipSwitches(): Boolean
    external fun getMashSwitchEnabled(): Boolean
    external fun getBypassDipSwitchValue(): Int
    external fun getKillDryDipSwitchValue(): Int
    external fun shouldReceiveStatusParameters(): Boolean
    external fun getNumberOfStatusParametersToControl(): Int
    external fun statusParameterTypeIsAOnOffSwitch(indexIntoArray: Int): Boolean
    external fun statusParameterTypeIsAVirtualDipSwitch(indexIntoArray: Int): Boolean
    external fun getStatusParameterIsOn(indexIntoArray: Int): Boolean
    external fun getStatusParameterName(indexIntoArray: Int): String
    external fun getStatusParameterStateTitleOn(indexIntoArray: Int): String
    external fun getStatusParameterStateTitleOff(indexIntoArray: Int): String
    private external fun toggleStatusParameter(watchedStatusParameterIndex: Int, nativeWatchedStatusParameterName: String)
    external fun supportsExpressionPedal(): Boolean
    external fun getExpressionPedalSenseValue(): Int


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // retainInstance keeps this fragment instance, and its fields, across configuration
        // changes while the view is recreated, which is why the status control list is cleared
        // further down.
        retainInstance = true
        rootView = container!!.inflate(R.layout.product_settings_tab_fragment, false)
        val productSettingsLayout = rootView.findViewById<LinearLayout>(R.id.productSettingsLayout)
        // Each DIP row has a label on either side of its switch, naming the two settings the
        // switch positions stand for.
        if (supportsDipSwitches()) {
            val bypassDipSwitchTemp = addDipSwitchView()
            bypassDipSwitchTemp.findViewById<TextView>(R.id.tvDip1).text = "Buffered bypass"
            bypassDipSwitchTemp.findViewById<TextView>(R.id.tvDip2).text = "True bypass"
            bypassDipSwitch = bypassDipSwitchTemp.findViewById(R.id.switchDip)
            val killDryDipSwitchTemp = addDipSwitchView()
            killDryDipSwitchTemp.findViewById<TextView>(R.id.tvDip1).text = "Killdry on"
            killDryDipSwitchTemp.findViewById<TextView>(R.id.tvDip2).text = "Killdry off"
            killDryDipSwitch = killDryDipSwitchTemp.findViewById(R.id.switchDip)

            val parms = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // 8 dp converted per device density, so margins look the same on all screens.
            parms.setMargins(dpAsPx(8), dpAsPx(8), dpAsPx(8), dpAsPx(8))
            // Both rows share one LayoutParams object, since they need identical width and
            // margins.
            bypassDipSwitchTemp.layoutParams = parms
            killDryDipSwitchTemp.layoutParams = parms

            productSettingsLayout.addView(bypassDipSwitchTemp)
            productSettingsLayout.addView(killDryDipSwitchTemp)

            // Runs after both switch fields are assigned, so the switches immediately show the
            // product's current DIP values.
            dipSwitchValuesChanged()
        }

        if (shouldReceiveStatusParameters()) {
            // The view is rebuilt on each call, so controls of an earlier view must not be reused
            statusParameterControls.clear()
            val numStatusParametersToControl = getNumberOfStatusParametersToControl()
            for (i in 0 until numStatusParametersToControl) {
                // Each index yields either a label and switch row or a virtual DIP row; an index
                // of neither type adds no control.
                if (statusParameterTypeIsAOnOffSwitch(i)) {
                    statusParameterControls.add(addSwitch())
                    statusParameterControls[i].isChecked = getStatusParameterIsOn(i)
                    // A click listener runs only on user taps, so neither the initial state set
                    // above nor a later one from status updates toggles the parameter.
                    statusParameterControls[i].setOnClickListener {
                        toggleStatusParameter(i, getStatusParameterName(i))
                    }
                    // Stores the parameter name on the view itself.
                    statusParameterControls[i].tag = getStatusParameterName(i)
                    // The label shows the parameter's "on" state title next to the switch.
                    val statusParameterTextView = addTextView(getStatusParameterStateTitleOn(i))
                    val layout = LinearLayout(context)
                    layout.orientation = LinearLayout.HORIZONTAL
                    layout.addView(statusParameterTextView)
                    layout.addView(statusParameterControls[i])
                    val labelAndSwitchLayoutParms = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    labelAndSwitchLayoutParms.setMargins(dpAsPx(8), dpAsPx(8), dpAsPx(8), dpAsPx(8))
                    layout.layoutParams = labelAndSwitchLayoutParms
                    productSettingsLayout.addView(layout)
                } else if (statusParameterTypeIsAVirtualDipSwitch(i)) {
                    // Unlike the on/off rows, the virtual DIP row shows both the "on" and the
                    // "off" titles on either side of its switch.
                    val statusParameterDipSwitchTemp = addVirtualDipSwitchView()
                    statusParameterDipSwitchTemp.findViewById<TextView>(R.id.tvDip1).text = getStatusParameterStateTitleOn(i)
                    statusParameterDipSwitchTemp.findViewById<TextView>(R.id.tvDip2).text = getStatusParameterStateTitleOff(i)
                    statusParameterControls.add(statusParameterDipSwitchTemp.findViewById(R.id.switchDip))
                    statusParameterControls[i].setOnClickListener {
                        toggleStatusParameter(i, getStatusParameterName(i))
                    }
                    val dipSwitchLayoutParms = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    dipSwitchLayoutParms.setMargins(dpAsPx(8), dpAsPx(8), dpAsPx(8), dpAsPx(8))
                    statusParameterDipSwitchTemp.layoutParams = dipSwitchLayoutParms
                    productSettingsLayout.addView(statusParameterDipSwitchTemp)
                }
            }
        }

        if (supportsExpressionPedal()) {
            calibrateExpressionPedalButton = addButton()
            calibrateExpressionPedalButton!!.text = "Calibrate expression pedal"
            calibrateExpressionPedalButton!!.setOnClickListener {
                // Each tap builds a new popup from the parent fragment's view and keeps only the
                // newest one in the field.
                calibrateExpressionPedalPopup = CalibrateExpressionPedalPopup(context!!, parentFragment!!.view!!)
            }

            val calibrateButtonLayout = LinearLayout(context)
            calibrateButtonLayout.orientation = LinearLayout.HORIZONTAL
            calibrateButtonLayout.addView(calibrateExpressionPedalButton!!)

            // Sets the button's enabled state and text colour from the current sense value before
            // the row is shown.
            expressionPedalSenseChanged()

            val calibrateButtonLayoutParms = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            calibrateButtonLayoutParms.setMargins(dpAsPx(8), dpAsPx(8), dpAsPx(8), dpAsPx(8))
            calibrateButtonLayout.layoutParams = calibrateButtonLayoutParms
            productSettingsLayout.addView(calibrateButtonLayout)
        }
        return rootView
    }

    /**
     * Creates the switch with custom thumb and track drawables; the caller places it in a row.
     */
    private fun addSwitch(): Switch {
        //Add switches for status parameters
        val switch = Switch(context)
        switch.thumbDrawable = ContextCompat.getDrawable(context!!, R.drawable.switch_thumb)
        switch.trackDrawable = ContextCompat.getDrawable(context!!, R.drawable.switch_bg)
        switch.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return switch
    }

    /**
     * Creates a full-width button with a blue border background; the caller sets its text and
     * click action.
     */
    fun addButton(): Button {
        //Add button for calibrate expression pedal
        val button = Button(context)
        button.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        button.background = ContextCompat.getDrawable(context!!, R.drawable.border_blue)
        return button
    }

    /**
     * Creates a label in the app's text colour.
     */
    private fun addTextView(text: String): TextView {
        //Add text views for status parameter labels
        val textView = TextView(context)
        textView.text = text
        textView.setTextColor(ContextCompat.getColor(context!!, R.color.TextColor))
        return textView
    }

    /**
     * Inflating with a null parent drops the layout's own root layout parameters, so callers set
     * layoutParams themselves before adding the view.
     */
    fun addDipSwitchView(): View {
        //Add DIP switches
        return LayoutInflater.from(context).inflate(R.layout.dip_switch_layout, null)
    }

    /**
     * Same as addDipSwitchView but uses the layout for virtual DIP switches.
     */
    fun addVirtualDipSwitchView(): View {
        return LayoutInflater.from(context).inflate(R.layout.virtual_dip_switch_layout, null)
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel; for example, 3 dp at density 1.5
     * gives 4.5 + 0.5 = 5.0, so 5 px.
     */
    fun dpAsPx(dpValue: Int): Int {
        val scale = resources.displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * Maps each native DIP value to its switch: -1 swaps the thumb for an empty drawable so no
     * position shows, 0 unchecks it, and any other value, such as 1, checks it.
     */
    fun dipSwitchValuesChanged() {
        val bypassDipSwitchValue = getBypassDipSwitchValue()
        when (bypassDipSwitchValue) {
            -1 -> bypassDipSwitch!!.thumbDrawable = ContextCompat.getDrawable(context!!, R.drawable.empty)
            0 -> bypassDipSwitch?.isChecked = false
            else -> bypassDipSwitch?.isChecked = true
        }
        val killDryDipSwitchValue = getKillDryDipSwitchValue()
        when (killDryDipSwitchValue) {
            -1 -> killDryDipSwitch!!.thumbDrawable = ContextCompat.getDrawable(context!!, R.drawable.empty)
            0 -> killDryDipSwitch?.isChecked = false
            else -> killDryDipSwitch?.isChecked = true
        }
    }

    /**
     * Does nothing unless the calibrate button exists. A sense value above zero enables the button
     * in the normal text colour; zero or below disables and dims it; exactly zero also closes an
     * open calibration popup.
     */
    fun expressionPedalSenseChanged() {
        calibrateExpressionPedalButton?.let {
            val expressionPedalSenseValue = getExpressionPedalSenseValue()
            it.isEnabled = expressionPedalSenseValue > 0
            it.setTextColor(ContextCompat.getColor(context!!, if (expressionPedalSenseValue > 0) R.color.TextColor else R.color.DimColor))
            if (expressionPedalSenseValue == 0)
                calibrateExpressionPedalPopup?.popupWindow?.dismiss()
        }
    }

    override fun onPause() {
        // Closes the calibration popup when the fragment pauses, so it does not stay on screen
        // after the tab goes into the background.
        calibrateExpressionPedalPopup?.let { it.popupWindow?.dismiss() }
        super.onPause()
    }

    /**
     * Copies the latest native on/off state into every control in the list by position; for
     * example, the control at position 2 takes getStatusParameterIsOn(2). Setting isChecked here
     * does not fire the click listeners, so no toggle is sent back.
     */
    fun onStatusParametersReceived() {
        //When we get new status parameters from the effect, we need to update the states of any on/off switches
        if (shouldReceiveStatusParameters()) {
            statusParameterControls.forEachIndexed { index, switch ->
                switch.isChecked = getStatusParameterIsOn(index)
            }
        }
    }
}
