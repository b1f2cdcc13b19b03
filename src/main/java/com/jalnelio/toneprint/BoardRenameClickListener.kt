/*
 * Shows a full-screen name-entry popup prefilled with the Board's current name when its Rename
 * button is tapped. The edited name goes to the adapter's renameBoardDone from either the Done
 * button or the Enter key, and both pass the same captured old name. Cancel dismisses the popup,
 * calls toggleSoftKeyboard with false and closes the row's SwipeLayout with animation. The
 * SwipeLayout is looked up from holder.view each time it is needed rather than kept in a field.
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
 * Instances of this class handle click events of the Rename button of a particular Board item in
 * the user's own Boards list.
 *
 * @param holder the ViewHolder which holds the Board item where a swipe occurred.
 * @param base the Base object of the Board where swipe occurred.
 */
internal class BoardRenameClickListener(val holder: ListAdapter.BoardViewHolder,
                                       val base: Base): View.OnClickListener
{
    override fun onClick(v: View?)
    {
        // Read once here, so Done, Enter and the prefill all use the same original name.
        val oldBoardName = base.boardName

        val layoutInflater = holder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupNameView = layoutInflater.inflate(R.layout.popup_enter_name, null)
        // The final true makes the popup focusable, which lets the EditText inside it take
        // keyboard input.
        val popupNameWindow = PopupWindow(popupNameView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true)

        popupNameView.findViewById<TextView>(R.id.tvHeader).setText(holder.context.getString(R.string.RenameBoard))
        popupNameView.findViewById<TextView>(R.id.tvBody).setText(holder.context.getString(R.string.RenameBoardDesc))
        popupNameView.findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.rename_icon)
        popupNameView.findViewById<EditText>(R.id.etName).setText(Editable.Factory.getInstance().newEditable(oldBoardName))
        popupNameView.findViewById<TextView>(R.id.btnDone).setOnClickListener {
            // The SwipeLayout is found again from holder.view on every tap, because this listener
            // has no SwipeLayout of its own.
            holder.adapter.renameBoardDone(popupNameView, popupNameWindow, oldBoardName, holder.view.findViewById(R.id.swipeLayout), base)
        }
        popupNameView.findViewById<TextView>(R.id.btnCancel).setOnClickListener {
            popupNameWindow.dismiss()
            toggleSoftKeyboard(holder.context, false)
            holder.view.findViewById<SwipeLayout>(R.id.swipeLayout).close(true)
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
                // One Enter press sends both a down and an up event, so acting only on ACTION_DOWN
                // calls renameBoardDone once per press.
                if (event.action == KeyEvent.ACTION_DOWN)
                {
                    when (keyCode)
                    {
                        KeyEvent.KEYCODE_ENTER ->
                        {
                            holder.adapter.renameBoardDone(popupNameView, popupNameWindow, oldBoardName, holder.view.findViewById(R.id.swipeLayout), base)
                            // Returning true consumes Enter, so the EditText's default key
                            // handling does not run for it.
                            return true
                        }
                    }
                }
                // Every other key and action is left to the EditText's normal handling.
                return false
            }
        })
        // Called after the popup is shown and the EditText has requested focus.
        toggleSoftKeyboard(holder.context, true)
    }
}
