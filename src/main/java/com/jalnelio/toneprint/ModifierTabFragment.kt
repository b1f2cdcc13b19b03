/*
 * Builds one tab of modifier editing. It reads a tab name, tab index and modifier IDs from the
 * fragment arguments, lays out a row of modifier cells (potentiometer, mash switch, toggle switch
 * or expression pedal), and loads each modifier's curve values through native functions into
 * ModifierData. The active modifier and its active parameter slot are stored only as
 * isActiveInView flags, which getIndexOfActiveModifier and getIDOfActiveModifier scan, so
 * setActiveModifier must run before those lookups. Clicking a cell goes through onPotClick, which
 * refreshes icons, the three parameter spinners, the checkboxes, the value labels and the
 * connecting lines. Spinner and checkbox changes are written back through the native setters and
 * shown in the shared ModifierView.
 */
package com.jalnelio.toneprint

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import java.util.Locale

class ModifierTabFragment : Fragment() {

    /**
     * Number of cells laid out in the row. On the MAPPING tab it is the number of physical
     * potentiometers; on other tabs it is the number of modifier IDs. The row width is divided by
     * this count.
     */
    var numberOfModifierButtonsInView = 0
    /**
     * Counts onItemSelected callbacks that are swallowed before a selection is treated as a user
     * change. onPotClick resets it to 0, and the listener compares it with spinnerCounter.
     */
    var spinnerInitializedCounter = 0
    /**
     * Size of the modifiers array. On MAPPING only potentiometers for which
     * potentiometerIsAModifier is true are counted, so it can be smaller than the number of cells.
     */
    var numberOfModifiers = 0
    /**
     * IDs come from the arguments and are indexed by modifierIdx, which advances only for
     * selectable cells. On MAPPING there must be one ID for each potentiometer that is a modifier.
     */
    var modifierIDs = java.util.ArrayList<String>()

    /**
     * The five LABEL_1..LABEL_5 text views under the curve, collected again on each pass of the
     * cell loop.
     */
    val labels = java.util.ArrayList<TextView>()

    /**
     * Replaced by the native count for the active modifier. A value of 3 makes the labels skip
     * every other slot.
     */
    var numberOfCurvePoints = 5
    /**
     * Compared with "MAPPING" and "EXPRESSION PEDAL" to pick the layout and the update paths.
     */
    var tab_name = ""

    lateinit var rootView: View
    lateinit var modifierView: ModifierView

    /**
     * Starts at 3, one callback per parameter spinner. After a reset, the first three
     * onItemSelected calls only raise spinnerInitializedCounter and nothing is written to the
     * native side.
     */
    var spinnerCounter: Int = numberOfParametersControlledByModifier
    /**
     * Parameter slot (0..2) whose min/max and curve labels are shown. Checkboxes set it, and
     * onPotClick resets it to 0.
     */
    internal var selectedParameter: Int = 0

    /**
     * Order matters: a native int is mapped by ordinal through ModifierType.values(), so 0 is
     * POTENTIOMETER, 1 MASHSWITCH, 2 EXPRESSIONPEDAL and 3 TOGGLESWITCH. An int outside 0..3
     * throws.
     */
    enum class ModifierType { POTENTIOMETER, MASHSWITCH, EXPRESSIONPEDAL, TOGGLESWITCH }
    /**
     * Index into modifiers, not a cell position. ModifierButton.modifierIndex translates between
     * the two.
     */
    private var activeModifierIndex = 0
    private var modTabIdx = -1

    /**
     * One entry per cell in view order, so a position in this list equals the cell index used in
     * the "MOD_i" tags.
     */
    private var modifierSelectionButtons = java.util.ArrayList<ModifierButton>()
    /**
     * Assigned only inside the arguments block of onCreateView. If the arguments lack TAB_NAME,
     * later reads throw an uninitialized-property error.
     */
    lateinit var modifiers: Array<ModifierData>

    /**
     * Curve state of one modifier for its three parameter slots. An empty ID builds a placeholder
     * that makes no native calls.
     */
    inner class ModifierData(val ID: String, val index: Int, val modifierType: ModifierType) {
        // setActiveModifier and setActiveParameter keep exactly one flag true across all
        // modifiers. That flag marks both the active modifier and its active slot.
        var isActiveInView: Array<Boolean> = Array(numberOfParametersControlledByModifier) {false}
        // One list of curve point values per slot. setParameterInactive writes -1 into every point
        // of a slot.
        var normalizedModifierValues: Array<java.util.ArrayList<Float>> = Array(numberOfParametersControlledByModifier) { java.util.ArrayList() }
        var dotXvalues: Array<java.util.ArrayList<Float>> = Array(numberOfParametersControlledByModifier) { java.util.ArrayList() }
        var dotYvalues: Array<java.util.ArrayList<Float>> = Array(numberOfParametersControlledByModifier) { java.util.ArrayList() }

        private external fun getNumberOfCurvePoints(modifierID: String): Int
        external fun getNormalizedModifierValues(modifierID: String): FloatArray

        init {

            // Placeholders created with "" skip the native lookups. They are later replaced by
            // real entries.
            if (ID.length > 0) {
                val numberOfCurves = getNumberOfCurvePoints(ID)
                val values: FloatArray = getNormalizedModifierValues(ID)

                // values are stored parameter by parameter, curve point by curve point
                var k = 0
                // The flat array is slot-major. With 5 curve points, values[0..4] belong to slot
                // 0, [5..9] to slot 1 and [10..14] to slot 2. The array needs at least 3 ×
                // numberOfCurves entries, or indexing throws.
                for (i in 0 until numberOfParametersControlledByModifier) {
                    for (j in 0 until numberOfCurves) {
                        normalizedModifierValues[i].add(values[k])
                        k++
                    }
                }

                // The first modifier starts with slot 0 active. setActiveModifier in onCreateView
                // resets these flags anyway.
                if (index == 0) {
                    isActiveInView[0] = true
                }
            }
        }
    }

