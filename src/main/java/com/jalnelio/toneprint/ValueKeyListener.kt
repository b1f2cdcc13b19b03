package com.jalnelio.toneprint

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.widget.EditText

internal class ValueKeyListener(
    private val owner: ValueClickListener,
    private val inputValue: EditText,
    private val alertDialog: AlertDialog
) : View.OnKeyListener {
    override fun onKey(
        v: View?,
        keyCode: Int,
        event: KeyEvent?
    ): Boolean {
        // Other keys return false so the EditText still handles normal typing. Enter acts on its
        // key-down only, so one press stores the value once.
        if (keyCode != KeyEvent.KEYCODE_ENTER || event?.action != KeyEvent.ACTION_DOWN) {
            return false
        }
        val valueEntered = inputValue.text.toString()
        val modifierTabID = owner.fragment.getIDOfActiveModifier()
        var pointIndex = owner.labelIndex

        // With three curve points, the column index is halved, e.g. labelIndex = 4 maps to point 2.
        if (owner.fragment.numberOfCurvePoints == 3) {
            pointIndex /= 2
        }
        owner.fragment.setModifierCurvePointValueFromLogicalValue(
            modifierTabID,
            owner.fragment.selectedParameter,
            pointIndex,
            valueEntered
        )
        // After the logical value is stored, it is read back in normalized form. A negative result
        // is clamped to 0 and written to both the curve and the cached normalizedModifierValues so
        // the two stay in step.
        var normalizedValue = owner.fragment.getNormalizedModifierValue(
            modifierTabID,
            owner.fragment.selectedParameter,
            pointIndex
        )
        if (normalizedValue < 0) {
            normalizedValue = 0f
        }
        owner.fragment.setModifierCurvePointFromNormalizedValue(modifierTabID, owner.fragment.selectedParameter, pointIndex, normalizedValue)
        owner.fragment.modifiers[owner.fragment.getIndexOfActiveModifier()].normalizedModifierValues[owner.fragment.selectedParameter][pointIndex] = normalizedValue
        owner.fragment.modifierView.invalidate()
        owner.fragment.modifierView.updateLabels()
        alertDialog.dismiss()
        toggleSoftKeyboard(owner.fragment.context!!, false)
        return true
    }
}
