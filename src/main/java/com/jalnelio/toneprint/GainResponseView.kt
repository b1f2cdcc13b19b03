/*
 * Lays out and feeds a gain-response plot: a ViewGroup that builds axis labels, curve indicator
 * labels, a headline and an underline label around a Curves child, and fills that child's grid, 0
 * dB and dashed paths. initialise must run once before the first layout, since it sets the axis
 * ranges, creates every child and assigns the lateinit responseCurves. onLayout then sizes and
 * places all children from the view's bounds and rebuilds the paths. updateGainCurves copies curve
 * data from native code into the file-level gainCurves list and invalidates. Axis labels,
 * indicators and grid exist only when the x range runs from below 0 up to 0 or above.
 */
package com.jalnelio.toneprint

import android.content.Context
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import java.util.ArrayList

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Each curve's data starts with these 9 border floats before its coefficients; nmbOfRegions works
 * out to 5.
 */
const val nmbOfBorders = 9
const val nmbOfKnees = 4
const val nmbOfRegions = nmbOfKnees + 1

/**
 * Shared by every GainResponseView: each successful updateGainCurves clears and refills it, so the
 * two panels in one tab both rebuild the same three curves.
 */
var gainCurves = arrayListOf<GainComputerCurveShape>()

class GainResponseView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : ViewGroup(context, attrs, defStyle, defStyleRes) {

    /*
  * This view displays gain response curves together with their axis labels,
  * curve indicators, a headline and an underline label.
  */

    private var xAxisMinValue = 0
    private var xAxisMaxValue = 0
    private var xAxisStepSize = 0
    private var yAxisMinValue = 0
    private var yAxisMaxValue = 0
    private var yAxisStepSize = 0
    private val verticalLabels = ArrayList<TextView>()
    private val horizontalLabels = ArrayList<TextView>()
    private val curveIndicators = ArrayList<TextView>()
    private var windowHeadlineLabel = TextView(getContext())
    private var windowUnderlineLabel = TextView(getContext())
    // There is one LayoutParams instance per label group, shared by all labels in that group;
    // onLayout writes the same width and height into it for each label.
    private val verticalLabelsLP = LayoutParams(0, 0)
    private val horizontalLabelsLP = LayoutParams(0, 0)
    private val responseCurvesLP = LayoutParams(0, 0)
    private val windowHeadlineLabelLP = LayoutParams(0, 0)
    private val windowUnderlineLabelLP = LayoutParams(0, 0)
    // Makes dashes of 5 dp followed by gaps of 4 dp, used for the type 1 reference line.
    private val dashPathEffect = DashPathEffect(floatArrayOf(dpAsPx(5), dpAsPx(4)), 0f)

    private lateinit var responseCurves: Curves

    // initialise copies this value to the Curves child once; onLayout reads this field to choose
    // the dashed line and the headline text.
    var type = 0 // Response type; type 1 adds the dashed reference line

    /*
  * The gain response data is provided by native code (JNI).
  * Arguments are the number of the requested curve and the size of the curve in float items.
  */
    external fun getGainResponseCurve(number: Int, dataSize: Int): FloatArray

    // updateGainCurves divides this by 4 to get the dataSize it passes to getGainResponseCurve.
    external fun getGainResponseCurveDataSize(): Int

    external fun getNumberOfGainResponseCurves(): Int

