/*
 * Shows the expression pedal tab: it inflates its layout, reads pedal data through native calls,
 * and feeds it to the ExpressionPedalView. It does this by writing the shared
 * expressionPedalAdcValue and maps values, then invalidating the view so it redraws. Both receive
 * methods touch lateinit views, so calling them before onCreateView throws
 * UninitializedPropertyAccessException.
 */
package com.jalnelio.toneprint

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

class ExpressionPedalTabFragment : Fragment() {
    lateinit var rootView: View
    private lateinit var expressionPedalView: ExpressionPedalView
    private lateinit var effectIndicatorsView: EffectIndicatorsView
    private lateinit var activeFootswitchLabel: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        retainInstance = true

        if (container == null) {
            throw NullPointerException()
        }

        rootView = container.inflate(R.layout.expression_pedal_tab_fragment, false)
        expressionPedalView = rootView.findViewById(R.id.expressionPedalView)
        effectIndicatorsView = rootView.findViewById(R.id.effectIndicatorsView)
        activeFootswitchLabel = rootView.findViewById(R.id.activeFootswitchLabel)
        // Loads the current curves right away, so a newly created page shows them without waiting
        // for an update.
        onExpressionPedalMappingCurvesReceived()

        return rootView
    }

    fun onExpressionPedalADCValueReceived() {
        expressionPedalAdcValue = getExpressionPedalAdcValue()
        expressionPedalView.invalidate()
    }

    fun onExpressionPedalMappingCurvesReceived() {
        val dataSize = getExpressionPedalMappingCurveDataSize()
        // Curve data is accepted only when dataSize / 2 is 16, so with integer division a size of
        // 32 or 33 passes.
        val n = dataSize / 2
        val activeFootswitch = getExpressionPedalActiveFootswitch()
        if(n == 16 && (activeFootswitch != -1)) { // Only handle 16-value curve data with an active footswitch
            // Footswitch 0 and 1 map to A and B; any other value except -1 shows C.
            val labelStr = when(activeFootswitch) {
                0 -> "FOOTSWITCH A"
                1 -> "FOOTSWITCH B"
                else -> "FOOTSWITCH C"
            }
            activeFootswitchLabel.text = labelStr
            val mappingCurves = getExpressionPedalMappingCurves(activeFootswitch, n)
            maps.clear()
            // The 16 values are split into four Map entries of four consecutive values each. The
            // native array must hold at least 16 values, or indexing throws.
            maps.add(Map(mappingCurves[0], mappingCurves[1], mappingCurves[2], mappingCurves[3]))
            maps.add(Map(mappingCurves[4], mappingCurves[5], mappingCurves[6], mappingCurves[7]))
            maps.add(Map(mappingCurves[8], mappingCurves[9], mappingCurves[10], mappingCurves[11]))
            maps.add(Map(mappingCurves[12], mappingCurves[13], mappingCurves[14], mappingCurves[15]))
            expressionPedalView.invalidate()
        }
    }

    private external fun getExpressionPedalAdcValue(): Int
    private external fun getExpressionPedalMappingCurveDataSize(): Int
    external fun getExpressionPedalMappingCurves(activeFsw: Int, dataSize: Int): IntArray
    external fun getExpressionPedalActiveFootswitch(): Int
}
