/*
 * Shows a popup built from the sync-error layout that the user cannot cancel, on a transparent
 * window whose size comes from dimension resources. The fragment is retained across configuration
 * changes. show commits without a state check, and onDestroyView detaches the dismiss message
 * before teardown.
 */
package com.jalnelio.toneprint

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

class SyncErrorAlertDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        retainInstance = true

        val alertDialogBuilder = AlertDialog.Builder(activity)
            .setCancelable(false)
            .setView(R.layout.popup_sync_error)

        val dialog = alertDialogBuilder.create()
        dialog.window!!.setBackgroundDrawable(ContextCompat.getDrawable(context!!, R.color.transparent))
        dialog.window!!.setLayout(
            context!!.resources.getDimension(R.dimen.PopupWidth).toInt(),
            context!!.resources.getDimension(R.dimen.PopupHeight).toInt()
        )
        // The fragment flag is set as well as the builder's, because the DialogFragment applies
        // its own cancelable value to the dialog it owns.
        isCancelable = false

        return dialog
    }

    // Commits allowing state loss so showing after onSaveInstanceState does not throw
    override fun show(manager: FragmentManager, tag: String?) {
        val fragmentTransaction: FragmentTransaction = manager.beginTransaction()
        // A null tag throws here.
        fragmentTransaction.add(this, tag!!)
        fragmentTransaction.commitAllowingStateLoss()
    }

    override fun onDestroyView() {
        if (retainInstance)
            // For a retained instance, this stops view teardown on a configuration change from
            // sending the dismiss callback that would remove the fragment.
            dialog?.setDismissMessage(null)
        super.onDestroyView()
    }
}
