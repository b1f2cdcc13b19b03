/*
 * Plots three gain curves over a fixed axis range and draws them on top of a filled background,
 * grid, zero line and optional dash line. Each curve has nine segments, and each segment is
 * sampled at every integer x as a + b·x + c·x². Axis limits come from setLimits and pixel size
 * from onSizeChanged; both are read only at draw time.
 */
package com.jalnelio.toneprint

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import kotlin.math.abs
import kotlin.math.pow

/**
 * Draws the three gain curves; each segment between two borders
 * is evaluated as a + b*x + c*x^2
 */

class Curves @JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0, defStyleRes: Int = 0) : View(context, attrs, defStyle, defStyleRes) {

    // Taken from onSizeChanged and used only for mapping curve points; the background uses width
    // and height instead.
    var w: Int = 0
    var h: Int = 0
    var type: Int = 0 // 1 adds the input level to the curve and draws the dash line

    private var xAxisMinValue: Int = 0
    private var xAxisMaxValue: Int = 0
    private var xAxisStepSize: Int = 0
    private var yAxisMinValue: Int = 0
    private var yAxisMaxValue: Int = 0
    private var yAxisStepSize: Int = 0

    private val curvePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val curvePath = Path()

    private val bgPath = Path()
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bgColor = R.color.DarkBackgroundColor

    // This class never adds to these paths; onDraw only draws them with their paints.
    val gridLinesPath = Path()
    val gridLinesPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    val zerodBLinePath = Path()
    val zerodBLinePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    val dashLinePath = Path()
    val dashLinePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        this.w = w
        this.h = h
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onDraw(canvas: Canvas?) {
        var x: Float
        var y: Float

        // bgPath is rebuilt every frame as a rectangle covering the whole view, then reused at the
        // end to draw the border.
        bgPath.rewind()
        bgPath.moveTo(0f, 0f)
        bgPath.lineTo(width.toFloat(), 0f)
        bgPath.lineTo(width.toFloat(), height.toFloat())
        bgPath.lineTo(0f, height.toFloat())
        bgPath.close()
        // The style is set back to FILL each frame because the end of the previous onDraw left the
        // shared paint in STROKE.
        bgPaint.style = Paint.Style.FILL
        bgPaint.color = ContextCompat.getColor(context, bgColor)
        canvas!!.drawPath(bgPath, bgPaint)

        canvas.drawPath(gridLinesPath, gridLinesPaint)
        canvas.drawPath(zerodBLinePath, zerodBLinePaint)
        if (type == 1) canvas.drawPath(dashLinePath, dashLinePaint)

        var gain : Float
        var xVal : Float
        var xyVal : Float
        var currX : Int
        var finX : Int

        // Draws no curves unless there are exactly three; they are colored blue, yellow and red by
        // index.
        if (gainCurves.size == 3){
            for (z in 0..2) {
                curvePath.rewind()

                // For example, with xMin = -60 and xMax = 0 the span is 60 + 0 = 60.
                val fullLengthX = Math.abs(xAxisMinValue) + xAxisMaxValue.toFloat()
                val fullLengthY = Math.abs(yAxisMinValue) + yAxisMaxValue.toFloat()

                // Segment o runs from borders[o] up to but not including borders[o+1], clamped to
                // the axis range. The ninth segment runs on to xAxisMaxValue and includes it.
                for (o in 0..8) {
                    currX = gainCurves[z].borders[o].toInt()
                    if (currX < xAxisMinValue) currX = xAxisMinValue

                    finX = if (o < 8) gainCurves[z].borders[o + 1].toInt() else xAxisMaxValue
                    if (finX > xAxisMaxValue) finX = xAxisMaxValue
                    gain = gainCurves[z].polyCoeff[o].a
                    xVal = gainCurves[z].polyCoeff[o].b
                    xyVal = gainCurves[z].polyCoeff[o].c

                    var i = currX
                    while (i < finX || (o == 8 && i == finX)) {
                        // For example, with a = 1, b = 0.5, c = 0 at i = -40, the gain is 1 − 20 =
                        // −19; type 1 then gives −59.
                        val xy = i.toDouble().pow(2.0).toFloat() * xyVal
                        val x_ = xVal * i
                        var gainVal = gain + x_ + xy

                        if (type == 1) gainVal += i

                        // With xMin = -60, xMax = 0 and w = 400, i = -30 gives positionX 0.5 and x
                        // = 0.5·404 − 2 = 200. The ±2 and +4 push both ends 2 px past the edges,
                        // and y is flipped because canvas y grows downward.
                        val positionX = (i + abs(xAxisMinValue).toFloat()) / fullLengthX
                        val positionY = (gainVal + abs(yAxisMinValue)) / fullLengthY
                        x = positionX * (w + 4) - 2
                        y = h + 2 - positionY * (h + 4)

                        if (i == xAxisMinValue) {
                            curvePath.moveTo(x, y)
                        }

                        curvePath.lineTo(x, y)

                        i++
                    }
                }
                val color = when (z) {
                    0 -> ContextCompat.getColor(context, R.color.BlueActive)
                    1 -> ContextCompat.getColor(context, R.color.YellowActive)
                    2 -> ContextCompat.getColor(context, R.color.RedActive)
                    else -> ContextCompat.getColor(context, R.color.transparent)
                }
                curvePaint.color = color
                curvePaint.style = Paint.Style.STROKE
                curvePaint.strokeWidth = dpAsPx(3f)

                canvas.drawPath(curvePath, curvePaint)
            }
        }

        // The border is stroked last so that it lies over the curve ends.
        bgPaint.style = Paint.Style.STROKE
        bgPaint.strokeWidth = dpAsPx(2f)
        bgPaint.color = ContextCompat.getColor(context, R.color.DimColor)
        canvas.drawPath(bgPath, bgPaint)
    }

    // The new limits take effect at the next onDraw; this method does not request a redraw itself.
    fun setLimits(xMin: Int, xMax: Int, xStep: Int, yMin: Int, yMax:Int, yStep:Int) {
        this.xAxisMinValue = xMin
        this.xAxisMaxValue = xMax
        this.xAxisStepSize = xStep
        this.yAxisMinValue = yMin
        this.yAxisMaxValue = yMax
        this.yAxisStepSize = yStep
    }

    // Rounds up by half a pixel; for example, 3 dp at density 2.0 gives 6.5.
    private fun dpAsPx(dp : Float): Float {
        val scale = resources.displayMetrics.density
        return (dp * scale + 0.5f)
    }
}
