/*
 * Shows a scrollable description with an OK button and a "don't show again" checkbox, and passes
 * the checkbox state to a native setter. setWhatsNewDescription must run before the view is
 * created, since onCreateView copies the stored text once.
 */
package com.jalnelio.toneprint

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.fragment.app.DialogFragment

class WhatsNewInThisVersionDialog: DialogFragment() {

    private var description = ""
    lateinit var whatsNewDescription: TextView
    lateinit var cbDontShowAgain: CheckBox

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflated without a parent, so layout parameters from the root XML are not applied
        // against a container.
        val rootView = inflater.inflate(R.layout.popup_whats_new_in_this_version, null)

        whatsNewDescription = rootView.findViewById(R.id.tvWhatsNewDescription)
        whatsNewDescription.movementMethod = ScrollingMovementMethod()
        whatsNewDescription.text = description

        cbDontShowAgain = rootView.findViewById(R.id.cbShowAgain)
        cbDontShowAgain.setOnClickListener{ dontShowAgainCheckBoxClicked() }

        rootView.findViewById<TextView>(R.id.btnOk).setOnClickListener {
            dismiss()
        }
        return rootView
    }

    fun dontShowAgainCheckBoxClicked () {
        // The checkbox means "don't show", so the stored flag is its inverse; checked stores
        // false.
        setShouldShowWhatsNewInThisVersionPopupKey(!cbDontShowAgain.isChecked)
    }

    external fun setShouldShowWhatsNewInThisVersionPopupKey(shouldShow: Boolean)

    /**
     * Updates only the stored text; an already shown dialog keeps its old text.
     */
    fun setWhatsNewDescription(description: String) {
        this.description = description
    }

}
