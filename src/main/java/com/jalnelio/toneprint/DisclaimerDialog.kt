/*
 * Shows a disclaimer popup whose OK button only dismisses it. Its checkbox writes an inverted
 * "showDisclaimer" flag into the host activity's private preferences.
 */
package com.jalnelio.toneprint

import android.annotation.SuppressLint
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.DialogFragment

class DisclaimerDialog : DialogFragment() {
    @SuppressLint("InflateParams")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.popup_disclaimer, null)
        view.findViewById<TextView>(R.id.btnOk).setOnClickListener {
            dismiss()
        }
        // These are the activity's own preferences, so code that reads the flag must read them
        // through the same activity.
        val prefs: SharedPreferences? = activity?.getPreferences(MODE_PRIVATE)
        // Checked means "showDisclaimer" is false; a missing key defaults to true, so the box
        // starts unchecked.
        view.findViewById<CheckBox>(R.id.cbShowAgain).isChecked = !prefs!!.getBoolean("showDisclaimer", true)
        view.findViewById<CheckBox>(R.id.cbShowAgain).setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("showDisclaimer", !isChecked).apply()
        }
        return view
    }
}
