/*
 * Shows the slots of one board: the Base passed in is stored in the fragment arguments,
 * onCreateView inflates the layout, and onViewCreated fills each slot by finding its views through
 * tags built from the slot number. updateTitle can later replace the header text with the name
 * returned by a native method.
 */
package com.jalnelio.toneprint

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class BoardDetailView() : RootFragment() {
    /** Kept in the arguments, so each instance shows its own board, also when the system recreates it. */
    private val base: Base get() = requireArguments().getParcelable("base")!!

    /**
     * The system recreates the fragment through the no-argument constructor; this one only stores
     * the Base in the arguments, so a recreated instance still finds it.
     */
    constructor(_base: Base) : this() {
        arguments = Bundle().apply { putParcelable("base", _base) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        retainInstance = true

        // container must be non-null here; the !! throws otherwise.
        return container!!.inflate(R.layout.board_detail_view_fragment, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.tvHeader).text = base.secondaryText

        for ((index, item: BoardItem) in base.boardItems.withIndex()) {
            // slot tags in the layout are numbered from 1
            val itemNumber: Int = index + 1
            // An item with an empty id leaves that slot's empty-state view showing, and a null id
            // throws at the !!.
            if (item.boardToneprintId!!.isNotEmpty()) {
                // At index 2 the tags become "slot3_empty", "slot3_product_name" and so on; a text
                // view missing from the layout is skipped by the ?. calls.
                var temp: TextView? = view.findViewWithTag("slot" + itemNumber + "_empty")
                temp?.visibility = View.GONE

                temp = view.findViewWithTag("slot" + itemNumber + "_product_name")

                temp?.text = item.boardToneprintEffectName1

                temp = view.findViewWithTag("slot" + itemNumber + "_effect_name")

                temp?.text = item.boardToneprintEffectName2

                view.findViewWithTag<SlotColor>("slot" + itemNumber + "_color").setColors(
                    item.boardToneprintEffectColour1,
                    item.boardToneprintEffectColour2
                )

                temp = view.findViewWithTag("slot" + itemNumber + "_toneprint_name")

                temp?.text = item.boardToneprintName

                temp = view.findViewWithTag("slot" + itemNumber + "_artist_name")

                temp?.text = item.boardToneprintArtistName
            }
        }
    }

    fun updateTitle() {
        val view = view
        // Does nothing before the view is created or after it is destroyed, since view is null
        // then.
        if (view != null) {
            val tvTitle: TextView? = view.findViewById(R.id.tvHeader)
            if (tvTitle != null) {
                tvTitle.text = getSelectedBoardName()
            }
        }
    }

    /**
     * Implemented in native code, so the library that provides it must be loaded before
     * updateTitle runs.
     */
    private external fun getSelectedBoardName(): String
}
