/*
 * Shows two GainResponseView panels from one layout: a gain curve (type 0) and a dynamic response
 * (type 1), each set up with its own axis ranges. Every new-curve notification is forwarded to
 * both panels. onGainCurveReceived uses lateinit views, so it can only run after onCreateView has
 * assigned them.
 */
package com.jalnelio.toneprint

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

class GainResponseTabFragment : Fragment() {
    lateinit var rootView: View
    private lateinit var gainResponseView: GainResponseView
    private lateinit var dynamicResponseView: GainResponseView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        retainInstance = true
        rootView = container!!.inflate(R.layout.gain_response_tab_fragment, false)

        gainResponseView = rootView.findViewById(R.id.gainResponseView)
        dynamicResponseView = rootView.findViewById(R.id.dynamicResponseView)

        // Arguments are type, then x min, max and step, then y min, max and step. The gain panel
        // spans x from -120 to 0 and y from -60 to 50; the dynamic panel spans x from -100 to 0
        // and y from -100 to 10, all in steps of 10.
        gainResponseView.initialise(0, -120, 0, 10, -60, 50, 10)
        dynamicResponseView.initialise(1, -100, 0, 10, -100, 10, 10)

        onGainCurveReceived() // Draw any gain curves already received
        return rootView
    }

    fun onGainCurveReceived() {
        gainResponseView.updateGainCurves()
        dynamicResponseView.updateGainCurves()
    }
}
