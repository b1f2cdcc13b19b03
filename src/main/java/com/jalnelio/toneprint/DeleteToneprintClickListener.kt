package com.jalnelio.toneprint

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import com.daimajia.swipe.SwipeLayout

/**
 * Instances of this class handle click events of the Delete button of a particular Toneprint item
 * in the user's own Toneprints list.
 *
 * @param holder the ViewHolder which holds the Toneprint item where a swipe occurred.
 * @param swipeLayout the SwipeLayout of the holder which holds the tapped button.
 * @param base the Base object of the Toneprint where swipe occurred.
 */
internal class DeleteToneprintClickListener(val holder: ListAdapter.UserToneprintViewHolder,
                                           val swipeLayout: SwipeLayout,
                                           val base: Base): View.OnClickListener
{
    override fun onClick(v: View?)
    {
        val layoutInflater = holder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupDeleteView = layoutInflater.inflate(R.layout.popup_delete_alert, null)
        val popupDeleteWindow = PopupWindow(popupDeleteView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, false)

        // Cancel only closes the popup and the swipe row; this popup never raises the keyboard.
        popupDeleteView.findViewById<TextView>(R.id.btnCancel).setOnClickListener {
            popupDeleteWindow.dismiss()
            swipeLayout.close(true)
        }

        popupDeleteView.findViewById<TextView>(R.id.btnDelete).setOnClickListener {
            // The row is closed before deleting. toneprintId must be non-null or this throws
            // before the popup is dismissed.
            swipeLayout.close(true)
            holder.adapter.deleteToneprint(base.toneprintId!!)
            popupDeleteWindow.dismiss()
        }

        popupDeleteWindow.animationStyle = R.style.PopupAnimation
        // Unlike the name popups, this one is centred horizontally rather than pinned to the top.
        popupDeleteWindow.showAtLocation(holder.view, Gravity.CENTER_HORIZONTAL, 0, 0)

        dimBehind(popupDeleteWindow)
    }
}
