/*
 * Shows one list of Base items in a RecyclerView, built from the list and ListType that
 * newInstance puts in the arguments Bundle. onCreateView wires a ListAdapter, an ItemTouchHelper
 * for dragging board rows, the empty-list guides and a scroll to the connected product. A row
 * click either opens a detail view through MainActivity or pushes a nested ListFragment onto the
 * child fragment manager's back stack. finalChild walks that nesting so refreshes reach the
 * deepest list. Search text goes to the adapter's filter, and the board-loading and overlay
 * methods toggle views in the inflated layout.
 */
package com.jalnelio.toneprint

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.swipe.SwipeLayout
import java.util.ArrayList

//RecyclerViewFragment: each ViewPager slide
@Suppress("UNUSED_ANONYMOUS_PARAMETER")
class ListFragment : RootFragment(), ListAdapter.OnStartDragListener {
    /**
     * Keys for the arguments Bundle written by newInstance and read back in onCreateView,
     * navigateByRow and deviceConnectionChanged.
     */
    companion object {
        private const val ARG_BASEARRAY = "ARG_BASEARRAY"
        private const val ARG_PAGE = "ARG_PAGE"
        private const val ARG_TYPE = "ARG_TYPE"
        /**
         * This list lives in the companion, so one reference is shared by every ListFragment, and
         * each onCreateView replaces it with its own arguments' list.
         */
        private var baseArrayList = ArrayList<Base>()
        private const val TAG: String = "RecyclerViewFragment"
        /**
         * The page stored here later picks the back-stack tag in navigateByRow, and a nested
         * fragment receives the same page and type as its parent.
         */
        fun newInstance(page: Int, baseArray: ArrayList<Base>, type: ListType): ListFragment {
            val args = Bundle()
            args.putInt(ARG_PAGE, page)
            args.putParcelableArrayList(ARG_BASEARRAY, baseArray)
            args.putSerializable(ARG_TYPE, type)
            val fragment = ListFragment()
            fragment.arguments = args
            return fragment
        }
    }

/* *****************************native defs**************************************************/
    external fun getBoardProductNames(): Array<String>
/* *******************************************************************************************/


    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Set only in onCreateView, so onStartDrag must not run before the view is created or the
     * lateinit access throws.
     */
    lateinit var touchHelper: ItemTouchHelper
    var type = ListType.Library
    /**
     * Makes navigateByRow ignore a call that arrives while a previous call is still running; it is
     * cleared at the end of that method.
     */
    var locked: Boolean = false
    var adapter: ListAdapter? = null
    var rView: RecyclerView? = null
    /**
     * Written only on query submit, with an empty query stored as null; typed changes filter
     * without touching it.
     */
    private var currentQuery: String? = null
    private var clUserGuide: ConstraintLayout? = null
    private var clFavoritesGuide: ConstraintLayout? = null
    private var clBoardsGuide: ConstraintLayout? = null
    private var tvNoBoards: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        retainInstance = true
        // The !! calls throw unless the fragment was made through newInstance, because only that
        // sets these arguments.
        baseArrayList = arguments!!.getParcelableArrayList(ARG_BASEARRAY)!!
        type = arguments!!.getSerializable(ARG_TYPE) as ListType
        // container!! requires the fragment to be added into a parent view; a headless add would
        // throw here.
        val view = container!!.inflate(R.layout.rv_fragment, false)
        view.tag = TAG
        //fill the recycler view
        linearLayoutManager = LinearLayoutManager(activity)
        rView = view.findViewById(R.id.recyclerView)
        rView!!.setLayoutManager(linearLayoutManager)
        adapter = ListAdapter(baseArrayList, context!!,this, this)
        // Board reordering runs through this helper, and drags are started by hand in onStartDrag
        // rather than by long press alone.
        touchHelper = ItemTouchHelper(BoardMoveCallbackListener(adapter!!))
        touchHelper.attachToRecyclerView(rView)
        rView!!.adapter = adapter
        setHasOptionsMenu(true)
        rView!!.setHasFixedSize(true)
        rView!!.setItemViewCacheSize(30)
        //set up the no item guide
        clUserGuide = view.findViewById(R.id.clUserGuide)
        clFavoritesGuide = view.findViewById(R.id.clFavoritesGuide)
        clBoardsGuide = view.findViewById(R.id.clBoardsGuide)
        tvNoBoards = view.findViewById(R.id.tvNoBoards)
        // Both calls read adapter.baseArrayList, so they must come after the adapter is created
        // above.
        showGuides()
        //scroll to the already connected product
        scrollToConnected()
        return view
    }

    //set up the no item guide
    fun showGuides() {
        if (adapter!!.baseArrayList.isEmpty()) {//if list has no items
            if (type === ListType.User) {
                clUserGuide?.visibility = View.VISIBLE
            } else if (type === ListType.Favorites) {
                clFavoritesGuide?.visibility = View.VISIBLE
            } else if (type === ListType.Boards) {
                /* *****************get all usable board names from native********************************/
                val boardNames: Array<String> = getBoardProductNames()
                /* ****************************************************************************************/
                var temptext = ""
                // Joins the names with commas and a final " or ": for [A, B, C], i=0 is <= 0 so it
                // adds ", ", i=1 equals 1 so it adds " or ", giving "A, B or C"; for [A, B] it
                // gives "A or B", one name stays bare and no names gives "".
                for (i in boardNames.indices) {
                    temptext += boardNames[i]
                    if (i <= boardNames.size - 3) {
                        temptext += ", "
                    } else if (i == boardNames.size - 2) {
                        temptext += " or "
                    }
                }
                tvNoBoards?.text = getString(R.string.NoBoards, temptext)
                clBoardsGuide?.visibility = View.VISIBLE
            }
        } else {
            // A non-empty list hides all three guides; the empty branch only shows the guide
            // matching type.
            clUserGuide?.visibility = View.GONE
            clFavoritesGuide?.visibility = View.GONE
            clBoardsGuide?.visibility = View.GONE
        }
    }

    fun scrollToConnected() {
        // Only lists whose first item is a product list item scroll. The first item flagged
        // isForConnectedProduct wins, and its rowNumber is used as the adapter position.
        // SNAP_TO_START aligns that row with the top of the list.
        if (adapter!!.baseArrayList.isNotEmpty() && adapter!!.baseArrayList[0].contentType == "Product list items") {
            for (base in adapter!!.baseArrayList) {
                if (base.isForConnectedProduct) {
                    val smoothScroller: LinearSmoothScroller = object : LinearSmoothScroller(context) {//this is the scroll method
                        override fun getVerticalSnapPreference(): Int {
                            return SNAP_TO_START
                        }
                    }
                    smoothScroller.targetPosition = base.rowNumber
                    rView?.layoutManager?.startSmoothScroll(smoothScroller)
                    break
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first keeps the menu from holding a second copy of navigation_menu's items when
        // this runs again.
        menu.clear()
        /* ||||Inflate the menu. This adds items to the action bar if it is present.|||| */
        inflater.inflate(R.menu.navigation_menu, menu)
        val item = menu.findItem(R.id.action_search)
        val searchView = item.actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // An empty submit is stored as null, so currentQuery never holds an empty string.
                // Returning false in both callbacks leaves SearchView's default handling in place.
                currentQuery = if (TextUtils.isEmpty(query)) null else query
                adapter!!.filter.filter(currentQuery)
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                adapter!!.filter.filter(newText)
                return false
            }
        })
    }

    //what happens when row is being clicked
    fun navigateByRow(row: Int) {
        if (!locked) {
            locked = true
            // The context must be MainActivity or this cast throws. Its navigateByRow returns the
            // row's contents: one toneprint item opens the detail view, one board item opens the
            // board detail, and anything else becomes a nested list.
            val toneprintArray = (context as MainActivity).navigateByRow(row)
            if (toneprintArray.size == 1 && toneprintArray[0].contentType == "Toneprint item") {
                (context as MainActivity).showDetailView(toneprintArray[0])
            } else if (toneprintArray.size == 1 && toneprintArray[0].contentType == "Board item") {
                (context as MainActivity).showBoardDetailView(toneprintArray[0])
            } else {
                /****create a fragment in ViewPager**/
                val fragment: Fragment = newInstance(arguments!!.getInt(ARG_PAGE), toneprintArray, arguments!!.getSerializable(ARG_TYPE) as ListType)
                // Pages 0 to 4 map to list tags, and any other page is tagged "error".
                val TAG: String = when (arguments!!.getInt(ARG_PAGE)){
                   0 -> { "UserList" }
                   1 -> { "LibraryList" }
                   2 -> { "TemplatesList" }
                   3 -> { "FavoritesList" }
                   4 -> { "BoardsList" }
                   else -> "error"
                }
                // Adding to the back stack makes the back button return to this list, and it is
                // what finalChild counts to find the nested fragment.
                childFragmentManager.beginTransaction().addToBackStack(null)
                    .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                    .replace(R.id.fragment_mainLayout, fragment, TAG)
                    .commit()
            }
            locked = false
        }
    }

    //used at list view holder in case of long click happens(open panel),
    // make sure only one panel can be opened
    fun closeAllExcept(_viewHolder: RecyclerView.ViewHolder) {
        // Only rows currently attached as child views are checked, so off-screen recycled rows are
        // not closed here. Board and user toneprint rows other than the given holder get their
        // swipe panel closed.
        val count = requireView().findViewById<RecyclerView>(R.id.recyclerView).childCount
        for (i in 0 until count) {
            val holder = requireView().findViewById<RecyclerView>(R.id.recyclerView).getChildViewHolder(requireView().findViewById<RecyclerView>(R.id.recyclerView).getChildAt(i))
            if (holder !== _viewHolder && (holder is ListAdapter.BoardViewHolder || holder is ListAdapter.UserToneprintViewHolder)) {
                if (holder.itemView.findViewById<View>(R.id.swipeLayout) != null) {
                    holder.itemView.findViewById<SwipeLayout>(R.id.swipeLayout).close(true)
                }
            }
        }
    }

    //****************************************************************************************
    fun refreshListContent(newArrayList: ArrayList<Base>) {
        // Works on the deepest nested list rather than on this fragment. An empty result pops back
        // out of a nested list unless the parent fragment is tagged CAROUSEL_FRAGMENT.
        // parentFragment!! throws if there is no parent fragment.
        val finalChild = finalChild
        if (finalChild.parentFragment!!.tag != "CAROUSEL_FRAGMENT" && newArrayList.isEmpty()) {
            (context as MainActivity).onBackPressed()
            return
        }
        finalChild.adapter!!.setData(newArrayList)
        finalChild.showGuides()
        finalChild.scrollToConnected()
    }//****************************************************************************************

    // deepest ListFragment in the child back stack, or this one if there is none
    val finalChild: ListFragment
        get() {
            // A fragment that is not added returns itself without touching childFragmentManager.
            // Otherwise the method recurses through the first child: if this has one back-stack
            // entry holding A, and A has none, the result is A.
            if (isAdded) {
                return if (childFragmentManager.backStackEntryCount == 0) {
                    this
                } else {
                    (childFragmentManager.fragments[0] as ListFragment).finalChild
                }
            }
            return this
        }

    //called when a connection/disconnection event happen, refresh the UI
    fun deviceConnectionChanged() {
        // Reloads the list for this fragment's type from MainActivity, then refreshListContent
        // sends it to the deepest nested list.
        val list: ArrayList<Base> = when (arguments!!.getSerializable(ARG_TYPE) as ListType){
            ListType.User -> {
                (context as MainActivity).getUserFromNative()
            }
            ListType.Library -> {
                (context as MainActivity).getLibraryFromNative()
            }
            ListType.Templates -> {
                (context as MainActivity).getTemplatesFromNative()
            }
            ListType.Favorites -> {
                (context as MainActivity).getFavoritesFromNative()
            }
            ListType.Boards -> {
                (context as MainActivity).getBoardsFromNative()
            }
        }
        refreshListContent(list)
    }

    //****************************************************************************************
    /********** for boards reorder  */
    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        // Only board rows can be dragged; a drag request from any other holder type is ignored.
        if (viewHolder is ListAdapter.BoardViewHolder) {
            touchHelper.startDrag(viewHolder)
        }
    }

    //****************************************************************************************

    //hide all swap info text
    fun hideSwapText() {
        // Sets cEmptyHolder back to full opacity on every attached row; rows without that view are
        // skipped by the safe calls.
        for (i in 0 until (rView?.childCount ?: 0)) {
            rView?.getChildAt(i)?.findViewById<ImageView>(R.id.cEmptyHolder)?.animate()?.alpha(1f)
        }
    }

    //show swap info text in a specific index
    fun showSwapText(position: Int) {
        // Acts only when the row at that adapter position is laid out and its swipeLayout is
        // tagged "Empty". It then fades that row's cEmptyHolder to transparent.
        rView?.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<SwipeLayout>(R.id.swipeLayout)?.tag?.let {
            if (it == "Empty") {
                rView?.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<ImageView>(R.id.cEmptyHolder)?.animate()?.alpha(0f)
            }
        }
    }

    //********************** called when a slide from boards has completed loading
    fun boardsLoading(seqNum: Int, seqTot: Int){
        // The boards guide is hidden for every list type, but only a Boards list swaps views. For
        // seqNum 2 and seqTot 5 the list goes INVISIBLE and the text reads "2 out of 5 boards
        // loaded."; when the two are equal the list shows again.
        view?.findViewById<ConstraintLayout>(R.id.clBoardsGuide)?.visibility = View.GONE
        if (type == ListType.Boards) {
            if (seqNum != seqTot) {
                view?.findViewById<RecyclerView>(R.id.recyclerView)?.visibility = View.INVISIBLE
                view?.findViewById<ConstraintLayout>(R.id.clBoardsLoading)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.tvBoardsLoading)?.text = "$seqNum out of $seqTot boards loaded."
            } else {
                view?.findViewById<RecyclerView>(R.id.recyclerView)?.visibility = View.VISIBLE
                view?.findViewById<ConstraintLayout>(R.id.clBoardsLoading)?.visibility = View.GONE
            }
        }
    }

    //***********************used for disabling clicks while loading boards **************************
    fun disableListUI(disable: Boolean) {
        // While clickable, the overlay takes the touches so rows beneath it get no clicks, and its
        // alpha fades to 1 or 0 to match.
        view?.findViewById<FrameLayout>(R.id.disableListOverlay)?.isClickable = disable
        view?.findViewById<FrameLayout>(R.id.disableListOverlay)?.apply {
            this.animate()?.alpha(if (disable) 1f else 0f)
        }
    }
    //****************************************************************************************
}
