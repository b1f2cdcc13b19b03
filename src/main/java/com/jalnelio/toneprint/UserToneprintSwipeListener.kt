package com.jalnelio.toneprint

import com.daimajia.swipe.SwipeLayout

/**
 * Instances of this class handle the "opening" event of a swipable Toneprint item in the user's
 * own Toneprints list. When the SwipeLayout of an item opens, the swipe layouts of all other list
 * items are closed.
 *
 * @param holder the ViewHolder that holds the item that needs all the others to close.
 */
class UserToneprintSwipeListener(private val holder: ListAdapter.UserToneprintViewHolder): SwipeLayout.SwipeListener
{
    // Assumes the holder's context is MainActivity, otherwise ClassCastException. Opening this
    // item closes every other open item, so at most one stays open.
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
