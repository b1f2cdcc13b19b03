package com.jalnelio.toneprint

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Lets board rows be dragged up and down the Boards list and reports the drag to the listener.
 * Drags start only through ItemTouchHelper.startDrag (ListFragment.onStartDrag), never by a long
 * press, and rows are never swiped away.
 *
 * @param listener the adapter that reorders the rows and commits the move.
 */
class BoardMoveCallbackListener(private val listener: Listener) : ItemTouchHelper.Callback() {

    interface Listener {
        fun onRowMoved(fromPosition: Int, toPosition: Int)
        fun onRowSelected(boardViewHolder: ListAdapter.BoardViewHolder)
        fun onRowClear(boardViewHolder: ListAdapter.BoardViewHolder)
    }

    override fun isLongPressDragEnabled(): Boolean = false

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Only board rows move, and only vertically.
        val dragFlags = if (viewHolder is ListAdapter.BoardViewHolder) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0
        return makeMovementFlags(dragFlags, 0)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        listener.onRowMoved(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder is ListAdapter.BoardViewHolder) {
            listener.onRowSelected(viewHolder)
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        if (viewHolder is ListAdapter.BoardViewHolder) {
            listener.onRowClear(viewHolder)
        }
    }
}
