/*
 * Hosts a WaveformView on a tab with two checkboxes that show or hide the first and second
 * waveforms, redrawing after each change. updateWaveform reloads the view's data and redraws it.
 */
package com.jalnelio.toneprint

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.fragment.app.Fragment

class WaveformTabFragment : Fragment() {
    lateinit var rootView: View
    private lateinit var waveformView: WaveformView

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Keeps this fragment instance across configuration changes.
        retainInstance = true
        // container must be non-null here, or the !! throws.
        rootView = container!!.inflate(R.layout.waveform_tab_fragment, false)
        waveformView = rootView.findViewById(R.id.waveform)
        waveformView.bgColor = R.color.DarkBackgroundColor
        rootView.findViewById<CheckBox>(R.id.waveformSelect1).setOnCheckedChangeListener { button, b ->
            waveformView.shouldDrawWavesArray[0] =
                if (b) WaveformView.ShowWaveform.Show else WaveformView.ShowWaveform.Hide
            waveformView.invalidate()
        }
        rootView.findViewById<CheckBox>(R.id.waveformSelect2).setOnCheckedChangeListener { button, b ->
            waveformView.shouldDrawWavesArray[1] =
                if (b) WaveformView.ShowWaveform.Show else WaveformView.ShowWaveform.Hide
            waveformView.invalidate()
        }
        return rootView
    }

    fun updateWaveform() {
        // Calling this before onCreateView leaves waveformView uninitialized, which throws
        // UninitializedPropertyAccessException.
        waveformView.updateFromData()
        waveformView.invalidate()
    }
}
