/*
 * Draws a pedal-mapping panel from two file-level variables: a black background, a vertical marker
 * at the current pedal reading, four mapping curves when maps is not empty, and finally a dim
 * border over everything. All values use a 0 to 1023 scale and are turned into fractions of the
 * view's width or height. Nothing here triggers a redraw, so code that changes
 * expressionPedalAdcValue or maps has to invalidate the view itself. Every path and paint is
 * rewound and set up again on each onDraw, so no drawing state carries over between frames.
 */
package com.jalnelio.toneprint

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

class ExpressionPedalView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0, defStyleRes: Int = 0
) : View(context, attrs, defStyle, defStyleRes) {
    private val adcValuePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val adcValuePath = Path()
    private val curveLinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val circlePaint1 = Paint(Paint.ANTI_ALIAS_FLAG)
    private val circlePaint2 = Paint(Paint.ANTI_ALIAS_FLAG)
    private val curveLinePath = Path()
    private val circlePath1 = Path()
    private val circlePath2 = Path()
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bgPath = Path()
    private val bgColor = R.color.Black

    override fun onDraw(canvas: Canvas?) {

        bgPath.rewind()
        bgPath.moveTo(0f,0f)
        bgPath.lineTo(width.toFloat(), 0f)
        bgPath.lineTo(width.toFloat(), height.toFloat())
        bgPath.lineTo(0f, height.toFloat())
        bgPath.close()
        bgPaint.style = Paint.Style.FILL
        bgPaint.color = ContextCompat.getColor(context, bgColor)
        canvas!!.drawPath(bgPath, bgPaint)

        // The raw reading is divided by 1023, so 0 puts the marker on the left edge, 1023 on the
        // right edge and 512 at about half the width.
        val pedalValue: Float = expressionPedalAdcValue / 1023f
        adcValuePath.rewind()
        adcValuePath.moveTo(pedalValue * width,0f)
        adcValuePath.lineTo(pedalValue * width, height.toFloat())
        adcValuePaint.strokeWidth = dpAsPx(3)
        adcValuePaint.color = ContextCompat.getColor(context, R.color.GridColor)
        adcValuePaint.style = Paint.Style.STROKE
        canvas.drawPath(adcValuePath, adcValuePaint)

        val lineThickness: Float = dpAsPx(3)

        drawAndConnect(canvas, 0, lineThickness)
        drawAndConnect(canvas, 1, lineThickness)
        drawAndConnect(canvas, 2, lineThickness)
        drawAndConnect(canvas, 3, lineThickness)

        // bgPaint is switched to a 2 dp stroke so the same rectangle is outlined last, on top of
        // the curves. The start of onDraw sets it back to FILL for the next frame.
        bgPaint.style = Paint.Style.STROKE
        bgPaint.strokeWidth = dpAsPx(2)
        bgPaint.color = ContextCompat.getColor(context, R.color.DimColor)
        canvas.drawPath(bgPath, bgPaint)
    }

    /**
     * Draws mapping i as two dots, one at (inMin, outMin) and one at (inMax, outMax), joined by a
     * line. Flat lines also run from the left edge to the first dot and from the second dot to the
     * right edge. Nothing is drawn while maps is empty.
     */
    private fun drawAndConnect (canvas: Canvas, i : Int, lineThickness : Float) {
        if(!maps.isEmpty()) {
            val radius = dpAsPx(6).also { radius ->
                val inMinDiv1023 = maps[i].inMin / 1023f
                val outMinDiv1023 = maps[i].outMin / 1023f
                val inMaxDiv1023 = maps[i].inMax / 1023f
                val outMaxDiv1023 = maps[i].outMax / 1023f
                // Output is flipped so larger values sit higher, and each dot is lifted by two
                // radii. For example, at density 2.0 the radius is 12.5 px, so outMin 0 on a 300
                // px canvas gives cy1 = 300 - 25 = 275.
                val cx1 = canvas.width * inMinDiv1023
                val cy1 = canvas.height * (1f - outMinDiv1023) - 2 * radius
                val cx2 = canvas.width * inMaxDiv1023
                val cy2 = canvas.height * (1f - outMaxDiv1023) - 2 * radius
                circlePath1.rewind()
                circlePath1.addCircle(cx1, cy1, radius, Path.Direction.CW)
                circlePath2.rewind()
                circlePath2.addCircle(cx2, cy2, radius, Path.Direction.CW)

                // Black discs are filled first so the coloured rings stroked at the end have a
                // dark centre. The discs cover any earlier mapping or the marker at those points.
                circlePaint1.color = ContextCompat.getColor(context, R.color.Black)
                circlePaint2.color = ContextCompat.getColor(context, R.color.Black)
                circlePaint1.style = Paint.Style.FILL;
                circlePaint2.style = Paint.Style.FILL;
                canvas.drawPath(circlePath1, circlePaint1)
                canvas.drawPath(circlePath2, circlePaint2)

                // Index 0 is blue, 1 is yellow, 2 is red and any other index uses the text colour.
                // The same paint objects serve every index, so the colour is set again on each
                // call.
                val color = when (i) {
                    0 -> ContextCompat.getColor(context, R.color.BlueActive)
                    1 -> ContextCompat.getColor(context, R.color.YellowActive)
                    2 -> ContextCompat.getColor(context, R.color.RedActive)
                    else -> ContextCompat.getColor(context, R.color.TextColor)
                }
                circlePaint1.color = color
                circlePaint2.color = color
                curveLinePaint.color = color

                // The three segments are: dot to dot, a horizontal from the second dot to the
                // right edge, and a horizontal from the left edge to the first dot. Together they
                // make the curve read flat below inMin and above inMax.
                curveLinePath.rewind()
                curveLinePath.moveTo(cx1, cy1)
                curveLinePath.lineTo(cx2, cy2)
                curveLinePath.moveTo(cx2, cy2)
                curveLinePath.lineTo(canvas.width.toFloat(), cy2)
                curveLinePath.moveTo(0f, cy1)
                curveLinePath.lineTo(cx1, cy1)

                curveLinePaint.style = Paint.Style.STROKE
                curveLinePaint.strokeWidth = lineThickness
                circlePaint1.strokeWidth = lineThickness
                circlePaint1.style = Paint.Style.STROKE
                circlePaint2.strokeWidth = lineThickness
                circlePaint2.style = Paint.Style.STROKE

                canvas.drawPath(curveLinePath, curveLinePaint)
                canvas.drawPath(circlePath1, circlePaint1)
                canvas.drawPath(circlePath2, circlePaint2)
            }
        }
    }


    /**
     * Converts dp to pixels by scaling with display density and adding 0.5 without truncating; for
     * example, 3 dp at density 2.0 gives 6.5 px.
     */
    private fun dpAsPx(dp : Int) : Float {
        return dp * resources.displayMetrics.density + 0.5f
    }
}

/**
 * Holds the last pedal reading on the 0 to 1023 scale, shared at file level and read on each
 * onDraw.
 */
var expressionPedalAdcValue : Int = 0
/**
 * Holds the mappings, shared at file level; onDraw reads indices 0 to 3 whenever the list is not
 * empty.
 */
var maps = arrayListOf<Map>()
