/*
 * Shows a full-screen name-entry popup prefilled with a Toneprint's current name when its Rename
 * button is tapped. The edited name goes to the adapter's renameToneprintDone from either the Done
 * button or the Enter key, along with the captured old name and the SwipeLayout given to the
 * constructor. Cancel dismisses the popup, calls toggleSoftKeyboard with false and closes that
 * SwipeLayout with animation. The popup is shown first, then the EditText requests focus, and only
 * then is toggleSoftKeyboard called with true.
 */
package com.jalnelio.toneprint

import android.content.Context
import android.text.Editable
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import com.daimajia.swipe.SwipeLayout

/**
 * Instances of this class handle click events of the Rename button of a particular Toneprint item
 * in the user's own Toneprints list.
 *
 * @param holder the ViewHolder which holds the Toneprint item where a swipe occurred.
 * @param base the Base object of the Toneprint where swipe occurred.
 * @param swipeLayout the SwipeLayout of the holder which holds the tapped button.
 */
internal class RenameToneprintClickListener(val holder: ListAdapter.UserToneprintViewHolder,
                                           val base: Base,
                                           val swipeLayout: SwipeLayout): View.OnClickListener
{
    override fun onClick(v: View?)
    {
        // Captured before the popup opens, so the Done and Enter paths both pass the same original
        // name.
        val oldTonePrintName = base.primaryText

        val layoutInflater = holder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupNameView = layoutInflater.inflate(R.layout.popup_enter_name, null)
        // Passing true as the focusable flag lets the EditText inside this popup receive typed
        // input.
        val popupNameWindow = PopupWindow(popupNameView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true)

        popupNameView.findViewById<TextView>(R.id.tvHeader).setText(holder.context.getString(R.string.RenameToneprint))
        popupNameView.findViewById<TextView>(R.id.tvBody).setText(holder.context.getString(R.string.RenameToneprintDesc))
        popupNameView.findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.rename_icon)
        popupNameView.findViewById<EditText>(R.id.etName).setText(Editable.Factory.getInstance().newEditable(oldTonePrintName))
        popupNameView.findViewById<TextView>(R.id.btnDone).setOnClickListener {
            // The constructor's swipeLayout is passed directly here instead of being looked up
            // from holder.view.
            holder.adapter.renameToneprintDone(popupNameView, popupNameWindow, oldTonePrintName, swipeLayout, base)
        }
        popupNameView.findViewById<TextView>(R.id.btnCancel).setOnClickListener {
            popupNameWindow.dismiss()
            toggleSoftKeyboard(holder.context, false)
            swipeLayout.close(true)
        }

        popupNameWindow.animationStyle = R.style.PopupAnimation
        popupNameWindow.showAtLocation(holder.view, Gravity.TOP, 0, 0)

        dimBehind(popupNameWindow)
        val editText = popupNameView.findViewById<EditText>(R.id.etName)
        editText.requestFocus()

        editText.setOnKeyListener(object : View.OnKeyListener
        {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean
            {
                // Enter produces both a down and an up event, so filtering on ACTION_DOWN keeps
                // renameToneprintDone to one call per press.
                if (event.action == KeyEvent.ACTION_DOWN)
                {
                    when (keyCode)
                    {
                        KeyEvent.KEYCODE_ENTER ->
                        {
                            holder.adapter.renameToneprintDone(popupNameView, popupNameWindow, oldTonePrintName, swipeLayout, base)
                            // Consuming Enter here stops the EditText from applying its own
                            // default handling to that key.
                            return true
                        }
                    }
                }
                // Keys other than Enter, and non-down actions, fall through to the EditText.
                return false
            }
        })
        // Runs after the popup is showing and its EditText has requested focus.
        toggleSoftKeyboard(holder.context, true)
    }
}