    /**
     * Describes one cell. potentiometerIndex is the cell position. Non-selectable MAPPING cells
     * carry modifierIndex -1 and "non_valid_id".
     */
    data class ModifierButton(val potentiometerIndex: Int, val button: View, val isAModifier: Boolean, val modifierType: ModifierType, val modifierIndex: Int, val modifierId: String)
    data class ModifierTabInfo(val tabName: String, val modifierIDs: ArrayList<String>)

    /**
     * External functions are bound to a native library. They fail with UnsatisfiedLinkError if no
     * matching native implementation is registered.
     */
    external fun getNumberOfPotentiometers(): Int
    private external fun getModifierType(modifierID: String): Int
    private external fun getModifierName(modifierID: String): String
    external fun getPotentiometerName(index: Int): String
    private external fun getNumberOfCurvePoints(modifierID: String): Int
    external fun getModifierMinimumValue(modifierID: String, parIdx: Int): String
    external fun getModifierMaximumValue(modifierID: String, parIdx: Int): String
    external fun getModifierCurvePointValueAndUnitTexts(modifierID: String, parameterIdx: Int): Array<String>
    external fun getVisibleAlgorithmAndParameterNames(): Array<String>
    external fun getIndexOfModifierControlledParameter(modifierID: String, parNumber: Int): Int
    external fun getNormalizedModifierValue(modifierID: String, parId: Int, curvePoint: Int): Float
    internal external fun setModifierCurvePointFromNormalizedValue(modifierID: String, parameterIdx: Int, curvePoint: Int, value: Float)
    internal external fun setModifierCurvePointValueFromLogicalValue(modifierID: String, parameterIdx: Int, labelIdx: Int, text: String)
    external fun setModifierControlledParameter(modifierID: String, parIdx: Int, row: Int)
    external fun getPotentiometerTenBitValue(modifierID: String): Int
    external fun modifierControlledParameterHasChanged()
    private external fun potentiometerIsAModifier(index: Int): Boolean

    external fun supportsMashModifier(): Boolean
    external fun getMashSwitchEnabled(): Boolean

    external fun getExpressionPedalSenseValue(): Int

