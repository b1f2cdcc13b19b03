/*
 * Draws a box split into four quadrants, with the top-left and bottom-right filled by one color
 * and the other two by a second, and a rounded border stroked over the whole bounds. The quadrant
 * rectangles are rebuilt on each measure pass, and onDraw reads them. setColors replaces the two
 * fill colors, which start as the Black resource.
 */
package com.jalnelio.toneprint

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

class SlotColor @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : View(context, attrs, defStyleAttr, defStyleRes) {

    var rectAll: RectF? = null

    var rectTopLeft: Rect? = null
    var rectTopRight: Rect? = null
    var rectBottomLeft: Rect? = null
    var rectBottomRight: Rect? = null

    private val paint1 = Paint()
    private val paint2 = Paint()
    private val paintBorder = Paint()

    init {

        // The view has not been measured yet, so width and height are 0 and every rect is empty,
        // but this keeps them non-null for the !! in onDraw until onMeasure replaces them.
        this.createRects(this.width, this.height)

        this.paint1.color = ContextCompat.getColor(context, R.color.Black)
        this.paint1.style = Paint.Style.FILL

        this.paint2.color = ContextCompat.getColor(context, R.color.Black)
        this.paint2.style = Paint.Style.FILL

        this.paintBorder.color = ContextCompat.getColor(context, R.color.Black)
        this.paintBorder.style = Paint.Style.STROKE
        this.paintBorder.strokeWidth = resources.getDimension(R.dimen.SlotBorderWidth)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = View.getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        val width = View.getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        // Sizes come from getDefaultSize, so they follow the measure specs rather than a later
        // layout size.
        createRects(width, height)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * color1 fills the top-left and bottom-right quadrants, and color2 fills the top-right and
     * bottom-left.
     */
    fun setColors(color1: Int, color2: Int) {
        this.paint1.color = color1
        this.paint2.color = color2
    }

    /**
     * Halves use integer division, so the right column and bottom row take the odd pixel: width
     * 101 and height 60 give w2 50 and h2 30, so the left quadrants span 0 to 50 and the right
     * ones span 50 to 101.
     */
    private fun createRects(width: Int, height: Int) {
        val w2 = width / 2
        val h2 = height / 2
        this.rectAll = RectF(0f, 0f, width.toFloat(), height.toFloat())
        this.rectTopLeft = Rect(0, 0, w2, h2)
        this.rectTopRight = Rect(w2, 0, width, h2)
        this.rectBottomLeft = Rect(0, h2, w2, height)
        this.rectBottomRight = Rect(w2, h2, width, height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(this.rectTopLeft!!, this.paint1)
        canvas.drawRect(this.rectTopRight!!, this.paint2)
        canvas.drawRect(this.rectBottomLeft!!, this.paint2)
        canvas.drawRect(this.rectBottomRight!!, this.paint1)
        // The border is drawn last so it sits on top of the fills, with a corner radius of 10 on
        // both axes.
        canvas.drawRoundRect(this.rectAll!!, 10f, 10f, this.paintBorder)
    }


}
