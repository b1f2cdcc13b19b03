package com.jalnelio.toneprint

import com.daimajia.swipe.SwipeLayout

/**
 * Closes the swipe layouts of all other list items when the swipe layout of this Board item opens.
 *
 * @param holder the ViewHolder that holds the item that needs all the others to close.
 */
class BoardSwipeListener(private val holder: ListAdapter.BoardViewHolder): SwipeLayout.SwipeListener
{
    // Assumes the holder's context is MainActivity; any other host throws ClassCastException. Only
    // a completed open closes the other items.
    override fun onOpen(layout: SwipeLayout?) {
        (holder.context as MainActivity).closeAllExcept(holder)
    }
    // The remaining callbacks have no effect.
    override fun onUpdate(layout: SwipeLayout?, leftOffset: Int, topOffset: Int) {}
    override fun onStartOpen(layout: SwipeLayout?) {}
    override fun onStartClose(layout: SwipeLayout?) {}
    override fun onHandRelease(layout: SwipeLayout?, xvel: Float, yvel: Float) {}
    override fun onClose(layout: SwipeLayout?) {}
}