    /**
     * Keys for the arguments bundle that onCreateView reads.
     */
    companion object {
        private const val MOD_TAB_IDX = "MOD_TAB_IDX"
        private const val TAB_NAME = "TAB_NAME"
        /**
         * Three parameter slots per modifier, matching the three spinners and the three
         * PAR_SELECTOR checkboxes.
         */
        const val numberOfParametersControlledByModifier = 3
        private const val MOD_TAB_MOD_IDS = "MOD_TAB_MOD_IDS"
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The retained instance keeps these fields across configuration changes. This is why
        // modifierSelectionButtons is cleared before the cells are rebuilt.
        setRetainInstance(true)

        // Requires a non-null container; otherwise the !! throws. The layout is inflated without
        // being attached.
        rootView = container?.inflate(R.layout.modifier_tab_fragment, false)!!
        modifierView = rootView.findViewById(R.id.modifierView)

        //-------------------------------------------------------------------
        // Get cell size
        //-------------------------------------------------------------------
        val display = activity!!.windowManager.defaultDisplay
        val dm = DisplayMetrics()
        display.getMetrics(dm)

        // Total pixel width available to the cells. Example: 1080 px at density 3.0 gives 1080 −
        // 72 = 1008, so four cells get 252 px each.
        val cellSize: Float = ((dm.widthPixels) - (24 * dm.density)) // Screen width minus a 24dp margin, in pixels

        modifierSelectionButtons.clear()
        // Everything that creates modifiers and cells runs only when the arguments contain
        // TAB_NAME.
        arguments?.takeIf {
            it.containsKey(TAB_NAME)
        }?.apply {

            modTabIdx = this.getInt(MOD_TAB_IDX)
            modifierView.setTabIndex(modTabIdx)
            modifierView.setTabName(this.getString(TAB_NAME)!!)
            modifierView.setTabReference(this@ModifierTabFragment)

            // Throws if the ID list is missing from the arguments.
            modifierIDs = this.getStringArrayList(MOD_TAB_MOD_IDS)!!
            tab_name = this.getString(TAB_NAME)!!

            numberOfModifierButtonsInView = modifierIDs.size

            // MAPPING shows one cell per physical potentiometer, whether or not it is a modifier.
            if (tab_name == "MAPPING") {
                numberOfModifierButtonsInView = getNumberOfPotentiometers()
            }

            numberOfModifiers = numberOfModifierButtonsInView
            // Example: 4 potentiometers of which 2 are modifiers give 4 cells but a modifiers
            // array of size 2.
            if (tab_name == "MAPPING") {
                numberOfModifiers = 0
                for (i in 0 until numberOfModifierButtonsInView) {
                    if (potentiometerIsAModifier(i))
                        numberOfModifiers++
                }
            }

            var potentiometerText: String
            // These variables carry over between loop passes. A non-selectable cell therefore
            // keeps the type of the last selectable cell, or POTENTIOMETER if there was none, when
            // the label images below are chosen.
            var modifierId: String = "non_valid_id"
            var modifierType: ModifierType = ModifierType.POTENTIOMETER
            var attachToOnClickListener: Boolean
            // Starts at -1 and is incremented before use, so the first selectable cell gets index
            // 0.
            var modifierIdx: Int = -1

            // Filled with placeholders so the array exists before the real entries are assigned in
            // the loop.
            modifiers = Array(numberOfModifiers) { ModifierData("", -1, ModifierType.POTENTIOMETER) }
            val modifierLayout = rootView.findViewById<LinearLayout>(R.id.modifierLayout)

            //-------------------------------------------------------------------
            // Center potentiometer if there is only one
            //-------------------------------------------------------------------
            if (numberOfModifierButtonsInView == 1) {
                // A single cell is centered instead of left-aligned.
                modifierLayout.gravity = Gravity.CENTER_HORIZONTAL
            }

            // Fill potentiometer labels with text
            for (i in 0 until numberOfModifierButtonsInView) {

                // On MAPPING only potentiometers that act as modifiers get a click handler. The
                // others are drawn dimmed.
                if (tab_name == "MAPPING") {
                    attachToOnClickListener = potentiometerIsAModifier(i) //tab is MAPPING
                } else {
                    attachToOnClickListener = true // tab is not mapping, all buttons in the view can be selected
                }

                if (attachToOnClickListener) {
                    // Example: on MAPPING, with modifiers on potentiometers 1 and 3, cell 1 gets
                    // modifierIdx 0 and modifierIDs[0], and cell 3 gets 1 and modifierIDs[1].
                    modifierIdx++
                    modifierId = modifierIDs[modifierIdx]
                    // MAPPING cells are titled with the potentiometer name; other tabs use the
                    // modifier name.
                    potentiometerText = if (tab_name == "MAPPING") {
                        getPotentiometerName(i).uppercase(Locale.getDefault())
                    }
                    else {
                        getModifierName(modifierId).uppercase(Locale.getDefault())
                    }

                    modifierType = ModifierType.values()[getModifierType(modifierId)]

                    if ((modifierType == ModifierType.POTENTIOMETER) ||
                        (modifierType == ModifierType.MASHSWITCH) ||
                        (modifierType == ModifierType.TOGGLESWITCH) ||
                        (modifierType == ModifierType.EXPRESSIONPEDAL)) {

                        // Replaces the placeholder. The ModifierData init block loads the curve
                        // values for this ID from the native side.
                        modifiers[modifierIdx] = ModifierData(modifierId, modifierIdx, modifierType)
                    }
                }
                else {
                    potentiometerText = getPotentiometerName(i).uppercase(Locale.getDefault())
                }


                // Inflated unattached; it is added to the row after it is configured.
                val potLayout = modifierLayout.inflate(R.layout.potentiometer_layout, false)

                if (attachToOnClickListener) {
                    // The tag uses the cell position i, not modifierIdx. onPotClick,
                    // drawModifierLines and expressionPedalSenseChanged find cells by this tag.
                    // Non-selectable cells get no tag.
                    potLayout.tag = "MOD_$i"
                }

                // Each cell gets an equal share of cellSize and the full row height.
                potLayout.layoutParams = LinearLayout.LayoutParams((cellSize / numberOfModifierButtonsInView).toInt(), LinearLayout.LayoutParams.MATCH_PARENT)
                val modifierText: TextView = potLayout.findViewById(R.id.tvModifier)
                modifierText.text = potentiometerText

                val ivModifier: ImageView = potLayout.findViewById(R.id.ivModifier)

                val modifierButton: ModifierButton
                if (attachToOnClickListener) {
                    modifierButton = ModifierButton(i, potLayout, attachToOnClickListener, modifierType, modifierIdx, modifierId)
                }
                else {
                    modifierButton = ModifierButton(i, potLayout, attachToOnClickListener, modifierType, -1, "non_valid_id")
                }

                modifierSelectionButtons.add(modifierButton)

                // Runs on every pass. It clears all flags and marks slot 0 of
                // modifiers[activeModifierIndex], so the state after the loop does not depend on
                // the flags set in ModifierData's init.
                setActiveModifier(activeModifierIndex)

                if (!attachToOnClickListener) {
                    ivModifier.setImageResource(R.drawable.modifier_disabled)
                    modifierText.setTextColor(ContextCompat.getColor(context!!, R.color.DimColor))
                }
                else {
                    // Only the cell whose modifierIdx matches activeModifierIndex gets the active
                    // icon variant.
                    if (modifierIdx == activeModifierIndex) {
                        when (modifierType) {
                            ModifierType.POTENTIOMETER -> ivModifier.setImageResource(R.drawable.modifier_active)
                            ModifierType.MASHSWITCH -> ivModifier.setImageResource(R.drawable.mash_switch)
                            ModifierType.TOGGLESWITCH -> ivModifier.setImageResource(R.drawable.toggleswitch_active)
                            ModifierType.EXPRESSIONPEDAL-> ivModifier.setImageResource(R.drawable.expression_pedal_active)
                        }
                    }
                    else {
                        when (modifierType) {
                            ModifierType.POTENTIOMETER -> ivModifier.setImageResource(R.drawable.modifier_editable)
                            ModifierType.MASHSWITCH -> ivModifier.setImageResource(R.drawable.mash_switch_disabled)
                            ModifierType.TOGGLESWITCH -> ivModifier.setImageResource(R.drawable.toggleswitch_inactive)
                            ModifierType.EXPRESSIONPEDAL -> ivModifier.setImageResource(R.drawable.expression_pedal_inactive)
                        }
                    }
                    // The click passes the cell index. onPotClick uses it both as a position in
                    // modifierSelectionButtons and in the "MOD_i" tag.
                    ivModifier.setOnClickListener { onPotClick(ivModifier, modifierLayout, i) }
                }

                // Create list of labels
                labels.clear()
                for (j in 1..5) {
                    val label = rootView.findViewWithTag<TextView>("LABEL_$j")
                    label.visibility = TextView.VISIBLE
                    labels.add(label)
                }

                val imageLabels = arrayOf(rootView.findViewById<ImageView>(R.id.ivLabel1),
                                          rootView.findViewById<ImageView>(R.id.ivLabel2),
                                          rootView.findViewById<ImageView>(R.id.ivLabel3),
                                          rootView.findViewById<ImageView>(R.id.ivLabel4),
                                          rootView.findViewById<ImageView>(R.id.ivLabel5))

                // The five images are rewritten on every pass, so after the loop they match the
                // type used on the last cell processed.
                when (modifierType) {
                    ModifierType.MASHSWITCH -> {
                        imageLabels[0].setImageResource(R.drawable.mash_switch_1)
                        imageLabels[1].setImageResource(R.drawable.mash_switch_2)
                        imageLabels[2].setImageResource(R.drawable.mash_switch_3)
                        imageLabels[3].setImageResource(R.drawable.mash_switch_4)
                        imageLabels[4].setImageResource(R.drawable.mash_switch_5)
                    }
                    ModifierType.TOGGLESWITCH -> {
                        imageLabels[0].setImageResource(R.drawable.toggle_down)

                        // Resource 0 leaves the image empty. Toggle labels show only the down,
                        // middle and up positions, on slots 1, 3 and 5.
                        imageLabels[1].setImageResource(0)

                        imageLabels[2].setImageResource(R.drawable.toggle_mid)

                        imageLabels[3].setImageResource(0)

                        imageLabels[4].setImageResource(R.drawable.toggle_up)
                    }
                    ModifierType.POTENTIOMETER -> {
                        imageLabels[0].setImageResource(R.drawable.editor_knob_dim_1)
                        imageLabels[1].setImageResource(R.drawable.editor_knob_dim_2)
                        imageLabels[2].setImageResource(R.drawable.editor_knob_dim_3)
                        imageLabels[3].setImageResource(R.drawable.editor_knob_dim_4)
                        imageLabels[4].setImageResource(R.drawable.editor_knob_dim_5)
                    }
                    ModifierType.EXPRESSIONPEDAL -> {
                        imageLabels[0].setImageResource(R.drawable.exp_pedal_range_1)
                        imageLabels[1].setImageResource(R.drawable.exp_pedal_range_2)
                        imageLabels[2].setImageResource(R.drawable.exp_pedal_range_3)
                        imageLabels[3].setImageResource(R.drawable.exp_pedal_range_4)
                        imageLabels[4].setImageResource(R.drawable.exp_pedal_range_5)
                    }
                }

                // For an expression pedal, the icon reflects whether the sense value is above 0.
                // This replaces the active/inactive icon chosen above.
                if (modifierType == ModifierType.EXPRESSIONPEDAL) {
                    val expressionPedalSenseValue = getExpressionPedalSenseValue()
                    potLayout.findViewById<ImageView>(R.id.ivModifier)?.setImageResource(
                        if (expressionPedalSenseValue > 0)
                            R.drawable.expression_pedal_active
                        else
                            R.drawable.expression_pedal_inactive
                    )
                }

                modifierLayout.addView(potLayout)
            }

            // Add functionality to parameter list dropdown menus
            val spinners = ArrayList<Spinner>()
            // List order maps the spinners to parameter slots 0, 1 and 2.
            spinners.add(rootView.findViewById(R.id.parameterList1))
            spinners.add(rootView.findViewById(R.id.parameterList2))
            spinners.add(rootView.findViewById(R.id.parameterList3))

            // Requires at least one modifier, because modifiers[activeModifierIndex] is read
            // directly.
            updateParameterSelectedSpinners(modifiers[activeModifierIndex].ID, spinners)

            // Update labels
            numberOfCurvePoints = getNumberOfCurvePoints(modifiers[activeModifierIndex].ID)
            updateMinMaxLabels()
            updateLabelsBelowMappingWindow()
        }

        // PAR_SELECTOR_1 is default active checkbox
        // PAR_SELECTOR_2 is default inactive checkbox
        // PAR_SELECTOR_3 is default inactive checkbox
        for (i in 1..3) {
            val cb = rootView.findViewWithTag<CheckBox>("PAR_SELECTOR_$i")

            // Slot 1 starts checked, matching slot 0 being active after setActiveModifier.
            if (cb.tag == "PAR_SELECTOR_1") {
                cb.isChecked = true
            }

            // The three checkboxes act like radio buttons. Clicking one unchecks the other two.
            cb.setOnClickListener {
                when (i) {
                    1 -> { // Uncheck all other checkboxes (1,2,3) as we just checked this one
                        rootView.findViewWithTag<CheckBox>("PAR_SELECTOR_2").isChecked = false
                        rootView.findViewWithTag<CheckBox>("PAR_SELECTOR_3").isChecked = false
                    }
                    2 -> { // Uncheck all other checkboxes (1,2,3) as we just checked this one
                        rootView.findViewWithTag<CheckBox>("PAR_SELECTOR_1").isChecked = false
                        rootView.findViewWithTag<CheckBox>("PAR_SELECTOR_3").isChecked = false
                    }
                    3 -> { // Uncheck all other checkboxes (1,2,3) as we just checked this one
                        rootView.findViewWithTag<CheckBox>("PAR_SELECTOR_1").isChecked = false
                        rootView.findViewWithTag<CheckBox>("PAR_SELECTOR_2").isChecked = false
                    }
                }
                // Re-checks the clicked box, so clicking an already checked box cannot leave all
                // three unchecked.
                cb.isChecked = true
                selectedParameter = (i - 1)
                // Moves the active flag to slot i − 1 within the current modifier.
                // selectedParameter is updated first because updateMinMaxLabels reads it.
                this@ModifierTabFragment.setActiveParameter(i - 1)

                updateMinMaxLabels()
                modifierView.updateLabels()
                modifierView.invalidate()
            }
        }

        // Add click listeners to labels to be able to edit them
        numberOfCurvePoints = getNumberOfCurvePoints(getIDOfActiveModifier())
        for (i in 0 until 5) {
            val labelName = "LABEL_" + (i + 1).toString()
            val label = rootView.findViewWithTag<TextView>(labelName)
            // The index passed is the label position 0..4, not a curve point index.
            label.setOnClickListener(ValueClickListener(this, i))
        }

        // tag is "MOD_{potentiometerIndex}"
        val potentiometerIndex = modifierSelectionButtons.indexOfFirst { it.modifierIndex == activeModifierIndex }
        val potLayout: ConstraintLayout? = rootView.findViewWithTag("MOD_$potentiometerIndex")
        if (potLayout != null) {
            val ivPot: ImageView? = potLayout.findViewById(R.id.ivModifier)
            // Replays a click on the active cell so the icons, spinners and lines get the same
            // state a user click would produce.
            onPotClick(ivPot, potLayout.parent as LinearLayout, potentiometerIndex)
        }

        // update modifier view with the current potentiometer value
        potentiometerValuesChanged()

        return rootView
    }

