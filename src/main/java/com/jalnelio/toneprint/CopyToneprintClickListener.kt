package com.jalnelio.toneprint

import android.content.Context
import android.text.Editable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import com.daimajia.swipe.SwipeLayout

/**
 * Instances of this class handle click events of the Copy button of a particular Toneprint item in
 * the user's own Toneprints list.
 *
 * @param holder the ViewHolder which holds the Toneprint item where a swipe occurred.
 * @param base the Base object of the Toneprint where swipe occurred.
 * @param swipeLayout the SwipeLayout of the holder which holds the tapped button.
 */
internal class CopyToneprintClickListener(val holder: ListAdapter.UserToneprintViewHolder,
                                         val base: Base,
                                         val swipeLayout: SwipeLayout): View.OnClickListener
{
    override fun onClick(v: View?)
    {
        val copiedToneprintName = base.primaryText

        val layoutInflater = holder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupNameView = layoutInflater.inflate(R.layout.popup_enter_name, null)
        val popupNameWindow = PopupWindow(popupNameView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true)

        popupNameView.findViewById<TextView>(R.id.tvHeader).setText(holder.context.getString(R.string.Copy))
        popupNameView.findViewById<TextView>(R.id.tvBody).setText(holder.context.getString(R.string.CopyDesc))
        popupNameView.findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.copy_icon)
        // Prefills the source name plus " copy", so "Clean" becomes "Clean copy"; the user may
        // edit it.
        popupNameView.findViewById<EditText>(R.id.etName).setText(Editable.Factory.getInstance().newEditable(copiedToneprintName + " copy"))

        popupNameView.findViewById<TextView>(R.id.btnDone).setOnClickListener {
            val newToneprintName: String = popupNameView.findViewById<EditText>(R.id.etName).text.toString()
            // Empty or whitespace-only names are rejected with Err2, and nothing is copied.
            if(newToneprintName.isNotBlank())
            {
                // Names must be unique for the model of the copied toneprint; a duplicate shows Err1
                // and keeps the popup open for another try.
                if (holder.adapter.tonePrintNameForModelIdIsUnique(newToneprintName, holder.adapter.getModelIdFromToneprintId(base.toneprintId!!)))
                {
                    popupNameWindow.dismiss()
                    swipeLayout.close(true)

                    // toneprintId must be non-null here or this throws. The User list is refreshed
                    // afterwards so the copy appears.
                    holder.adapter.copyToneprint(base.toneprintId!!, newToneprintName)
                    (holder.context as MainActivity).refreshList(ListType.User)
                    // Focus is cleared before the keyboard is hidden.
                    popupNameView.findViewById<EditText>(R.id.etName).clearFocus()
                    toggleSoftKeyboard(holder.context, false)
                }
                else // Name not valid, duplicated name
                {
                    // On failure the field shakes and the icon switches to the invalid-name image;
                    // the icon is not reset on a later attempt.
                    popupNameView.findViewById<EditText>(R.id.etName).startAnimation(AnimationUtils.loadAnimation(holder.context, R.anim.shake))
                    Toast.makeText(holder.context, holder.context.getString(R.string.Err1), Toast.LENGTH_LONG).show()
                    popupNameView.findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.invalid_name_icon)
                }
            }
            else // Name not valid, blank
            {
                popupNameView.findViewById<EditText>(R.id.etName).startAnimation(AnimationUtils.loadAnimation(holder.context, R.anim.shake))
                Toast.makeText(holder.context, holder.context.getString(R.string.Err2), Toast.LENGTH_LONG).show()
                popupNameView.findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.invalid_name_icon)
            }
        }
        // Cancel makes no copy, hides the keyboard and closes the swipe row.
        popupNameView.findViewById<TextView>(R.id.btnCancel).setOnClickListener {
            popupNameWindow.dismiss()
            toggleSoftKeyboard(holder.context, false)
            swipeLayout.close(true)
        }

        popupNameWindow.animationStyle = R.style.PopupAnimation
        popupNameWindow.showAtLocation(holder.view, Gravity.TOP, 0, 0)

        dimBehind(popupNameWindow)
        // No key listener is set here, unlike the rename popups, so only the Done button submits.
        popupNameView.findViewById<EditText>(R.id.etName).requestFocus()
        toggleSoftKeyboard(holder.context, true)
    }
}