    // Adds children on every call, so calling it again would add a second set of labels and a
    // second Curves view.
    fun initialise(responseType: Int, xMin: Int, xMax: Int, xStep: Int, yMin: Int, yMax: Int, yStep: Int) {

        // Initialise default values and create the labels with the given X/Y axis values
        type = responseType
        setWillNotDraw(false) // ViewGroups skip their draw() calls by default

        xAxisMinValue = xMin
        xAxisMaxValue = xMax
        xAxisStepSize = xStep

        yAxisMinValue = yMin
        yAxisMaxValue = yMax
        yAxisStepSize = yStep

        if ((xAxisMinValue < 0) && (xAxisMaxValue >= 0)) { // Vertical and Horizontal axis labels
            // abs(min) + abs(max) equals the span only while the range straddles 0, as both ranges
            // set by GainResponseTabFragment do.
            val totalWidth = abs(xAxisMinValue) + abs(xAxisMaxValue)
            val totalHeight = abs(yAxisMinValue) + abs(yAxisMaxValue)

            // Integer division gives the number of interior grid lines; for example, x from -120
            // to 0 in steps of 10 gives 120 / 10 - 1 = 11.
            val horizontalLabelsCount = totalWidth / xAxisStepSize - 1
            val verticalLabelsCount = totalHeight / yAxisStepSize - 1
            var yLabelsValue = yAxisMaxValue
            val labelSize = this.getResources().getDimension(R.dimen.GainLabelFontSize)

            var i = 1

            // Runs two more passes than there are interior lines, making one label per grid line
            // including both ends. For example, y from -60 to 50 by 10 gives 12 labels, from 50
            // down to -60.
            while (i <= verticalLabelsCount + 2) {
                val yLabel = TextView(getContext())
                yLabel.setGravity(Gravity.END)
                yLabel.setTextAlignment(TEXT_ALIGNMENT_TEXT_END)
                yLabel.setText(yLabelsValue.toString())
                yLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.DimColor))
                yLabel.setTextSize(labelSize)
                this.addView(yLabel)
                verticalLabels.add(yLabel)
                yLabelsValue -= yAxisStepSize
                i++
            }

            var xLabelsValue = xAxisMinValue
            i = 1