    /**
     * Does nothing when there is at most one modifier. Such tabs keep the state set up in
     * onCreateView.
     */
    internal fun onPotClick(ivPot: ImageView?, potentiometerLayout: LinearLayout?, potentiometerIndex: Int) {

        if (modifiers.size > 1) {

            // Set all modifiers icons to inactive state
            for (i in 0 until modifierSelectionButtons.size) {
                // Every selectable cell except the clicked one gets its inactive icon. Mash
                // switches and expression pedals fall into the else case and get
                // modifier_disabled.
                if (i != potentiometerIndex) {
                    if (modifierSelectionButtons[i].isAModifier) {
                        val inactivePot = potentiometerLayout?.findViewWithTag<View>("MOD_$i")
                        if (inactivePot != null) {
                            val inactivePotImage: ImageView? = inactivePot.findViewById(R.id.ivModifier)

                            if (inactivePotImage != null) {
                                when (modifierSelectionButtons[i].modifierType) {
                                    ModifierType.POTENTIOMETER -> inactivePotImage.setImageResource(R.drawable.modifier_editable)
                                    ModifierType.TOGGLESWITCH -> inactivePotImage.setImageResource(R.drawable.toggleswitch_inactive)
                                    else -> inactivePotImage.setImageResource(R.drawable.modifier_disabled)
                                }
                            }
                        }
                    }
                }
            }

            // Set active modifier to selected index
            activeModifierIndex = modifierSelectionButtons[potentiometerIndex].modifierIndex

            // The clicked cell's modifierIndex has just become activeModifierIndex. This call
            // clears every flag and marks slot 0, which matches selectedParameter being reset to 0
            // and checkbox 1 being checked below.
            setActiveModifier(activeModifierIndex)

            // Update number of curve points for new active modifier
            numberOfCurvePoints = getNumberOfCurvePoints(getIDOfActiveModifier())
            // Keeps the view's point count equal to the new modifier's, because the labels and the
            // drawing depend on it.
            modifierView.numberOfCurvePoints = numberOfCurvePoints

            // Set potentiometer active icon
            if (ivPot != null) {

                when (modifierSelectionButtons[potentiometerIndex].modifierType) {
                    ModifierType.POTENTIOMETER -> ivPot.setImageResource(R.drawable.modifier_active)
                    ModifierType.TOGGLESWITCH -> ivPot.setImageResource(R.drawable.toggleswitch_active)
                    ModifierType.MASHSWITCH -> ivPot.setImageResource(R.drawable.mash_switch)
                    ModifierType.EXPRESSIONPEDAL -> ivPot.setImageResource(R.drawable.expression_pedal_active)
                }
            }

            selectedParameter = 0

            val spinners = ArrayList<Spinner>()
            spinners.add(rootView.findViewById(R.id.parameterList1))
            spinners.add(rootView.findViewById(R.id.parameterList2))
            spinners.add(rootView.findViewById(R.id.parameterList3))

            // Reset so the callbacks caused by repopulating the spinners are swallowed and are not
            // written back as user choices.
            spinnerInitializedCounter = 0

            updateParameterSelectedSpinners(getIDOfActiveModifier(), spinners)

            updateMinMaxLabels()
            updateLabelsBelowMappingWindow()

            // Reset checkboxes
            rootView.findViewWithTag<CheckBox>("PAR_SELECTOR_1").isChecked = true
            rootView.findViewWithTag<CheckBox>("PAR_SELECTOR_2").isChecked = false
            rootView.findViewWithTag<CheckBox>("PAR_SELECTOR_3").isChecked = false

            // Redraws the curve for the newly active modifier and slot.
            modifierView.invalidate()

            // Update tab label images
            val imageLabels = arrayOf(rootView.findViewById<ImageView>(R.id.ivLabel1),
                    rootView.findViewById<ImageView>(R.id.ivLabel2),
                    rootView.findViewById<ImageView>(R.id.ivLabel3),
                    rootView.findViewById<ImageView>(R.id.ivLabel4),
                    rootView.findViewById<ImageView>(R.id.ivLabel5))

            // Mash switches and expression pedals keep the label images that were already set.
            when (modifierSelectionButtons[potentiometerIndex].modifierType) {
                ModifierType.POTENTIOMETER -> {
                    imageLabels[0].setImageResource(R.drawable.editor_knob_dim_1)
                    imageLabels[1].setImageResource(R.drawable.editor_knob_dim_2)
                    imageLabels[2].setImageResource(R.drawable.editor_knob_dim_3)
                    imageLabels[3].setImageResource(R.drawable.editor_knob_dim_4)
                    imageLabels[4].setImageResource(R.drawable.editor_knob_dim_5)
                }
                ModifierType.TOGGLESWITCH -> {
                    imageLabels[0].setImageResource(R.drawable.toggle_down)

                    imageLabels[1].setImageResource(0)

                    imageLabels[2].setImageResource(R.drawable.toggle_mid)

                    imageLabels[3].setImageResource(0)

                    imageLabels[4].setImageResource(R.drawable.toggle_up)
                }
                else -> { }
            }

            // Moves the connector lines to the newly active cell.
            drawModifierLines()
        }
    }

