/*
 * Feeds a RecyclerView with one of six row kinds, chosen from the first item's contentType, and
 * binds each kind through its own holder. Taps on plain rows go to ListFragment.navigateByRow
 * behind a one-second debounce that all rows share. A filter narrows the shown list against a kept
 * full copy, and setData replaces both lists and animates the change through DiffUtil. Board rows
 * can be dragged: onRowSelected records the start, onRowMoved reorders the shown list live, and
 * onRowClear hands the final move or swap to native code and then refreshes the list. Rename
 * popups for user toneprints and boards are checked here before the native rename calls run and
 * MainActivity rebuilds the list.
 */
package com.jalnelio.toneprint

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.daimajia.swipe.SwipeLayout

import java.util.Collections
import java.util.Locale

/**
 * baseArrayList is the list that is shown and bound by position. If startDragListener is null,
 * touching a board's drag handle only plays haptic feedback.
 */
class ListAdapter(
    var baseArrayList: ArrayList<Base>,
    var context: Context,
    private val parentFragment: ListFragment,
    private val startDragListener: OnStartDragListener?
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), BoardMoveCallbackListener.Listener, Filterable {

    /**
     * Holds the elapsed-realtime time of the last accepted row tap and is shared by every holder,
     * so a tap on any row within 1000 ms of the last accepted tap is dropped. For example, if a
     * tap is accepted at 5000, a tap at 5600 is ignored and a tap at 6100 navigates.
     */
    var lastClickTime: Long = 0
    /**
     * Holds an unfiltered copy of the rows, taken at construction and refilled by setData. The
     * filter searches this copy. Drag handling reads it as the pre-drag order, because onRowMoved
     * reorders only baseArrayList.
     */
    var initialBaseArrayList: MutableList<Base> = baseArrayList.toMutableList()
    /**
     * Holds the adapter position where the current board drag began. It stays -1 until
     * onRowSelected runs, and while it is -1 onRowClear skips the native move.
     */
    var startPosition = -1

    override fun getItemCount(): Int {
            return baseArrayList.size
    }

    /**
     * Every row gets the type of the first item's contentType, so each list holds a single row
     * kind. RecyclerView asks only for positions that exist, so first() always has an item.
     * contentType must be non-null, and a string outside the six known ones falls through to -1.
     */
    override fun getItemViewType(position: Int): Int {
        when (baseArrayList.first().contentType!!) {
            "Artist list items" -> return 2
            "Product list items" -> return 1
            "Toneprint list items" -> return 3
            "Effect list items" -> return 4
            "User Toneprint list items" -> return 5
            "Boards list items" -> return 6
            else -> assert(false)
        }
        return -1
    }

    /**
     * Maps each type from getItemViewType to a layout and a holder. -1, or any other number, gets
     * an EmptyViewHolder, which onBindViewHolder leaves unbound.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            1 -> {
                val view = parent.inflate(R.layout.rv_product_row, false)
                return ProductViewHolder(view)
            }
            2 -> {
                val view = parent.inflate(R.layout.rv_artist_row, false)
                return ArtistViewHolder(view, context)
            }

            3 -> {
                val view = parent.inflate(R.layout.rv_toneprint_row, false)
                return ToneprintViewHolder(view, context)
            }

            4 -> {
                val view = parent.inflate(R.layout.rv_effect_row, false)
                return EffectViewHolder(view, context)
            }

            5 -> {
                val view = parent.inflate(R.layout.rv_user_toneprint_row, false)
                return UserToneprintViewHolder(view, context)
            }

            6 -> {
                val view = parent.inflate(R.layout.rv_board_row, false)
                return BoardViewHolder(view, context)
            }
            else -> {
                val view = parent.inflate(R.layout.rv_empty_row, false)
                return EmptyViewHolder(view)
            }
        }
    }

    /**
     * The casts hold because itemViewType is the same number onCreateViewHolder used to pick the
     * holder. The fragment is passed along so the row's taps can navigate.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType){
            1 -> {
                val viewHolder = holder as ProductViewHolder
                viewHolder.bindProductView(baseArrayList[position], parentFragment)
            }
            2 -> {
                val viewHolder = holder as ArtistViewHolder
                viewHolder.bindArtistView(baseArrayList[position], parentFragment)
            }
            3 -> {
                val viewHolder = holder as ToneprintViewHolder
                viewHolder.bindToneprintView(baseArrayList[position], parentFragment)
            }
            4 -> {
                val viewHolder = holder as EffectViewHolder
                viewHolder.bindEffectView(baseArrayList[position], parentFragment)
            }
            5 -> {
                val viewHolder = holder as UserToneprintViewHolder
                viewHolder.bindTonePrintView(baseArrayList[position], parentFragment)
            }
            6 -> {
                val viewHolder = holder as BoardViewHolder
                viewHolder.bindBoardView(baseArrayList[position], parentFragment)
            }
        }
    }

    override fun getFilter(): Filter {
        // Matches case-insensitive substrings in both texts of the full copy. For example, "FuZ"
        // becomes "fuz" and keeps a row whose primary text is "Big Fuzz".
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val constraintStr = constraint.toString().lowercase(Locale.getDefault())
                val filterResults = FilterResults()
                if (constraintStr.isNotEmpty()) {
                    val filteredList: MutableList<Base> = ArrayList()
                    for (filteredItem in initialBaseArrayList) {
                        // Every row must have primaryText and secondaryText set, or the !! throws
                        // during filtering.
                        if (filteredItem.primaryText!!.lowercase(Locale.getDefault()).contains(constraintStr) ||
                            filteredItem.secondaryText!!.lowercase(Locale.getDefault()).contains(constraintStr)) {
                            filteredList.add(filteredItem)
                        }
                    }
                    filterResults.count = filteredList.size
                    filterResults.values = filteredList
                } else {
                    // An empty query restores every row of the full copy.
                    synchronized(this) {
                        filterResults.values = initialBaseArrayList
                        filterResults.count = initialBaseArrayList.size
                    }

                }
                return filterResults

            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Swaps in the filter result as the shown list and redraws every row. From here
                // on, positions index into that result.
                baseArrayList = results!!.values as ArrayList<Base>
                notifyDataSetChanged()
            }

        }
    }

    /**
     * Binds one board slot row. A slot with a board gets swipe actions, a drag handle and up to
     * five toneprint slots, while a slot without one is drawn dimmed with these actions disabled.
     * Holders are recycled, so each branch sets the visibility of every part it uses.
     */
    inner class BoardViewHolder(v: View, internal var context: Context) : RecyclerView.ViewHolder(v) {
        internal var view: View = v
        /**
         * Lets code that holds this holder reach the enclosing adapter.
         */
        internal val adapter: ListAdapter get() = this@ListAdapter
        private var base: Base? = null
        private var parentFragment: ListFragment? = null

        @SuppressLint("InflateParams", "SetTextI18n")
        fun bindBoardView(item: Base, parentFragment: ListFragment) {
            this.base = item
            this.parentFragment = parentFragment
            view.isHapticFeedbackEnabled = true
            // A null or blank boardId marks an empty slot. Only rows with an id are made tappable,
            // swipeable and draggable.
            if (item.boardId != null && item.boardId!!.isNotBlank()) {
                view.findViewById<SwipeLayout>(R.id.swipeLayout).isSwipeEnabled = true
                view.findViewById<SwipeLayout>(R.id.swipeLayout).setOnClickListener(NavigateRowClickListener(parentFragment, item))
                //Background
                view.findViewById<ImageView>(R.id.ivBoardsBorder).setImageResource(R.drawable.board_list_bg)
                //Toneprints
                view.findViewById<ConstraintLayout>(R.id.clToneprintSlots).isVisible = true
                view.findViewById<LinearLayout>(R.id.llLines).isVisible = true
                view.findViewById<TextView>(R.id.tvBoardsTitle).isVisible = true
                //Board Name
                view.findViewById<TextView>(R.id.tvBoardsTitle).text = item.secondaryText.toString()
                //Drag indicator
                view.findViewById<TextView>(R.id.tvIndex).text = (item.rowNumber + 1).toString()
                view.findViewById<ImageView>(R.id.ivItemMoveIcon).visibility = View.VISIBLE
                // The drag starts when the finger goes down on the handle. The listener returns
                // false, so the touch event is not consumed.
                view.findViewById<ImageView>(R.id.ivItemMoveIcon).setOnTouchListener { _, event -> if (event.actionMasked == MotionEvent.ACTION_DOWN) { performHapticFeedback(); startDragListener?.onStartDrag(this) }; false }
                // Slots 2 to 5 are hidden first, so a recycled row that showed more slots does not
                // keep them. The loop below reopens only as many slots as the board has items.
                view.findViewById<ConstraintLayout>(R.id.clSlot2).visibility = View.GONE
                view.findViewById<ConstraintLayout>(R.id.clSlot3).visibility = View.GONE
                view.findViewById<ConstraintLayout>(R.id.clSlot4).visibility = View.GONE
                view.findViewById<ConstraintLayout>(R.id.clSlot5).visibility = View.GONE

                // True when at least one board item carries a toneprint id. A board with no items
                // also counts as empty, because all() returns true on an empty list.
                val hasToneprints = !item.boardItems.all{ it.boardToneprintId.isNullOrEmpty() }
                if (hasToneprints) {
                    view.findViewWithTag<TextView>("slot1_productName")?.visibility = View.VISIBLE
                    view.findViewWithTag<SlotColor>("slot1_slotColor")?.visibility = View.VISIBLE
                    // Index 0 fills slot 1, which has no container to toggle, and indices 1 to 4
                    // reveal slots 2 to 5. Views are looked up by tag, so index 2 reads
                    // "slot3_productName". The ?. calls do nothing for a tag the layout does not
                    // contain.
                    for((index, boardItem) in item.boardItems.withIndex()){
                        when(index){
                            1 -> view.findViewById<ConstraintLayout>(R.id.clSlot2).visibility = View.VISIBLE
                            2 -> view.findViewById<ConstraintLayout>(R.id.clSlot3).visibility = View.VISIBLE
                            3 -> view.findViewById<ConstraintLayout>(R.id.clSlot4).visibility = View.VISIBLE
                            4 -> view.findViewById<ConstraintLayout>(R.id.clSlot5).visibility = View.VISIBLE
                        }
                        view.findViewWithTag<TextView>("slot${index + 1}_productName")?.text = boardItem.boardToneprintEffectName1
                        view.findViewWithTag<TextView>("slot${index + 1}_effectName")?.text = boardItem.boardToneprintEffectName2
                        view.findViewWithTag<SlotColor>("slot${index + 1}_slotColor")?.setColors(boardItem.boardToneprintEffectColour1, boardItem.boardToneprintEffectColour2)

                    }
                } else {
                    // Slot 1 is reused to show the empty-board text. Its product name and colour
                    // swatch are hidden but still take up their space.
                    view.findViewWithTag<TextView>("slot1_effectName")?.text = "Empty board"
                    view.findViewWithTag<TextView>("slot1_productName")?.visibility = View.INVISIBLE
                    view.findViewWithTag<SlotColor>("slot1_slotColor")?.visibility = View.INVISIBLE
                }


                view.findViewById<SwipeLayout>(R.id.swipeLayout).addSwipeListener(BoardSwipeListener(this))

                view.findViewById<ImageView>(R.id.btnRename).setOnClickListener(BoardRenameClickListener(this, base!!))
            } else {
                // Tags the row "Empty", turns off swiping and removes the click listener that an
                // earlier bind of a real board may have set.
                view.findViewById<SwipeLayout>(R.id.swipeLayout).tag = "Empty"
                view.findViewById<SwipeLayout>(R.id.swipeLayout).isSwipeEnabled = false
                view.findViewById<SwipeLayout>(R.id.swipeLayout).setOnClickListener(null)
                view.findViewById<ImageView>(R.id.ivBoardsBorder).setImageResource(R.drawable.board_list_bg_dim)

                // INVISIBLE, unlike GONE, keeps these views' space, so the empty row keeps its
                // layout.
                view.findViewById<ConstraintLayout>(R.id.clToneprintSlots).isInvisible = true
                view.findViewById<LinearLayout>(R.id.llLines).isInvisible = true

                view.findViewById<TextView>(R.id.tvBoardsTitle).text = ""
                view.findViewById<TextView>(R.id.tvIndex).text = (item.rowNumber + 1).toString()
                // With the handle hidden, no drag can start from an empty slot.
                view.findViewById<ImageView>(R.id.ivItemMoveIcon).visibility = View.INVISIBLE

            }

        }
        fun performHapticFeedback(){
            // FLAG_IGNORE_GLOBAL_SETTING makes the feedback play even when haptics are turned off
            // system-wide.
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
        }
    }

    /**
     * Binds an artist row with its texts, a circle-cropped artist image loaded through Glide, and
     * a border shown when the item belongs to the connected product. The click listener is
     * attached once in init and reads base and parentFragment, which each bind replaces.
     */
    inner class ArtistViewHolder(v: View, private val context: Context) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v
        private var base: Base? = null
        private var parentFragment: ListFragment? = null

        init {
            v.setOnClickListener(this)
        }

        fun bindArtistView(item: Base, parentFragment: ListFragment) {
            this.base = item
            this.parentFragment = parentFragment
            view.findViewById<TextView>(R.id.tvArtistPrimary).text = item.primaryText
            view.findViewById<TextView>(R.id.tvArtistSecondary).text = item.secondaryText

            Glide
                .with(context)
                .load(item.artistImg)
                .apply(RequestOptions().transform(CircleCrop()))
                .into(view.findViewById<ImageView>(R.id.ivArtistImage))

            if (this.base!!.isForConnectedProduct) {
                view.findViewById<ImageView>(R.id.ivArtistBorder).visibility = View.VISIBLE
            } else {
                view.findViewById<ImageView>(R.id.ivArtistBorder).visibility = View.INVISIBLE
            }
        }

        override fun onClick(v: View?) {
            // Uses the debounce shared across the adapter. It navigates by the bound item's
            // rowNumber, not by the adapter position.
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                //    Do nothing
            } else {
                lastClickTime = SystemClock.elapsedRealtime()
                    parentFragment!!.navigateByRow(base!!.rowNumber)
            }
        }
    }

    /**
     * Binds a product row. Its image is set directly from a URI string instead of being loaded
     * through Glide.
     */
    inner class ProductViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v
        private var base: Base? = null
        private var parentFragment: ListFragment? = null

        init {
            v.setOnClickListener(this)
        }

        fun bindProductView(item: Base, parentFragment: ListFragment) {
            this.base = item
            this.parentFragment = parentFragment
            view.findViewById<TextView>(R.id.tvProductPrimary).text = item.primaryText
            view.findViewById<TextView>(R.id.tvProductSecondary).text = item.secondaryText

            view.findViewById<ImageView>(R.id.ivProductImage).setImageURI(Uri.parse(item.productImg))
            if (base!!.isForConnectedProduct) {
                view.findViewById<ImageView>(R.id.ivProductBorder).visibility = View.VISIBLE
            } else {
                view.findViewById<ImageView>(R.id.ivProductBorder).visibility = View.INVISIBLE
            }

        }

        /**
         * Uses the same shared one-second debounce as the other rows and navigates by the item's
         * rowNumber.
         */
        override fun onClick(v: View?) {
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                //    Do nothing
            } else {
                lastClickTime = SystemClock.elapsedRealtime()
                    parentFragment!!.navigateByRow(base!!.rowNumber)

            }
        }
    }

    /**
     * Binds a toneprint row. Three flags on the item, plus its browse mode, decide which images
     * fill the product slot and the bass effect slot. Disabled items get a dark background, and a
     * border marks items for the connected product.
     */
    inner class ToneprintViewHolder(v: View, private val context: Context) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v
        private var base: Base? = null
        private var parentFragment: ListFragment? = null

        init {
            v.setOnClickListener(this)
        }

        fun bindToneprintView(item: Base, parentFragment: ListFragment) {
            this.base = item
            this.parentFragment = parentFragment
            val constraintLayout: ConstraintLayout = view.findViewById(R.id.toneprintListBackground)
            // Only a true isDisabled picks the dark background; false picks the primary one.
            constraintLayout.background = when (item.isDisabled) {
                true -> context.getDrawable(R.drawable.rounded_bg_dark)
                else -> context.getDrawable(R.drawable.rounded_bg_primary)
            }

            view.findViewById<TextView>(R.id.tvUserPrimary).text = item.primaryText
            view.findViewById<TextView>(R.id.tvToneprintSecondary).text = item.secondaryText


            // These values choose between the two image cases below. browseConfiguration must be
            // non-null whenever the code reaches its !!.
            val isMultiEffect = item.isMultiEffect
            val isMultiEffectVersion = item.isMultiEffectVersion
            val isMultiple = item.isMultiple
            val browseConfiguration = item.browseConfiguration

            // If TP is multiple effect but not multiple effect compatible
            if (isMultiEffect && !isMultiEffectVersion && browseConfiguration!! == "ByProduct"){
                // In this case the toneprint is multi-effect, is not a multi-effect version, and
                // is browsed by product. The product slot then shows effect art instead: the
                // pancake image when isMultiple is set, otherwise the effect icon.
                Glide
                    .with(context)
                    .load(if(isMultiple) item.effectPancake else item.effectIcon)
                    .into(view.findViewById(R.id.ivToneprintProductImage))
            } else {
                //Set bass effect image view
                if (!isMultiple){
                    // The bass effect icon appears only for a single, multi-effect, non-version
                    // toneprint browsed by artist. For example, isMultiple=false, ByArtist,
                    // isMultiEffectVersion=false and isMultiEffect=true show effectIcon beside the
                    // product image.
                    if (browseConfiguration!! == "ByArtist" && !isMultiEffectVersion && isMultiEffect) {
                        view.findViewById<ImageView>(R.id.ivToneprintBassEffectImage).visibility = View.VISIBLE
                        Glide
                            .with(context)
                            .load(item.effectIcon)
                            .into(view.findViewById(R.id.ivToneprintBassEffectImage))
                    } else {
                        view.findViewById<ImageView>(R.id.ivToneprintBassEffectImage).visibility = View.INVISIBLE
                    }
                } else {
                    view.findViewById<ImageView>(R.id.ivToneprintBassEffectImage).visibility = View.INVISIBLE
                }

                // Outside the first case the main image is the product: its pancake image for
                // multiple toneprints, otherwise productImg.
                Glide
                    .with(context)
                    .load(if(isMultiple) item.productPancake else item.productImg)
                    .into(view.findViewById(R.id.ivToneprintProductImage))
            }

            // The artist image is cropped to a circle, in the same way as on artist rows.
            Glide
                .with(context)
                .load(item.artistImg)
                .apply(RequestOptions().transform(CircleCrop()))
                .into(view.findViewById(R.id.ivUserArtistImage))



            if (base!!.isForConnectedProduct) {
                view.findViewById<ImageView>(R.id.ivToneprintBorder).visibility = View.VISIBLE
            } else {
                view.findViewById<ImageView>(R.id.ivToneprintBorder).visibility = View.INVISIBLE
            }

        }

        /**
         * Uses the same shared debounce as the other rows.
         */
        override fun onClick(v: View?) {
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                //    Do nothing
            } else {
                lastClickTime = SystemClock.elapsedRealtime()
                    parentFragment!!.navigateByRow(base!!.rowNumber)
            }
        }
    }

    /**
     * Binds an effect row with a background that shows whether the item is disabled, the effect
     * icon loaded through Glide, and the connected-product border.
     */
    inner class EffectViewHolder(v: View, private val context: Context) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private val view: View = v
        private var base: Base? = null
        private var parentFragment: ListFragment? = null

        init {
            v.setOnClickListener(this)
        }

        fun bindEffectView(item: Base, parentFragment: ListFragment) {
            this.base = item
            this.parentFragment = parentFragment
            if(item.isDisabled){
                view.findViewById<ConstraintLayout>(R.id.effectListBackground).background = context.getDrawable(R.drawable.rounded_bg_dark)
            } else {
                view.findViewById<ConstraintLayout>(R.id.effectListBackground).background = context.getDrawable(R.drawable.rounded_bg_primary)
            }
            view.findViewById<TextView>(R.id.tvEffectPrimary).text = item.primaryText
            view.findViewById<TextView>(R.id.tvEffectSecondary).text = item.secondaryText

            Glide
                .with(context)
                .load(item.effectIcon)
                .into(view.findViewById(R.id.ivEffectImage))

            if (this.base!!.isForConnectedProduct) {
                view.findViewById<ImageView>(R.id.ivEffectBorder).visibility = View.VISIBLE
            } else {
                view.findViewById<ImageView>(R.id.ivEffectBorder).visibility = View.INVISIBLE
            }
        }

        /**
         * Uses the same shared debounce as the other rows.
         */
        override fun onClick(v: View?) {
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                //    Do nothing
            } else {
                lastClickTime = SystemClock.elapsedRealtime()
                parentFragment!!.navigateByRow(base!!.rowNumber)
            }
        }
    }

    /**
     * Binds a user toneprint row inside a swipe drawer with rename, copy and delete buttons.
     * Swiping and the drawer's lines follow settingsButtonIsEnabled. Every listener is rebuilt on
     * each bind, so it acts on the item shown at that moment.
     */
    inner class UserToneprintViewHolder(v: View, internal var context: Context) : RecyclerView.ViewHolder(v) {
        internal var view: View = v
        internal val adapter: ListAdapter get() = this@ListAdapter
        private var base: Base? = null
        private var parentFragment: ListFragment? = null

        @SuppressLint("InflateParams")
        fun bindTonePrintView(item: Base, parentFragment: ListFragment) {
            //Store current fragment and base item
            base = item
            this.parentFragment = parentFragment

            //Get SwipeLayout
            val swipeLayout = view.findViewById<SwipeLayout>(R.id.swipeLayout)

            //Set swipeState
            swipeLayout.isSwipeEnabled = item.settingsButtonIsEnabled
            val llLines = view.findViewById<LinearLayout>(R.id.llLines)
            // When swiping is off, the lines are made invisible but keep their space.
            llLines.visibility = if (item.settingsButtonIsEnabled) View.VISIBLE else View.INVISIBLE

            //Sets the background of the base Tone Print
            val backgroundImage = view.findViewById<ImageView>(R.id.ivDrawerBackground)
            backgroundImage.background = if (item.isDisabled) context.getDrawable(R.drawable.rounded_bg_dark)
            else context.getDrawable(R.drawable.rounded_bg_primary)

            //Sets base Tone Print Primary Text and Secondary Text
            view.findViewById<TextView>(R.id.tvUserPrimary).text = item.primaryText
            view.findViewById<TextView>(R.id.tvUserSecondary).text = item.secondaryText

            // A multi-effect toneprint that is not a multi-effect version shows its effect icon in
            // place of the product image.
            val isMultiEffectVersion = item.isMultiEffectVersion
            //Sets base Tone Print Product image view
            if (!isMultiEffectVersion && item.isMultiEffect) {
                view.findViewById<ImageView>(R.id.ivUserProductImage)
                    .setImageURI(Uri.parse(item.effectIcon))
            } else {
                view.findViewById<ImageView>(R.id.ivUserProductImage).setImageURI(
                    Uri.parse(item.productImg)
                )
            }

            // Sets the border colour for base Tone Prints that are on currently connected products
            if (base!!.isForConnectedProduct) {
                view.findViewById<ImageView>(R.id.ivUserBorder).visibility = View.VISIBLE
            } else {
                view.findViewById<ImageView>(R.id.ivUserBorder).visibility = View.INVISIBLE
            }

            //Binds the drawer and buttons to a listener so that the base Tone Print menu can be interacted with
            view.findViewById<ConstraintLayout>(R.id.DrawerLayout).setOnClickListener(NavigateRowClickListener(parentFragment, item))
            view.findViewById<ImageView>(R.id.btnRename).setOnClickListener(RenameToneprintClickListener(this, item, swipeLayout))
            view.findViewById<ImageView>(R.id.btnCopy).setOnClickListener(CopyToneprintClickListener(this, item, swipeLayout))
            view.findViewById<ImageView>(R.id.btnDelete).setOnClickListener(DeleteToneprintClickListener(this, swipeLayout, item))

            //Gets the SwipeLayout from the row view and attaches the listener to it.
            swipeLayout.addSwipeListener(UserToneprintSwipeListener(this))

        }
    }

    /**
     * Stands in for unknown view types; nothing is bound to it.
     */
    inner class EmptyViewHolder(v: View) : RecyclerView.ViewHolder(v)

    /**
     * These functions are declared external, so their bodies come from a native library through
     * JNI. A call throws UnsatisfiedLinkError if no loaded library provides them.
     */
    external fun getModelId(): Int
    external fun getModelIdFromToneprintId(toneprintId: String): Int
    external fun tonePrintNameForModelIdIsUnique(name: String, modId: Int): Boolean
    /**
     * Checks the popup's new name in order: an unchanged name just closes the popup, a blank name
     * is rejected with Err2, and any other name must be unique among toneprints of the same model
     * before the native rename runs. The unchanged check comes first, so keeping the current name
     * is never rejected as a duplicate of itself. A rejection shakes the field, shows a toast and
     * swaps the icon, but leaves the popup open for another try.
     */
    fun renameToneprintDone(popupNameView: View, popupNameWindow: PopupWindow, oldTonePrintName: String?, swipeLayout: SwipeLayout, base: Base){
        val newToneprintName: String = popupNameView.findViewById<EditText>(R.id.etName).text.toString()

        if(newToneprintName == oldTonePrintName){
            popupNameWindow.dismiss()
            toggleSoftKeyboard(context, false)
            swipeLayout.close(true)
        }
        else if (newToneprintName.isBlank()){
            popupNameView.findViewById<EditText>(R.id.etName).startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake))
            Toast.makeText(context,  context.getString(R.string.Err2), Toast.LENGTH_LONG).show()
            popupNameView.findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.invalid_name_icon)
        } else {
            // A user toneprint must have toneprintId set. The model id is derived from it, so
            // uniqueness is checked per model.
            val toneprintId = base.toneprintId!!

            val modelId = getModelIdFromToneprintId(toneprintId)

            if (tonePrintNameForModelIdIsUnique(newToneprintName, modelId)){
                popupNameWindow.dismiss()
                swipeLayout.close(true)
                // The native rename runs before MainActivity rebuilds the user list, so the
                // rebuilt list includes the new name.
                renameToneprint(toneprintId, newToneprintName)
                (context as MainActivity).refreshList(ListType.User)
                popupNameView.findViewById<EditText>(R.id.etName).clearFocus()
                toggleSoftKeyboard(context, false)
            } else {
                popupNameView.findViewById<EditText>(R.id.etName).startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake))
                Toast.makeText(context, context.getString(R.string.Err1), Toast.LENGTH_LONG).show()
                popupNameView.findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.invalid_name_icon)
            }
        }
    }

    external fun renameToneprint(toneprintId: String, name: String)
    external fun deleteToneprint(toneprintId: String)
    external fun copyToneprint(toneprintId: String, name: String)
    external fun setSelectedToneprint(toneprintId: String)

    /**
     * The board rename gets its new name through setRenameOrSaveBoardName, not as an argument;
     * renameBoardDone shows the call order this needs.
     */
    external fun setRenameOrSaveBoardName(boardName: String)
    external fun getBoardNameMaxChars(): Int
    external fun boardNameIsBelowMaxLength(boardName: String): Boolean
    external fun boardNameIsUnique(boardName: String): Boolean
    external fun renameBoard(boardId: String)

    external fun getSelectedBoardId(): String

    /**
     * onRowClear picks between these two calls depending on whether the drop slot is empty.
     */
    external fun swapBoards(boardId: String, index1: Int, index2: Int)
    external fun moveBoard(boardId: String, fromIndex: Int, toIndex: Int)
    /**
     * Checks run in order: an unchanged name closes quietly, a blank name gives Err2, a name
     * already in use gives Err4, and a name over the native length limit gives Err5 with the limit
     * spliced in. For example, a limit of 20 shows Err5_part1 + "20" + Err5_part2. Only a name
     * that passes every check closes the popup and the drawer.
     */
    fun renameBoardDone(popupNameView: View, popupNameWindow: PopupWindow, oldBoardName: String?, swipeLayout: SwipeLayout, base: Base) {
        val newBoardName: String = popupNameView.findViewById<EditText>(R.id.etName).text.toString()

        if(newBoardName == oldBoardName){
            popupNameWindow.dismiss()
            toggleSoftKeyboard(context, false)
            swipeLayout.close(true)
        }else if(!newBoardName.isBlank()){
            if (boardNameIsUnique(newBoardName)){
                if(boardNameIsBelowMaxLength(newBoardName)){
                    popupNameWindow.dismiss()
                    swipeLayout.close(true)

                    // The new name is staged natively, the board is renamed by id, and the staged
                    // name is then cleared. This order must hold, because renameBoard takes only
                    // the id. A board without an id closes the popup without being renamed.
                    if(base.boardId != null) {
                        setRenameOrSaveBoardName(newBoardName)
                        renameBoard(base.boardId!!)

                        // The detail view is refreshed only when the renamed board is the one
                        // currently selected.
                        val currentBoardId = getSelectedBoardId()

                        if (currentBoardId == base.boardId) {
                            (context as MainActivity).updateBoardDetailView()
                        }

                        setRenameOrSaveBoardName("")

                        (context as MainActivity).refreshList(ListType.Boards)
                    }
                    popupNameView.findViewById<EditText>(R.id.etName).clearFocus()
                    toggleSoftKeyboard(context, false)
                } else {
                    popupNameView.findViewById<EditText>(R.id.etName).startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake))
                    Toast.makeText(context, context.getString(R.string.Err5_part1) + getBoardNameMaxChars().toString() + context.getString(R.string.Err5_part2), Toast.LENGTH_LONG).show()
                    popupNameView.findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.invalid_name_icon)
                }
            } else {
                popupNameView.findViewById<EditText>(R.id.etName).startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake))
                Toast.makeText(context, context.getString(R.string.Err4), Toast.LENGTH_LONG).show()
                popupNameView.findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.invalid_name_icon)
            }
        }else{
            popupNameView.findViewById<EditText>(R.id.etName).startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake))
            Toast.makeText(context,  context.getString(R.string.Err2), Toast.LENGTH_LONG).show()
            popupNameView.findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.invalid_name_icon)
        }
    }

    /**
     * The diff is computed before either list changes, because the callback reads baseArrayList as
     * the old list; clearing first would make the old size zero. Rows count as the same item when
     * their toneprintIds are equal, and as unchanged when the Base objects are equal. Both the
     * shown list and the full copy are then refilled in place, the diff is dispatched, and the
     * fragment refreshes its guides and scrolls to the connected item.
     */
    fun setData(newBaseArrayList: ArrayList<Base>) {
        val diffCallback = object : DiffUtil.Callback() {
            override fun getOldListSize() = baseArrayList.size
            override fun getNewListSize() = newBaseArrayList.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return baseArrayList[oldItemPosition].toneprintId == newBaseArrayList[newItemPosition].toneprintId
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return baseArrayList[oldItemPosition] == newBaseArrayList[newItemPosition]
            }
            override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
                return super.getChangePayload(oldItemPosition, newItemPosition)
            }
        }

        val diffResult = DiffUtil.calculateDiff(diffCallback)

        baseArrayList.clear()
        baseArrayList.addAll(newBaseArrayList)

        initialBaseArrayList.clear()
        initialBaseArrayList.addAll(newBaseArrayList)

        diffResult.dispatchUpdatesTo(this)
        parentFragment.showGuides()
        parentFragment.scrollToConnected()


    }

    /**
     * Runs at each step of a drag and moves the dragged row one place at a time, so the rows in
     * between shift by one. For example, moving from 1 to 3 swaps (1,2) then (2,3), and moving
     * from 3 to 1 swaps (3,2) then (2,1). The swap hint is checked against the full copy, which
     * still holds the pre-drag order. The hint therefore shows when the target position held an
     * empty slot before the drag.
     */
    override fun onRowMoved(fromPosition: Int, toPosition: Int) {
        parentFragment.hideSwapText()

        val initialPositionId = initialBaseArrayList[toPosition].boardId

        if (initialPositionId.isNullOrBlank())
            parentFragment.showSwapText(toPosition)

        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(baseArrayList, i, i + 1)
            }
        } else {
            if (fromPosition >= toPosition) {
                for (i in fromPosition downTo toPosition + 1) {
                    if (i > 0) {
                        Collections.swap(baseArrayList, i, i - 1)
                    }
                }
            }
        }
        // Lets the RecyclerView animate the move without rebinding the rows.
        notifyItemMoved(fromPosition, toPosition)
    }

    override fun onRowSelected(boardViewHolder: BoardViewHolder) {
        // Records where the drag began, read when the row is selected and before any move happens.
        startPosition = boardViewHolder.adapterPosition
    }

    /**
     * When the drag ends, compares the start and end positions against the pre-drag order in
     * initialBaseArrayList. Nothing happens if no start was recorded, if the dragged row was an
     * empty slot, or if it was dropped where it started. A drop onto an empty slot calls
     * swapBoards and a drop onto another board calls moveBoard; either way MainActivity rebuilds
     * the boards list. For example, dragging a board from 0 to an empty slot at 2 calls
     * swapBoards(id, 0, 2).
     */
    override fun onRowClear(boardViewHolder: BoardViewHolder) {
        val endPosition = boardViewHolder.adapterPosition
        if (startPosition >= 0) {
            val startBoardId = initialBaseArrayList[startPosition].boardId

            if (startBoardId.isNullOrEmpty()) {
            } else if (endPosition == startPosition) {
            } else {

                val targetBoardId = initialBaseArrayList[endPosition].boardId
                val draggedBoardId = initialBaseArrayList[startPosition].boardId!!

                if (targetBoardId.isNullOrEmpty()) {
                    swapBoards(draggedBoardId, startPosition, endPosition)

                } else{
                    moveBoard(draggedBoardId, startPosition, endPosition)
                }

                (context as MainActivity).refreshList(ListType.Boards)
            }
        }

        // The swap hint is hidden at the end of every drag, even one that changed nothing.
        parentFragment.hideSwapText()

    }

    /**
     * Receives a board row's holder when its drag handle is pressed, so the implementer can start
     * the drag.
     */
    interface OnStartDragListener {
        fun onStartDrag(viewHolder: RecyclerView.ViewHolder)
    }
}