            while (i <= horizontalLabelsCount + 2) {
                val xLabel = TextView(getContext())
                xLabel.setGravity(Gravity.CENTER)
                xLabel.setTextAlignment(TEXT_ALIGNMENT_TEXT_START)
                xLabel.setText(xLabelsValue.toString())

                xLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.DimColor))
                xLabel.setTextSize(labelSize)

                // We keep all labels but only display every second one
                if (i % 2 != 0) {
                    addView(xLabel)
                }
                horizontalLabels.add(xLabel)
                xLabelsValue += xAxisStepSize
                i++
            }

            // Add curve indicator labels
            i = 1
            while (i <= verticalLabelsCount) {
                // Only the first three interior rows get indicators: High in red, Mid in yellow,
                // Low in blue. So curveIndicators holds at most three, and onLayout indexes it
                // only for i from 1 to 3.
                if ((i == 1) || (i == 2) || (i == 3)) {
                    val indicatorLabel = TextView(getContext())
                    indicatorLabel.setTextAlignment(TEXT_ALIGNMENT_TEXT_START)
                    indicatorLabel.setTextSize(labelSize)
                    when (i) {
                        1 -> {
                            indicatorLabel.setText(getContext().getString(R.string.High))

                            indicatorLabel.setTextColor(
                                ContextCompat.getColor(
                                    getContext(),
                                    R.color.RedActive
                                )
                            )

                        }
                        2 -> {
                            indicatorLabel.setText(getContext().getString(R.string.Mid))

                            indicatorLabel.setTextColor(
                                ContextCompat.getColor(
                                    getContext(),
                                    R.color.YellowActive
                                )
                            )
                        }
                        3 -> {
                            indicatorLabel.setText(getContext().getString(R.string.Low))

                            indicatorLabel.setTextColor(
                                ContextCompat.getColor(
                                    getContext(),
                                    R.color.BlueActive
                                )
                            )
                        }
                    }
                    curveIndicators.add(indicatorLabel)
                }
                i++
            }
        }

        // Initialize curves
        responseCurves = Curves(getContext())
        responseCurves.setWillNotDraw(false)
        responseCurves.type = type


        // Curves gets the same axis limits. It is added before the indicators and text labels that
        // follow, so those are drawn over it.
        responseCurves.setLimits(xMin, xMax, xStep, yMin, yMax, yStep)
        addView(responseCurves)

        for (ind in curveIndicators) {
            addView(ind)
        }

        windowHeadlineLabel.setTextAlignment(TEXT_ALIGNMENT_CENTER)
        windowHeadlineLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.TextColor))
        windowHeadlineLabel.setTextSize(this.getResources().getDimension(R.dimen.GainHeadlineFontSize))
        addView(windowHeadlineLabel)

        windowUnderlineLabel.setTextAlignment(TEXT_ALIGNMENT_CENTER)
        windowUnderlineLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.TextColor))
        windowUnderlineLabel.setText(getContext().getString(R.string.InputLvl))
        windowUnderlineLabel.setTextSize(this.getResources().getDimension(R.dimen.GainUnderlineFontSize))
        addView(windowUnderlineLabel)
    }

    // Reloads the gain response curves from native code and redraws them
    fun updateGainCurves() {
        // Any other count leaves gainCurves and both views untouched.
        if (getNumberOfGainResponseCurves() == 3) { // only update when all three curves are available
            // Build a new Gain Response list: 9 borders followed by polynomial coefficients
            gainCurves.clear()

            // Each curve's array holds nmbOfBorders borders first, then coefficient triples read
            // in a, b, c order because Kotlin evaluates arguments left to right. For example,
            // curveSize 24 gives 9 borders and 15 floats, which make 5 PolyStruct entries.
            val curveSize = getGainResponseCurveDataSize() / 4

            for (i in 0..2) { // index of curve (0, 1, 2)
                var srcIndex = 0
                val floatArray = getGainResponseCurve(i, curveSize)
                val newGainCurve = GainComputerCurveShape()

                while (srcIndex < nmbOfBorders) { // 9 borders
                    newGainCurve.borders.add(floatArray[srcIndex++])
                }

                while (srcIndex < curveSize) { // polynomial coefficients a, b, c
                    newGainCurve.polyCoeff.add(
                        PolyStruct(
                            floatArray[srcIndex++],
                            floatArray[srcIndex++],
                            floatArray[srcIndex++]
                        )
                    )
                }
                gainCurves.add(newGainCurve)
            }

            // Both the group and the Curves child redraw, so the child picks up the refilled
            // gainCurves.
            invalidate() // Triggers onDraw()
            responseCurves.invalidate() // Triggers onDraw() of the curves
        }
    }

    // Example for an 880 x 500 px view: margins of left 80, right 55, top 50 and bottom 100 give a
    // canvas of 745 x 350, a frame of 743 x 348 and a curve area of 741 x 346.
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        /*
    * Position the labels with respect to the size of the View.
    * The Labels are specified with a width and height, and an X/Y Position.
    */
        val viewWidth = (r - l).toFloat()
        val viewHeight = (b - t).toFloat()

        val leftMargin = Math.floor((viewWidth / 11).toDouble()).toFloat()
        val rightMargin = Math.floor((viewWidth / 16).toDouble()).toFloat()
        val topMargin = Math.floor((viewHeight / 10).toDouble()).toFloat()
        val bottomMargin = Math.floor((viewHeight / 5).toDouble()).toFloat()

        val canvasMaxX = viewWidth - leftMargin - rightMargin
        val canvasMaxY = viewHeight - topMargin - bottomMargin
        val frameAndCurveMaxX = canvasMaxX - 2
        val frameAndCurveMaxY = canvasMaxY - 2
        val curveMaxX = canvasMaxX - 4
        val curveMaxY = canvasMaxY - 4

        // Paths are rewound on every layout so repeated layout passes don't pile up lines; without
        // a matching x range they stay empty.
        responseCurves.gridLinesPath.rewind()
        responseCurves.zerodBLinePath.rewind()
        responseCurves.dashLinePath.rewind()
        var yStop = 0f // Y position of the 0 dB line, 0 if there is none

        if ((xAxisMinValue < 0) && (xAxisMaxValue >= 0)) {
            val totalWidth = abs(xAxisMinValue) + abs(xAxisMaxValue)
            val totalHeight = abs(yAxisMinValue) + abs(yAxisMaxValue)

            val horizontalLabelsCount = totalWidth / xAxisStepSize - 1
            // There is one step per gap between adjacent labels; with the gain panel's 11 interior
            // lines and a 741 px curve width, each x step is 741 / 12 = 61.75 px.
            val xLabelsStep = curveMaxX / (horizontalLabelsCount + 1)

            val verticalLabelsCount = totalHeight / yAxisStepSize - 1
            val yLabelsStep = curveMaxY / (verticalLabelsCount + 1)
            var y: Float

            // Verticals: Position and set the size of Y-Axis labels
            var i = 1
            while (i <= verticalLabels.size) {
                // Each y label is centred on its grid row: the centre y is the top margin plus (i
                // - 1) steps, and half the label height is then subtracted to get its top edge.
                y = Math.rint((topMargin + 2 + (i - 1) * yLabelsStep).toDouble()).toFloat()
                val it = verticalLabels[i - 1]
                val itWidth = Math.rint((leftMargin / 1.3f).toDouble()).toFloat()
                val width = itWidth.toInt()
                val height = yLabelsStep.toInt()
                it.setRight(width)
                it.setBottom(height)
                // setRight(width) leaves getRight() equal to the width, so this centres the label
                // within a band of leftMargin / 1.3. For example, leftMargin 80 gives width 62 and
                // x = 31 - 31 = 0.
                val itX = Math.rint((leftMargin / 1.3f / 2).toDouble()).toFloat() - it.getRight() / 2
                val itY = y - it.getBottom() / 2
                it.setX(itX)
                it.setY(itY)
                verticalLabelsLP.width = width
                verticalLabelsLP.height = height
                it.setLayoutParams(verticalLabelsLP)
                i++
            }

            // Horizontals: Position and set the size of X-Axis labels
            // We have more labels than we actually display, they will be hidden within the Andorid ViewGroup
            i = 1
            var x: Float
            while (i <= horizontalLabels.size) {
                // Each x label spans one step, starting at leftMargin / 1.45 plus (i - 1) steps,
                // with its top 1.6 steps below the canvas bottom.
                x = Math.rint((leftMargin / 1.45f + (i - 1) * xLabelsStep).toDouble()).toFloat()
                val it = horizontalLabels[i - 1]
                it.setLeft(x.toInt())
                it.setTop((canvasMaxY + yLabelsStep * 1.6).toInt())
                it.setRight((x + xLabelsStep).toInt())
                it.setBottom(it.getTop() + yLabelsStep.toInt())
                horizontalLabelsLP.width = leftMargin.toInt()
                horizontalLabelsLP.height = yLabelsStep.toInt()
                it.setLayoutParams(horizontalLabelsLP)
                i++
            }

            // Position grid lines
            responseCurves.gridLinesPath.rewind()
            responseCurves.gridLinesPaint.setStrokeWidth(dpAsPx(1))
            responseCurves.gridLinesPaint.setStyle(Paint.Style.STROKE)
            responseCurves.gridLinesPaint.setColor(ContextCompat.getColor(getContext(), R.color.GridColor))

            // Vertical grid lines
            i = 1
            // Grid coordinates are relative to the Curves child, offset by the 2 px frame inset.
            while (i <= horizontalLabelsCount) {
                x = i * xLabelsStep + 2

                responseCurves.gridLinesPath.moveTo(x, 2f)
                responseCurves.gridLinesPath.lineTo(x, frameAndCurveMaxY)
                i++
            }

            val start = yAxisMaxValue

            // Horizontal grid lines, 0 dB line and curve indicator labels
            responseCurves.zerodBLinePaint.setStrokeWidth(dpAsPx(1))
            responseCurves.zerodBLinePaint.setStyle(Paint.Style.STROKE)
            responseCurves.zerodBLinePaint.setColor(ContextCompat.getColor(getContext(), R.color.TextColor))

            i = 1
            // A row counts as 0 dB when yAxisMaxValue minus i steps is 0. That is row 5 for the
            // gain panel (50 - 5 × 10) and row 1 for the dynamic panel (10 - 10); yStop keeps that
            // row's y.
            while (i <= verticalLabelsCount) {
                y = i * yLabelsStep + 2
                responseCurves.gridLinesPath.moveTo(2f, y)
                responseCurves.gridLinesPath.lineTo(canvasMaxX, y)

                if ((start - yAxisStepSize * i) == 0) { // 0 dB line
                    yStop = y
                    responseCurves.zerodBLinePath.moveTo(2f, y)
                    responseCurves.zerodBLinePath.lineTo(frameAndCurveMaxX, y)
                }

                // Display labels as given ("HIGH, "MID", "LOW"):
                if (i == 1 || i == 2 || i == 3) {
                    val indicator = curveIndicators[(i - 1)]
                    indicator.setWidth(xLabelsStep.toInt())
                    indicator.setHeight(yLabelsStep.roundToInt())
                    indicator.setX(leftMargin + 2)
                    indicator.setY((topMargin.toInt() - (yLabelsStep / 2).toInt() + topMargin))
                }
                i++
            }

            windowHeadlineLabel.setText(getContext().getString(R.string.GainCurve))
            // The line runs from the curve area's bottom-left corner to its right edge at the 0 dB
            // row. If no row matched, yStop stays 0 and the line ends at the top.
            if (type == 1) {
                // Dashed reference line from the bottom left up to the 0 dB level
                responseCurves.dashLinePath.rewind()
                responseCurves.dashLinePaint.setPathEffect(dashPathEffect)
                responseCurves.dashLinePath.moveTo(0f, frameAndCurveMaxY)
                responseCurves.dashLinePath.lineTo(canvasMaxX, yStop)
                responseCurves.dashLinePaint.setStyle(Paint.Style.STROKE)
                responseCurves.dashLinePaint.setStrokeWidth(dpAsPx(1))
                responseCurves.dashLinePaint.setColor(
                    ContextCompat.getColor(
                        getContext(),
                        R.color.TextColor
                    )
                )

                windowHeadlineLabel.setText(getContext().getString(R.string.DynamicResp))
            }
        }

        // Position Response Curves and set size
        responseCurves.setX(leftMargin + 2)
        responseCurves.setY(topMargin + 2)
        responseCurves.setRight(curveMaxX.toInt())
        responseCurves.setBottom(curveMaxY.toInt())
        responseCurvesLP.width = curveMaxX.toInt()
        responseCurvesLP.height = curveMaxY.toInt()
        responseCurves.setLayoutParams(responseCurvesLP)

        // The headline is 22 dp tall across the full width at the top; the underline label below
        // sits 26 dp above the bottom edge.
        windowHeadlineLabel.setX(0f)
        windowHeadlineLabel.setY(0f)
        windowHeadlineLabel.setRight(viewWidth.toInt())
        windowHeadlineLabel.setBottom(dpAsPx(22).toInt())
        windowHeadlineLabel.setGravity(Gravity.CENTER)
        windowHeadlineLabelLP.width = viewWidth.toInt()
        windowHeadlineLabelLP.height = dpAsPx(22).toInt()
        windowHeadlineLabel.setLayoutParams(windowHeadlineLabelLP)

        windowUnderlineLabel.setX(0f)
        windowUnderlineLabel.setY(getHeight() - dpAsPx(26))
        windowUnderlineLabel.setRight(viewWidth.toInt())
        windowUnderlineLabel.setBottom(dpAsPx(20).toInt())
        windowUnderlineLabel.setGravity(Gravity.CENTER)
        windowUnderlineLabelLP.width = viewWidth.toInt()
        windowUnderlineLabelLP.height = dpAsPx(16).toInt()
        windowUnderlineLabel.setLayoutParams(windowUnderlineLabelLP)

        // Invalidates after layout so the child draws the freshly built paths.
        responseCurves.invalidate()
        invalidate()
    }

    // Converts dp to pixels as density times dp plus 0.5, kept as a float without truncating.
    private fun dpAsPx(dp: Int): Float {
        val scale = getResources().getDisplayMetrics().density
        return (dp * scale + 0.5f)
    }
}