    override fun onResume() {
        // Redraw modifier lines when view resumes
        rootView.viewTreeObserver.addOnGlobalLayoutListener(ModLayoutListener(this))
        drawModifierLines()
        super.onResume()
    }

    /**
     * Requires an active modifier; otherwise modIdx is -1 and indexing throws. Example: parIdx 1
     * gives flags [false, true, false].
     */
    private fun setActiveParameter(parIdx: Int) {
        val modIdx = getIndexOfActiveModifier()
        for (i in 0 until numberOfParametersControlledByModifier) {
            modifiers[modIdx].isActiveInView[i] = i == parIdx
        }
    }

    /**
     * Marks every curve point of the slot as -1, both locally and on the native side. Used when
     * "No selection" is chosen.
     */
    fun setParameterInactive(modIdx: Int, parIdx: Int) {
        for (k in 0 until modifiers[modIdx].normalizedModifierValues[parIdx].size) {
            modifiers[modIdx].normalizedModifierValues[parIdx][k] = -1.0f
            setModifierCurvePointFromNormalizedValue(
                    modifiers[modIdx].ID, parIdx, k, -1.0f)
        }
    }

    /**
     * Resets the slot to a straight ramp from 0 to 1. Example: with 5 points the step is 0.25,
     * giving 0, 0.25, 0.5, 0.75 and 1.0. With 2 or fewer points nothing is changed.
     */
    fun setDefaultModifier(modIdx: Int, parIdx: Int) {
        val numberOfCurvePointsOfActParam = modifiers[modIdx].normalizedModifierValues[parIdx].size
        val stepValue = 1.0f / (numberOfCurvePointsOfActParam-1)
        if (numberOfCurvePointsOfActParam > 2) {
            for (k in 0 until numberOfCurvePointsOfActParam) {
                modifiers[modIdx].normalizedModifierValues[parIdx][k] = stepValue * k
                setModifierCurvePointFromNormalizedValue(
                        modifiers[modIdx].ID, parIdx, k,
                        stepValue * k)
            }
        }
    }

