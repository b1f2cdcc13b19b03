package com.jalnelio.toneprint

import android.view.View

/**
 * Instances of this class handle click events on a Toneprint item by navigating the parent
 * fragment to the row of that item.
 *
 * @param parentFragment the List Fragment that performs the navigation.
 * @param base the Base object representing the row to navigate to.
 */
internal class NavigateRowClickListener(val parentFragment: ListFragment,
                                       val base: Base): View.OnClickListener
{
    // Only the row number of base is used for navigation.
    override fun onClick(v: View?)
    {
        parentFragment.navigateByRow(base.rowNumber)
    }
}
