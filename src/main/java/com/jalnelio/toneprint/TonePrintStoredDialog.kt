/*
 * Shows the stored-toneprint popup with the same transparent, fixed-size and non-cancelable window
 * setup as the other popups, and sets retainInstance on creation. Unlike them, it keeps the
 * default show and onDestroyView.
 */
package com.jalnelio.toneprint

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

class TonePrintStoredDialog : DialogFragment() {

    lateinit var dialogView: View

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        retainInstance = true

        val alertDialogBuilder = AlertDialog.Builder(activity)
            .setCancelable(false)
            .setView(R.layout.popup_toneprint_stored)

        val dialog = alertDialogBuilder.create()
        dialog.window!!.setBackgroundDrawable(ContextCompat.getDrawable(context!!, R.color.transparent))
        dialog.window!!.setLayout(
            context!!.resources.getDimension(R.dimen.PopupWidth).toInt(),
            context!!.resources.getDimension(R.dimen.PopupHeight).toInt()
        )

        // This is needed beyond setCancelable, because the fragment applies its own cancelable
        // value to the dialog.
        isCancelable = false

        return dialog

    }

}
