package com.jalnelio.toneprint

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

/**
 * Explains how to connect a product over Bluetooth MIDI. Shown from the settings page.
 */
class BluetoothHelpDialog : DialogFragment() {

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.popup_bluetooth_help, null)
        view.findViewById<TextView>(R.id.btnOk).setOnClickListener {
            dismiss()
        }
        return view
    }
}
