package com.jalnelio.toneprint

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

/**
 * Tells that the online content cannot be reached, so nothing can be downloaded now. Shown from
 * the settings page.
 */
class AppIsOfflineDialog : DialogFragment() {

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.popup_app_is_offline, null)
        view.findViewById<TextView>(R.id.btnOk).setOnClickListener {
            dismiss()
        }
        return view
    }
}
