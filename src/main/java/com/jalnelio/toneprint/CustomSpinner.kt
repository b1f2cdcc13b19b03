/*
 * A Spinner that uses a dark rounded drawable for both itself and its popup, and that draws a link
 * icon at its right edge while the visible ID list is non-empty. Callers edit the public ID lists
 * and then call redraw, so that onDraw runs again and adds or removes the icon. The icon's size,
 * top distance and padding come from dimension resources read once at construction.
 */
package com.jalnelio.toneprint

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.Spinner
import androidx.core.content.ContextCompat
import kotlin.jvm.JvmOverloads

class CustomSpinner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                    defStyle: Int = 0, defStyleRes: Int = 0, mode: Int)
                    : Spinner(context, attrs, defStyle, defStyleRes, mode) {
    /**
     * Only this list's size decides whether the icon is drawn; the hidden list is never read
     * inside this class.
     */
    var visibleModifierIDsControllingThisParameter: ArrayList<String> = arrayListOf()
    var hiddenModifierIDsControllingThisParameter: ArrayList<String> = arrayListOf()
    private var modifierLinkImageHalfHeight = resources.getDimension(R.dimen.ModifierLinkImageHeight) / 2
    private var modifierLinkImageWidth = resources.getDimension(R.dimen.ModifierLinkImageWidth)
    private var modifierLinkImageTopDistance = resources.getDimension(R.dimen.ModifierLinkImageTopDistance)
    private var modifierLinkPadding = resources.getDimension(R.dimen.ModifierLinkPadding)
    var modifierLinkImage = ContextCompat.getDrawable(context, R.drawable.mapped_parameter_white)

    init {
        setPopupBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.rounded_bg_dark))
        background = ContextCompat.getDrawable(context, R.drawable.rounded_bg_dark)
    }
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Link icon sits vertically centered at the right edge
        val iconMinX = (width - modifierLinkImageWidth - modifierLinkPadding).toInt()
        // height/2 is integer division done before the float math: with height 101 and half-height
        // 12.0 this gives 50 - 12 = 38, so the icon spans 38 to 62.
        val iconMinY = (height/2 - modifierLinkImageHalfHeight).toInt()
        val iconMaxX = (width - modifierLinkPadding).toInt()
        val iconMaxY = (height/2 + modifierLinkImageHalfHeight).toInt()
        if (visibleModifierIDsControllingThisParameter.size > 0) {
            // Bounds are set on every draw, so the icon follows any change in the view's size.
            modifierLinkImage!!.setBounds(iconMinX, iconMinY, iconMaxX, iconMaxY)
            modifierLinkImage!!.draw(canvas!!)
        }
    }

    /**
     * Forces onDraw to run again after the ID lists change.
     */
    fun redraw() {
        this.invalidate()
    }
}
