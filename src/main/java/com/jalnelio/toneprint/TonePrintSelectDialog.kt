/*
 * Shows the popup built from the toneprint-select layout. It is sized, made transparent and locked
 * against cancel in the same way as the sync-error popup, and it is retained across configuration
 * changes. show logs the transaction, then adds the fragment with a commit that allows state loss.
 * onDestroyView clears the dismiss message so the retained dialog survives its view being
 * destroyed.
 */
package com.jalnelio.toneprint

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

class TonePrintSelectDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        retainInstance = true

        val alertDialogBuilder = AlertDialog.Builder(activity)
            .setCancelable(false)
            .setView(R.layout.popup_toneprint_select)

        val dialog = alertDialogBuilder.create()
        dialog.window!!.setBackgroundDrawable(ContextCompat.getDrawable(context!!, R.color.transparent))
        dialog.window!!.setLayout(
            context!!.resources.getDimension(R.dimen.PopupWidth).toInt(),
            context!!.resources.getDimension(R.dimen.PopupHeight).toInt()
        )
        // The builder's setCancelable alone is not enough, because the DialogFragment pushes its
        // own cancelable value onto the dialog.
        isCancelable = false

        return dialog
    }

    // Commits allowing state loss so showing after onSaveInstanceState does not throw
    override fun show(manager: FragmentManager, tag: String?) {
        val fragmentTransaction: FragmentTransaction = manager.beginTransaction()
        Log.d("TonePrintSelectDialog", "Fragment Transaction Commit")
        // The tag must be non-null, or this throws.
        fragmentTransaction.add(this, tag!!)
        fragmentTransaction.commitAllowingStateLoss()
    }

    override fun onDestroyView() {
        if (retainInstance)
            // Without this, destroying the view of the retained fragment would dismiss and remove
            // it.
            dialog?.setDismissMessage(null)
        super.onDestroyView()
    }
}
