package com.jalnelio.toneprint

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView

internal class ValueClickListener(val fragment: ModifierTabFragment, val labelIndex: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        val vi = LayoutInflater.from(fragment.context)

        val view = vi.inflate(R.layout.popup_enter_value, null)
        // get the popup dialog create
        val popupDialogBuilder = AlertDialog.Builder(fragment.context)
        // set the inflated view to the PopupDialog.Builder
        popupDialogBuilder.setView(view)


        // get the edittext of the popup layout for input
        val inputValue = view.findViewById<EditText>(R.id.etValue)
        // The clicked view must be a TextView. Its text is pre-filled and selected so that typing
        // replaces it.
        inputValue.setText((v as TextView).text)
        inputValue.selectAll()

        popupDialogBuilder.setCancelable(true)
        val alertDialog = popupDialogBuilder.create()
        // Enter is handled by ValueKeyListener, which applies the value and closes this dialog.
        inputValue.setOnKeyListener(ValueKeyListener(this, inputValue, alertDialog))
        alertDialog.show()
        toggleSoftKeyboard(fragment.context!!, true)
    }
}