    /**
     * Returns the first modifier that has any flag set, or -1 when none is set.
     */
    fun getIndexOfActiveModifier(): Int {
        if (modifiers.isNotEmpty()) {
            for (i in modifiers.indices) {
                for (j in 0 until numberOfParametersControlledByModifier) {
                    if (modifiers[i].isActiveInView[j]) {
                        return i // return the index of the active modifier
                    }
                }
            }
        }
        return -1
    }

    /**
     * Same scan as getIndexOfActiveModifier, but returns the ID.
     */
    fun getIDOfActiveModifier(): String {
        if (modifiers.isNotEmpty()) {
            for (i in modifiers.indices) {
                for (j in 0 until numberOfParametersControlledByModifier) {
                    if (modifiers[i].isActiveInView[j]) {
                        return modifiers[i].ID // return the ID of the active modifier
                    }
                }
            }
        }

        // Kotlin's assert throws only when JVM assertions are enabled. Otherwise the fallback ID
        // is returned and passed on to the native calls.
        assert(false)
        return "non_valid_id"
    }

    /**
     * An index at or beyond the array size is ignored. A negative index throws at the final
     * assignment.
     */
    private fun setActiveModifier(modIdx: Int) {
        if (modIdx < modifiers.size) {
            if (modifiers.isNotEmpty()) {
                for (i in modifiers.indices) {
                    for (j in 0 until numberOfParametersControlledByModifier) {
                        modifiers[i].isActiveInView[j] = false
                    }
                }
            }
            modifiers[modIdx].isActiveInView[0] = true // reset to first parameter slot
        }
    }

