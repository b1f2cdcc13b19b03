/*
 * Shows a popup from a fixed layout on a transparent window sized from dimension resources, with
 * both back-press and outside-touch cancellation disabled. The fragment is retained across
 * configuration changes, added through a transaction that tolerates state loss, and clears its
 * dismiss message before its view is destroyed.
 */
package com.jalnelio.toneprint

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

class PlayEditAlertDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        this.retainInstance = true
        val builder = AlertDialog.Builder(activity!!).setCancelable(false)
        builder.setView(R.layout.popup_play_edit)

        val dialog = builder.create()
        dialog.window!!.setBackgroundDrawable(ContextCompat.getDrawable(context!!, R.color.transparent))
        dialog.window!!.setLayout(context!!.resources.getDimension(R.dimen.PopupWidth).toInt(), context!!.resources.getDimension(R.dimen.PopupHeight).toInt())
        isCancelable = false
        return dialog
    }

    override fun show(manager: FragmentManager, tag: String?) {
        val ft = manager.beginTransaction()
        ft.add(this, tag!!)
        // Allows showing after the host has saved its state; the add is then not restored if the
        // host is recreated.
        ft.commitAllowingStateLoss()
    }

    override fun onDestroyView() {
        if (retainInstance) dialog?.setDismissMessage(null)
        super.onDestroyView()
    }
}
