/*
 * Forwards a click on a potentiometer to the fragment's onPotClick, passing the stored image view,
 * layout and button index.
 */
package com.jalnelio.toneprint

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

internal class PotClickListener(
    private val ivPot: ImageView,
    private val potentiometerLayout: LinearLayout,
    private val buttonIndex: Int,
    private val fragment: ModifierTabFragment,
    private val width: Float
) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.onPotClick(ivPot, potentiometerLayout, buttonIndex)
    }
}