    /**
     * Returns the same array instance, not a copy.
     */
    val modifierArray: Array<ModifierData> get() {
        return modifiers
    }

    /**
     * Item 0 is "No selection", and item n is parameter name n − 1. One adapter is shared by all
     * three spinners.
     */
    private fun updateParameterSelectedSpinners(modifierId: String, spinnersArrayList: ArrayList<Spinner>) {

        val modifiableParameterNames : Array<String> = getVisibleAlgorithmAndParameterNames()

        val spinnerArray = Array(modifiableParameterNames.size + 1) { "" }
        spinnerArray[0] = "No selection"
        for (i in 1..modifiableParameterNames.size) {
            spinnerArray[i] = modifiableParameterNames[i-1]
        }

        // Populate parameter spinners
        val dataAdapter = ArrayAdapter<String>(this.context!!, android.R.layout.simple_spinner_item, spinnerArray)

        for (spinner in spinnersArrayList) {
            spinner.adapter = dataAdapter
            // The spinner's position in the list is its slot. The native index is used directly as
            // the spinner position, so it must be within 0..number of names.
            setSpinnerItem(spinner, getIndexOfModifierControlledParameter(modifierId, spinnersArrayList.indexOf(spinner)), spinnersArrayList.indexOf(spinner))
        }
    }

    /**
     * The listener is detached while the selection is set programmatically and reattached
     * afterwards. Callbacks that arrive later are handled by the counter in the listener.
     */
    private fun setSpinnerItem(spinner: Spinner, item: Int, parIdx: Int) {
        spinner.onItemSelectedListener = null
        spinner.setSelection(item)
        spinner.onItemSelectedListener = getSpinnerListener(parIdx)
    }

    private fun getSpinnerListener(parameterIndex: Int): AdapterView.OnItemSelectedListener {

        return object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                // Example: after a reset with spinnerCounter 3, the first three callbacks raise
                // the counter to 3, and the fourth is treated as a user selection.
                if (spinnerInitializedCounter < spinnerCounter) {
                    spinnerInitializedCounter++
                }
                else {
                    // this is the modifierId of the active modifier you are currently changing parameter control id on
                    val modId = getIDOfActiveModifier()

                    // The spinner position is sent as the controlled parameter row. Row 0 is "No
                    // selection".
                    setModifierControlledParameter(modId, parameterIndex, position)
                    modifierControlledParameterHasChanged()

                    (context as MainActivity).modifierControlledParameterHasChanged()

                    // "No selection" blanks the slot's curve. Any other choice resets it to the
                    // default ramp.
                    if (position == 0) { // set active modifier parameter to inactive as user selected "No selection"
                        this@ModifierTabFragment.setParameterInactive(this@ModifierTabFragment.getIndexOfActiveModifier(), parameterIndex)
                    }
                    else {
                        setDefaultModifier(this@ModifierTabFragment.getIndexOfActiveModifier(), parameterIndex)
                    }

                    updateMinMaxLabels()
                    modifierView.updateLabels()
                    modifierView.invalidate()

                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }

    /**
     * Shows the native min and max for the active modifier's selected slot.
     */
    fun updateMinMaxLabels() {
        var tv: TextView = rootView.findViewById(R.id.tvMinimum)
        tv.text = getModifierMinimumValue(getIDOfActiveModifier(), selectedParameter)


        tv = rootView.findViewById(R.id.tvMaximum)
        tv.text = getModifierMaximumValue(getIDOfActiveModifier(), selectedParameter)
    }

    fun updateLabelsBelowMappingWindow() {

        val curveLabels = getModifierCurvePointValueAndUnitTexts(getIDOfActiveModifier(), selectedParameter)

        modifierView.numberOfCurvePoints = numberOfCurvePoints

        var labelId : String
        var label : TextView
        // Example: with 3 curve points the increment is 2, so points 0, 1 and 2 go to LABEL_1,
        // LABEL_3 and LABEL_5, and LABEL_2 and LABEL_4 are hidden below. With 5 points they fill
        // LABEL_1..LABEL_5. curveLabels needs at least numberOfCurvePoints entries.
        val increment = if (numberOfCurvePoints == 3) 2 else 1

        for (i in 0 until numberOfCurvePoints) {
            labelId = ("LABEL_" + ((i * increment) + 1).toString())
            if (rootView.findViewWithTag<TextView>(labelId) != null) {
                label = rootView.findViewWithTag(labelId)
                label.text = curveLabels[i]
            }
        }

        if (numberOfCurvePoints == 3) {
            rootView.findViewWithTag<TextView>("LABEL_1").visibility = TextView.VISIBLE
            rootView.findViewWithTag<TextView>("LABEL_2").visibility = TextView.INVISIBLE
            rootView.findViewWithTag<TextView>("LABEL_3").visibility = TextView.VISIBLE
            rootView.findViewWithTag<TextView>("LABEL_4").visibility = TextView.INVISIBLE
            rootView.findViewWithTag<TextView>("LABEL_5").visibility = TextView.VISIBLE
        }
        else {
            rootView.findViewWithTag<TextView>("LABEL_1").visibility = TextView.VISIBLE
            rootView.findViewWithTag<TextView>("LABEL_2").visibility = TextView.VISIBLE
            rootView.findViewWithTag<TextView>("LABEL_3").visibility = TextView.VISIBLE
            rootView.findViewWithTag<TextView>("LABEL_4").visibility = TextView.VISIBLE
            rootView.findViewWithTag<TextView>("LABEL_5").visibility = TextView.VISIBLE
        }
    }

    /**
     * Draws nothing when there is no ModifierLinesView in the layout.
     */
    fun drawModifierLines() {
        val mlv: ModifierLinesView? = rootView.findViewById(R.id.modifierLines)

        if (mlv != null) {
            val sp1: Spinner = rootView.findViewById(R.id.parameterList1)
            val sp2: Spinner = rootView.findViewById(R.id.parameterList2)
            val sp3: Spinner = rootView.findViewById(R.id.parameterList3)

            var potentiometerIndex = 0
            // Finds the cell of the active modifier. It falls back to cell 0 if no cell matches.
            for (i in modifierSelectionButtons) {
                if (i.modifierIndex == activeModifierIndex) {
                    potentiometerIndex = i.potentiometerIndex
                }
            }

            // draw lines from the active modifier's potentiometer to the parameter lists
            val modLayout: View? = rootView.findViewWithTag("MOD_$potentiometerIndex")

            if (modLayout != null) {
                // The start point is the cell's bottom and horizontal center, relative to the row
                // that holds the cells.
                mlv.activeModBottom = modLayout.bottom.toFloat()
                mlv.activeModX = (modLayout.left + (modLayout.width / 2)).toFloat()

                mlv.paramStart = (sp1.left + (sp1.parent as View).left).toFloat()
                // Each Y adds the spinner's offset to its parent's and grandparent's offsets, then
                // half its height. Example: top 10, parent 40, grandparent 300 and height 48 give
                // 374.
                mlv.param1Ymid = (sp1.top + (sp1.parent as View).top + (sp1.parent.parent as View).top).toFloat() + (sp1.height / 2).toFloat()
                mlv.param2Ymid = (sp2.top + (sp2.parent as View).top + (sp2.parent.parent as View).top).toFloat() + (sp2.height / 2).toFloat()
                mlv.param3Ymid = (sp3.top + (sp3.parent as View).top + (sp3.parent.parent as View).top).toFloat() + (sp3.height / 2).toFloat()
                mlv.paramViewTop = (sp1.parent.parent as View).top.toFloat()
                mlv.invalidate()
            }
        }
    }

    fun potentiometerValuesChanged() {
        // Reduce the ten bit value to seven bits and normalize it
        val x = ((getPotentiometerTenBitValue(getIDOfActiveModifier()) shr 3) / 127.0f)
        modifierView.setInputValue(x)
    }

    fun expressionPedalSenseChanged() {
        // Acts only on the expression pedal tab, and only when its first modifier is a pedal, in
        // cell MOD_0.
        if (tab_name == "EXPRESSION PEDAL") {
            if (modifiers[0].modifierType == ModifierType.EXPRESSIONPEDAL) {
                // The view is null after onDestroyView, and requireView would throw then.
                if (view != null) {
                    val modifierLayout: LinearLayout = requireView().findViewById(R.id.modifierLayout)
                    val potLayout: View? = modifierLayout.findViewWithTag<View>("MOD_0")

                    if (potLayout != null) {
                        val expressionPedalSenseValue = getExpressionPedalSenseValue()
                        potLayout.findViewById<ImageView>(R.id.ivModifier)?.setImageResource(
                            if (expressionPedalSenseValue > 0)
                                R.drawable.expression_pedal_active
                            else
                                R.drawable.expression_pedal_inactive
                        )
                    }
                }
            }
        }
    }

    fun onStatusParametersReceived() {

        if (supportsMashModifier()) {
            // The mash switch icon is refreshed only when the tab has exactly one modifier and one
            // cell.
            if ((modifiers.size == 1) && (modifierSelectionButtons.size == 1)) { // only one modifiable parameter

                if (modifiers[0].modifierType == ModifierType.MASHSWITCH) {

                    modifierSelectionButtons[0].button.findViewById<ImageView>(R.id.ivModifier).setImageResource(
                        if (getMashSwitchEnabled())
                            R.drawable.mash_switch
                        else
                            R.drawable.mash_switch_disabled
                    )
                }
            }
        }
    }
}
